/*
 * Shows the general limit rule's values beside those of the rule in force at the viewer's
 * location, for entities, mobs, items and hoppers; the hopper item also shows the local slowdown.
 * An overrides item appears when worlds or regions have their own rules, and a door returns to the
 * parent menu or closes it.
 */
package net.lorletix.optimizer.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.core.gui.ItemBuilder;
import net.lorletix.optimizer.core.gui.Menu;
import net.lorletix.optimizer.core.gui.MenuLayout;
import net.lorletix.optimizer.rules.LimitRule;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Limits: the general values next to those in force at the viewer's location. */
public final class LimitsMenu extends Menu {

    private final MenuLayout layout;

    public LimitsMenu(OptimizerCore core, Player viewer) {
        super(core, viewer);
        this.layout = new MenuLayout(core.configs().menu("limits"), core.messages(), "limits", viewer);
    }

    @Override protected Component title() { return layout.component("title", "lang:gui.limits.title"); }
    @Override protected int rows() { return layout.rows("rows", 4); }

    @Override
    protected void build() {
        frame(layout.material("filler.material", Material.GRAY_STAINED_GLASS_PANE));

        LimitRule general = core.rules().general();
        // Resolved from where the viewer stands when build runs.
        LimitRule here = core.rules().at(viewer.getLocation());

        set(layout.slot("entities.slot", 10), entry(Material.ZOMBIE_HEAD, "gui.limits.entities",
                general.maxEntities(), here.maxEntities()));
        set(layout.slot("mobs.slot", 12), entry(Material.ROTTEN_FLESH, "gui.limits.mobs",
                general.maxMobs(), here.maxMobs()));
        set(layout.slot("items.slot", 14), entry(Material.CHEST, "gui.limits.items",
                general.maxItems(), here.maxItems()));

        // Copied into a new ArrayList so the value line can be inserted at index 0, above the
        // hopper description. That description gets the location rule's hopper slowdown as its
        // "every" placeholder.
        List<Component> lore = new ArrayList<>(lore("gui.limits.hoppers-lore",
                "every", String.valueOf(here.hopperSlowdown())));
        lore.add(0, text("gui.limits.value",
                "general", describe(general.maxHoppers()), "here", describe(here.maxHoppers())));
        set(layout.slot("hoppers.slot", 16), ItemBuilder.of(Material.HOPPER)
                .name(text("gui.limits.hoppers")).lore(lore).hideAll().build());

        int worlds = core.rules().configuredWorlds().size();
        int regions = core.rules().configuredRegions().size();
        // The overrides item is set only when at least one world or region override exists. With
        // none, nothing is placed in its slot.
        if (worlds > 0 || regions > 0) {
            set(layout.slot("overrides.slot", 22), ItemBuilder.of(Material.FILLED_MAP)
                    .name(text("gui.limits.overrides-on"))
                    .lore(lore("gui.limits.overrides-on-lore",
                            "worlds", String.valueOf(worlds),
                            "regions", String.valueOf(regions),
                            "region-plugin", core.regions().available()
                                    ? core.regions().status()
                                    : core.messages().plain(text("gui.limits.no-region-plugin"))))
                    .hideAll().build());
        }

        set(layout.slot("back.slot", rows() * 9 - 5),
                ItemBuilder.of(Material.OAK_DOOR).name(text(parent() == null ? "common.close" : "common.back")).hideAll().build(),
                f -> { click(); back(); });
    }

    /**
     * Puts the value line comparing both limits first, then the lines under the root key plus
     * "-lore". The root also names the item, as with "gui.limits.mobs".
     */
    private ItemStack entry(Material icon, String root, int general, int here) {
        List<Component> lore = new ArrayList<>();
        lore.add(text("gui.limits.value", "general", describe(general), "here", describe(here)));
        lore.addAll(lore(root + "-lore"));
        return ItemBuilder.of(icon).name(text(root)).lore(lore).hideAll().build();
    }

    private String describe(int limit) {
        // Any negative limit is shown as the localized unlimited text, turned into plain text for
        // use as a placeholder. So -1 shows that text and 50 shows "50".
        return limit < 0 ? core.messages().plain(text("common.unlimited")) : String.valueOf(limit);
    }
}
