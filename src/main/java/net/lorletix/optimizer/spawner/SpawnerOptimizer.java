package net.lorletix.optimizer.spawner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.api.SpawnerOptimization;
import net.lorletix.optimizer.core.config.ConfigFile;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.SpawnerSpawnEvent;

/** Turns one spawn attempt into a stack, and backs off when enough of the type is already nearby. */
public final class SpawnerOptimizer implements Listener, SpawnerOptimization {

    private final OptimizerCore core;

    private boolean enabled = true;
    private int baseBatch = 4;
    private int maxBatch = 16;
    private int nearbyCap = 64;
    private double nearbyRadius = 16;
    private boolean groupInChunk = true;
    /** Spawner locations managed by another plugin. */
    private final Set<String> takenOver = Collections.synchronizedSet(new HashSet<>());
    private record Group(int spawners, long at) {
    }

    private final ConcurrentHashMap<String, Group> groupCache = new ConcurrentHashMap<>();
    private final AtomicLong batched = new AtomicLong();
    private final AtomicLong skipped = new AtomicLong();

    public SpawnerOptimizer(OptimizerCore core) {
        this.core = core;
    }

    public void reload() {
        ConfigFile config = core.configs().main();
        if (config == null) return;
        enabled = config.getBool("spawners.enabled", true);
        baseBatch = config.getInt("spawners.base-batch", 4, 1, 200);
        maxBatch = config.getInt("spawners.max-batch", 16, 1, 200);
        nearbyCap = config.getInt("spawners.nearby-cap", 64, 1, 5000);
        nearbyRadius = config.getDouble("spawners.nearby-radius", 16, 4, 96);
        groupInChunk = config.getBool("spawners.group-in-chunk", true);
        groupCache.clear();
    }

    public long batchedCount() {
        return batched.get();
    }

    public long skippedCount() {
        return skipped.get();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpawnerSpawn(SpawnerSpawnEvent event) {
        if (!enabled) return;
        CreatureSpawner spawner = event.getSpawner();
        if (spawner == null) return;
        Location where = spawner.getLocation();
        // This is checked before the nearby cap, so a taken-over spawner is never cancelled,
        // stacked or delayed.
        if (isTakenOver(where)) {
            // Spawners managed by another plugin are left alone.
            return;
        }
        Entity spawned = event.getEntity();
        EntityType type = spawned.getType();

        if (!allows(where, type)) {
            event.setCancelled(true);
            skipped.incrementAndGet();
            // A cancelled attempt still pushes the spawner's next attempt back.
            delayAfterRound(where, 4, null);
            return;
        }
        // Non-living entities, and types or worlds the stack rules reject, spawn normally with no
        // added delay.
        if (!(spawned instanceof LivingEntity living)) return;
        if (!core.entityStacks().rules().allowsType(type.name())) return;
        if (!core.entityStacks().rules().allowsWorld(where.getWorld().getName())) {
            return;
        }

        int batch = batchFor(where, type);
        // A batch of 1 means no stacking, so the spawner keeps its vanilla delay.
        if (batch <= 1) return;

        // If the stack size cannot be set, the attempt is neither counted nor delayed.
        if (!core.entityStacks().setSize(living, batch)) return;
        batched.incrementAndGet();
        delayAfterRound(where, batch, living);
    }

    /**
     * What the spawn attempts at one spawner turned into during a round. The round counts when an
     * attempt was cancelled or when an entity it produced is still valid; only then is the spawner's
     * next delay scaled by the round's largest factor.
     */
    static final class Round {
        private int factor = 1;
        private boolean skipped;
        private final List<Entity> produced = new ArrayList<>(4);

        synchronized void batched(int batch, Entity entity) {
            // Keeps the largest factor, so overlapping attempts delay by the biggest batch rather
            // than by the sum.
            factor = Math.max(factor, batch);
            if (entity != null) produced.add(entity);
        }

        synchronized void skipped(int wanted) {
            factor = Math.max(factor, wanted);
            skipped = true;
        }

        synchronized int factor() {
            return factor;
        }

        synchronized boolean counts() {
            if (skipped) return true;
            // A round with no cancelled attempt, whose produced entities are all no longer valid,
            // leaves the spawner's delay unchanged.
            for (Entity entity : produced) if (entity.isValid()) return true;
            return false;
        }
    }

    private final ConcurrentHashMap<String, Round> rounds = new ConcurrentHashMap<>();

    private void delayAfterRound(Location where, int factor, Entity produced) {
        String key = key(where);
        // Only the first attempt of a round schedules the delay; later ones just fold into the round.
        boolean[] first = {false};
        // The lambda runs only when no round exists for this key, so the flag tells this call that
        // it opened the round and must schedule it.
        Round round = rounds.computeIfAbsent(key, k -> { first[0] = true; return new Round(); });
        if (produced == null) round.skipped(factor); else round.batched(factor, produced);
        if (!first[0]) return;
        Location at = where.clone();
        core.scheduler().region(at, () -> {
            // The round is removed before it is applied, so an attempt arriving after this point
            // opens a new round with its own delay.
            Round done = rounds.remove(key);
            if (done == null || !done.counts()) return;
            World world = at.getWorld();
            // The block is touched only if its chunk is still loaded. Shifting by 4 turns block
            // coordinates into chunk coordinates.
            if (world == null || !world.isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) return;
            try { delay(at.getBlock().getState(), done.factor()); }
            catch (Throwable ignored) { }
        });
    }

    /** Scale from the spawner's current vanilla delay by the completed round's batch size. */
    static int delayed(int current, int minimum, int factor) {
        int base = Math.max(current, minimum);
        // Fall back to the minimum delay, then to 200 ticks, rather than writing a delay of zero or less.
        if (base <= 0) base = minimum;
        if (base <= 0) base = 200;
        // Widened to long so that base times factor is clamped to Integer.MAX_VALUE instead of
        // overflowing. For example, current 0, minimum 200 and factor 4 give 800, while current
        // 300, minimum 200 and factor 16 give 4800.
        long wanted = (long) base * Math.max(1, factor);
        return (int) Math.min(Integer.MAX_VALUE, wanted);
    }

    private void delay(BlockState state, int factor) {
        if (state instanceof CreatureSpawner spawner) {
            try {
                spawner.setDelay(delayed(spawner.getDelay(), spawner.getMinSpawnDelay(), factor));
                // With force false, the update is not applied if the block is no longer a spawner,
                // and applyPhysics false avoids a physics update.
                spawner.update(false, false);
            } catch (Throwable ignored) {
            }
        }
    }

    // ---------------------------------------------------------------------
    // SpawnerOptimization API

    @Override
    public int apiVersion() {
        return 1;
    }

    @Override
    public boolean active() {
        return enabled;
    }

    @Override
    public int batchFor(Location spawner, EntityType type) {
        if (!active() || spawner == null) return 1;
        int batch = baseBatch;
        if (groupInChunk) {
            // The count includes this spawner itself, so a lone spawner keeps baseBatch. With
            // baseBatch 4, three spawners give 12, and five give 20, which is clamped to maxBatch
            // 16.
            int companions = spawnersInChunk(spawner.getChunk());
            if (companions > 1) batch = baseBatch * companions;
        }
        return Math.max(1, Math.min(maxBatch, batch));
    }

    @Override
    public boolean allows(Location spawner, EntityType type) {
        if (spawner == null || spawner.getWorld() == null) return true;
        // A non-positive cap means no cap.
        if (nearbyCap <= 0) return true;
        try {
            int found = 0;
            // Counting stops as soon as the cap is reached. The search box extends nearbyRadius
            // from the spawner along each axis.
            for (Entity entity : spawner.getWorld().getNearbyEntities(spawner, nearbyRadius, nearbyRadius, nearbyRadius,
                    other -> other.getType() == type)) {
                // Stacked entities count by their stack size.
                found += core.entityStacks().sizeOf(entity);
                if (found >= nearbyCap) return false;
            }
        } catch (Throwable unavailable) {
            // If the lookup fails, the spawn is allowed.
        }
        return true;
    }

    @Override
    public void takeOver(Location spawner) {
        if (spawner != null) takenOver.add(key(spawner));
    }

    @Override
    public void release(Location spawner) {
        if (spawner != null) takenOver.remove(key(spawner));
    }

    @Override
    public boolean isTakenOver(Location spawner) {
        return spawner != null && takenOver.contains(key(spawner));
    }

    private static String key(Location where) {
        // Block coordinates, so any location inside the spawner's block maps to the same key.
        return where.getWorld().getName() + ":" + where.getBlockX() + ":" + where.getBlockY() + ":" + where.getBlockZ();
    }

    private int spawnersInChunk(Chunk chunk) {
        String key = chunk.getWorld().getName() + ":" + chunk.getX() + ":" + chunk.getZ();
        long now = System.currentTimeMillis();
        Group cached = groupCache.get(key);
        // Chunk counts are reused for 60 seconds, so spawners placed or broken in the meantime
        // change the batch only after that.
        if (cached != null && now - cached.at() < 60_000) return cached.spawners();
        int found = 0;
        try {
            for (BlockState state : chunk.getTileEntities(false)) {
                if (state instanceof CreatureSpawner) found++;
            }
        } catch (Throwable unavailable) {
            // On failure, the last known count is used, or 1 if there is none, which makes
            // batchFor treat the spawner as alone.
            return cached == null ? 1 : cached.spawners();
        }
        groupCache.put(key, new Group(found, now));
        // Keep the cache bounded; entries are rebuilt on demand.
        if (groupCache.size() > 8000) groupCache.clear();
        return found;
    }
}
