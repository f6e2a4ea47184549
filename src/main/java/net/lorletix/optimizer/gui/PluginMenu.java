/*
 * Shows plugins ranked by the diagnostics sampler, drawn through the counted menu with fixed icons
 * for the server's own time and for unattributed time. An extra clock button shows how many
 * samples were taken; clicking it clears them and redraws the ranking.
 */
package net.lorletix.optimizer.gui;

import java.util.List;

import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.core.gui.ItemBuilder;
import net.lorletix.optimizer.diagnose.Report;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Plugins ranked by the sampler's measurements. No total is shown; with
 * nothing sampled yet an empty-state item is drawn instead.
 */
public final class PluginMenu extends CountedMenu {

    public PluginMenu(OptimizerCore core, Player viewer) {
        super(core, viewer, "plugins");
    }

    @Override
    protected List<Report.Counted> load() {
        return core.diagnostics().sampler().ranking(core.diagnostics().entries());
    }

    @Override protected String messageRoot() { return "gui.plugins"; }

    @Override protected int total(List<Report.Counted> all) { return -1; }

    @Override
    protected Material iconFor(Report.Counted counted) {
        String name = counted.name();
        if ("(the server itself)".equals(name)) return Material.GRASS_BLOCK;
        if ("(not attributed)".equals(name)) return Material.BARRIER;

        // Own plugins get a distinct icon
        return name.startsWith("Shadow") ? Material.AMETHYST_SHARD : Material.COMMAND_BLOCK;
    }

    @Override
    protected void drawEmpty() {
        // Centre column of the middle row: with 6 rows this is 3 * 9 + 4 = slot 31.
        int slot = (rows() / 2) * 9 + 4;
        set(slot, ItemBuilder.of(Material.CLOCK).name(text("gui.plugins.empty"))
                .lore(lore("gui.plugins.empty-lore")).hideAll().build());
    }

    @Override
    protected void decorate() {
        super.decorate();

        // Clicking resets the sampler and reloads the ranking
        int samples = core.diagnostics().sampler().samples();
        set(layout.slot("samples.slot", 52), ItemBuilder.of(Material.CLOCK)
                        .name(text("gui.plugins.samples", "samples", String.valueOf(samples)))
                        .lore(lore("gui.plugins.samples-lore")).hideAll().build(),
                p -> { click(); core.diagnostics().sampler().reset(); entries = load(); refresh(); });
    }
}
