/*
 * Checks that the plugin finds the panel, region, games and hub companion plugins both when they
 * are present at start and when they are enabled or disabled while it runs. The first test starts
 * with four present and reads the banner. It then uses a running match to keep a world out of
 * cleanup, and stores a newer version in the panel so a second start reports the update. The
 * second test starts with none and toggles each one with :plugin commands. After each change it
 * checks region limits, match exclusion, suite registration and the panel.
 */
package net.lorletix.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 25: the panel, region, WorldGuard, games and hub stand-ins, found at the start and later. */
class IntegrationsTest {

    @TempDir
    Path dir;

    /** What the last {@link #start} printed: the start-up banner among it. */
    private final StringBuilder boot = new StringBuilder();

    /**
     * Clears boot first, so each start's banner is checked on its own rather than mixed with an
     * earlier session's output in the same test.
     */
    private Session start(List<String> standIns, Object... settings) throws Exception {
        boot.setLength(0);
        return Session.startLogged(dir, standIns, boot, settings);
    }

    @Test
    void standInsAtTheStartAreNamedCountedAndKeepMatchWorldsOutOfCleanup() throws Exception {
        try (Session s = start(List.of("ShadowControl", "ShadowRegions", "ShadowGames", "ShadowEssentials"),
                "limits.regions.e-spawn.max-mobs", 1, "limits.regions.e-shop.max-items", 10)) {
            assertTrue(boot.toString().contains("|  Suite      Essentials, Control, Regions, Games\n"), boot.toString());
            assertTrue(boot.toString().contains("|  Integr.    Panel=ShadowControl | Regions=ShadowRegions | Games=ShadowGames\n"));
            assertFalse(boot.toString().contains("A newer version"));
            assertTrue(s.run(":suite").contains("Suite: shadowoptimizer ShadowOptimizer 1.0.4 api 1"));
            assertTrue(s.run("sopt limits").contains("Other values apply in 0 worlds and 2 regions."));

            // A match in world: its drops stay through a forced pass, the nether's go.
            s.run(":join Steve en_US op");
            s.run(":match start m1 world");
            s.run(":drop dirt 5 world 2 65 2");
            s.run(":drop stone 3 world_nether 2 65 2");
            assertTrue(s.as("Steve", "sopt clean why").contains("5x dirt (0s): kept: the world is left out of the cleanup by a match in progress"));
            s.run("sopt clean confirm");
            // Removed 1 is only the nether's stone stack; the dirt in world stays, as the entity
            // list below confirms.
            assertTrue(s.ticks(20).contains("Cleanup: removed 1 (1 items, 0 mobs, 0 projectiles)"));
            String left = s.run(":entities");
            assertTrue(left.contains("DIRT x5 at world 2 65 2") && !left.contains("STONE"), left);
            s.run(":match stop m1");
            // Once the match stops, the same dirt is due for removal; its age of 1s reflects the
            // 20 ticks run since it dropped.
            assertTrue(s.as("Steve", "sopt clean why").contains("5x dirt (1s): will be removed at the next pass"));

            // 1.0.3 is older than the running 1.0.4, so no update is flagged. 1.0.10 is then
            // reported as newer by the next start, so versions compare part by part rather than as
            // text.
            s.run(":panel newest shadowoptimizer 1.0.3");
            assertFalse(s.core().control().updateAvailable("shadowoptimizer"));
            s.run(":panel newest shadowoptimizer 1.0.10");
        }
        // The panel's table now has a newer version: the next start says so.
        try (Session s = start(List.of("ShadowControl"))) {
            assertTrue(boot.toString().contains("A newer version of ShadowOptimizer is out (you have 1.0.4). Update it from /sctrl."), boot.toString());
        }
    }

    @Test
    void standInsEnabledOrDisabledLaterArePickedUpWithoutARestart() throws Exception {
        // With stacking off, each zombie stays a separate mob and counts toward the arena's limit
        // of one.
        try (Session s = start(List.of(), "stacking.entities.enabled", false, "limits.regions.e-arena.max-mobs", 1)) {
            s.run(":region add e-arena world 64 0 64 79 255 79");
            s.run(":join Steve en_US op");
            // No region plugin yet: the arena's limit of one mob does not apply.
            assertFalse((s.run(":spawn zombie world 65 65 65") + s.run(":spawn zombie world 66 65 65")).contains("cancelled"));
            // WorldGuard alone answers for the regions; the region plugin wins once there, and gone again hands back.
            s.run(":plugin enable WorldGuard");
            // One zombie already stands in the arena, so the third is cancelled as soon as the
            // second region provider answers for the region.
            assertTrue(s.run(":spawn zombie world 67 65 65").contains("cancelled"));
            s.run(":plugin enable ShadowRegions");
            assertEquals("ShadowRegions", s.core().regions().status());
            s.run(":plugin disable ShadowRegions");
            // One tick after a disable lets the plugin notice the change before the status is
            // read.
            s.ticks(1);
            assertEquals("WorldGuard", s.core().regions().status());
            assertTrue(s.run(":spawn zombie world 68 65 65").contains("cancelled"));
            s.run(":plugin disable WorldGuard");
            s.ticks(1);
            assertFalse(s.run(":spawn zombie world 69 65 65").contains("cancelled"));
            // The region is removed so the match check below is about the match alone.
            s.run(":region remove e-arena");

            s.run(":plugin enable ShadowGames");
            s.run(":match start m1 world");
            s.run(":drop dirt 5 world 2 65 2");
            assertTrue(s.as("Steve", "sopt clean why").contains("left out of the cleanup by a match in progress"));
            s.run(":plugin disable ShadowGames");
            s.ticks(1);
            // Without the games plugin, the match no longer keeps the world out of cleanup.
            assertTrue(s.as("Steve", "sopt clean why").contains("will be removed at the next pass"));

            s.run(":plugin enable ShadowEssentials");
            assertTrue(s.run(":suite").contains("Suite: shadowoptimizer ShadowOptimizer 1.0.4 api 1"));
            s.run(":plugin enable ShadowControl");
            s.run(":panel newest shadowoptimizer 2.0");
            assertTrue(s.core().control().updateAvailable("shadowoptimizer"));
            s.run(":plugin disable ShadowControl");
            s.ticks(1);
            // After the panel plugin is disabled, the control link reports it unavailable instead
            // of keeping the earlier connection.
            assertFalse(s.core().control().available());
        }
    }
}
