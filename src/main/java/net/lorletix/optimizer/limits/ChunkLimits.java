package net.lorletix.optimizer.limits;

import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.rules.LimitRule;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.block.Hopper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;

/**
 * Enforces the per-chunk limits of {@link net.lorletix.optimizer.rules.Rules}: spontaneous creature
 * spawns, new item entities and hopper moves, each against the rule in force where it happens.
 *
 * <p>The handlers run at HIGHEST, after the stackers: a spawn they merged away was cancelled and
 * adds nothing to the chunk.
 */
public final class ChunkLimits implements Listener {

    /** How long a chunk's count is reused, in milliseconds. */
    private static final long CACHE_MILLIS = 1000;

    /**
     * What one chunk holds, players left out. Spawns let through here are added to it, so a burst
     * within one cache period is still held to the cap.
     */
    private static final class Counts {
        final long at;
        int entities;
        int mobs;
        int items;
        final int hoppers;

        Counts(long at, int entities, int mobs, int items, int hoppers) {
            this.at = at;
            this.entities = entities;
            this.mobs = mobs;
            this.items = items;
            this.hoppers = hoppers;
        }
    }

    private final OptimizerCore core;

    /** Keyed like SpawnCaps' cache; dropped whole on reload or past 20000 entries. */
    private final ConcurrentHashMap<Long, Counts> cache = new ConcurrentHashMap<>();

    public ChunkLimits(OptimizerCore core) {
        this.core = core;
    }

    /** The limits themselves live in Rules; only the counts taken under the old ones go. */
    public void reload() {
        clearCache();
    }

    public void clearCache() {
        cache.clear();
    }

    /**
     * The spawns the world makes by itself, as opposed to eggs, commands, breeding and plugins.
     */
    public static boolean spontaneous(SpawnReason reason) {
        return switch (reason) {
            case NATURAL, SPAWNER, REINFORCEMENTS, VILLAGE_INVASION, PATROL, RAID,
                    SILVERFISH_BLOCK, TRAP -> true;
            default -> false;
        };
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!core.rules().enabled() || !spontaneous(event.getSpawnReason())) return;
        LimitRule rule = core.rules().at(event.getLocation());
        // With neither cap set the chunk is not counted at all.
        if (rule.maxMobs() < 0 && rule.maxEntities() < 0) return;
        Counts counts = countsAt(event.getLocation());
        if (rule.mobsExceeded(counts.mobs) || rule.entitiesExceeded(counts.entities)) {
            event.setCancelled(true);
            return;
        }
        counts.mobs++;
        counts.entities++;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent event) {
        if (!core.rules().enabled()) return;
        LimitRule rule = core.rules().at(event.getLocation());
        if (rule.maxItems() < 0) return;
        Counts counts = countsAt(event.getLocation());
        if (rule.itemsExceeded(counts.items)) {
            event.setCancelled(true);
            return;
        }
        counts.items++;
        counts.entities++;
    }

    /** A hopper pushing out of itself or pulling into itself; the hopper's own chunk decides. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHopperMove(InventoryMoveItemEvent event) {
        if (!core.rules().enabled()) return;
        Inventory hopper = event.getInitiator().getHolder() instanceof Hopper ? event.getInitiator()
                : event.getSource().getHolder() instanceof Hopper ? event.getSource() : null;
        if (hopper == null) return;
        Location location = hopper.getLocation();
        if (location == null) return;
        LimitRule rule = core.rules().at(location);
        if (rule.maxHoppers() < 0) return;
        if (!rule.allowsHopperMove(countsAt(location).hoppers, Bukkit.getCurrentTick())) {
            event.setCancelled(true);
        }
    }

    /** The chunk's counts, taken again once older than {@link #CACHE_MILLIS}. */
    private Counts countsAt(Location location) {
        Chunk chunk = location.getChunk();
        long key = SpawnCaps.chunkKey(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
        long now = System.currentTimeMillis();
        Counts hit = cache.get(key);
        if (hit != null && now - hit.at <= CACHE_MILLIS) return hit;

        int entities = 0;
        int mobs = 0;
        int items = 0;
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof Player) continue;
            entities++;
            if (entity instanceof Item) {
                items++;
            } else if (entity instanceof LivingEntity) {
                mobs++;
            }
        }
        int hoppers = 0;
        for (BlockState state : chunk.getTileEntities(false)) {
            if (state instanceof Hopper) hoppers++;
        }
        hit = new Counts(now, entities, mobs, items, hoppers);
        if (cache.size() > 20000) cache.clear();
        cache.put(key, hit);
        return hit;
    }
}
