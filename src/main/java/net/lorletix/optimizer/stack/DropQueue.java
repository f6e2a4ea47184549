package net.lorletix.optimizer.stack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.core.config.ConfigFile;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/**
 * Spreads the cost of spawning dropped items across ticks.
 *
 * <p>Extra drops of stacked mobs are queued and handed to the world a few per
 * tick instead of all at once. The total number of queued drops is bounded.
 */
public final class DropQueue {
    private final OptimizerCore core;

    /** A drop waiting to be spawned. */
    private record Delivery(World world, double x, double y, double z, ItemStack stack) {}

    /** All access goes through {@link #queue} itself. */
    private final Deque<Delivery> queue = new ArrayDeque<>();

    private volatile int perTick = 24;
    private volatile int maxQueued = 20000;
    // Set once the queue overflowed, so the warning is logged only once until cleared.
    private boolean warned;
    private boolean started;

    public DropQueue(OptimizerCore core) {
        this.core = core;
    }

    public void start() {
        // A second call would register another timer and double the drain rate, so start runs only
        // once.
        if (started) {
            return;
        }
        started = true;
        reload();

        // Runs every tick, starting one tick from now.
        core.scheduler().globalTimer(this::drain, 1L, 1L);
    }

    public void reload() {
        ConfigFile cfg = core.configs().main();
        if (cfg == null) {
            return;
        }
        perTick = cfg.getInt("stacking.drops.per-tick", 24, 1, 500);
        maxQueued = cfg.getInt("stacking.drops.max-queued", 20000, 100, 1_000_000);
    }

    /**
     * Queues items to be dropped at a location. May be called from any thread
     * and from any region.
     */
    public void add(Location where, List<ItemStack> stacks) {
        if (where == null || where.getWorld() == null || stacks == null) {
            return;
        }

        synchronized (queue) {
            for (ItemStack stack : stacks) {
                if (stack == null || stack.getType().isAir() || stack.getAmount() <= 0) {
                    continue;
                }

                // Once the limit is hit, the rest of this list is dropped as well, not just the
                // current stack.
                if (queue.size() >= maxQueued) {
                    if (!warned) {
                        warned = true;
                        core.logger().warning("Drop queue full (" + maxQueued
                                + "): something is killing enormous numbers of mobs in one go. "
                                + "The excess drops are not spawned.");
                    }
                    return;
                }

                // The coordinates are copied out, so later changes to the caller's Location do not
                // move the drop.
                queue.add(new Delivery(where.getWorld(), where.getX(), where.getY(), where.getZ(), stack));
            }
        }
    }

    /** Hands a batch of items to the world. Runs on the global region. */
    private void drain() {
        List<Delivery> batch;

        // The batch is taken under the lock, but spawning happens outside it, so add is never
        // blocked by world work.
        synchronized (queue) {
            if (queue.isEmpty()) {
                return;
            }
            // For example, with 24 per tick and 5 queued, the batch holds 5.
            batch = new ArrayList<>(Math.min(perTick, queue.size()));
            for (int i = 0; i < perTick && !queue.isEmpty(); i++) {
                batch.add(queue.poll());
            }
        }

        for (Delivery delivery : batch) {
            Location where = new Location(delivery.world(), delivery.x(), delivery.y(), delivery.z());

            // Spawning an entity belongs to the region that owns the chunk.
            core.scheduler().region(where, () -> {
                try {
                    delivery.world().dropItemNaturally(where, delivery.stack());
                } catch (Throwable ignored) {
                    // The items are simply lost.
                }
            });
        }
    }

    public int queued() {
        synchronized (queue) {
            return queue.size();
        }
    }

    public void clear() {
        synchronized (queue) {
            queue.clear();
        }
        // Re-arms the overflow warning for the next time the queue fills.
        warned = false;
    }
}
