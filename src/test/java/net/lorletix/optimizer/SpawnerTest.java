package net.lorletix.optimizer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.lorletix.optimizer.api.SpawnerOptimization;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 14: spawners batch into stacks, wait near a crowd, and are left alone while another plugin holds them. */
class SpawnerTest {

    @TempDir
    Path dir;

    @Test
    void aSpawnBecomesABatchStackUntilTheNearbyCapUnlessTakenOver() throws Exception {
        try (Session s = Session.start(dir, "spawners.max-batch", 10, "spawners.nearby-cap", 20)) {
            // Three spawners in the chunk: 4 x 3 = 12, capped at 10; the delay grows tenfold.
            for (int x = 0; x < 3; x++) s.run(":place spawner world " + x * 4 + " 65 0 zombie");
            s.run(":spawner-spawn world 0 65 0");
            s.ticks(1);
            assertTrue(s.run(":entities").contains("ZOMBIE at world 0.5 65 1.5 name=\"x10 Zombie\""));
            assertTrue(s.run(":tiles world").contains("SPAWNER at world 0 65 0 spawning ZOMBIE, delay 2000,"));
            // 10 + 10 nearby reach the cap of 20: the next spawn is cancelled.
            assertTrue(s.run(":spawner-spawn world 0 65 0").contains("(SPAWNER)"));
            assertTrue(s.run(":spawner-spawn world 0 65 0").contains("cancelled"));
            // Taken over through the service: a plain mob and the game's delay, until released.
            SpawnerOptimization service = Bukkit.getServicesManager().load(SpawnerOptimization.class);
            Location other = new Location(Bukkit.getWorld("world"), 40, 65, 40);
            s.run(":place spawner world 40 65 40 skeleton");
            service.takeOver(other);
            s.run(":spawner-spawn world 40 65 40");
            s.ticks(1);
            assertTrue(s.run(":tiles world").contains("spawning SKELETON, delay 200,"));
            assertTrue(s.run(":entities").contains("SKELETON at world 40.5 65 41.5\n"));
            service.release(other);
            s.run(":spawner-spawn world 40 65 40");
            s.ticks(1);
            assertTrue(s.run(":tiles world").contains("spawning SKELETON, delay 800,"));
            assertTrue(s.run(":entities").contains("SKELETON at world 40.5 65 41.5 name=\"x4 Skeleton\""));
        }
    }
}
