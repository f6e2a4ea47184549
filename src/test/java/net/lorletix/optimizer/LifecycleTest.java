/*
 * Covers the plugin's life from enable to disable and per-player state. A first start must extract
 * the config, language and menu files, open the H2 history and print a banner, and a stop must
 * cancel or finish every tracked task and write the minute being measured. Other tests check the
 * health.yml publish period, the bStats start and its storage chart, and that quitting drops a
 * pending question and a safe-drop confirmation. Private fields are read by reflection through
 * field().
 */
package net.lorletix.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.lorletix.optimizer.core.task.Scheduler;
import net.lorletix.optimizer.metrics.Metrics;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1 (enable and disable), 24 (health.yml), 27 (bStats) and 28 (per-player state released on quit). */
class LifecycleTest {

    @TempDir
    Path dir;

    @Test
    void firstStartExtractsOpensStorageShowsTheBannerAndStopSavesTheMinuteAndStopsEveryTask() throws Exception {
        Path data = dir.resolve("plugins/ShadowOptimizer");
        StringBuilder log = new StringBuilder();
        Set<ScheduledTask> tasks;
        String stopped;
        try (Session s = Session.startLogged(dir, log)) {
            for (String file : List.of("config.yml", "lang/en_US.yml", "lang/it_IT.yml", "menus/main.yml",
                    "menus/diagnostics.yml", "menus/chunk.yml", "menus/entities.yml", "menus/worlds.yml",
                    "menus/plugins.yml", "menus/cleanup.yml", "menus/limits.yml", "menus/stacking.yml")) {
                assertTrue(Files.isRegularFile(data.resolve(file)), file);
            }
            // Nothing to port and no configuration problem on a first start.
            assertFalse(Files.exists(data.resolve("PORTING.txt")));
            // A first start must log no warning line at all.
            assertFalse(log.toString().contains("WARN"), log.toString());
            assertTrue(Files.exists(data.resolve("history.mv.db")));
            for (String line : List.of("+-- ShadowOptimizer ", "|  Storage    local H2 file history.mv.db",
                    "|  Monitor    one sample a second, history 72h", "|  Cleanup    every 15 minutes",
                    "|  Languages  2 | default en_US")) {
                assertTrue(log.toString().contains(line), line);
            }
            s.ticks(20); // the monitor's first sample
            // This is the scheduler's live set; it is copied because the stop empties it, as the
            // next assertions check.
            Set<ScheduledTask> tracked = field(Scheduler.class, "tracked", s.core().scheduler());
            tasks = Set.copyOf(tracked);
            assertFalse(tasks.isEmpty());
            stopped = s.run(":stop");
            assertTrue(tracked.isEmpty());
        }
        assertTrue(stopped.contains("ShadowOptimizer stopped with nothing left pending."), stopped);
        for (ScheduledTask task : tasks) {
            // Each task captured before the stop ended either cancelled or finished, so none keeps
            // running after disable.
            assertTrue(task.getExecutionState() == ScheduledTask.ExecutionState.CANCELLED
                    || task.getExecutionState() == ScheduledTask.ExecutionState.FINISHED, task.getExecutionState().name());
        }
        // The minute being measured was written on the way out.
        try (Connection db = DriverManager.getConnection("jdbc:h2:file:" + data.resolve("history").toAbsolutePath()
                + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE");
             ResultSet rows = db.createStatement().executeQuery("SELECT COUNT(*) FROM so_history")) {
            rows.next();
            // Exactly one row: the minute being measured when the session stopped.
            assertEquals(1, rows.getInt(1));
        }
    }

    @Test
    void healthFileIsRewrittenEveryPublishSeconds() throws Exception {
        Path health = dir.resolve("plugins/ShadowOptimizer/health.yml");
        try (Session s = Session.start(dir, "integrations.shadowcontrol.publish-seconds", 5, "core.server-id", "here")) {
            long started = System.currentTimeMillis();
            s.run(":join Steve");
            s.ticks(20); // a sample of the monitor sees him
            // No file right after start: the first write waits one publish period.
            assertFalse(Files.exists(health));
            long first = updatedAfter(health, 0);
            // The first stamp comes at least 4.5 s after start, the 5 s period with half a second
            // of slack.
            assertTrue(first - started >= 4_500, String.valueOf(first - started));
            YamlConfiguration written = YamlConfiguration.loadConfiguration(health.toFile());
            assertEquals(1, written.getInt("players"));
            assertEquals("here", written.getString("server"));
            long second = updatedAfter(health, first);
            // The next rewrite follows the first by 5000 ms, give or take 1000.
            assertEquals(5_000, second - first, 1_000);
        }
    }

    @Test
    void bStatsStartsWithTheStorageChartOnlyWhenMetricsAreEnabled() throws Exception {
        try (Session s = Session.start(dir)) {
            Metrics metrics = metrics(s);
            assertTrue(metrics.running());
            Map<String, Supplier<String>> charts = field(Metrics.class, "simpleCharts", metrics);
            assertEquals("local H2", charts.get("storage").get());
        }
        // A separate directory keeps the second start from reusing the first's data folder.
        try (Session s = Session.start(dir.resolve("off"), "metrics.enabled", false)) {
            assertFalse(metrics(s).running());
        }
    }

    @Test
    void quitForgetsTheQuestionAndTheSafeDropConfirmation() throws Exception {
        try (Session s = Session.start(dir, "safe-drop.enabled", true)) {
            s.run(":join Steve en_US op");
            String asked = s.as("Steve", "sopt clean");
            // Takes the token between "/soptanswer " (12 characters) and " yes}" from the
            // clickable answer.
            String token = asked.substring(asked.indexOf("/soptanswer ") + 12, asked.indexOf(" yes}"));
            s.run(":give Steve diamond_sword");
            // With safe-drop on, the first drop of a valuable item is cancelled until it is
            // confirmed.
            assertTrue(s.run(":hand-drop Steve").endsWith(": cancelled\n"));
            s.run(":quit Steve");
            s.run(":join Steve en_US op");
            s.run(":give Steve diamond_sword");
            assertTrue(s.as("Steve", "soptanswer " + token + " yes")
                    .contains("[to Steve] That question has expired or was not asked to you."));
            String dropped = s.run(":hand-drop Steve");
            // The drop after rejoining is treated as a first drop again, so the confirmation was
            // dropped on quit.
            assertTrue(dropped.contains("[to Steve] Drop diamond sword again within 5 seconds") && dropped.endsWith(": cancelled\n"), dropped);
        }
    }

    /** Polls health.yml until its 'updated' stamp passes {@code than}, at most 7 s. */
    private static long updatedAfter(Path health, long than) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 7_000;
        while (System.currentTimeMillis() < deadline) {
            // A file that does not exist yet reads as stamp 0, so the loop keeps waiting.
            long updated = Files.exists(health) ? YamlConfiguration.loadConfiguration(health.toFile()).getLong("updated") : 0;
            if (updated > than) return updated;
            Thread.sleep(50);
        }
        throw new AssertionError("health.yml not rewritten");
    }

    private static Metrics metrics(Session s) throws ReflectiveOperationException {
        return field(ShadowOptimizerPlugin.class, "metrics", s.plugin());
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> owner, String name, Object of) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(of);
    }
}
