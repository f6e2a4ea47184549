/*
 * Draws three read-only panels for entity stacking, item stacking and spawners, plus a back or
 * close door. Each panel lists an on/off state line, its settings, a blank spacer and its
 * counters. The entity and item panels show maximum size and radius; the item panel shows queued
 * drops where the entity panel shows splits. The spawner panel has only its state and counters,
 * and every value is read when build runs.
 */
package net.lorletix.optimizer.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.core.gui.ItemBuilder;
import net.lorletix.optimizer.core.gui.Menu;
import net.lorletix.optimizer.core.gui.MenuLayout;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Stacking overview: entities, items and spawners, with their settings and counters. */
public final class StackMenu extends Menu {

    private final MenuLayout layout;

    public StackMenu(OptimizerCore core, Player viewer) {
        super(core, viewer);
        this.layout = new MenuLayout(core.configs().menu("stacking"), core.messages(), "stacking", viewer);
    }

    @Override protected Component title() { return layout.component("title", "lang:gui.stacking.title"); }
    /**
     * With 4 rows the back door below lands at 4 * 9 - 5 = 31, the centre slot of the bottom row.
     */
    @Override protected int rows() { return layout.rows("rows", 4); }

    @Override
    protected void build() {
        frame(layout.material("filler.material", Material.GRAY_STAINED_GLASS_PANE));

        // ENTITIES
        List<Component> mobs = new ArrayList<>();
        mobs.add(state(core.entityStacks().rules().enabled()));
        mobs.add(text("gui.stacking.max", "max", String.valueOf(core.entityStacks().rules().maxSize())));
        // The radius is shown with one decimal, for example "4.0" or "2.5".
        mobs.add(text("gui.stacking.radius", "radius", fmt(core.entityStacks().rules().radius())));
        mobs.add(Component.empty());
        mobs.add(text("gui.stacking.merged", "merged", String.valueOf(core.entityStacks().mergedCount())));
        mobs.add(text("gui.stacking.split", "split", String.valueOf(core.entityStacks().splitCount())));
        set(layout.slot("entities.slot", 11), ItemBuilder.of(Material.ZOMBIE_HEAD)
                .name(text("gui.stacking.entities")).lore(mobs).hideAll().build());

        // ITEMS
        List<Component> items = new ArrayList<>();
        items.add(state(core.itemStacks().rules().enabled()));
        items.add(text("gui.stacking.max", "max", String.valueOf(core.itemStacks().rules().maxSize())));
        items.add(text("gui.stacking.radius", "radius", fmt(core.itemStacks().rules().radius())));
        items.add(Component.empty());
        items.add(text("gui.stacking.merged", "merged", String.valueOf(core.itemStacks().mergedCount())));
        // The item panel's last counter is the size of the drop queue from core.drops(), not an
        // item stacking counter.
        items.add(text("gui.stacking.queued", "queued", String.valueOf(core.drops().queued())));
        set(layout.slot("items.slot", 13), ItemBuilder.of(Material.CHEST)
                .name(text("gui.stacking.items")).lore(items).hideAll().build());

        // SPAWNERS
        List<Component> spawners = new ArrayList<>();
        spawners.add(state(core.spawners().active()));
        spawners.add(Component.empty());
        spawners.add(text("gui.stacking.batched", "batched", String.valueOf(core.spawners().batchedCount())));
        spawners.add(text("gui.stacking.skipped", "skipped", String.valueOf(core.spawners().skippedCount())));
        set(layout.slot("spawners.slot", 15), ItemBuilder.of(Material.SPAWNER)
                .name(text("gui.stacking.spawners")).lore(spawners).hideAll().build());

        set(layout.slot("back.slot", rows() * 9 - 5),
                ItemBuilder.of(Material.OAK_DOOR).name(text(parent() == null ? "common.close" : "common.back")).hideAll().build(),
                f -> { click(); back(); });
    }

    /** The localized on/off state line. */
    private Component state(boolean on) {
        // The on or off word is turned into plain text before it fills the state placeholder of
        // the state line.
        return text("gui.stacking.state", "state",
                core.messages().plain(text(on ? "common.on" : "common.off")));
    }

    private static String fmt(double value) {
        // The same one-decimal Locale.ROOT formatting as MainMenu.fmt, so a radius of 3 reads
        // "3.0" with a dot separator.
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
