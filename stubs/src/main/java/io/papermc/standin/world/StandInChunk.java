// Stand-in for Paper's chunk implementation: a 16 by 16 column whose entities and tiles the world holds.
package io.papermc.standin.world;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

record StandInChunk(StandInWorld world, int x, int z) implements Chunk {

    @Override
    public int getX() { return x; }

    @Override
    public int getZ() { return z; }

    @Override
    public World getWorld() { return world; }

    @Override
    public Entity[] getEntities() {
        return world.entitiesIn(x, z).toArray(new Entity[0]);
    }

    @Override
    public BlockState[] getTileEntities() {
        return world.tilesIn(x, z).toArray(new BlockState[0]);
    }

    @Override
    public BlockState[] getTileEntities(boolean useSnapshot) {
        // Ignores the flag; Paper gives snapshot states when it is true.
        return getTileEntities();
    }
}
