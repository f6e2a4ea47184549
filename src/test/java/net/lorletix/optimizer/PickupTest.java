/*
 * Checks direct pickup of broken blocks and the safe-drop question on valuable items, each test in
 * a fresh session in its own directory. The second test closes its session and starts another in
 * the same directory, so config.yml and the saved opt-out list carry over to the second start.
 */
package net.lorletix.optimizer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 15 and 16: direct pickup and safe drop. */
class PickupTest {

    @TempDir
    Path dir;

    @Test
    void brokenBlockDropsGoIntoTheInventoryAndWhatDoesNotFitDrops() throws Exception {
        try (Session s = Session.start(dir, "direct-pickup.enabled", true)) {
            s.run(":join Steve en_US");
            // Grass yields dirt, which goes straight into the inventory, so nothing lands.
            assertTrue(s.run(":break Steve 0 64 0").contains("GRASS_BLOCK at world 0 64 0: 0 drops land"));
            assertTrue(s.run(":inv Steve").contains("slot 0 DIRT\n"));
            // 35 slots of dirt and 59 cobblestone: of a chest holding 10 cobblestone, 5 fit.
            s.run(":give Steve dirt 2239");
            s.run(":give Steve cobblestone 59");
            s.run(":place chest world 3 64 0");
            s.run(":put world 3 64 0 cobblestone 10");
            String broken = s.run(":break Steve 3 64 0");
            assertTrue(broken.contains("ITEM CHEST x1 at") && broken.contains("ITEM COBBLESTONE x5 at"), broken);
            assertTrue(s.run(":inv Steve").contains("slot 35 COBBLESTONE x64\n"));
        }
    }

    @Test
    void aValuableDropIsConfirmedOnceUnlessThePlayerSwitchedItOff() throws Exception {
        String steve;
        try (Session s = Session.start(dir, "safe-drop.enabled", true)) {
            s.run(":join Steve en_US");
            s.run(":give Steve diamond_sword 1");
            // The first drop is cancelled with a warning; a second within 5 seconds goes through.
            String first = s.run(":hand-drop Steve");
            assertTrue(first.contains("Drop diamond sword again within 5 seconds") && first.contains(": cancelled"), first);
            assertTrue(s.run(":hand-drop Steve").contains("spawned"));
            assertTrue(s.as("Steve", "safedrop off").contains("[to Steve] Safe drop off"));
            // :await lets the opt-out be saved before the session closes.
            s.run(":await");
            steve = Bukkit.getPlayer("Steve").getUniqueId().toString();
            s.run(":give Steve diamond_sword 1");
            assertTrue(s.run(":hand-drop Steve").startsWith("hand-drop Steve DIAMOND_SWORD x1\n"));
        }
        assertTrue(Files.readString(dir.resolve("plugins/ShadowOptimizer/safe-drop-players.yml")).contains("- " + steve));
        // No settings are given, so config.yml from the first session, with safe drop on, is kept;
        // the drop passes only because of Steve's saved opt-out.
        try (Session s = Session.start(dir)) {
            s.run(":join Steve en_US");
            s.run(":give Steve diamond_sword 1");
            assertTrue(s.run(":hand-drop Steve").startsWith("hand-drop Steve DIAMOND_SWORD x1\n"));
        }
    }
}
