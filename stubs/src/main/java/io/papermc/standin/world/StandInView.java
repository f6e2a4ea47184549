// Stand-in for Paper's inventory view implementation: a top inventory over the player's own.
package io.papermc.standin.world;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Raw slots: the top inventory first, then the player's storage 9-35, then the hotbar 0-8. */
final class StandInView implements InventoryView {
    private final StandInPlayer player;
    private final StandInInventory top;

    StandInView(StandInPlayer player, StandInInventory top) {
        this.player = player;
        this.top = top;
    }

    @Override
    public Inventory getTopInventory() { return top; }

    @Override
    public Inventory getBottomInventory() { return player.getInventory(); }

    @Override
    public String getTitle() { return PlainTextComponentSerializer.plainText().serialize(top.title()); }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : player.getInventory();
    }

    @Override
    public int convertSlot(int rawSlot) {
        // This stub maps every top inventory the same way; in Paper, a player's own crafting view
        // also has raw slots for the armour and the off hand, which this stub does not give.
        if (rawSlot < top.getSize()) return rawSlot;
        int bottom = rawSlot - top.getSize();
        // 0-26 of the bottom part are storage slots 9-35, 27-35 the hotbar 0-8.
        return bottom < 27 ? bottom + 9 : bottom - 27;
    }

    @Override
    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    @Override
    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) inventory.setItem(convertSlot(rawSlot), item);
    }

    @Override
    public int countSlots() { return top.getSize() + 36; }

    boolean isCrafting() {
        return top.getType() == InventoryType.CRAFTING;
    }

    StandInInventory top() {
        return top;
    }
}
