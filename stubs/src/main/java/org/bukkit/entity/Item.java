// Stand-in for Paper's org.bukkit.entity.Item: only the members the plugin calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/** An item lying on the ground. */
public interface Item extends Entity {

    ItemStack getItemStack();

    void setItemStack(ItemStack stack);

    int getPickupDelay();

    UUID getOwner();

    void setThrower(UUID thrower);
}
