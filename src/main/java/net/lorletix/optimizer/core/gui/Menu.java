package net.lorletix.optimizer.core.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.optimizer.OptimizerCore;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Base class every plugin section builds its menus on, instead of re-implementing click routing.
 *
 * <p>Clicks are routed to a handler registered per slot. By default no items can be moved in or out
 * of a menu.
 */
public abstract class Menu implements InventoryHolder {

    protected final OptimizerCore core;
    protected final Player viewer;

    private final Map<Integer, Consumer<InventoryClickEvent>> handlers = new HashMap<>();
    private Inventory inventory;
    private long lastClick;
    private Menu parent;

    protected Menu(OptimizerCore core, Player viewer) {
        this.core = core;
        this.viewer = viewer;
    }

    /** Title of the menu */
    protected abstract Component title();

    /** Number of rows in the menu. */
    protected abstract int rows();

    /** Fills the inventory */
    protected abstract void build();

    @Override
    public Inventory getInventory() {
        // The inventory is created only once, so its title and size are fixed when it is first
        // built. Later open() calls reuse it.
        if (inventory == null) {
            // The size is clamped to 9..54 and stays a multiple of 9. rows() 0 gives 9 slots, and
            // 7 gives 54.
            inventory = Bukkit.createInventory(this, Math.max(9, Math.min(54, rows() * 9)), title());
        }
        return inventory;
    }

    public Menu parent(Menu value) { parent = value; return this; }

    public Menu parent() { return parent; }

    /**
     * Clears the inventory and its handlers, builds them again and opens the menu for the viewer.
     * Returns whether it opened.
     */
    public boolean open() {
        getInventory();
        // Handlers are cleared before build(), so a slot that build() no longer fills loses its
        // old click action.
        handlers.clear();
        inventory.clear();
        build();
        // openInventory returns null when the opening is cancelled.
        return viewer.openInventory(inventory) != null;
    }

    /** Rebuilds in place on the viewer's thread, keeping the same inventory open. */
    public void refresh() {
        // Inventory changes have to run on the viewer's own thread, so a call from any other
        // thread is handed over to it.
        if (!core.scheduler().owns(viewer)) {
            core.scheduler().entity(viewer, this::rebuild);
            return;
        }
        rebuild();
    }

    private void rebuild() {
        // A refresh before the menu was ever opened opens it instead.
        if (inventory == null) { open(); return; }
        handlers.clear();
        inventory.clear();
        build();
    }

    // ---------------------------------------------------------------------
    // Toolkit for subclasses
    // ---------------------------------------------------------------------

    protected void set(int slot, ItemStack item) {
        set(slot, item, null);
    }

    /** Places an item; a {@code null} handler clears the slot's handler. */
    protected void set(int slot, ItemStack item, Consumer<InventoryClickEvent> onClick) {
        // Out-of-range slots are ignored silently. getInventory() also makes sure inventory is not
        // null for the call below.
        if (slot < 0 || slot >= getInventory().getSize()) return;
        inventory.setItem(slot, item);
        if (onClick != null) {
            handlers.put(slot, onClick);
        } else {
            handlers.remove(slot);
        }
    }

    /** Fills the empty border slots with a nameless pane. */
    protected void frame(Material material) {
        if (material == null || material == Material.AIR) return;
        ItemStack pane = ItemBuilder.of(material).name(Component.text(" ")).hideAll().build();
        for (int slot : Slots.border(rows())) {
            // Only empty slots get a pane, so frame() must run after the items are placed, or it
            // will cover their slots.
            if (getInventory().getItem(slot) == null) {
                inventory.setItem(slot, pane);
            }
        }
    }

    /** Convenience: this uses the viewer's locale. */
    protected Component text(String key, Object... placeholders) {
        return core.messages().render(viewer, key, placeholders);
    }

    protected List<Component> lore(String key, Object... placeholders) {
        return core.messages().renderLines(viewer, key, placeholders);
    }

    /** The viewer's locale. */
    protected Locale locale() {
        return core.messages().locale(viewer);
    }

    // ---------------------------------------------------------------------
    // Click plumbing
    // ---------------------------------------------------------------------

    /** Whether items may be moved at this raw slot; never by default. */
    public boolean allowsItemMovement(int rawSlot) {
        return false;
    }

    /** Whether items may be inserted from outside the menu; never by default. */
    public boolean allowsExternalInsert() {
        return false;
    }

    public final void handleClick(InventoryClickEvent event) {
        // Clicks in the player's own inventory have raw slots at or above the menu size, so they
        // find no handler.
        Consumer<InventoryClickEvent> handler = handlers.get(event.getRawSlot());
        if (handler == null) return;
        long now = System.currentTimeMillis();
        // The timer moves only when a handler runs, so clicks on empty slots do not delay the next
        // real click.
        if (now - lastClick < 100) return; // prevent fast clicks
        lastClick = now;
        handler.accept(event);
    }

    /** Called when the menu closes; a subclass releases anything it holds here. */
    public void onClose() {
    }

    // ---------------------------------------------------------------------
    // Navigation services
    // ---------------------------------------------------------------------

    protected void close() {
        // Closing is handed to the viewer's thread, like every other inventory change.
        core.scheduler().entity(viewer, viewer::closeInventory);
    }

    /** Back to the parent menu, or close if there is none. */
    protected void back() {
        if (parent != null) {
            // The parent is cleared and rebuilt by open(), so it shows current data.
            parent.open();
        } else {
            close();
        }
    }

    protected void openLater(Menu menu) {
        // The menu opens one tick later, not from inside the current click.
        core.scheduler().entityLater(viewer, menu::open, 1L);
    }

    // Interaction With Menu Sounds

    protected void click() { viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.2f); }

    protected void page() { viewer.playSound(viewer.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.7f, 1.1f); }

    protected void success() { viewer.playSound(viewer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.4f); }

    protected void error() { viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.7f); }
}
