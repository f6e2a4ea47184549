// Stand-in for Paper's org.bukkit.inventory.InventoryHolder: only the members the plugin calls.
package org.bukkit.inventory;

/** Whatever owns an inventory: a container block, a player or a plugin's menu. */
public interface InventoryHolder {

    Inventory getInventory();
}
