// Stand-in for Paper's org.bukkit.inventory.Inventory: only the members the plugin calls.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;

/** Slots holding item stacks; an empty slot holds null. */
public interface Inventory extends Iterable<ItemStack> {

    int getSize();

    InventoryType getType();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Fills similar partial stacks, then empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    void clear();

    void clear(int index);

    InventoryHolder getHolder();

    Location getLocation();
}
