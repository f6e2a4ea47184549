package net.lorletix.optimizer.metrics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.bstats.charts.SimplePie;

import org.bukkit.plugin.Plugin;

/**
 * Anonymous usage statistics through bStats, own wrapper so the rest of the plugin
 * never depends on a class of the shaded library.
 */
public final class Metrics {

    /** bStats service id of this plugin. */
    public static final int SERVICE_ID = 34307;

    private final Plugin plugin;
    private final int serviceId;
    private final boolean enabled;
    /**
     * Insertion order is kept, and start() registers the charts in that order. A repeated id
     * replaces the earlier supplier.
     */
    private final Map<String, Supplier<String>> simpleCharts = new LinkedHashMap<>();

    /**
     * Volatile so running() sees start and stop from any thread without taking the lock.
     */
    private volatile org.bstats.bukkit.Metrics official;

    Metrics(Plugin plugin, int serviceId, boolean wantedByOurConfig) {
        this.plugin = plugin;
        this.serviceId = serviceId;
        // Fixed at construction: a config change takes effect only through a new instance.
        this.enabled = shouldStart(wantedByOurConfig, serviceId);
    }

    /** Entry point. Nothing starts until {@link #start()} is called. */
    public static Metrics create(Plugin plugin, boolean wantedByOurConfig) {
        return new Metrics(plugin, SERVICE_ID, wantedByOurConfig);
    }

    /**
     * Whether the reporter must actually start: only when our config asks for it
     * and the service id is valid.
     */
    static boolean shouldStart(boolean wantedByOurConfig, int serviceId) {
        return wantedByOurConfig && serviceId > 0;
    }

    /** Registers a chart that sends one value, polled on each dispatch. */
    public Metrics chart(String id, Supplier<String> value) {
        simpleCharts.put(id, value);
        return this;
    }

    /** Whether it will actually send anything. */
    public boolean enabled() {
        return enabled;
    }

    /** Whether it is running. */
    public boolean running() {
        return official != null;
    }

    /** Starts the reporter. Idempotent. */
    public synchronized void start() {
        // After a failed start official stays null, so a later call tries again.
        if (!enabled || official != null) {
            return;
        }

        try {
            org.bstats.bukkit.Metrics library =
                    new org.bstats.bukkit.Metrics(plugin, serviceId);

            for (Map.Entry<String, Supplier<String>> chart : simpleCharts.entrySet()) {
                Supplier<String> value = chart.getValue();
                library.addCustomChart(new SimplePie(
                        chart.getKey(), value::get));
            }

            official = library;
        } catch (RuntimeException | LinkageError failure) {
            // Statistics are a side show: if they do not start, nothing else may
            // stop.
            plugin.getLogger().warning("bStats did not start (the plugin keeps running): " + failure);
        }
    }

    /** Stops the reporter, if it was running. */
    public synchronized void stop() {
        org.bstats.bukkit.Metrics library = official;
        // Cleared before shutdown, so the reporter reads as stopped even if shutdown throws.
        official = null;
        if (library == null) {
            return;
        }
        try {
            library.shutdown();
        } catch (RuntimeException ignored) {
            // A failing shutdown must not break the disable sequence.
        }
    }
}
