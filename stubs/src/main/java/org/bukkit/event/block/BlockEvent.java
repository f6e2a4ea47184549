// Stand-in for Paper's org.bukkit.event.block.BlockEvent: the base of block events.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public abstract class BlockEvent extends Event {
    public BlockEvent(Block block) {
    }
}
