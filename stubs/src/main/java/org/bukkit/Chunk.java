// Stand-in for Paper's org.bukkit.Chunk: only the members the plugin calls.
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

/** A 16 by 16 column of a world. */
public interface Chunk {

    int getX();

    int getZ();

    World getWorld();

    Entity[] getEntities();

    BlockState[] getTileEntities();

    BlockState[] getTileEntities(boolean useSnapshot);
}
