// Stand-in for Paper's org.bukkit.block.Block: only the members the plugin calls.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** One block position of a world. */
public interface Block {

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Chunk getChunk();

    Material getType();

    void setType(Material type);

    BlockState getState();
}
