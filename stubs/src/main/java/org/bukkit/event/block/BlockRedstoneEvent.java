// Stand-in for Paper's org.bukkit.event.block.BlockRedstoneEvent: a change of redstone current; not cancellable.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;

public class BlockRedstoneEvent extends BlockEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private int newCurrent;

    /**
     * The old current is dropped, so getOldCurrent, which Paper has, is missing here.
     */
    public BlockRedstoneEvent(Block block, int oldCurrent, int newCurrent) {
        super(block);
        this.newCurrent = newCurrent;
    }

    public int getNewCurrent() {
        return newCurrent;
    }

    public void setNewCurrent(int newCurrent) {
        this.newCurrent = newCurrent;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
