// Stand-in for Paper's player inventory implementation: storage, armour and off hand.
package io.papermc.standin.world;

import java.util.Arrays;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private final HumanEntity owner;
    private int held;

    StandInPlayerInventory(HumanEntity owner) {
        super(null, 41, InventoryType.PLAYER, null);
        this.owner = owner;
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack stack = getItem(held);
        return stack == null ? ItemStack.empty() : stack;
    }

    @Override
    public void setItemInMainHand(ItemStack item) { setItem(held, item); }

    @Override
    public ItemStack getItemInOffHand() {
        ItemStack stack = getItem(40);
        return stack == null ? ItemStack.empty() : stack;
    }

    @Override
    public int getHeldItemSlot() { return held; }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }

    @Override
    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(getContents(), 36, 40);
    }

    @Override
    public HumanEntity getHolder() { return owner; }
}
