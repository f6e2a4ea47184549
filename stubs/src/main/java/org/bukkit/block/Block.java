// Stand-in for Paper's org.bukkit.block.Block: only the members the plugin calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

/** One block position of a world. */
public interface Block {

    Location getLocation();

    Material getType();

    void setType(Material type);

    BlockState getState();
}
