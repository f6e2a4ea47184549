package net.lorletix.optimizer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: panic mode by command. */
class PanicTest {

    @TempDir
    Path dir;

    /** What the game did with a prime, two explosions, a natural and an egg spawn and a redstone change. */
    private static String disturb(Session s) {
        return s.run(":prime world 10 64 10") + s.run(":explode world 10 64 10") + s.run(":explode world 10 64 10 block")
                + s.run(":spawn zombie world 20 64 20") + s.run(":spawn zombie world 40 64 40 spawner_egg")
                + s.run(":redstone world 5 64 5 0 15");
    }

    @Test
    void panicStopsTheGameUntilItIsTurnedOffOrItsMinuteRunsOut() throws Exception {
        try (Session s = Session.start(dir, "stacking.entities.enabled", false)) {
            s.run(":join Steve en_US op");
            // A player confirms with the button. The panic ends on its own once a minute has passed:
            // its deadline is wall-clock time, so the test waits for it.
            Matcher yes = Pattern.compile("\\{click: (/soptanswer \\S+ yes)}").matcher(s.as("Steve", "sopt panic 1"));
            assertTrue(yes.find());
            long started = System.currentTimeMillis();
            String on = s.as("Steve", yes.group(1)) + s.ticks(1);
            assertTrue(on.contains("[to Steve] Panic mode on for 1 minutes"), on);
            String stopped = disturb(s);
            assertTrue(stopped.contains("prime TNT at world 10 64 10: cancelled")
                    && stopped.contains("explode TNT at world 10 64 10: cancelled")
                    && stopped.contains("explode block at world 10 64 10: cancelled")
                    && stopped.contains("ZOMBIE at world 20 64 20 (NATURAL): cancelled")
                    && stopped.contains("ZOMBIE at world 40 64 40 (SPAWNER_EGG)\n")
                    && stopped.contains("current 0"), stopped);
            Thread.sleep(Math.max(0, started + 60_100 - System.currentTimeMillis()));
            String expired = s.ticks(1240);
            assertTrue(expired.contains("Panic mode is off"), expired);
            String free = disturb(s);
            assertFalse(free.contains("cancelled"), free);
            assertTrue(free.contains("current 15"), free);
            // The console repeats the command with confirm; panic off ends it.
            assertTrue(s.run("sopt panic 1").contains("run /sopt panic 1 confirm"));
            assertFalse(s.ticks(2).contains("Panic mode on"));
            assertTrue((s.run("sopt panic 1 confirm") + s.ticks(2)).contains("Panic mode on for 1 minutes"));
            assertTrue(s.run(":redstone world 5 64 5 0 15").contains("current 0"));
            assertTrue((s.run("sopt panic off") + s.ticks(2)).contains("Panic mode is off"));
            assertTrue(s.run(":redstone world 5 64 5 0 15").contains("current 15"));
        }
    }
}
