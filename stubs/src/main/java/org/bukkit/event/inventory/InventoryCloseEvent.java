// Stand-in for Paper's org.bukkit.event.inventory.InventoryCloseEvent: a view closing.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Drops the reason, unlike Paper, whose getReason returns it.
     */
    public InventoryCloseEvent(InventoryView transaction, Reason reason) {
        super(transaction);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /** Why the view closed. */
    public enum Reason {
        UNKNOWN, TELEPORT, CANT_USE, UNLOADED, OPEN_NEW, PLAYER, DISCONNECT, DEATH, PLUGIN
    }
}
