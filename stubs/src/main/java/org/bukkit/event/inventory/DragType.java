// Stand-in for Paper's org.bukkit.event.inventory.DragType: how a drag spreads the cursor.
package org.bukkit.event.inventory;

public enum DragType {
    SINGLE, EVEN
}
