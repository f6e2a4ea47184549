package net.lorletix.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 10: chunk limits, general, per world and per region, on spawns, drops and hopper moves. */
class LimitsTest {

    @TempDir
    Path dir;

    private static int count(String out, String what) {
        return out.split(what, -1).length - 1;
    }

    /** Spawns zombies side by side in chunk (chunkX, chunkX) with the reason; returns what was printed. */
    private static String zombies(Session s, String world, int chunkX, String reason, int n) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < n; i++) {
            out.append(s.run(":spawn zombie " + world + " " + (chunkX * 16 + i % 16) + " 65 " + (chunkX * 16 + i / 16) + " " + reason));
        }
        return out.toString();
    }

    @Test
    void limitsHoldSpontaneousSpawnsDropsAndHoppersWhereTheyApply() throws Exception {
        try (Session s = Session.start(dir, List.of("ShadowRegions"),
                "stacking.entities.enabled", false, "stacking.items.enabled", false,
                "limits.max-mobs", 5, "limits.max-items", 3, "limits.max-hoppers", 2, "limits.hopper-slowdown", 4,
                "limits.worlds.world_nether.max-mobs", 2, "limits.regions.limits-arena.max-mobs", 1)) {
            s.run(":region add limits-arena world 32 0 32 47 255 47");
            // General: the sixth natural zombie is refused, a spawn egg still works.
            String general = zombies(s, "world", 0, "natural", 7);
            assertEquals(5, count(general, "\\(NATURAL\\)\n"), general);
            assertEquals(2, count(general, "\\(NATURAL\\): cancelled"), general);
            assertTrue(zombies(s, "world", 0, "spawner_egg", 1).contains("spawned"));
            // Per world and per region (chunk 2,2 lies in the region).
            assertEquals(2, count(zombies(s, "world_nether", 0, "natural", 4), ": cancelled"));
            assertEquals(2, count(zombies(s, "world", 2, "natural", 3), ": cancelled"));
            assertEquals(0, count(zombies(s, "world", 1, "natural", 3), ": cancelled"));
            // Items: the fourth drop in a chunk does not appear.
            String drops = s.run(":drop dirt 1 world 1 65 1") + s.run(":drop stone 1 world 2 65 1")
                    + s.run(":drop sand 1 world 3 65 1") + s.run(":drop gravel 1 world 4 65 1");
            assertEquals(1, count(drops, ": cancelled"), drops);
            // Three hoppers over chests, two allowed: moves pass once every 4 ticks.
            for (int x = 0; x < 3; x++) {
                s.run(":place chest world " + (16 + x) + " 65 0");
                s.run(":place hopper world " + (16 + x) + " 66 0");
                s.run(":put world " + (16 + x) + " 66 0 cobblestone 64");
            }
            StringBuilder moves = new StringBuilder();
            for (int t = 0; t < 8; t++) moves.append(s.ticks(1)).append(s.run(":hopper-move world 16 66 0"));
            assertEquals(2, count(moves.toString(), ": moved"), moves.toString());
            assertEquals(6, count(moves.toString(), ": blocked"), moves.toString());
            s.run(":region remove limits-arena");
        }
    }
}
