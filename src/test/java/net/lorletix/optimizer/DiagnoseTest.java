/*
 * Exercises the diagnose commands and scans against one session shared by both tests. The tests
 * run in Order 1 then 2, because the second relies on the entities and sampler state the first
 * leaves behind. Setup joins an op and a player who holds only shadowoptimizer.use, then places
 * eight entities across worlds. Entity stacking is off, so each entity counts alone. The first
 * test reads the chunk, entity, world and plugin rankings; the second checks a scan on demand and
 * then the one-minute background scan.
 */
package net.lorletix.optimizer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 5 and 6: diagnose in chat, scan on demand and the background scan. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DiagnoseTest {

    /**
     * Static because the BeforeAll and AfterAll methods are static, so the directory lives for the
     * whole class.
     */
    @TempDir
    static Path dir;
    static Session s;

    @BeforeAll
    static void start() throws Exception {
        // A 20 ms sample interval lets the sampler reach the 100 samples the plugin ranking needs
        // within the wait below.
        s = Session.start(dir, "diagnostics.profiler.sample-interval-ms", 20,
                "diagnostics.background-scan-minutes", 1, "stacking.entities.enabled", false);
        for (String line : new String[]{":join Steve en_US op", ":join Alex en_US", ":perm Alex shadowoptimizer.use true",
                // Chunk 1,1 of world: three zombies; 2,2: a zombie and a drop; two lone drops; a zombie in the nether.
                ":spawn zombie world 20 64 20", ":spawn zombie world 21 64 20", ":spawn zombie world 22 64 21",
                ":spawn zombie world 40 64 40", ":drop cobblestone 5 world 40 64 40", ":drop dirt 3 world -30 64 -30",
                ":drop sand 2 world -50 64 50", ":spawn zombie world_nether 20 64 20"}) {
            s.run(line);
        }
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    @Test
    @Order(1)
    void diagnoseRanksChunksEntitiesWorldsAndPlugins() throws Exception {
        // The sampler has only just started: the plugin ranking waits for 100 samples.
        String plugins = s.run("sopt diagnose plugins") + s.ticks(10);
        assertTrue(plugins.contains("the plugin ranking needs at least 100"), plugins);
        String op = s.as("Steve", "sopt diagnose") + s.ticks(10);
        // Chunk 1,1 spans blocks 16 to 31 on each axis, so the teleport target 24 24 is its middle
        // column.
        assertTrue(op.contains("[to Steve] #1 world 1, 1 - 3 mobs, weight 9  [Teleport] {click: /sopt tp world 24 24}"), op);
        assertTrue(op.contains("[to Steve] #2 world 2, 2 - 1 mobs, weight 5"), op);
        String plain = s.as("Alex", "sopt diagnose chunks");
        assertTrue(plain.contains("[to Alex] #1 world 1, 1 - 3 mobs, weight 9\n"), plain);
        // Alex is not an op, and his lines come without the clickable teleport.
        assertFalse(plain.contains("{click:"), plain);
        String entities = s.run("sopt diagnose entities");
        // Shares are of the eight entities: 5 zombies are 62.5% and 3 drops 37.5%; world holds 7
        // of them (87.5%) and the nether 1 (12.5%).
        assertTrue(entities.contains("#1 ZOMBIE - 5 (62.5%)") && entities.contains("#2 ITEM - 3 (37.5%)"), entities);
        String worlds = s.run("sopt diagnose worlds");
        assertTrue(worlds.contains("#1 world - 7 (87.5%)") && worlds.contains("#2 world_nether - 1 (12.5%)"), worlds);
        // Waits at most 200 times 50 ms, 10 s, for 100 samples; on timeout the loop simply ends
        // and the ranking assertion fails.
        for (int i = 0; i < 200 && s.core().diagnostics().sampler().samples() < 100; i++) Thread.sleep(50);
        // A new scan carries the sample count, and the ranking follows.
        String ranked = s.run("sopt scan") + s.ticks(10) + s.run("sopt diagnose plugins");
        assertTrue(ranked.contains("#1 The server itself - "), ranked);
    }

    @Test
    @Order(2)
    void scanReportsAndTheBackgroundTimerRescans() {
        String scan = s.run("sopt scan") + s.ticks(10);
        assertTrue(scan.matches("(?s).*Scan done: 243 chunks in \\d+ ms\\..*"), scan);
        for (int i = 0; i < 5; i++) s.run(":spawn zombie world_the_end " + (50 + i) + " 64 50");
        // No command: the timer's scan (one a minute) finds the new heaviest chunk.
        String status = s.ticks(1210) + s.run("sopt status");
        assertTrue(status.contains("the heaviest chunk is world_the_end 3, 3, with 5 mobs"), status);
    }
}
