// Stand-in for Paper's org.bukkit.inventory.PlayerInventory: only the members the plugin calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** A player's 36 storage slots (0-8 the hotbar), 4 armour slots (36-39) and the off hand (40). */
public interface PlayerInventory extends Inventory {

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    ItemStack[] getArmorContents();

    @Override
    HumanEntity getHolder();
}
