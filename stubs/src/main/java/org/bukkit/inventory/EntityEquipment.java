// Stand-in for Paper's org.bukkit.inventory.EntityEquipment: only the members the plugin calls.
package org.bukkit.inventory;

/** What a living entity holds and wears. */
public interface EntityEquipment {

    ItemStack[] getArmorContents();

    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();
}
