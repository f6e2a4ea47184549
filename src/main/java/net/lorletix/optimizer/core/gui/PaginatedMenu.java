package net.lorletix.optimizer.core.gui;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.optimizer.OptimizerCore;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * A menu that lists entries page by page in the slots inside its frame, with previous and next
 * buttons on the bottom row and a back (or close) button between them.
 *
 * <p>The buttons sit at the bottom row's left end, right end and middle. Subclasses keep their own
 * extras clear of those (46 rescan, 52 samples in a 6-row chest).
 */
public abstract class PaginatedMenu extends Menu {

    /** The page shown, from 0. */
    private int current;

    protected PaginatedMenu(OptimizerCore core, Player viewer) {
        super(core, viewer);
    }

    /** The pane used for the frame; {@code null} or AIR draws none. */
    protected abstract Material frameMaterial();

    /** How many entries there are in all. */
    protected abstract int total();

    /** Draws entry {@code index} (from 0) at {@code slot}. */
    protected abstract void drawEntry(int index, int slot);

    /** Extra buttons, drawn last on every page. */
    protected void decorate() {
    }

    /** Called after the page changed and before the menu is drawn again. */
    protected void onPageChanged() {
    }

    /** Drawn instead of the entries when there are none. */
    protected void drawEmpty() {
        set((rows() / 2) * 9 + 4, ItemBuilder.of(Material.PAPER).name(text("gui.common.empty")).hideAll().build());
    }

    /**
     * The title key rendered with the page and the page count. The inventory keeps the title it was
     * first opened with, so the shipped titles leave the numbers to the page buttons.
     */
    protected Component pageTitle(String key) {
        return text(key, "page", String.valueOf(current + 1), "pages", String.valueOf(pages()));
    }

    private int pages() {
        int per = Math.max(1, Slots.inside(rows()).length);
        return Math.max(1, (total() + per - 1) / per);
    }

    @Override
    protected final void build() {
        frame(frameMaterial());
        int[] slots = Slots.inside(rows());
        int total = total();
        int pages = pages();
        // A list that shrank (a rescan) keeps the viewer on its last page.
        current = Math.max(0, Math.min(current, pages - 1));
        if (total <= 0) {
            drawEmpty();
        } else {
            int first = current * slots.length;
            for (int i = 0; i < slots.length && first + i < total; i++) drawEntry(first + i, slots[i]);
        }

        int bottom = rows() * 9 - 9;
        List<Component> where = List.of(text("gui.common.page",
                "page", String.valueOf(current + 1), "pages", String.valueOf(pages)));
        if (current > 0) {
            set(bottom, ItemBuilder.of(Material.ARROW).name(text("gui.common.previous"))
                    .lore(where).hideAll().build(), event -> turn(-1));
        }
        if (current < pages - 1) {
            set(bottom + 8, ItemBuilder.of(Material.ARROW).name(text("gui.common.next"))
                    .lore(where).hideAll().build(), event -> turn(1));
        }
        set(bottom + 4, ItemBuilder.of(Material.OAK_DOOR)
                .name(text(parent() == null ? "common.close" : "common.back")).hideAll().build(), event -> {
            click();
            back();
        });
        decorate();
    }

    private void turn(int by) {
        page();
        current += by;
        onPageChanged();
        refresh();
    }
}
