package net.lorletix.optimizer.panic;

import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.core.config.ConfigFile;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;

/**
 * A global, time-limited panic switch that stops explosions, redstone and
 * natural spawning while it is on.
 *
 * <p>It is off by default, never turns on by itself, and the deadline is hard:
 * when the minutes run out it goes off under its own power.
 */
public final class PanicService implements Listener {

    private final OptimizerCore core;

    /**
     * Read from any thread without a lock; only the synchronized doStart and doStop write them.
     */
    private volatile boolean active;
    private volatile long until;
    private volatile String startedBy = "-";

    /**
     * Same defaults reload falls back to; they apply until a main config is loaded.
     */
    private boolean stopExplosions = true;
    private boolean stopRedstone = true;
    private boolean stopNaturalSpawn = true;
    private int defaultMinutes = 5;

    public PanicService(OptimizerCore core) {
        this.core = core;
    }

    public void reload() {
        ConfigFile c = core.configs().main();
        // Without a main config the previous switches and default length stay as they are.
        if (c == null) {
            return;
        }
        stopExplosions = c.getBool("panic.stop-explosions", true);
        stopRedstone = c.getBool("panic.stop-redstone", true);
        stopNaturalSpawn = c.getBool("panic.stop-natural-spawn", true);
        defaultMinutes = c.getInt("panic.default-minutes", 5, 1, 120);
    }

    public boolean active() {
        return active;
    }

    public int defaultMinutes() {
        return defaultMinutes;
    }

    /** Minutes left, whole minutes rounded up so a running panic never reports 0. */
    public long minutesLeft() {
        if (!active) {
            return 0;
        }
        long left = until - System.currentTimeMillis();
        // Rounds up, e.g. 61 000 ms left gives (61 000 + 59 999) / 60 000 = 2, and 1 ms left gives
        // 1.
        return left <= 0 ? 0 : (left + 59_999) / 60_000;
    }

    public void start(CommandSender who, int minutes) {
        // Only schedules the change; the state flips later on the global thread, so active() may
        // still read false right after this call.
        core.scheduler().global(() -> doStart(who, minutes));
    }

    private synchronized void doStart(CommandSender who, int minutes) {
        // Zero or negative minutes means the configured default.
        int length = minutes > 0 ? minutes : defaultMinutes;
        // Captured before active is set, so starting again while on only moves the deadline and
        // does not register the listener or log twice.
        boolean wasActive = active;

        active = true;
        // The deadline is replaced, not extended, so a shorter restart shortens the panic. Every
        // start also schedules its own expire, 20 ticks after the deadline at 20 ticks per second.
        until = System.currentTimeMillis() + length * 60_000L;
        startedBy = who == null ? "console" : who.getName();

        if (!wasActive) {
            // Only register once, and only while the panic is on.
            Bukkit.getPluginManager().registerEvents(this, core.plugin());
            core.logger().warning("PANIC switched on by " + startedBy + " for " + length
                    + " minutes: explosions=" + off(stopExplosions)
                    + " redstone=" + off(stopRedstone)
                    + " natural spawning=" + off(stopNaturalSpawn));
        }

        core.messages().broadcast("panic.on", "minutes", String.valueOf(length));

        // 1200 ticks is a minute.
        core.scheduler().globalLater(this::expire, 1200L * length + 20L);
    }

    /**
     * Turns the panic off when its time is up.
     *
     * <p>Checks the deadline rather than trusting that this is the task that was
     * scheduled: if someone extended the panic, or a stop/start happened in
     * between, the old task is stale and has to do nothing.
     */
    private void expire() {
        if (!active) {
            return;
        }
        // A task from an earlier start whose deadline has since moved; the task scheduled with the
        // new deadline will end it.
        if (System.currentTimeMillis() < until) {
            return;
        }
        // A null sender makes doStop log "time ran out".
        doStop(null);
    }

    public void stop(CommandSender who) {
        core.scheduler().global(() -> doStop(who));
    }

    /**
     * Synchronized and guarded by active, so a command stop and an expiry arriving together only
     * stop once.
     */
    private synchronized void doStop(CommandSender who) {
        if (!active) {
            return;
        }
        active = false;
        until = 0;

        // Done with it - get the listener off the bus entirely until next time.
        HandlerList.unregisterAll(this);

        core.logger().info("PANIC switched off" + (who == null ? " (time ran out)" : " by " + who.getName()) + ".");
        core.messages().broadcast("panic.off");
    }

    private static String off(boolean stopped) {
        return stopped ? "stopped" : "unchanged";
    }

    // ------------------------------------------------------------------
    //  The actual stopping. Each handler checks its switch and cancels.
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // These handlers are registered only while the panic is on. The switches are read per
        // event, so a reload during a panic applies at once.
        if (stopExplosions) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (stopExplosions) {
            event.setCancelled(true);
        }
    }

    /**
     * Cancelling the prime stops the explosion before it starts; the explode handlers cover
     * explosions that arrive without a prime.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrime(ExplosionPrimeEvent event) {
        if (stopExplosions) {
            event.setCancelled(true);
        }
    }

    /**
     * Zeroes the new current of every redstone change, so anything that would
     * be powered stays unpowered while the panic is on.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRedstone(BlockRedstoneEvent event) {
        // BlockRedstoneEvent cannot be cancelled, so the current is forced to 0 instead.
        if (stopRedstone) {
            event.setNewCurrent(0);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!stopNaturalSpawn) {
            return;
        }
        // Only the ongoing population mechanics. Spawn eggs, commands and
        // plugins count as deliberate and are not stopped.
        switch (event.getSpawnReason()) {
            case NATURAL, SPAWNER, REINFORCEMENTS, VILLAGE_INVASION, PATROL, RAID,
                    SILVERFISH_BLOCK, TRAP -> event.setCancelled(true);
            default -> {
            }
        }
    }
}
