package net.lorletix.optimizer.core.task;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * One scheduling surface for both Paper and Folia.
 *
 * <ul>
 *   <li>Anything that mutates a chunk, entity, or block must run on the owning
 *       region's thread. {@link #chunk(World, int, int, Runnable)} and
 *       {@link #entity(Entity, Runnable)} schedule onto the owner.</li>
 *   <li>Scheduled task handles are tracked so {@link #cancelAll()} can stop them;
 *       a {@code null} handle is ignored.</li>
 * </ul>
 */
public final class Scheduler {

    private final Plugin plugin;
    private final Set<ScheduledTask> tracked = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final boolean folia;

    public Scheduler(Plugin plugin) {
        this.plugin = plugin;
        this.folia = detectFolia();
    }

    private static boolean detectFolia() {
        try {
            // Folia is detected by this class being present. The result is fixed for the life of
            // the scheduler.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public boolean isFolia() {
        return folia;
    }

    /** The global region: command-safe state and cross-region coordination live here. */
    public void global(Runnable runnable) {
        track(Bukkit.getGlobalRegionScheduler().run(plugin, task -> runnable.run()));
    }

    public void globalLater(Runnable runnable, long ticks) {
        // Non-positive delays run at once, because the delayed global scheduler rejects delays
        // below one tick.
        if (ticks <= 0) {
            global(runnable);
            return;
        }
        track(Bukkit.getGlobalRegionScheduler().runDelayed(plugin, task -> runnable.run(), ticks));
    }

    public ScheduledTask globalTimer(Runnable runnable, long delayTicks, long periodTicks) {
        ScheduledTask task = Bukkit.getGlobalRegionScheduler().runAtFixedRate(
                plugin, t -> runnable.run(), Math.max(1, delayTicks), Math.max(1, periodTicks));
        track(task);
        return task;
    }

    /** No world, chunk, or entity access. */
    public void async(Runnable runnable) {
        track(Bukkit.getAsyncScheduler().runNow(plugin, task -> runnable.run()));
    }

    public void asyncLater(Runnable runnable, long millis) {
        if (millis <= 0) {
            async(runnable);
            return;
        }
        track(Bukkit.getAsyncScheduler().runDelayed(plugin, task -> runnable.run(), millis, TimeUnit.MILLISECONDS));
    }

    public ScheduledTask asyncTimer(Runnable runnable, long delayMillis, long periodMillis) {
        ScheduledTask task = Bukkit.getAsyncScheduler().runAtFixedRate(
                plugin, t -> runnable.run(), Math.max(1, delayMillis), Math.max(1, periodMillis),
                TimeUnit.MILLISECONDS);
        track(task);
        return task;
    }

    /** Entity-bound work, run on whichever region owns the entity. */
    public void entity(Entity entity, Runnable runnable) {
        // With no entity to follow, the work goes to the global region.
        if (entity == null) {
            global(runnable);
            return;
        }
        entity.getScheduler().run(plugin, task -> runnable.run(), null);
    }

    public void entityLater(Entity entity, Runnable runnable, long ticks) {
        if (entity == null) {
            globalLater(runnable, ticks);
            return;
        }
        if (ticks <= 0) {
            entity(entity, runnable);
            return;
        }
        entity.getScheduler().runDelayed(plugin, task -> runnable.run(), null, ticks);
    }

    public void region(Location location, Runnable runnable) {
        // A location with no world has no owning region, so the work runs on the global region.
        if (location == null || location.getWorld() == null) {
            global(runnable);
            return;
        }
        track(Bukkit.getRegionScheduler().run(plugin, location, task -> runnable.run()));
    }

    public void chunk(World world, int chunkX, int chunkZ, Runnable runnable) {
        if (world == null) {
            global(runnable);
            return;
        }
        track(Bukkit.getRegionScheduler().run(plugin, world, chunkX, chunkZ, task -> runnable.run()));
    }

    /**
     * Whether the current thread may touch this chunk. Without Folia that is the
     * primary thread; on Folia the current region must own the chunk.
     */
    public boolean ownsChunk(World world, int chunkX, int chunkZ) {
        if (!folia) {
            // With no regions, the primary thread owns every chunk.
            return Bukkit.isPrimaryThread();
        }
        try {
            return Bukkit.isOwnedByCurrentRegion(world, chunkX, chunkZ);
        } catch (Throwable runtimeShapedOtherwise) {
            // When the check throws, the chunk counts as not owned, so callers forward the work
            // instead of touching the chunk.
            return false;
        }
    }

    /** @see #ownsChunk. Without Folia this is always true; on Folia a missing
     *  entity is owned by no one. */
    public boolean owns(Entity entity) {
        if (!folia) {
            return true;
        }
        if (entity == null) {
            return false;
        }
        try {
            return Bukkit.isOwnedByCurrentRegion(entity);
        } catch (Throwable runtimeShapedOtherwise) {
            return false;
        }
    }

    private void track(ScheduledTask task) {
        if (task == null) {
            return;
        }
        tracked.add(task);
        // Finished and cancelled handles are pruned only once the set passes 256. This keeps
        // one-shot tasks from piling up without bound and avoids a scan on every add.
        if (tracked.size() > 256) {
            tracked.removeIf(Scheduler::isDone);
        }
    }

    private static boolean isDone(ScheduledTask task) {
        ScheduledTask.ExecutionState state = task.getExecutionState();
        return state == ScheduledTask.ExecutionState.FINISHED
                || state == ScheduledTask.ExecutionState.CANCELLED;
    }

    public void cancelAll() {
        for (ScheduledTask task : tracked) {
            try {
                // One failing cancel does not stop the others from being cancelled.
                task.cancel();
            } catch (Exception ignored) {
            }
        }
        tracked.clear();
    }
}
