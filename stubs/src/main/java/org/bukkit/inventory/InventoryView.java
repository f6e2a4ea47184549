// Stand-in for Paper's org.bukkit.inventory.InventoryView: only the members the plugin calls.
package org.bukkit.inventory;

/** What a player has open: a top inventory over their own. Raw slots count the top first. */
public interface InventoryView {

    Inventory getTopInventory();

    Inventory getBottomInventory();

    String getTitle();

    /** The inventory a raw slot belongs to, or null outside both. */
    Inventory getInventory(int rawSlot);

    /** The slot index inside the inventory a raw slot belongs to. */
    int convertSlot(int rawSlot);

    ItemStack getItem(int rawSlot);

    void setItem(int rawSlot, ItemStack item);

    int countSlots();
}
