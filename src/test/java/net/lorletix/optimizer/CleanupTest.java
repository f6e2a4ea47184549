/*
 * Checks cleanup through commands and through timers, each test in its own Session over a fresh
 * temporary folder. The first test asks "why" for each dropped item, runs the rule-based pass,
 * then checks that a forced pass needs confirmation, by repeating with confirm on the console or
 * by clicking an answer as a player. The second shortens the timers through settings, so a world
 * over its item limit gets an early pass and the timed pass warns before running; both passes are
 * then read back from the database in order.
 */
package net.lorletix.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.optimizer.core.storage.Database;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 7 and 8: cleanup by command and the automatic cleanup. */
class CleanupTest {

    @TempDir
    Path dir;

    /** The first match of the pattern's group 1 in the text. */
    private static String find(String regex, String text) {
        // A missing match fails the test with the whole searched text as the message.
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), text);
        return m.group(1);
    }

    @Test
    void rulesRunConfirmedRunsAndWhy() throws Exception {
        try (Session s = Session.start(dir)) {
            s.run(":join Steve en_US op");
            s.run(":spawn zombie world 20 64 20");
            // The spawn output carries the new entity's id after a hash sign; group 1 keeps only
            // the digits.
            String bob = find("#(\\d+) ZOMBIE", s.run(":spawn zombie world 40 64 40"));
            s.run(":name " + bob + " Bob");
            s.run(":spawn skeleton world 40 64 -40");
            s.run(":spawn cow world 60 64 20");
            s.run(":drop diamond 2 world 1 64 1");
            s.run(":drop netherite_ingot 1 world 5 64 5");
            s.run(":drop stone 7 world 9 64 9");
            String why = s.as("Steve", "sopt clean why");
            // No ticks have passed since the drop, so the item's age reads 0s.
            assertTrue(why.contains("2x diamond (0s): will be removed at the next pass"), why);
            assertTrue(why.contains("1x netherite ingot (0s): kept: this material is never removed"), why);
            // Zombie, skeleton, diamond and stone go; named Bob is spared, the cow and the netherite stay.
            String rules = s.run("sopt clean rules") + s.ticks(20);
            // Spared counts only the named zombie; the cow and the netherite appear in neither
            // count.
            assertTrue(rules.contains("Cleanup finished in ") && rules.contains(" ms: removed 4, merged 0, spared 1."), rules);
            String left = s.run(":entities world");
            assertTrue(left.contains("name=\"Bob\"") && left.contains("COW") && left.contains("NETHERITE_INGOT")
                    && !left.contains("SKELETON") && !left.contains("STONE"), left);
            // The forced run asks first: the console repeats with confirm, a player clicks.
            s.run(":spawn zombie world 20 64 20");
            // Without confirm the console only gets the prompt, and the following ticks show that
            // no pass started.
            assertTrue(s.run("sopt clean").contains("run /sopt clean confirm"));
            assertFalse(s.ticks(20).contains("Cleanup:"));
            String forced = s.run("sopt clean confirm") + s.ticks(20);
            // Only the newly spawned zombie goes; Bob is spared again.
            assertTrue(forced.contains(": removed 1, merged 0, spared 1."), forced);
            s.run(":spawn zombie world 20 64 20");
            String asked = s.as("Steve", "sopt clean");
            assertFalse(s.ticks(20).contains("Cleanup:"));
            // The prompt to a player holds a click action; group 1 is the answer command with its
            // token and yes.
            String yes = find("\\{click: (/soptanswer \\S+ yes)}", asked);
            String clicked = s.as("Steve", yes) + s.ticks(20);
            assertTrue(clicked.contains("[to Steve] Cleanup: removed 1 (0 items, 1 mobs"), clicked);
        }
    }

    @Test
    void timerWarnsAndRunsAndAWorldOverItsItemLimitGetsAPass() throws Exception {
        // The pass comes every 2 minutes, the scan every minute, and world is allowed 2 ground
        // items.
        try (Session s = Session.start(dir, "cleanup.interval-minutes", 2,
                "diagnostics.background-scan-minutes", 1, "cleanup.items.world-limit", 2)) {
            s.run(":join Steve en_US op");
            // Three drops land in world and one in world_nether, so only world is over its limit.
            for (String at : new String[]{"world 30 64 3", "world -30 64 3", "world 50 64 50", "world_nether 30 64 3"}) {
                s.run(":drop stone 7 " + at);
            }
            // The background scan at one minute finds 3 items in world, over the limit of 2.
            String scanned = s.ticks(1210);
            assertTrue(scanned.contains("[to Steve] There are 3 items on the ground in world (limit 2): a cleanup is on its way."), scanned);
            // After the threshold pass world has no items, while the nether stone waits for the
            // timer.
            s.ticks(250);
            assertFalse(s.run(":entities world").contains("ITEM"));
            // The timer at two minutes: warnings at 60, 30 and 10 seconds, then the pass.
            String w60 = s.ticks(950), w30 = s.ticks(600), w10 = s.ticks(400);
            assertTrue(w60.contains("[to Steve] Dropped items will be cleared in 60 seconds.") && !w60.contains("30 seconds"), w60);
            assertTrue(w30.contains("cleared in 30 seconds.") && !w30.contains("10 seconds"), w30);
            assertTrue(w10.contains("cleared in 10 seconds.") && !w10.contains("Cleanup:"), w10);
            // 220 ticks is just over the 10 seconds left after the last warning.
            String pass = s.ticks(220);
            // Only the nether stone is left to remove.
            assertTrue(pass.contains("[to Steve] Cleanup: removed 1 (1 items"), pass);
            assertFalse(s.run(":entities world_nether").contains("ITEM"));
            s.run(":await");
            Database db = s.core().database();
            // Ordered by time, so the threshold pass must come first.
            List<String> reasons = db.query("SELECT reason FROM " + db.tCleanups + " ORDER BY at_millis", r -> r.getString(1));
            assertEquals(List.of("threshold world", "automatic"), reasons);
        }
    }
}
