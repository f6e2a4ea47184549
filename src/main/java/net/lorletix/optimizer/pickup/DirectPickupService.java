package net.lorletix.optimizer.pickup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.core.config.ConfigFile;

import org.bukkit.GameMode;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Delivers block drops straight into the breaking player's inventory.
 *
 * <p>When a block drop is about to enter the world for a player in one of the
 * configured worlds, anything that fits goes into that player's inventory and
 * never spawns; what does not fit drops as usual.
 *
 * <p>OFF by default, limited to a world list, optionally to a permission, and
 * with a blacklist of materials that always drop as items.
 */
public final class DirectPickupService implements Listener {

    private final OptimizerCore core;

    /**
     * Replaced as a whole on reload; onDrop reads it once so one event sees a single consistent
     * set of rules.
     */
    private volatile Rules rules = Rules.off();
    private final AtomicLong collected = new AtomicLong();

    /**
     * Pre-resolved, because {@link BlockDropItemEvent} fires for every block
     * break and everything below runs in that hot path.
     */
    private record Rules(boolean enabled, Set<String> worlds, Set<String> blacklist,
                         String permission, boolean creativeToo) {

        static Rules off() {
            return new Rules(false, Set.of(), Set.of(), "", false);
        }

        boolean coversWorld(String world) {
            // An empty world list covers every world.
            return worlds.isEmpty() || worlds.contains(world);
        }

        boolean covers(ItemStack item) {
            // Matches the upper-cased material names built in reload.
            return !blacklist.contains(item.getType().name());
        }
    }

    public DirectPickupService(OptimizerCore core) {
        this.core = core;
    }

    public void reload() {
        ConfigFile c = core.configs().main();
        if (c == null) {
            return;
        }
        Set<String> worlds = new HashSet<>();
        for (String raw : c.getStringList("direct-pickup.worlds")) {
            // World names keep their case; material names below are upper-cased so config case
            // does not matter.
            String key = raw.trim();
            if (!key.isEmpty()) {
                worlds.add(key);
            }
        }
        Set<String> blocked = new HashSet<>();
        for (String raw : c.getStringList("direct-pickup.never-collect")) {
            String key = raw.trim().toUpperCase(Locale.ROOT);
            if (!key.isEmpty()) {
                blocked.add(key);
            }
        }
        rules = new Rules(
                c.getBool("direct-pickup.enabled", false),
                Set.copyOf(worlds),
                Set.copyOf(blocked),
                c.getString("direct-pickup.permission", "").trim(),
                c.getBool("direct-pickup.creative-too", false));
    }

    public boolean enabled() {
        return rules.enabled();
    }

    public long collectedCount() {
        return collected.get();
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onDrop(BlockDropItemEvent event) {
        Rules r = rules;
        if (!r.enabled()) {
            return;
        }

        Player player = event.getPlayer();
        if (player == null) {
            // No player to deliver to.
            return;
        }
        if (!r.coversWorld(player.getWorld().getName())) {
            return;
        }
        if (!r.creativeToo() && player.getGameMode() == GameMode.CREATIVE) {
            return;
        }
        // An empty permission means no permission is needed.
        if (!r.permission().isEmpty() && !player.hasPermission(r.permission())) {
            return;
        }

        List<Item> items = event.getItems();
        if (items.isEmpty()) {
            return;
        }

        // Collected here and removed after the loop, since removing from the list while iterating
        // it would throw.
        List<Item> taken = new ArrayList<>(items.size());
        for (Item entity : items) {
            ItemStack stack = entity.getItemStack();
            if (stack == null || stack.getType().isAir() || !r.covers(stack)) {
                continue;
            }

            // addItem returns what did NOT fit. Clone because the entity keeps
            // the original and we must never hand out its stack by reference.
            Collection<ItemStack> leftover = player.getInventory().addItem(stack.clone()).values();
            // Everything fitted: the entity is removed from the event below and never spawns.
            if (leftover.isEmpty()) {
                taken.add(entity);
                collected.incrementAndGet();
                continue;
            }

            // Inventory full: the entity keeps only what did not fit.
            int remaining = 0;
            // Example: a 64 stack with room for 10 leaves 54, so the entity is cut to 54 and 10
            // are counted.
            for (ItemStack left : leftover) {
                remaining += left.getAmount();
            }
            // Equal means nothing was added.
            if (remaining >= stack.getAmount()) {
                // Nothing was added, so the drop is already exactly right.
                continue;
            }
            entity.setItemStack(withAmount(stack, remaining));
            collected.addAndGet(stack.getAmount() - remaining);
        }
        // Items removed from the event's list are not spawned.
        items.removeAll(taken);
    }

    /**
     * Works on a clone so the entity's original stack is not changed in place.
     */
    private static ItemStack withAmount(ItemStack original, int amount) {
        ItemStack copy = original.clone();
        copy.setAmount(amount);
        return copy;
    }
}
