/*
 * Checks the diagnosis model: ChunkStat weighs a chunk by what it holds and names its dominant
 * kind, while Report.of ranks chunks, orders entity counts and sums totals over every chunk given,
 * including those the ranking or limited leaves out. It also covers the empty report and the top
 * helper.
 */
package net.lorletix.optimizer.diagnose;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** How chunks are weighed and ranked, and what a report says. */
class ReportTest {

    @Test
    void chunkWeightAndDominantKind() {
        // Tiles include the hopper and the spawner: 8 + 4 + 2 mobs * 3 + 1 item * 2 + 3 plain tiles.
        ChunkStat mixed = new ChunkStat("world", 2, -1, 2, 1, 0, 5, 1, 1);
        assertEquals(23, mixed.weight());
        assertEquals("hoppers", mixed.dominant());
        assertEquals(1, mixed.dominantCount());
        // 40 matches 2 * 16 + 8, the middle of chunk 2 along x.
        assertEquals(40, mixed.blockX());
        // A tie keeps the earlier kind; only plain tiles give "tiles"; tiles never count below zero.
        assertEquals("mobs", new ChunkStat("w", 0, 0, 2, 3, 0, 0, 0, 0).dominant());
        ChunkStat tiles = new ChunkStat("w", 0, 0, 0, 0, 0, 3, 0, 0);
        assertEquals("tiles", tiles.dominant());
        assertEquals(3, tiles.dominantCount());
        // One count in the eighth field weighs 8 on its own; with no tiles, the plain-tile share
        // stays 0 instead of going to -1.
        assertEquals(8, new ChunkStat("w", 0, 0, 0, 0, 0, 0, 1, 0).weight());
    }

    @Test
    void reportRanksHeaviestFirstAndTotalsEveryChunk() {
        ChunkStat light = new ChunkStat("world", 5, 5, 1, 0, 0, 0, 0, 0);
        ChunkStat heavy = new ChunkStat("world", 1, 1, 3, 0, 0, 0, 0, 0);
        ChunkStat tieB = new ChunkStat("b", 0, 0, 0, 0, 0, 3, 0, 0);
        ChunkStat tieA1 = new ChunkStat("a", 1, 0, 0, 0, 0, 3, 0, 0);
        ChunkStat tieA0 = new ChunkStat("a", 0, 0, 0, 0, 0, 3, 0, 0);
        Report report = Report.of(1000, 7, 99, List.of(light, tieB, heavy, tieA1, tieA0),
                Map.of("ZOMBIE", 4, "ITEM", 4, "COW", 1), Map.of("world", 9, "a", 6), null, 42, 3);
        // Equal weights rank by world, then x.
        assertEquals(List.of(heavy, tieA0, tieA1), report.chunks());
        // ITEM and ZOMBIE tie at 4 and come out in name order.
        assertEquals(List.of(new Report.Counted("ITEM", 4), new Report.Counted("ZOMBIE", 4), new Report.Counted("COW", 1)),
                report.entityTypes());
        // 1 + 3 = 4 mobs from light and heavy, though light is not among the ranked chunks; tiles
        // are 3 * 3 = 9 likewise.
        assertEquals(4, report.totalMobs());
        assertEquals(9, report.totalTiles());
        assertTrue(report.plugins().isEmpty());
        assertEquals("chunk world 1, 1 has 3 mobs", report.headline());
        // Age is the given time minus the report's time: 1500 - 1000 = 500.
        assertEquals(500, report.age(1500));
        // Cutting to one keeps only the heaviest chunk and one world, but the totals stay as
        // before.
        Report cut = report.limited(1);
        assertEquals(List.of(heavy), cut.chunks());
        assertEquals(1, cut.worlds().size());
        assertEquals(4, cut.totalMobs());
    }

    @Test
    void emptyReportSaysNothing() {
        Report empty = Report.empty();
        assertTrue(empty.isEmpty());
        assertNull(empty.worstChunk());
        assertEquals("nothing unusual", empty.headline());
        // An empty report gives the largest possible age at 5000.
        assertEquals(Long.MAX_VALUE, empty.age(5000));
        // A limit of 0 still returns one entry.
        assertEquals(1, Report.top(Map.of("a", 1, "b", 2), 0).size());
    }
}
