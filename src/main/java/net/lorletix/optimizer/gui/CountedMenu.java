package net.lorletix.optimizer.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.core.gui.ItemBuilder;
import net.lorletix.optimizer.core.gui.MenuLayout;
import net.lorletix.optimizer.core.gui.PaginatedMenu;
import net.lorletix.optimizer.diagnose.PluginSampler;
import net.lorletix.optimizer.diagnose.Report;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/// Shared paginator for the name-and-count lists — entity types, worlds,
/// and plugin attribution all display the same way (name, count, share or
/// a pre-formatted detail), so one class renders all three.
public abstract class CountedMenu extends PaginatedMenu {

    /// Controls loaded from the menu config named by the subclass.
    protected final MenuLayout layout;

    /// All entries of this list, largest finding first.
    protected List<Report.Counted> entries;

    protected CountedMenu(OptimizerCore core, Player viewer, String layoutName) {
        super(core, viewer);
        this.layout = new MenuLayout(core.configs().menu(layoutName), core.messages(), layoutName, viewer);
        // load() is abstract and runs inside this constructor, before the subclass's own fields
        // are set, so an implementation must not depend on them.
        this.entries = load();
    }

    /// The list this menu shows, read from the current report at
    /// construction (and again after a rescan).
    protected abstract List<Report.Counted> load();

    /// The icon for an entry.
    protected abstract Material iconFor(Report.Counted entry);

    /// The language root for this subject — title, entry, count and share
    /// keys all derive from it.
    protected abstract String messageRoot();

    /// The denominator for percentages.
    protected abstract int total(List<Report.Counted> entries);

    @Override
    protected Component title() {
        return pageTitle(messageRoot() + ".title");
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
        return entries.size();
    }

    @Override
    protected void drawEntry(int i, int slot) {
        Report.Counted entry = entries.get(i);
        // The denominator comes from the subclass and can cover more than the capped entries
        // shown. Example: count 30 of sum 120 shows "25.0%"; a sum of 0 or less shows "-".
        // Locale.ROOT keeps the decimal point the same on every server locale.
        int sum = total(entries);
        // A pre-formatted detail replaces the computed percentage.
        String share = entry.detail().isEmpty()
                ? (sum <= 0 ? "-" : String.format(Locale.ROOT, "%.1f%%", 100.0 * entry.count() / sum))
                : entry.detail();
        List<Component> lore = new ArrayList<>();
        lore.add(text(messageRoot() + ".count", "count", String.valueOf(entry.count())));
        lore.add(text(messageRoot() + ".share", "share", share));
        // Names with a plugin-label key are rendered through it; everything
        // else is shown unchanged.
        String labelKey = PluginSampler.labelKey(entry.name());
        // A null label key means the name is shown exactly as counted.
        String name = labelKey == null ? entry.name() : core.messages().plain(text(labelKey));
        set(slot, ItemBuilder.of(iconFor(entry))
                .name(text(messageRoot() + ".entry", "n", String.valueOf(i + 1), "name", name, "count", String.valueOf(entry.count())))
                .lore(lore).hideAll().build());
    }

    @Override
    protected void decorate() {
        set(layout.slot("rescan.slot", 46), ItemBuilder.of(Material.SPYGLASS).name(text("gui.diagnose.rescan"))
                .glow(core.diagnostics().scanning()).hideAll().build(), event -> {
            if (core.diagnostics().scanning()) {
                error();
                return;
            }
            click();
            core.diagnostics().scan(report -> {
                // After a scan the list is reloaded through load(), so it follows whatever report
                // is now current.
                entries = load();
                refresh();
            });
        });
    }
}
