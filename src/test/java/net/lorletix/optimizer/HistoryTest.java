/*
 * Covers the TPS history kept in the database. Minutes written by one run are read by the next,
 * grouped by hour, and purged once past the retention. A forced cleanup adds a row to the cleanups
 * table, and a MySQL port with nothing listening leaves the plugin running without history. The
 * first test opens the H2 file directly between two sessions to plant rows, so its columns and
 * server id must match what the plugin writes. History answers arrive asynchronously, which
 * history() waits for.
 */
package net.lorletix.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.lorletix.optimizer.core.storage.Database;
import net.lorletix.optimizer.monitor.TpsMonitor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 18: the history in the H2 file (and a MySQL server that cannot be reached); the cleanup records. */
class HistoryTest {

    @TempDir
    Path dir;

    @Test
    void historySurvivesARestartIsShownHourByHourAndPurgedPastTheRetention() throws Exception {
        // The server id here matches the planted rows below. A retention of 3 hours puts the row
        // from hour minus 9 past it.
        try (Session s = Session.start(dir, "core.server-id", "here", "monitor.history-hours", 3)) {
            s.ticks(20); // one sample; the stop writes its minute
        }
        // Hours since the epoch; the minute keys below are minutes since the epoch, hour times 60
        // plus an offset.
        long hour = System.currentTimeMillis() / 3_600_000L;
        // Minutes earlier runs left: two in the hour before last, one past the retention of 3 hours.
        try (Connection db = DriverManager.getConnection("jdbc:h2:file:"
                + dir.resolve("plugins/ShadowOptimizer/history").toAbsolutePath() + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE");
             PreparedStatement insert = db.prepareStatement("INSERT INTO so_history"
                     + " (server, minute_key, tps, tps_min, mspt, mspt_max, players, entities, chunks) VALUES ('here',?,?,?,50,60,?,0,0)")) {
            // Each row gives minute key, tps, tps_min and players. The two rows in hour minus 2
            // show as average (10+14)/2 = 12.0, worst min(9, 13) = 9.0 and players up to 5. The
            // row from hour minus 9 shows as 5.0, 4.0 and 1.
            for (long[] row : new long[][]{{(hour - 2) * 60 + 1, 10, 9, 3}, {(hour - 2) * 60 + 2, 14, 13, 5}, {(hour - 9) * 60, 5, 4, 1}}) {
                for (int i = 0; i < 4; i++) insert.setLong(i + 1, row[i]);
                insert.executeUpdate();
            }
        }
        try (Session s = Session.start(dir)) {
            String shown = history(s);
            // Four minutes means the three planted rows plus the one written when the first
            // session stopped.
            assertTrue(shown.contains("TPS history (last 12 hours, 4 minutes recorded):"), shown);
            // One line an hour, oldest first, the minute of the first run last.
            assertTrue(Pattern.compile(at(hour - 9) + " average 5.0 worst 4.0 players up to 1\n"
                    + at(hour - 2) + " average 12.0 worst 9.0 players up to 5\n"
                    + "\\d\\d:00 average [\\d.]+ worst [\\d.]+ players up to 0\n").matcher(shown).find(), shown);

            // Calls the private purge by reflection instead of waiting for its timer; afterwards
            // only the row past the 3-hour retention is gone, leaving 3.
            Method purge = TpsMonitor.class.getDeclaredMethod("purge"); // what the purge timer runs
            purge.setAccessible(true);
            purge.invoke(s.core().monitor());
            shown = history(s);
            assertTrue(shown.contains("(last 12 hours, 3 minutes recorded)") && !shown.contains("average 5.0"), shown);
        }
    }

    @Test
    void aCleanupPassAddsARow() throws Exception {
        try (Session s = Session.start(dir)) {
            s.run(":drop dirt 3 world 0 70 0");
            s.run("sopt clean confirm");
            s.ticks(20);
            s.run(":await");
            Database db = s.core().database();
            // One row: reason command, and 1 item, because the three dirt form one dropped stack.
            assertEquals(List.of("command 1"), db.query("SELECT reason, items FROM " + db.tCleanups,
                    row -> row.getString(1) + " " + row.getInt(2)));
        }
    }

    @Test
    void aMysqlServerThatCannotBeReachedLeavesThePluginRunningWithoutHistory() throws Exception {
        int port;
        // Binding port 0 yields a free port, which is closed again before the plugin tries it, so
        // the connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        StringBuilder log = new StringBuilder();
        try (Session s = Session.startLogged(dir, log, "storage.type", "mysql", "storage.mysql.host", "localhost",
                "storage.mysql.port", port)) {
            assertTrue(log.toString().contains("Cannot open the database (")
                    && log.toString().contains("but the TPS history will not survive a restart."), log.toString());
            assertTrue(log.toString().contains("|  Storage    none (history not kept)"), log.toString());
            assertTrue(s.run("sopt status").contains("Server status"));
            assertTrue(history(s).contains("No history recorded yet."));
        }
    }

    /** {@code /sopt history 12} as the console: the query runs async, the answer on the next tick. */
    private static String history(Session s) {
        return s.run("sopt history 12") + s.run(":await") + s.ticks(1);
    }

    private static String at(long hour) {
        // Formats the hour in the JVM's default time zone, so the pattern matches the plugin's
        // hour labels wherever the test runs.
        LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(hour * 3_600_000L), ZoneId.systemDefault());
        return String.format(Locale.ROOT, "%02d:00", time.getHour());
    }
}
