// Stand-in for Paper's org.bukkit.inventory.Inventory: only the members the plugin calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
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

    void setContents(ItemStack[] items);

    int firstEmpty();

    boolean isEmpty();

    void clear();

    void clear(int index);

    List<HumanEntity> getViewers();

    InventoryHolder getHolder();

    Location getLocation();
}
