// Stand-in for Paper's block implementation: a position of a world, read through the world's block map.
package io.papermc.standin.world;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {

    @Override
    public Location getLocation() { return new Location(world, x, y, z); }

    @Override
    public Material getType() { return world.typeAt(x, y, z); }

    @Override
    public void setType(Material type) { world.setType(x, y, z, type); }

    /** The tile entity itself for hoppers, chests and spawners; a plain state otherwise. */
    @Override
    public BlockState getState() {
        StandInBlockState tile = world.tileAt(x, y, z);
        return tile != null ? tile : new StandInBlockState(this, getType());
    }
}
