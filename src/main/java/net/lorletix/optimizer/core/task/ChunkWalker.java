package net.lorletix.optimizer.core.task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.lorletix.optimizer.OptimizerCore;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Walks a bounded number of loaded chunks per tick on Paper/Spigot, and per region
 * on Folia, without touching a chunk owned by another region.
 *
 * <ul>
 *   <li>Choosing <em>which</em> chunks to visit asks each world for its loaded chunks,
 *       falling back to chunks around players when that listing is unavailable.</li>
 *   <li>The visit itself checks that the chunk is still loaded before opening it
 *       with {@link org.bukkit.World#getChunkAt(int, int)}; a chunk that unloaded
 *       between the two steps is simply skipped.</li>
 * </ul>
 */
public final class ChunkWalker {

    private ChunkWalker() {
    }

    /** A loaded chunk identified by world and chunk coordinates. */
    public record Target(World world, int x, int z) {
        public long key() {
            // x goes into the high 32 bits and z into the low 32. Masking z stops a negative z
            // from sign-extending over x.
            return (long) x << 32 ^ (z & 0xffffffffL);
        }
    }

    /**
     * Gathers up to {@code maxChunks} targets, sharing the budget across worlds. Each
     * world first gets an equal slice; any budget left over is then shared among the
     * worlds that filled their slice.
     */
    public static List<Target> targets(int maxChunks) {
        if (maxChunks <= 0) {
            return List.of();
        }
        List<World> worlds = Bukkit.getWorlds();
        if (worlds.isEmpty()) {
            return List.of();
        }
        // Every world gets at least one chunk, even when worlds outnumber the budget. With 100
        // chunks over 3 worlds, each slice is 33.
        int slice = Math.max(1, maxChunks / worlds.size());
        List<Target> targets = new ArrayList<>(Math.min(maxChunks, 1024));
        List<World> truncated = new ArrayList<>();
        for (World world : worlds) {
            int taken = collect(world, targets, 0, slice, maxChunks);
            // Only a world that filled its slice can have more loaded chunks to offer.
            if (taken >= slice) {
                truncated.add(world);
            }
        }
        if (targets.size() < maxChunks && !truncated.isEmpty()) {
            // With 100 chunks, 3 worlds and one world holding only 10, the targets total 76. The
            // two truncated worlds then get a share of 12 each.
            int share = Math.max(1, (maxChunks - targets.size()) / truncated.size());
            for (World world : truncated) {
                if (targets.size() >= maxChunks) {
                    break;
                }
                // Resumes at index slice so chunks taken in the first pass are not added again, as
                // long as the listing keeps its order.
                collect(world, targets, slice, share, maxChunks);
            }
        }
        return targets;
    }

    private static int collect(World world, List<Target> targets, int from, int want, int maxChunks) {
        int before = targets.size();
        Chunk[] loaded;
        try {
            loaded = world.getLoadedChunks();
        } catch (Throwable unsupported) {
            // Listing loaded chunks is not available here: candidates come from where
            // players are instead. Only the first pass over a world does this, a later
            // pass would produce the same candidates again.
            if (from == 0) {
                aroundPlayers(world, targets, Math.min(want, maxChunks));
            }
            return targets.size() - before;
        }
        // Stops at whichever comes first, this call's want or the overall cap.
        for (int i = from; i < loaded.length && targets.size() - before < want; i++) {
            if (targets.size() >= maxChunks) {
                break;
            }
            targets.add(new Target(world, loaded[i].getX(), loaded[i].getZ()));
        }
        return targets.size() - before;
    }

    /// Candidates around live players for a world that will not be enumerated:
    /// the clamped view distance around each player, plus force-loaded chunks.
    private static void aroundPlayers(World world, List<Target> targets, int maxChunks) {
        Set<Long> seen = new HashSet<>();
        // The radius is clamped to 2..16 chunks, so one player adds at most 33 × 33 = 1089
        // candidates.
        int radius = Math.max(2, Math.min(16, Bukkit.getViewDistance()));
        List<Player> players;
        try {
            players = world.getPlayers();
        } catch (Throwable notFromHere) {
            players = List.of();
        }
        for (Player player : players) {
            Location location;
            try {
                location = player.getLocation();
            } catch (Throwable notFromHere) {
                continue;
            }
            int centreX = location.getBlockX() >> 4;
            int centreZ = location.getBlockZ() >> 4;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (targets.size() >= maxChunks) return;
                    Target target = new Target(world, centreX + dx, centreZ + dz);
                    // The key set drops chunks shared by nearby players and force-loaded chunks
                    // that are already listed.
                    if (seen.add(target.key())) targets.add(target);
                }
            }
        }
        // Plus whatever is force-loaded, which may be far from any player.
        try {
            for (Chunk chunk : world.getForceLoadedChunks()) {
                if (targets.size() >= maxChunks) return;
                Target target = new Target(world, chunk.getX(), chunk.getZ());
                if (seen.add(target.key())) targets.add(target);
            }
        } catch (Throwable noForceLoadOnThisBuild) {
            // Nothing more to add.
        }
    }

    /**
     * Visits the targets in slices so a large reachable set never appears as a single
     * tick of work. Folia groups by region first; each region group runs on its owning
     * thread and only touches chunks it still owns at that moment.
     */
    public static void walk(OptimizerCore core, List<Target> targets, int chunksPerTick,
                            Consumer<Chunk> visit, Runnable done) {
        if (targets.isEmpty()) {
            // Even an empty walk reports completion, on the global region.
            core.scheduler().global(done);
            return;
        }
        if (core.scheduler().isFolia()) {
            walkByRegion(core, targets, visit, done);
        } else {
            // A non-positive rate is raised to 1 so the walk always advances.
            walkInSlices(core, targets, 0, Math.max(1, chunksPerTick), visit, done);
        }
    }

    private static void walkInSlices(OptimizerCore core, List<Target> targets, int from, int chunksPerTick,
                                     Consumer<Chunk> visit, Runnable done) {
        if (from >= targets.size()) {
            done.run();
            return;
        }
        int to = Math.min(targets.size(), from + chunksPerTick);
        for (int i = from; i < to; i++) {
            open(targets.get(i), visit);
        }
        // The next slice runs one tick later, so a tick does at most chunksPerTick visits.
        core.scheduler().globalLater(() -> walkInSlices(core, targets, to, chunksPerTick, visit, done), 1L);
    }

    private static void walkByRegion(OptimizerCore core, List<Target> targets,
                                     Consumer<Chunk> visit, Runnable done) {
        Map<String, List<Target>> groups = new LinkedHashMap<>();
        for (Target target : targets) {
            // Groups targets by world and by 32 by 32 chunk block, so chunk (-1, 40) falls in
            // block (-1, 1). Grouping only picks which thread runs a target first; ownership is
            // still checked for each chunk.
            String key = target.world().getName() + ":" + (target.x() >> 5) + ":" + (target.z() >> 5);
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(target);
        }
        // The extra one is this method's own hold, released by the last finish.run() below, so
        // done cannot fire while groups are still being scheduled, even if every group finishes
        // early.
        AtomicInteger remaining = new AtomicInteger(1 + groups.size());
        Runnable finish = () -> {
            if (remaining.decrementAndGet() == 0) {
                core.scheduler().global(done);
            }
        };
        for (List<Target> group : groups.values()) {
            Target anchor = group.get(0);
            core.scheduler().chunk(anchor.world(), anchor.x(), anchor.z(), () -> {
                try {
                    for (Target target : group) {
                        // Ownership can move while a group waits, so it is checked
                        // here and not only when grouping.
                        if (!core.scheduler().ownsChunk(target.world(), target.x(), target.z())) {
                            // Another region owns this chunk now. Forward this one task,
                            // with its own hold on completion, to whoever owns it.
                            elsewhere(core, target, visit, remaining, finish);
                            continue;
                        }
                        open(target, visit);
                    }
                } finally {
                    // This sits in finally so a visit that throws still releases this group's
                    // hold. Without it the count never reaches zero and done never runs.
                    finish.run();
                }
            });
        }
        // Releases the hold included in the initial count, once every group has been scheduled.
        finish.run();
    }

    private static void elsewhere(OptimizerCore core, Target target, Consumer<Chunk> visit,
                                  AtomicInteger remaining, Runnable finish) {
        // Taken before scheduling, so the group's own finish cannot bring the count to zero while
        // this forwarded visit is still pending. If scheduling throws, the catch gives the hold
        // back.
        remaining.incrementAndGet();
        try {
            core.scheduler().chunk(target.world(), target.x(), target.z(), () -> {
                try {
                    open(target, visit);
                } finally {
                    finish.run();
                }
            });
        } catch (Throwable refused) {
            finish.run();
        }
    }

    private static void open(Target target, Consumer<Chunk> visit) {
        World world = target.world();
        try {
            // Checked first so getChunkAt does not load a chunk that unloaded after the targets
            // were gathered.
            if (!world.isChunkLoaded(target.x(), target.z())) {
                return;
            }
            visit.accept(world.getChunkAt(target.x(), target.z()));
        } catch (Throwable ignored) {
            // A chunk that cannot be opened or visited is skipped silently.
        }
    }
}
