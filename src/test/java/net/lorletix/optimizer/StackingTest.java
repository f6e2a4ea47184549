package net.lorletix.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 12 and 13: mob stacking and item stacking. */
class StackingTest {

    @TempDir
    static Path dir;
    static Session s;

    @BeforeAll
    static void start() throws Exception {
        s = Session.start(dir);
        s.run(":join Steve en_US");
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    /** Spawns n zombies next to each other at x, z; returns what was printed. */
    private static String zombies(int n, int x, int z) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < n; i++) out.append(s.run(":spawn zombie world " + (x + i % 2) + " 65 " + z));
        return out.toString();
    }

    /** The id of the first entity spawned in the output. */
    private static String id(String out) {
        return out.replaceFirst("(?s).*?spawned #(\\d+).*", "$1");
    }

    @Test
    void mobsMergeSplitOnDamageMultiplyDropsAndKeepTheCountThroughATransform() {
        String five = zombies(5, 0, 0);
        String host = id(five);
        assertEquals(1, five.split("spawned", -1).length - 1, five);
        assertTrue(s.run(":entities").contains("#" + host + " ZOMBIE at world 0 65 0 name=\"x5 Zombie\""));
        // The hit lands on a mob split off the stack, on its own thread.
        String hit = s.run(":damage " + host + " 3 Steve");
        assertTrue(hit.contains("damage #" + host + " ZOMBIE: cancelled"), hit);
        assertTrue(s.ticks(1).contains("damage #" + id(hit) + " ZOMBIE: 3, health 17"));
        assertTrue(s.run(":entities").contains("#" + host + " ZOMBIE at world 0 65 0 name=\"x4 Zombie\""));
        // Death of a stack of 5: one drop now, 4 queued, five times the XP.
        String died = s.run(":kill " + id(zombies(5, -40, -40)) + " Steve");
        assertTrue(died.contains("xp 25, drops 1"), died);
        assertEquals(4, s.core().drops().queued());
        s.ticks(2);
        assertTrue(s.run(":entities").contains("ROTTEN_FLESH x5 at world -40 65 -40"));
        String turned = s.run(":transform " + id(zombies(3, 40, 40)) + " drowned");
        assertTrue(s.run(":entities").contains("DROWNED at world 40 65 40 name=\"x3 Drowned\""), turned);
    }

    @Test
    void dropsPileUpBeyondTheStackAndGoToPlayersAndHoppersAStackAtATime() {
        s.run(":join Alex en_US");
        String pile = s.run(":drop cobblestone 64 world 100 65 100") + s.run(":drop cobblestone 36 world 101 65 100");
        assertTrue(pile.contains("COBBLESTONE x36 at world 101 65 100: cancelled"), pile);
        assertTrue(s.run(":entities").contains("#" + id(pile) + " ITEM COBBLESTONE x64 at world 100 65 100 name=\"x100 Cobblestone\""));
        s.ticks(10);
        assertTrue(s.run(":pickup Alex " + id(pile)).contains("item gone"));
        String inv = s.run(":inv Alex");
        assertTrue(inv.contains("slot 0 COBBLESTONE x64\n") && inv.contains("slot 1 COBBLESTONE x36\n"), inv);
        // A hopper takes one stack and leaves the rest counted on the ground.
        String second = s.run(":drop cobblestone 64 world 110 65 100") + s.run(":drop cobblestone 36 world 110 65 101");
        s.run(":place hopper world 110 64 100");
        s.run(":hopper-pickup world 110 64 100 " + id(second));
        assertTrue(s.run(":tiles world").contains("HOPPER at world 110 64 100, COBBLESTONE x64\n"));
        assertTrue(s.run(":entities").contains("COBBLESTONE x36 at world 110 65 100 name=\"x36 Cobblestone\""));
        // Native merges: within a stack the game merges and the counter follows; beyond it the pile takes the count.
        String small = s.run(":drop dirt 10 world 120 65 100"), into = s.run(":drop dirt 20 world 126 65 100");
        s.run(":merge " + id(small) + " " + id(into));
        s.ticks(1);
        assertTrue(s.run(":entities").contains("DIRT x30 at world 126 65 100 name=\"x30 Dirt\""));
        String big = s.run(":drop cobblestone 64 world 110 65 120") + s.run(":drop cobblestone 36 world 110 65 121");
        s.run(":merge " + id(big) + " " + id(second));
        String after = s.run(":entities");
        assertTrue(after.contains("COBBLESTONE x64 at world 110 65 100 name=\"x136 Cobblestone\"")
                && !after.contains("#" + id(big) + " "), after);
    }
}
