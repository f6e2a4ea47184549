/*
 * Lists the entity counts of the visible diagnostics report, grouped by type, as a counted menu
 * whose total is the sum of all counts. Each entry's icon comes from the type name: a matching
 * head item first, then a matching spawn egg, then a fixed table, and an egg as the last fallback.
 */
package net.lorletix.optimizer.gui;

import java.util.List;
import java.util.Locale;

import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.diagnose.Report;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Entity distribution by type. */
public final class EntityMenu extends CountedMenu {

    public EntityMenu(OptimizerCore core, Player viewer) {
        super(core, viewer, "entities");
    }

    @Override
    protected List<Report.Counted> load() {
        return core.diagnostics().visible().entityTypes();
    }

    @Override protected String messageRoot() { return "gui.entities"; }

    @Override
    protected int total(List<Report.Counted> all) {
        // An empty list gives a total of 0.
        int sum = 0;
        for (Report.Counted counted : all) sum += counted.count();
        return sum;
    }

    @Override
    protected Material iconFor(Report.Counted counted) {
        // Upper-cased with Locale.ROOT so the Material lookups below don't depend on the server's
        // default locale.
        String name = counted.name().toUpperCase(Locale.ROOT);

        // For "zombie", ZOMBIE_HEAD matches and is returned. For "cow" there is no COW_HEAD, so
        // the spawn egg lookup below yields COW_SPAWN_EGG.
        Material head = item(Material.matchMaterial(name + "_HEAD"));
        if (head != null) return head;

        Material egg = item(Material.matchMaterial(name + "_SPAWN_EGG"));
        if (egg != null) return egg;

        // Reached only for types with neither a head item nor a spawn egg item, such as
        // EXPERIENCE_ORB.
        return switch (name) {
            case "EXPERIENCE_ORB" -> Material.EXPERIENCE_BOTTLE;
            case "ARMOR_STAND" -> Material.ARMOR_STAND;
            case "BOAT", "CHEST_BOAT", "OAK_BOAT" -> Material.OAK_BOAT;
            case "MINECART", "CHEST_MINECART", "HOPPER_MINECART" -> Material.MINECART;
            case "ARROW", "SPECTRAL_ARROW" -> Material.ARROW;
            case "ITEM", "DROPPED_ITEM" -> Material.CHEST;
            case "ITEM_FRAME", "GLOW_ITEM_FRAME" -> Material.ITEM_FRAME;
            case "PAINTING" -> Material.PAINTING;
            case "FALLING_BLOCK" -> Material.SAND;
            case "TNT" -> Material.TNT;
            default -> Material.EGG;
        };
    }

    /** Keeps only materials that exist as items, so they can be used as icons; null otherwise. */
    private static Material item(Material material) {
        return material != null && material.isItem() ? material : null;
    }
}
