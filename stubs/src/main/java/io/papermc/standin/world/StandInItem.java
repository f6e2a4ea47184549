// Stand-in for Paper's item entity implementation: a stack on the ground with pickup delay, owner and thrower.
package io.papermc.standin.world;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

final class StandInItem extends StandInEntity implements Item {
    private ItemStack stack;
    private int pickupDelay;
    private UUID owner;
    private UUID thrower;

    StandInItem(Location at, ItemStack stack, int pickupDelay) {
        super(EntityType.ITEM, at, null);
        this.stack = stack.clone();
        this.pickupDelay = pickupDelay;
    }

    @Override
    void tick() {
        super.tick();
        // 32767 means never, as in the game.
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
    }

    /** The stack itself; changes to it show on the ground, as on Paper. */
    @Override
    public ItemStack getItemStack() { return stack; }

    @Override
    public void setItemStack(ItemStack value) {
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("An item entity needs an item");
        stack = value.clone();
    }

    @Override
    public int getPickupDelay() { return pickupDelay; }

    @Override
    public UUID getOwner() { return owner; }

    @Override
    public void setThrower(UUID value) { thrower = value; }
}
