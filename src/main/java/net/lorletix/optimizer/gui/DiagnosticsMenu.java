/*
 * Builds the diagnostics landing page from the visible report. A spyglass header summarises the
 * scan's age, duration, totals and headline, and also starts a rescan. Four drill-down buttons
 * open the chunk, entity, world and plugin menus with this menu set as their parent. Each build
 * reads the report and the scanning flag again. A rescan refreshes once straight away and again in
 * the scan callback when the new report arrives. Slots, materials and the title come from the
 * "diagnostics" menu config, falling back to the defaults passed here.
 */
package net.lorletix.optimizer.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.core.gui.ItemBuilder;
import net.lorletix.optimizer.core.gui.Menu;
import net.lorletix.optimizer.core.gui.MenuLayout;
import net.lorletix.optimizer.diagnose.Report;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/// The report landing page: the freshness header (when, how long, what it
/// found) leading into the drill-downs. The header slot doubles as the
/// rescan button.
public final class DiagnosticsMenu extends Menu {

    /// Layout name of this menu's config.
    static final String LAYOUT = "diagnostics";

    private final MenuLayout layout;

    /// Builds the dashboard for the viewer's current diagnostic report.
    ///
    /// @param core the running instance
    /// @param viewer who the menu opens for
    public DiagnosticsMenu(OptimizerCore core, Player viewer) {
        super(core, viewer);
        this.layout = new MenuLayout(core.configs().menu(LAYOUT), core.messages(), LAYOUT, viewer);
    }

    @Override
    protected Component title() {
        return layout.component("title", "lang:gui.diagnose.title");
    }

    @Override
    protected int rows() {
        return layout.rows("rows", 4);
    }

    @Override
    protected void build() {
        frame(layout.material("filler.material", Material.GRAY_STAINED_GLASS_PANE));

        // Freshness header.
        Report report = core.diagnostics().visible();
        // An empty report is the never-scanned one (at == 0).
        boolean empty = report.isEmpty();
        // -1 is the "none" marker that ageWords understands; Report.age would give Long.MAX_VALUE
        // here, but the empty branch never formats an age anyway.
        long age = empty
                ? -1
                : report.age(System.currentTimeMillis());
        List<Component> header = new ArrayList<>();
        if (empty) {
            header.add(text("gui.diagnose.never"));
        } else {
            // chunksScanned counts every chunk the scan covered, not only the ranked ones the
            // chunk menu lists.
            header.add(text("gui.diagnose.when", "age", ageWords(age),
                    "chunks", String.valueOf(report.chunksScanned()), "millis", String.valueOf(report.millis())));
            // These totals cover every chunk handed to Report.of; total tiles are kept in the
            // report but not shown here.
            header.add(text("gui.diagnose.totals", "entities", String.valueOf(report.totalEntities()),
                    "items", String.valueOf(report.totalItems()), "mobs", String.valueOf(report.totalMobs()),
                    "hoppers", String.valueOf(report.totalHoppers())));
            header.add(Component.empty());
            // The headline is composed per viewer through core, using the report's headline parts
            // instead of its English headline().
            header.add(text("gui.diagnose.headline", "headline", core.headlineFor(viewer, report)));
        }
        header.add(Component.empty());
        // The last header line switches between scanning and rescan wording, matching the glow on
        // the same item.
        header.add(text(core.diagnostics().scanning() ? "gui.diagnose.scanning" : "gui.diagnose.rescan"));
        set(layout.slot("header.slot", 4), ItemBuilder.of(Material.SPYGLASS).name(text("gui.diagnose.header"))
                .lore(header).glow(core.diagnostics().scanning()).hideAll().build(), event -> {
            // A second scan is refused while one is running; the header's glow already shows that
            // state.
            if (core.diagnostics().scanning()) {
                error();
                return;
            }
            click();
            // The callback rebuilds the page once the new report is ready, so the header picks up
            // the fresh totals.
            core.diagnostics().scan(r -> refresh());
            refresh(); // immediate feedback (scanning lore + glint)
        });

        // Drill-downs.
        set(layout.slot("chunks.slot", 19), layout.icon("chunks", Material.GRASS_BLOCK, "lang:gui.diagnose.chunks"), event -> {
            click();
            // parent(this) lets the sub-menu's back button return to this page.
            openLater(new ChunkMenu(core, viewer).parent(this));
        });
        set(layout.slot("entities.slot", 21), layout.icon("entities", Material.ZOMBIE_HEAD, "lang:gui.diagnose.entities"), event -> {
            click();
            openLater(new EntityMenu(core, viewer).parent(this));
        });
        set(layout.slot("worlds.slot", 23), layout.icon("worlds", Material.FILLED_MAP, "lang:gui.diagnose.worlds"), event -> {
            click();
            openLater(new WorldMenu(core, viewer).parent(this));
        });
        set(layout.slot("plugins.slot", 25), layout.icon("plugins", Material.COMMAND_BLOCK, "lang:gui.diagnose.plugins"), event -> {
            click();
            openLater(new PluginMenu(core, viewer).parent(this));
        });

        set(layout.slot("back.slot", rows() * 9 - 5), ItemBuilder.of(Material.OAK_DOOR)
                .name(text(parent() == null ? "common.close" : "common.back")).hideAll().build(), event -> {
            click();
            back();
        });
    }

    /// How old this report is, coarsely.
    ///
    /// @param millis the report's age in milliseconds (negative for none)
    /// @return e.g. `45s`, `12m`, `3h5m`
    String ageWords(long millis) {
        // A negative age means there is no report and falls back to the translated never text.
        if (millis < 0) return core.messages().plain(text("gui.diagnose.never"));
        // Same coarse format as the cleanup menu; 11,100,000 ms becomes 11100 s, then 185 m, then
        // "3h5m".
        long seconds = millis / 1000;
        if (seconds < 60) return seconds + "s";
        long minutes = seconds / 60;
        if (minutes < 60) return minutes + "m";
        return (minutes / 60) + "h" + (minutes % 60) + "m";
    }
}
