/*
 * Checks that the plugin rewrites an older config.yml when it starts and applies edited files when
 * told to reload. The first test builds the older file from the bundled config.yml by string edits
 * and starts a logged session. It then reads back the rewritten file, the PORTING.txt report and
 * the console log. The second test edits config.yml and the English messages while a session runs,
 * then checks /sopt reload through the output of /sopt limits. Each test gets its own temporary
 * server directory from the TempDir field.
 */
package net.lorletix.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1's porting of an older config.yml, an out-of-range value, and job 20 (/sopt reload). */
class ConfigPortingTest {

    @TempDir
    Path dir;

    @Test
    void anOlderConfigIsPortedAndAnOutOfRangeValueIsReplacedAndReported() throws Exception {
        Path data = dir.resolve("plugins/ShadowOptimizer");
        Files.createDirectories(data);
        String shipped = new String(Session.class.getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        // Each replace needs the shipped text to hold its exact snippet, and a snippet that no
        // longer matches leaves the text unchanged. The assertion below catches that before the
        // plugin starts. Appending a top-level license section gives the porter a retired key to
        // remove.
        String older = shipped.replace("  history-hours: 72\n", "")
                .replace("  mobs:\n    remove: true", "  mobs:\n    player-radius: 32\n    remove: true")
                .replace("  interval-minutes: 15", "  interval-minutes: 0") + "license:\n  key: ABCD-1234\n";
        assertTrue(older.contains("player-radius: 32") && older.contains("interval-minutes: 0") && !older.contains("history-hours"));
        Files.writeString(data.resolve("config.yml"), older);
        StringBuilder log = new StringBuilder();
        try (Session s = Session.startLogged(dir, log)) {
            YamlConfiguration ported = YamlConfiguration.loadConfiguration(data.resolve("config.yml").toFile());
            assertFalse(ported.contains("cleanup.mobs.player-radius"));
            assertFalse(ported.contains("license"));
            assertEquals(72, ported.getInt("monitor.history-hours"));
            // The file keeps 0 while the running setting is 15: the warning below names the
            // factory value, and the banner shows every 15 minutes.
            assertEquals(0, ported.getInt("cleanup.interval-minutes")); // the owner's value stays in the file
            String report = Files.readString(data.resolve("PORTING.txt"));
            // Each entry is checked as a substring, so the license line only has to match its
            // prefix.
            for (String line : List.of("ShadowOptimizer 1.0.4 updated your configuration files", "config.yml:\n",
                    "  - removed cleanup.mobs.player-radius (was 32): Removed in 1.0.3: a player nearby no longer saves a mob",
                    "  - removed license: Removed in 1.0.4:", "  - added monitor.history-hours with the default 72\n")) {
                assertTrue(report.contains(line), report);
            }
            assertTrue(log.toString().contains("config.yml: removed license (retired, see PORTING.txt)"), log.toString());
            assertTrue(log.toString().contains("config.yml: cleanup.interval-minutes is 0, expected a whole number"
                    + " from 1 to 1440; the factory value 15 is used."), log.toString());
            assertTrue(log.toString().contains("|  Cleanup    every 15 minutes"), log.toString());
            assertTrue(s.run("sopt status").contains("Server status"));
        }
    }

    @Test
    void reloadAppliesChangedSettingsAndMessagesAndReportsProblems() throws Exception {
        Path data = dir.resolve("plugins/ShadowOptimizer");
        try (Session s = Session.start(dir)) {
            assertTrue(s.run("sopt limits").contains("Limits per chunk (general)\nEntities: 300\n"));
            edit(data.resolve("config.yml"), "max-entities: 300", "max-entities: 50");
            // A word where a number is expected is the only problem the reload reports. The
            // max-entities change still shows up in the last assertion, so one bad value does not
            // stop the other edits from being applied.
            edit(data.resolve("config.yml"), "count-every: 15", "count-every: often");
            edit(data.resolve("lang/en_US.yml"), "Limits per chunk</bold>", "Chunk caps</bold>");
            String reloaded = s.run("sopt reload");
            assertTrue(reloaded.contains("monitor.count-every is 'often', expected a whole number from 1 to 600"), reloaded);
            assertTrue(reloaded.contains("Configuration, messages and menus reloaded. Problems found: 1 (see the console)."), reloaded);
            assertTrue(s.run("sopt limits").contains("Chunk caps (general)\nEntities: 50\n"));
        }
    }

    /**
     * Fails with the snippet as its message if the file lacks it, so a changed default cannot turn
     * the edit into a silent no-op.
     */
    private static void edit(Path file, String from, String to) throws Exception {
        String text = Files.readString(file);
        assertTrue(text.contains(from), from);
        Files.writeString(file, text.replace(from, to));
    }
}
