// Stand-in for Paper's inventory implementation: chests, hoppers, menus and the crafting grid.
package io.papermc.standin.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slots hold copies of what is put in; getItem hands out the stored stack itself, as Paper's mirrors do. */
public class StandInInventory implements Inventory {
    protected final ItemStack[] slots;
    private final InventoryType type;
    private final InventoryHolder holder;
    private final Component title;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public StandInInventory(InventoryHolder holder, int size, InventoryType type, Component title) {
        this.slots = new ItemStack[size];
        this.type = type;
        this.holder = holder;
        // Without a title, the type's name is capitalised, so CHEST gives Chest and ENDER_CHEST
        // gives Ender_chest; Paper uses the type's default title instead.
        this.title = title == null ? Component.text(type.name().charAt(0) + type.name().substring(1).toLowerCase()) : title;
    }

    public Component title() {
        return title;
    }

    /** The slots addItem and firstEmpty use. */
    protected int storageSize() {
        return slots.length;
    }

    @Override
    public int getSize() { return slots.length; }

    @Override
    public InventoryType getType() { return type; }

    @Override
    public ItemStack getItem(int index) {
        ItemStack stack = slots[index];
        return stack == null || stack.isEmpty() ? null : stack;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // Null and empty stacks are skipped here, while Paper rejects a null element with an
            // exception.
            if (item == null || item.isEmpty()) continue;
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            // Similar partial stacks first, in slot order.
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack there = getItem(slot);
                if (there == null || !there.isSimilar(item) || there.getAmount() >= max) continue;
                int moved = Math.min(remaining, max - there.getAmount());
                there.setAmount(there.getAmount() + moved);
                remaining -= moved;
            }
            // Then empty slots.
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (getItem(slot) != null) continue;
                ItemStack put = item.clone();
                put.setAmount(Math.min(remaining, max));
                slots[slot] = put;
                remaining -= put.getAmount();
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) out[i] = getItem(i);
        return out;
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public void clear(int index) {
        slots[index] = null;
    }

    void addViewer(HumanEntity viewer) {
        if (!viewers.contains(viewer)) viewers.add(viewer);
    }

    void removeViewer(HumanEntity viewer) {
        viewers.remove(viewer);
    }

    @Override
    public InventoryHolder getHolder() { return holder; }

    @Override
    public Location getLocation() {
        if (holder instanceof BlockState state) return state.getLocation();
        if (holder instanceof Entity entity) return entity.getLocation();
        return null;
    }

    @Override
    public Iterator<ItemStack> iterator() {
        // Walks a copy of the contents, so remove throws and changes do not reach the slots;
        // Paper's iterator can set or clear the slot it is on.
        return Arrays.asList(getContents()).iterator();
    }
}
