// Stand-in for Paper's org.bukkit.event.inventory.InventoryType: the kinds of inventory the stand-in has.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27), HOPPER(5), PLAYER(41), CRAFTING(5);

    private final int size;

    InventoryType(int size) {
        this.size = size;
    }

    public int getDefaultSize() {
        return size;
    }

    /** The kind of slot a click landed in. */
    public enum SlotType {
        CONTAINER, QUICKBAR, ARMOR, OUTSIDE, RESULT, CRAFTING, FUEL
    }
}
