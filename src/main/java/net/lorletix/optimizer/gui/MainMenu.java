/*
 * Draws the home menu. A health panel's pane colour and title follow the monitor's health rating,
 * and its lore lists TPS, MSPT, world counts and a headline from the visible diagnostics. Four
 * items open the diagnostics, cleanup, limits and stacking menus with this menu as their parent,
 * followed by an optional panic toggle and a close button. Every value is read when build runs,
 * and clicking the panel refreshes the menu to read them again.
 */
package net.lorletix.optimizer.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.api.HealthSnapshot;
import net.lorletix.optimizer.core.gui.ItemBuilder;
import net.lorletix.optimizer.core.gui.Menu;
import net.lorletix.optimizer.core.gui.MenuLayout;
import net.lorletix.optimizer.core.text.Raw;
import net.lorletix.optimizer.monitor.Health;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The home screen: the health panel at the top, the entries to the other menus
 * and the small actions at the bottom.
 *
 * Positions and icons come from the "main" menu layout, the actions are here.
 */
public final class MainMenu extends Menu {

    static final String LAYOUT = "main";

    private final MenuLayout layout;

    public MainMenu(OptimizerCore core, Player viewer) {
        super(core, viewer);
        this.layout = new MenuLayout(core.configs().menu(LAYOUT), core.messages(), LAYOUT, viewer);
    }

    @Override protected Component title() { return layout.component("title", "lang:gui.main.title"); }
    @Override protected int rows() { return layout.rows("rows", 5); }

    @Override
    protected void build() {
        frame(layout.material("filler.material", Material.GRAY_STAINED_GLASS_PANE));

        HealthSnapshot health = core.health();
        // The health rating picks the panel's pane and colours both the current TPS and the panel
        // title.
        Health word = core.monitor().health();

        List<Component> lore = new ArrayList<>();
        // Only the current TPS is painted in the health colour and wrapped with Raw.of. The 1, 5
        // and 15 minute averages stay plain.
        lore.add(text("gui.main.tps", "now", Raw.of(word.paint(fmt(health.tps()))),
                "one", fmt(health.tps1m()), "five", fmt(health.tps5m()), "fifteen", fmt(health.tps15m())));
        lore.add(text("gui.main.mspt", "mspt", fmt(health.mspt()), "worst", fmt(health.worst15m())));
        // A negative entity or chunk count is shown as "?" instead of the number.
        lore.add(text("gui.main.world", "players", String.valueOf(health.players()),
                "entities", health.entities() < 0 ? "?" : String.valueOf(health.entities()),
                "chunks", health.chunks() < 0 ? "?" : String.valueOf(health.chunks())));
        lore.add(Component.empty());
        lore.add(text("gui.main.headline", "headline",
                core.headlineFor(viewer, core.diagnostics().visible())));

        set(layout.slot("panel.slot", 4), ItemBuilder.of(paneFor(word))
                .name(text("gui.main.panel", "health", Raw.of(word.paint(core.messages().plain(
                        core.messages().render(viewer, word.messageKey()))))))
                .lore(lore).hideAll().build(), p -> { click(); refresh(); });

        set(layout.slot("diagnostics.slot", 19),
                layout.icon("diagnostics", Material.SPYGLASS, "lang:gui.main.diagnostics"),
                p -> { click(); openLater(new DiagnosticsMenu(core, viewer).parent(this)); });

        set(layout.slot("cleanup.slot", 21),
                layout.icon("cleanup", Material.HOPPER, "lang:gui.main.cleanup"),
                p -> { click(); openLater(new CleanupMenu(core, viewer).parent(this)); });

        set(layout.slot("limits.slot", 23),
                layout.icon("limits", Material.IRON_BARS, "lang:gui.main.limits"),
                p -> { click(); openLater(new LimitsMenu(core, viewer).parent(this)); });

        set(layout.slot("stacking.slot", 25),
                layout.icon("stacking", Material.ZOMBIE_HEAD, "lang:gui.main.stacking"),
                p -> { click(); openLater(new StackMenu(core, viewer).parent(this)); });

        // panic toggle: stopping is immediate, starting asks for confirmation first
        if (viewer.hasPermission("shadowoptimizer.admin.panic")) {
            // Read once while building, so the click handler below acts on the state the item was
            // drawn with.
            boolean active = core.panic().active();
            set(layout.slot("panic.slot", 40), ItemBuilder.of(active ? Material.REDSTONE_TORCH : Material.LEVER)
                            .name(text(active ? "gui.main.panic-on" : "gui.main.panic-off",
                                    "minutes", String.valueOf(core.panic().minutesLeft())))
                            .lore(lore("gui.main.panic-lore", "minutes", String.valueOf(core.panic().defaultMinutes())))
                            .glow(active).hideAll().build(),
                    p -> {
                        if (active) {
                            // Stopping needs no confirmation. The stop runs on the global thread,
                            // so the refresh queued after it redraws the item with its new state.
                            core.panic().stop(viewer);
                            core.scheduler().global(this::refresh);
                        } else {
                            // Starting closes the menu and asks for confirmation through the
                            // prompt. Accepting starts panic for the default minutes, and refusing
                            // sends the cancelled message.
                            close();
                            core.prompt().ask(viewer, "panic.confirm",
                                    () -> core.panic().start(viewer, core.panic().defaultMinutes()),
                                    () -> core.messages().send(viewer, "common.cancelled"),
                                    "minutes", String.valueOf(core.panic().defaultMinutes()));
                        }
                    });
        }

        set(layout.slot("close.slot", rows() * 9 - 1),
                ItemBuilder.of(Material.BARRIER).name(text("common.close")).hideAll().build(),
                p -> { click(); close(); });
    }

    private static Material paneFor(Health health) {
        // The switch has no default branch, so it must name every Health constant; a new constant
        // needs its own pane here or the switch stops compiling.
        return switch (health) {
            case OTTIMO -> Material.LIME_STAINED_GLASS_PANE;
            case BUONO -> Material.YELLOW_STAINED_GLASS_PANE;
            case SCARSO -> Material.ORANGE_STAINED_GLASS_PANE;
            case CRITICO -> Material.RED_STAINED_GLASS_PANE;
        };
    }

    static String fmt(double value) {
        // One decimal with Locale.ROOT, so the separator is always a dot: 19.96 becomes "20.0" and
        // 7.04 becomes "7.0".
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
