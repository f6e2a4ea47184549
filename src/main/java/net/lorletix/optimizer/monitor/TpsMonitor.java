package net.lorletix.optimizer.monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.core.config.ConfigFile;
import net.lorletix.optimizer.core.storage.Database;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Server health monitor.
 *
 * <p>This class samples all by itself, puts each measurement in RAM (cheap,
 * constant memory) and writes a <b>per-minute aggregate</b> to the database: one row
 * per minute instead of one per second, which over 24 hours is the difference between
 * 86,400 rows and 1,440. {@link #purge()} erases what is older than the retention
 * window, so the table does not grow without limit.
 */
public final class TpsMonitor {

    private final OptimizerCore core;

    // --- rolling windows: 1 minute (60 s), 5 minutes (300 s), 15 minutes (900 s).
    private final Rolling oneMinute = new Rolling(60);
    private final Rolling fiveMinutes = new Rolling(300);
    private final Rolling fifteenMinutes = new Rolling(900);

    /** Last complete sample, shared across threads. */
    private final AtomicReference<Sample> last = new AtomicReference<>(
            new Sample(0, 20, 0, 0, -1, -1));

    /** Minutes buffered in memory and flushed to the DB in batches. */
    private final List<Object[]> pending = new ArrayList<>();

    /**
     * -1 means no minute has been started yet.
     */
    private long currentMinute = -1; // epoch minute of the minute being accumulated
    /**
     * Room for twice the 60 one-per-second samples of a minute.
     */
    private final Rolling minuteTps = new Rolling(120);
    private final Rolling minuteMspt = new Rolling(120);
    private int minutePlayers;
    /**
     * -1 means no count was seen this minute. It is stored as 0 in the row.
     */
    private int minuteEntities = -1;
    private int minuteChunks = -1;

    private long lastSampleNanos;
    private int sinceCount;
    private volatile int countEvery = 15;

    /** Upper bound on the rows read by {@link #history(int)}: 31 days of minutes. */
    private static final int MAX_HISTORY_ROWS = 31 * 24 * 60;

    /** Configured retention, in hours. */
    private volatile int configuredHours = 72;
    /**
     * Follows configuredHours on each reload and each purge.
     */
    private volatile int retentionHours = 72;

    private String serverId = "server";
    private boolean started;

    private volatile int lastEntities = -1;
    private volatile int lastChunks = -1;

    public TpsMonitor(OptimizerCore core) {
        this.core = core;
    }

    public void start(String serverId) {
        if (started) {
            return;
        }
        started = true;
        this.serverId = serverId;
        reload();
        lastSampleNanos = System.nanoTime();
        // One sample per second on the global region.
        core.scheduler().globalTimer(this::sample, 20L, 20L);
        // Flush + purge off the main thread: neither touches the world.
        core.scheduler().asyncTimer(this::flush, 30_000L, 30_000L);
        core.scheduler().asyncTimer(this::purge, 600_000L, 86_400_000L);
    }

    /** Reads the configured count interval and retention. */
    public void reload() {
        ConfigFile config = core.configs().main();
        if (config != null) {
            countEvery = config.getInt("monitor.count-every", 15, 1, 600);
            configuredHours = config.getInt("monitor.history-hours", 72, 1, 24 * 365);
        }
        // Outside the null check: without a config the previous configured value stays in force.
        retentionHours = configuredHours;
    }

    // ================================================================= sampling

    private void sample() {
        long now = System.currentTimeMillis();

        // ----- MSPT and TPS
        // Paper has a direct API; otherwise the TPS is derived from the real elapsed
        // time between two samples.
        long nowNanos = System.nanoTime();
        long elapsedNanos = nowNanos - lastSampleNanos;
        // Updated before reading, so the next elapsed time runs from sample to sample.
        lastSampleNanos = nowNanos;

        double tps = readTps(elapsedNanos);
        double mspt = readMspt(tps);

        int players = Bukkit.getOnlinePlayers().size();

        // Entity and chunk counts are heavy: sampled every N seconds, then reused.
        boolean recount = (sinceCount++ % countEvery) == 0;
        if (recount) {
            recount();
        }

        Sample sample = new Sample(now, tps, mspt, players, lastEntities, lastChunks);
        last.set(sample);

        // ----- windows: our own series with a 1-second resolution.
        oneMinute.add(tps);
        fiveMinutes.add(tps);
        fifteenMinutes.add(tps);

        accumulate(now, sample);
    }

    private double readTps(long elapsedNanos) {
        try {
            double[] bukkit = Bukkit.getTPS();
            // Index 0 is the one-minute average. Zero or an empty array falls back to the
            // estimate, and values above 20 are capped.
            if (bukkit != null && bukkit.length > 0 && bukkit[0] > 0) {
                return Math.min(20.0, bukkit[0]);
            }
        } catch (Throwable ignored) {
            // method not available on this platform: fall through to the estimate
        }
        if (elapsedNanos <= 0) {
            return 20.0;
        }
        // Fallback: one second (20 ticks) is expected between two samples. More
        // than that = lag = TPS below 20.
        double seconds = elapsedNanos / 1_000_000_000.0;
        if (seconds < 0.05 || seconds > 60) {
            return 20.0; // sample invalidated by a pause or a swap: ignore it
        }
        // Example: 1.25 s between samples gives 20 / 1.25 = 16 TPS. Shorter gaps would exceed 20
        // and are capped.
        return Math.min(20.0, 1.0 / seconds * 20.0);
    }

    private double readMspt(double tps) {
        try {
            double avg = Bukkit.getAverageTickTime();
            if (avg > 0) {
                return avg;
            }
        } catch (Throwable ignored) {
            // method not available on this platform: fall through to the estimate
        }
        // Fallback: roughly derived from the TPS.
        return tps > 0 && tps < 19.99 ? 1000.0 / tps : 0;
    }

    /** Recounts entities and chunks across all worlds. */
    private void recount() {
        // On any failure both figures go to -1 together, never to a partial sum.
        try {
            int entities = 0;
            int chunks = 0;
            for (World world : Bukkit.getWorlds()) {
                entities += world.getEntityCount();
                chunks += world.getChunkCount();
            }
            lastEntities = entities;
            lastChunks = chunks;
        } catch (Throwable unsupported) {
            // Some API does not exist on old versions: the figures simply become unavailable.
            lastEntities = -1;
            lastChunks = -1;
        }
    }

    // =============================================================== aggregation

    /** Accumulates the aggregate by epoch minute and closes it when the minute changes. */
    private void accumulate(long now, Sample s) {
        // Example: now = 120_500 ms gives minute 2.
        long minute = now / 60_000L;
        if (currentMinute < 0) {
            currentMinute = minute;
        }
        // The first sample of a new minute closes the old one and then joins the new one. Minutes
        // with no samples get no row.
        if (minute != currentMinute) {
            closeMinute();
            currentMinute = minute;
        }
        minuteTps.add(s.tps());
        minuteMspt.add(s.mspt());
        // Players, entities and chunks keep the minute's peak. Samples without counts leave the
        // entity and chunk peaks untouched.
        minutePlayers = Math.max(minutePlayers, s.players());
        if (s.hasCounts()) {
            minuteEntities = Math.max(minuteEntities, s.entities());
            minuteChunks = Math.max(minuteChunks, s.chunks());
        }
    }

    /** Closes the minute being accumulated into a row ready to be written. */
    private void closeMinute() {
        // Nothing sampled since the last close: no row, which keeps shutdown right after a close
        // from queueing an empty minute.
        if (minuteTps.isEmpty()) {
            return;
        }
        // Column order must match the INSERT in flush().
        Object[] row = new Object[] {
                serverId,
                currentMinute,
                round(minuteTps.average()),
                round(minuteTps.min()),
                round(minuteMspt.average()),
                round(minuteMspt.max()),
                minutePlayers,
                Math.max(0, minuteEntities),
                Math.max(0, minuteChunks)
        };
        // flush() drains this list from an async task while sampling adds to it.
        synchronized (pending) {
            pending.add(row);
            // Memory guard: do not let the buffer grow without limit.
            if (pending.size() > 3 * 24 * 60) {
                pending.remove(0);
            }
        }
        minuteTps.clear();
        minuteMspt.clear();
        minutePlayers = 0;
        minuteEntities = -1;
        minuteChunks = -1;
    }

    private static double round(double value) {
        // Two decimals: 19.876 becomes 19.88.
        return Math.round(value * 100) / 100.0;
    }

    // ================================================================== storage

    /** Flushes the buffered minutes to the database. */
    public void flush() {
        List<Object[]> batch;
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            // Copied and cleared under the lock, so the database write happens outside it and
            // never blocks sampling.
            batch = new ArrayList<>(pending);
            pending.clear();
        }

        Database db = core.database();
        if (db == null) {
            // The batch has already left pending, so these rows are not retried.
            return; // no database configured: the buffered minutes are dropped
        }

        // Upsert on the (server, minute) key: if the same minute is flushed twice
        // the second time does not break the primary key.
        db.batch("INSERT INTO " + db.tHistory
                + " (server, minute_key, tps, tps_min, mspt, mspt_max, players, entities, chunks)"
                + " VALUES (?,?,?,?,?,?,?,?,?)"
                + " ON DUPLICATE KEY UPDATE tps = VALUES(tps), tps_min = VALUES(tps_min),"
                + " mspt = VALUES(mspt), mspt_max = VALUES(mspt_max), players = VALUES(players),"
                + " entities = VALUES(entities), chunks = VALUES(chunks)", batch);
    }

    /** Erases the rows older than the retention window. */
    private void purge() {
        Database db = core.database();
        if (db == null) {
            return;
        }
        int hours = configuredHours;
        if (hours <= 0) {
            return;
        }
        retentionHours = hours;
        // hours * 60L is long arithmetic. Example: 72 h keeps the last 4320 minutes.
        long cutoff = (System.currentTimeMillis() / 60_000L) - hours * 60L;
        db.update("DELETE FROM " + db.tHistory + " WHERE minute_key < ?", cutoff);
    }

    /** Flushes whatever is in memory before shutting down. */
    public void shutdown() {
        // Queues the partial current minute before the last flush. If that minute is written again
        // later, the upsert replaces it.
        closeMinute();
        flush();
    }

    // ===================================================================== query

    /** The most recent sample. */
    public Sample current() {
        return last.get();
    }

    public double tps() {
        return last.get().tps();
    }

    public double mspt() {
        return last.get().mspt();
    }

    /** The server's current state: the dashboard colour key. */
    public Health health() {
        return last.get().health();
    }

    /** TPS averaged over the last minute, over multiple samples. */
    public double tps1m() {
        // Before the first sample this falls back to the latest instant reading.
        return oneMinute.isEmpty() ? tps() : oneMinute.average();
    }

    public double tps5m() {
        return fiveMinutes.isEmpty() ? tps() : fiveMinutes.average();
    }

    public double tps15m() {
        return fifteenMinutes.isEmpty() ? tps() : fifteenMinutes.average();
    }

    /** Worst point over the last 15 minutes: how low it went. */
    public double worstRecent() {
        // With no samples yet this reports a full 20.
        return fifteenMinutes.isEmpty() ? 20.0 : fifteenMinutes.min();
    }

    /** Retention hours for history lines. */
    public int retentionHours() {
        return retentionHours;
    }

    /**
     * Saved past performance, oldest first.
     *
     * <p>One row per minute: at 24 hours and a minute of resolution it is at most
     * 1,440 rows, which is read in a single shot without paging.
     *
     * @param hours how many hours back to go
     * @return aggregates by minute, oldest first: empty when there is no database
     */
    public List<HistoryRow> history(int hours) {
        Database db = core.database();
        if (db == null) {
            return List.of();
        }
        // Zero or negative hours become one hour.
        int span = Math.max(1, hours);
        // Rows are read in ascending order with LIMIT, so for a span longer than 31 days the
        // oldest rows of the span are the ones returned.
        long cutoff = (System.currentTimeMillis() / 60_000L) - span * 60L;
        // LIMIT keeps the read to at most MAX_HISTORY_ROWS (31 days).
        return db.query("SELECT minute_key, tps, tps_min, mspt, mspt_max, players, entities, chunks"
                        + " FROM " + db.tHistory + " WHERE server = ? AND minute_key >= ?"
                        + " ORDER BY minute_key LIMIT " + MAX_HISTORY_ROWS,
                rows -> new HistoryRow(
                        rows.getLong(1), rows.getDouble(2), rows.getDouble(3),
                        rows.getDouble(4), rows.getDouble(5), rows.getInt(6),
                        rows.getInt(7), rows.getInt(8)),
                serverId, cutoff);
    }

    /**
     * An aggregated minute. {@code tps}/{@code mspt} are the averages: {@code tpsMin}
     * and {@code msptMax} are the worst points, which is what matters where a
     * <em>peak</em> is the problem and not the typical state.
     */
    public record HistoryRow(long minute, double tps, double tpsMin, double mspt,
                             double msptMax, int players, int entities, int chunks) {

        /** The minute in milliseconds, to draw and aggregate by day/week/month. */
        public long at() {
            // Example: minute 2 is 120_000 ms.
            return minute * 60_000L;
        }

        /** The state the server was in during the minute (worst point). */
        public Health health() {
            // Graded on tpsMin and msptMax, so one bad peak colours the whole minute.
            return Health.of(tpsMin, msptMax);
        }
    }
}
