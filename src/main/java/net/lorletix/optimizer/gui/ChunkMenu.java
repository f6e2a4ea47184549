/*
 * Shows the ranked chunks of the diagnostics' visible report as paged entries, each listing the
 * chunk's weight and its per-kind counts, with an icon picked from the chunk's dominant kind. The
 * chunk list is read once at construction. It is replaced only when a scan started from this menu,
 * by the rescan spyglass or the empty-state cobweb, hands back a new report, after which refresh
 * redraws the pages. Clicking an entry checks the teleport permission again, looks the world up by
 * name, and either teleports the viewer to the chunk's surface or reports that the world is gone.
 */
package net.lorletix.optimizer.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.core.gui.ItemBuilder;
import net.lorletix.optimizer.core.gui.MenuLayout;
import net.lorletix.optimizer.core.gui.PaginatedMenu;
import net.lorletix.optimizer.core.util.Teleport;
import net.lorletix.optimizer.diagnose.ChunkStat;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/// The chunk ranking from the current report, densest (weighted) first.
///
/// Entry: the weight, the composition that produced it, and the exact world +
/// chunk; with `shadowoptimizer.teleport` a click takes the viewer to the
/// chunk's surface.
public final class ChunkMenu extends PaginatedMenu {

    private final MenuLayout layout;

    /**
     * Not final because the scan callbacks swap in the new report's list; Report.of has already
     * sorted it heaviest first and capped it, so the menu never sorts or trims it.
     */
    private List<ChunkStat> chunks;

    /// Opens on the ranking of the currently visible report.
    ///
    /// @param core the running instance
    /// @param viewer who the menu opens for
    public ChunkMenu(OptimizerCore core, Player viewer) {
        super(core, viewer);
        this.layout = new MenuLayout(core.configs().menu("chunk"), core.messages(), "chunk", viewer);
        // An empty or never-run report carries List.of() here, so total() starts at 0.
        this.chunks = core.diagnostics().visible().chunks();
    }

    @Override
    protected Component title() {
        return pageTitle("gui.chunks.title");
    }

    @Override
    protected int rows() {
        return layout.rows("rows", 6);
    }

    @Override
    protected Material frameMaterial() {
        return layout.material("filler.material", Material.GRAY_STAINED_GLASS_PANE);
    }

    @Override
    protected int total() {
        // Entry indices handed to drawEntry are positions in this list, so index 0 is the heaviest
        // chunk.
        return chunks.size();
    }

    @Override
    protected void onPageChanged() {

    }

    @Override
    protected void drawEntry(int index, int slot) {
        ChunkStat chunk = chunks.get(index);
        List<Component> lore = new ArrayList<>();
        // The weight comes first, and the per-kind counts below it show what produced that weight.
        lore.add(text("gui.chunks.weight", "weight", String.valueOf(chunk.weight())));
        lore.add(Component.empty());
        lore.add(text("gui.chunks.mobs", "count", String.valueOf(chunk.mobs())));
        lore.add(text("gui.chunks.items", "count", String.valueOf(chunk.items())));
        lore.add(text("gui.chunks.others", "count", String.valueOf(chunk.others())));
        lore.add(text("gui.chunks.tiles", "count", String.valueOf(chunk.tiles())));
        lore.add(text("gui.chunks.hoppers", "count", String.valueOf(chunk.hoppers())));
        lore.add(text("gui.chunks.spawners", "count", String.valueOf(chunk.spawners())));
        // This only adds the click hint; the click handler checks the permission again, because it
        // can change between drawing and clicking.
        if (viewer.hasPermission("shadowoptimizer.teleport")) {
            lore.add(Component.empty());
            lore.add(text("gui.chunks.teleport"));
        }
        // When text() gives null for the kind key, an empty kind is shown rather than passing null
        // to plain(); a chunk dominated by "mobs" looks up diagnose.kind.mobs.
        String what = text("diagnose.kind." + chunk.dominant()) == null
                ? ""
                : core.messages().plain(text("diagnose.kind." + chunk.dominant()));
        set(slot, ItemBuilder.of(iconFor(chunk))
                .name(text("gui.chunks.entry", "n", String.valueOf(index + 1), "where", chunk.position(),
                        "what", what, "count", String.valueOf(chunk.dominantCount())))
                .lore(lore).hideAll().build(), event -> {
            // Checked at click time; a viewer without the permission gets the error feedback and
            // stays in the menu.
            if (!viewer.hasPermission("shadowoptimizer.teleport")) {
                error();
                return;
            }
            teleport(chunk);
        });
    }

    private static Material iconFor(ChunkStat chunk) {
        // Uses the same kind strings as Report.headlineCount; any kind not listed, such as tiles,
        // gets the furnace.
        return switch (chunk.dominant()) {
            case "hoppers" -> Material.HOPPER;
            case "spawners" -> Material.SPAWNER;
            case "mobs" -> Material.ZOMBIE_HEAD;
            case "items" -> Material.CHEST;
            case "others" -> Material.ARMOR_STAND;
            default -> Material.FURNACE;
        };
    }

    /// Closes the menu and hands the chunk's block column to {@link Teleport};
    /// a world unloaded between scan and click is reported to the viewer.
    private void teleport(ChunkStat chunk) {
        // The report stores only the world name, so it is resolved now; the result is null if the
        // world was unloaded after the scan.
        World world = Bukkit.getWorld(chunk.world());
        if (world == null) {
            error();
            core.messages().send(viewer, "diagnose.teleport-no-world", "world", chunk.world());
            return;
        }
        // The menu is closed before the teleport starts, so the inventory is not left open during
        // the move.
        success();
        close();
        Teleport.toSurface(core, viewer, world, chunk.blockX(), chunk.blockZ());
    }

    @Override
    protected void decorate() {
        set(layout.slot("rescan.slot", 46), ItemBuilder.of(Material.SPYGLASS).name(text("gui.diagnose.rescan"))
                .glow(core.diagnostics().scanning()).hideAll().build(), event -> {
            // While a scan is in progress the click only gives error feedback, so scans are not
            // stacked; the glow on this button shows that state.
            if (core.diagnostics().scanning()) {
                error();
                return;
            }
            click();
            // When the new report arrives, the list is replaced first and refresh runs after, so
            // pages are redrawn from the new ranking.
            core.diagnostics().scan(report -> {
                chunks = report.chunks();
                refresh();
            });
        });
    }

    @Override
    protected void drawEmpty() {
        // Middle column of the middle row; for 6 rows this is (6/2)*9+4 = 31, and for 5 rows it is
        // 2*9+4 = 22.
        int centre = (rows() / 2) * 9 + 4;
        set(centre, ItemBuilder.of(Material.COBWEB).name(text("gui.chunks.empty"))
                .lore(lore("gui.chunks.empty-lore")).hideAll().build(), event -> {
            click();
            // Starts a scan straight from the empty state and fills the list when the report comes
            // back.
            core.diagnostics().scan(report -> {
                chunks = report.chunks();
                refresh();
            });
        });
    }
}
