/*
 * Lists the entity counts of the visible diagnostics report, grouped by world, totals them, and
 * picks each icon from the loaded world's environment.
 */
package net.lorletix.optimizer.gui;

import java.util.List;

import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.diagnose.Report;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** Entity distribution by world. */
public final class WorldMenu extends CountedMenu {

    public WorldMenu(OptimizerCore core, Player viewer) {
        super(core, viewer, "worlds");
    }

    @Override
    protected List<Report.Counted> load() {
        return core.diagnostics().visible().worlds();
    }

    @Override protected String messageRoot() { return "gui.worlds"; }

    @Override
    protected int total(List<Report.Counted> all) {
        int sum = 0;
        // An empty list totals 0.
        for (Report.Counted counted : all) sum += counted.count();
        return sum;
    }

    @Override
    protected Material iconFor(Report.Counted counted) {
        // A name with no loaded world gives MAP. A nether world gives NETHERRACK, an end world
        // gives END_STONE, and any other environment, such as NORMAL, gives GRASS_BLOCK.
        World world = Bukkit.getWorld(counted.name());
        if (world == null) return Material.MAP;
        return switch (world.getEnvironment()) {
            case NETHER -> Material.NETHERRACK;
            case THE_END -> Material.END_STONE;
            default -> Material.GRASS_BLOCK;
        };
    }
}
