/*
 * Builds a cleanup screen from the cleanup service's current state. It shows a settings summary
 * taken from the policy and the enabled flag, a summary of the last result, and, for admins only,
 * a run button. A run goes through closing the menu, then a confirmation prompt. On confirm, a
 * cleanup tagged "gui" runs and its totals are messaged to the viewer; on cancel, a cancelled
 * message is sent. Apart from the layout, every build reads the service again, so a rebuilt menu
 * shows the current settings, result and running state.
 */
package net.lorletix.optimizer.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.clean.CleanupPolicy;
import net.lorletix.optimizer.clean.CleanupResult;
import net.lorletix.optimizer.core.gui.ItemBuilder;
import net.lorletix.optimizer.core.gui.Menu;
import net.lorletix.optimizer.core.gui.MenuLayout;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/// Cleanup: the live settings (summary), the latest run's report, and the
/// one action — running now behind a confirmation prompt.
public final class CleanupMenu extends Menu {

    private final MenuLayout layout;

    /// Builds the cleanup summary and the one admin action it owns.
    ///
    /// @param core the running instance
    /// @param viewer who the menu opens for
    public CleanupMenu(OptimizerCore core, Player viewer) {
        super(core, viewer);
        this.layout = new MenuLayout(core.configs().menu("cleanup"), core.messages(), "cleanup", viewer);
    }

    @Override
    protected Component title() {
        return layout.component("title", "lang:gui.cleanup.title");
    }

    @Override
    protected int rows() {
        return layout.rows("rows", 5);
    }

    @Override
    protected void build() {
        frame(layout.material("filler.material", Material.GRAY_STAINED_GLASS_PANE));
        CleanupPolicy policy = core.cleanup().policy();

        List<Component> settings = new ArrayList<>();
        // On/off is rendered to plain text first so it can be put into the placeholder of another
        // message.
        settings.add(text("gui.cleanup.state", "state", core.messages().plain(text(core.cleanup().enabled() ? "common.on" : "common.off"))));
        settings.add(text("gui.cleanup.every", "minutes", String.valueOf(core.cleanup().intervalMinutes())));
        settings.add(Component.empty());
        settings.add(text("gui.cleanup.merge", "state", core.messages().plain(text(policy.mergeItems() ? "common.on" : "common.off"))));
        settings.add(text("gui.cleanup.items", "seconds", String.valueOf(policy.itemMinAgeSeconds())));
        settings.add(text("gui.cleanup.mobs", "radius", String.valueOf(policy.mobPlayerRadius()), "age", String.valueOf(policy.mobMinAgeSeconds())));
        // The exempt line appears only when at least one world is exempt; names are joined as "a,
        // b".
        if (!policy.exemptWorlds().isEmpty()) {
            settings.add(text("gui.cleanup.exempt", "worlds", String.join(", ", policy.exemptWorlds())));
        }
        set(layout.slot("settings.slot", 11), ItemBuilder.of(Material.HOPPER).name(text("gui.cleanup.settings")).lore(settings).hideAll().build());

        // Null until a cleanup has run, which selects the never-ran line below.
        CleanupResult last = core.cleanup().lastResult();
        List<Component> report = new ArrayList<>();
        if (last != null) {
            report.add(text("gui.cleanup.merged", "merged", String.valueOf(last.merged()), "into", String.valueOf(last.mergedInto())));
            report.add(text("gui.cleanup.removed", "items", String.valueOf(last.items()), "mobs", String.valueOf(last.mobs()), "projectiles", String.valueOf(last.projectiles())));
            report.add(Component.empty());
            report.add(text("gui.cleanup.spared", "spared", String.valueOf(last.spared())));
            for (Map.Entry<String, Integer> reason : last.spareReasons().entrySet()) {
                // Four lines come before this loop, so at most 11 reasons are added (sizes 4
                // through 14) before the size reaches 15; the three closing lines then bring the
                // lore to at most 18.
                if (report.size() > 14) break; // keep the lore short
                report.add(text("gui.cleanup.spare-reason", "reason", reasonText(reason.getKey()), "count", String.valueOf(reason.getValue())));
            }
            report.add(Component.empty());
            report.add(text("gui.cleanup.took", "chunks", String.valueOf(last.chunks()), "millis", String.valueOf(last.millis())));
            // The age is measured from the service's last run time; a negative difference shows as
            // 0s because ago clamps it.
            report.add(text("gui.cleanup.when", "ago", ago(System.currentTimeMillis() - core.cleanup().lastRun())));
        } else {
            report.add(text("gui.cleanup.never"));
        }
        set(layout.slot("report.slot", 13), ItemBuilder.of(Material.WRITTEN_BOOK).name(text("gui.cleanup.report")).lore(report).hideAll().build());

        // Viewers without the admin permission see no run button at all, not a disabled one.
        if (viewer.hasPermission("shadowoptimizer.admin")) {
            // Captured once at build time; the click handler tests this snapshot, not the live
            // flag, so a run that finishes while the menu is open is still refused until the menu
            // is rebuilt.
            boolean running = core.cleanup().running();
            set(layout.slot("run.slot", 15), ItemBuilder.of(running
                            ? Material.CLOCK
                            : Material.LIME_CONCRETE)
                    .name(text(running ? "gui.cleanup.running" : "gui.cleanup.run"))
                    .lore(lore("gui.cleanup.run-lore")).glow(running).hideAll().build(), event -> {
                if (running) {
                    error();
                    return;
                }
                // The inventory is closed before the confirmation prompt is shown to the viewer.
                close();
                // The first callback runs on confirm and the second on cancel; "removed" adds
                // items, mobs and projectiles, so 10 items, 3 mobs and 2 projectiles report 15.
                core.prompt().ask(viewer, "cleanup.confirm",
                        () -> core.cleanup().run("gui", result -> core.messages().send(viewer, "cleanup.result",
                                "merged", String.valueOf(result.merged()),
                                "removed", String.valueOf(result.items() + result.mobs() + result.projectiles()),
                                "spared", String.valueOf(result.spared()),
                                "millis", String.valueOf(result.millis()))),
                        () -> core.messages().send(viewer, "common.cancelled"));
            });
        }

        set(layout.slot("back.slot", rows() * 9 - 5), ItemBuilder.of(Material.OAK_DOOR)
                .name(text(parent() == null ? "common.close" : "common.back")).hideAll().build(), event -> {
            // Returns to the parent menu if there is one; the button's label says close when there
            // is no parent.
            click();
            back();
        });
    }

    /**
     * Integer division truncates at each unit; 3,900,000 ms becomes 3900 s, then 65 m, then
     * "1h5m". Hours are not capped at days.
     */
    private static String ago(long millis) {
        long s = Math.max(0, millis) / 1000;
        if (s < 60) return s + "s";
        long m = s / 60;
        if (m < 60) return m + "m";
        return (m / 60) + "h" + (m % 60) + "m";
    }

    /// Resolves a stored spare-reason key to the viewer's language, falling
    /// back to the raw key when no message exists for it.
    private String reasonText(String reason) {
        // Spare reasons are stored as raw keys; has() is checked first so an unknown reason such
        // as "named" is shown as "named" rather than rendered from a missing message.
        String key = "cleanup.reason." + reason;
        return !core.messages().has(key) ? reason : core.messages().plain(core.messages().render(viewer, key));
    }
}
