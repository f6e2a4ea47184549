// Stand-in for Paper's block state implementations: plain states and the hopper, chest and spawner tiles.
package io.papermc.standin.world;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Hopper;
import org.bukkit.entity.EntityType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

/** A plain state is a snapshot of the type; update writes it back. Tiles are the live tile entities. */
class StandInBlockState implements BlockState {
    final StandInBlock block;
    private final Material type;

    StandInBlockState(StandInBlock block, Material type) {
        this.block = block;
        this.type = type;
    }

    @Override
    public Material getType() { return type; }

    @Override
    public int getX() { return block.x(); }

    @Override
    public int getY() { return block.y(); }

    @Override
    public int getZ() { return block.z(); }

    @Override
    public Location getLocation() { return block.getLocation(); }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (block.getType() != type) {
            if (!force) return false;
            block.setType(type);
        }
        return true;
    }
}

/** A tile entity: its changes are live, so update only checks that it is still in place. */
abstract class StandInTile extends StandInBlockState implements org.bukkit.block.TileState {
    StandInTile(StandInBlock block, Material type) {
        super(block, type);
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        return block.world().tileAt(getX(), getY(), getZ()) == this;
    }
}

abstract class StandInContainer extends StandInTile implements Container {
    private final StandInInventory inventory;

    StandInContainer(StandInBlock block, Material type, InventoryType inventoryType) {
        super(block, type);
        this.inventory = new StandInInventory(this, inventoryType.getDefaultSize(), inventoryType,
                Component.text(inventoryType == InventoryType.HOPPER ? "Hopper" : "Chest"));
    }

    @Override
    public Inventory getInventory() { return inventory; }
}

final class StandInHopper extends StandInContainer implements Hopper {
    StandInHopper(StandInBlock block) {
        super(block, Material.HOPPER, InventoryType.HOPPER);
    }
}

final class StandInChest extends StandInContainer implements Chest {
    StandInChest(StandInBlock block) {
        super(block, Material.CHEST, InventoryType.CHEST);
    }
}

/** Delay counts the ticks to the next attempt; after a spawn it is reset to the minimum delay. */
final class StandInSpawner extends StandInTile implements CreatureSpawner {
    private EntityType spawnedType = EntityType.PIG;
    private int delay = 20;
    private int minDelay = 200;

    StandInSpawner(StandInBlock block) {
        super(block, Material.SPAWNER);
    }

    @Override
    public EntityType getSpawnedType() { return spawnedType; }

    @Override
    public void setSpawnedType(EntityType type) { spawnedType = type; }

    @Override
    public int getDelay() { return delay; }

    @Override
    public void setDelay(int value) { delay = value; }

    @Override
    public int getMinSpawnDelay() { return minDelay; }
}
