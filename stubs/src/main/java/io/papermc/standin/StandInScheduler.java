// Stand-in server part: Paper's global, region and Bukkit schedulers (run on the tick thread, "Server thread")
// and the async scheduler (a pool of "standin-async-N" threads), with task handles that cancel and report state.
package io.papermc.standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler {
    enum Kind { GLOBAL, REGION, ENTITY, ASYNC }

    private final StandInServer server;
    private final Set<Task> live = ConcurrentHashMap.newKeySet();
    private final Queue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final PriorityQueue<Task> due = new PriorityQueue<>(
            Comparator.comparingLong((Task task) -> task.dueTick).thenComparingLong(task -> task.seq));
    private final AtomicLong seq = new AtomicLong();
    private final ScheduledThreadPoolExecutor pool;

    final GlobalRegionScheduler global = new Global();
    final RegionScheduler region = new Region();
    final AsyncScheduler async = new Async();
    final BukkitScheduler bukkit = new Bukkit();

    StandInScheduler(StandInServer server) {
        this.server = server;
        AtomicInteger threads = new AtomicInteger();
        this.pool = new ScheduledThreadPoolExecutor(4, runnable -> {
            Thread thread = new Thread(runnable, "standin-async-" + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        pool.setRemoveOnCancelPolicy(true);
    }

    /** A task on the tick thread, first run {@code delay} ticks from now; {@code period} 0 runs it once. */
    Task tick(Plugin plugin, Consumer<ScheduledTask> body, Entity entity, Runnable retired, long delay, long period, Kind kind) {
        Task task = new Task(plugin, body, entity, retired, period, kind);
        task.dueTick = server.currentTick() + Math.max(1, delay);
        live.add(task);
        incoming.add(task);
        return task;
    }

    private Task async(Plugin plugin, Consumer<ScheduledTask> body, long delayNanos, long periodNanos) {
        Task task = new Task(plugin, body, null, null, periodNanos, Kind.ASYNC);
        task.nextNanos = System.nanoTime() + delayNanos;
        live.add(task);
        synchronized (task) {
            task.future = periodNanos > 0
                    ? pool.scheduleAtFixedRate(task::fire, delayNanos, periodNanos, TimeUnit.NANOSECONDS)
                    : pool.schedule(task::fire, delayNanos, TimeUnit.NANOSECONDS);
        }
        return task;
    }

    /** Runs the tick tasks due at {@code tick}, in the order they were scheduled; called on the tick thread. */
    void runTick(int tick) {
        for (Task task; (task = incoming.poll()) != null; ) {
            due.add(task);
        }
        while (!due.isEmpty() && due.peek().dueTick <= tick) {
            Task task = due.poll();
            task.fire();
            if (task.getExecutionState() == ScheduledTask.ExecutionState.IDLE) {
                task.dueTick = tick + task.period;
                due.add(task);
            }
        }
    }

    /** Cancels the plugin's tasks of the given kinds (all kinds when none are given). */
    void cancel(Plugin plugin, Kind... kinds) {
        for (Task task : live) {
            if (task.plugin != plugin) {
                continue;
            }
            boolean match = kinds.length == 0;
            for (Kind kind : kinds) {
                match |= task.kind == kind;
            }
            if (match) {
                task.cancel();
            }
        }
    }

    /** True when no async task is running and none is due. */
    boolean asyncIdle() {
        long now = System.nanoTime();
        for (Task task : live) {
            if (task.kind != Kind.ASYNC) {
                continue;
            }
            ScheduledTask.ExecutionState state = task.getExecutionState();
            if (state == ScheduledTask.ExecutionState.RUNNING || state == ScheduledTask.ExecutionState.CANCELLED_RUNNING
                    || state == ScheduledTask.ExecutionState.IDLE && task.nextNanos - now <= 0) {
                return false;
            }
        }
        return true;
    }

    void shutdown() {
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
    }

    private static void checkEnabled(Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
        }
    }

    private static void checkTicks(long delay) {
        if (delay < 1) {
            throw new IllegalArgumentException("Delay ticks may not be <= 0");
        }
    }

    final class Task implements ScheduledTask {
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final Entity entity;
        final Runnable retired;
        final long period;
        final Kind kind;
        final long seq = StandInScheduler.this.seq.incrementAndGet();
        long dueTick;
        volatile long nextNanos;
        Future<?> future;
        private ExecutionState state = ExecutionState.IDLE;

        Task(Plugin plugin, Consumer<ScheduledTask> body, Entity entity, Runnable retired, long period, Kind kind) {
            this.plugin = plugin;
            this.body = body;
            this.entity = entity;
            this.retired = retired;
            this.period = period;
            this.kind = kind;
        }

        void fire() {
            synchronized (this) {
                if (state != ExecutionState.IDLE) {
                    return;
                }
                state = ExecutionState.RUNNING;
            }
            boolean retire = entity != null && !entity.isValid();
            try {
                if (!retire) {
                    body.accept(this);
                } else if (retired != null) {
                    retired.run();
                }
            } catch (Throwable failure) {
                server.getLogger().log(Level.SEVERE, "Task of " + plugin.getName() + " generated an exception", failure);
            } finally {
                boolean over;
                synchronized (this) {
                    if (retire || state == ExecutionState.CANCELLED_RUNNING) {
                        state = ExecutionState.CANCELLED;
                    } else {
                        state = period > 0 ? ExecutionState.IDLE : ExecutionState.FINISHED;
                    }
                    if (kind == Kind.ASYNC && period > 0) {
                        nextNanos += period;
                    }
                    over = state != ExecutionState.IDLE;
                    if (over && future != null) {
                        future.cancel(false);
                    }
                }
                if (over) {
                    live.remove(this);
                }
            }
        }

        @Override
        public synchronized CancelledState cancel() {
            switch (state) {
                case IDLE -> {
                    state = ExecutionState.CANCELLED;
                    if (future != null) {
                        future.cancel(false);
                    }
                    live.remove(this);
                    return CancelledState.CANCELLED_BY_CALLER;
                }
                case RUNNING -> {
                    if (period <= 0) {
                        return CancelledState.RUNNING;
                    }
                    state = ExecutionState.CANCELLED_RUNNING;
                    return CancelledState.NEXT_RUNS_CANCELLED;
                }
                case CANCELLED_RUNNING -> {
                    return CancelledState.NEXT_RUNS_CANCELLED_ALREADY;
                }
                case FINISHED -> {
                    return CancelledState.ALREADY_EXECUTED;
                }
                default -> {
                    return CancelledState.CANCELLED_ALREADY;
                }
            }
        }

        @Override
        public synchronized ExecutionState getExecutionState() {
            return state;
        }
    }

    private final class Global implements GlobalRegionScheduler {

        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
            checkEnabled(plugin);
            return tick(plugin, task, null, null, 1, 0, Kind.GLOBAL);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
            checkEnabled(plugin);
            checkTicks(delayTicks);
            return tick(plugin, task, null, null, delayTicks, 0, Kind.GLOBAL);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
            checkEnabled(plugin);
            checkTicks(initialDelayTicks);
            checkTicks(periodTicks);
            return tick(plugin, task, null, null, initialDelayTicks, periodTicks, Kind.GLOBAL);
        }
    }

    /** One region: every chunk belongs to the tick thread. */
    private final class Region implements RegionScheduler {

        @Override
        public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
            checkEnabled(plugin);
            return tick(plugin, task, null, null, 1, 0, Kind.REGION);
        }

        @Override
        public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
            return run(plugin, location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4, task);
        }
    }

    private final class Async implements AsyncScheduler {
        @Override
        public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
            checkEnabled(plugin);
            return async(plugin, task, 0, 0);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
            checkEnabled(plugin);
            if (delay < 0) {
                throw new IllegalArgumentException("Delay may not be < 0");
            }
            return async(plugin, task, unit.toNanos(delay), 0);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
            checkEnabled(plugin);
            if (initialDelay < 0 || period <= 0) {
                throw new IllegalArgumentException("Initial delay may not be < 0 and period may not be <= 0");
            }
            return async(plugin, task, unit.toNanos(initialDelay), unit.toNanos(period));
        }
    }

    private final class Bukkit implements BukkitScheduler {
        @Override
        public BukkitTask runTask(Plugin plugin, Runnable runnable) {
            // Bukkit's scheduler throws IllegalPluginAccessException for a disabled plugin,
            // whereas checkEnabled here throws IllegalStateException.
            checkEnabled(plugin);
            tick(plugin, t -> runnable.run(), null, null, 1, 0, Kind.GLOBAL);
            // The returned handle has no link to the queued task, so it can neither identify nor
            // cancel it, whereas Bukkit's runTask returns the scheduled task itself.
            return new BukkitTask() {
            };
        }
    }
}
