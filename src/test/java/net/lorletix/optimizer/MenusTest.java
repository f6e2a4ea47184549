/*
 * Drives the plugin's chest menus through one server that all tests in the class share, started
 * once in start and stopped once in stop. Each test opens the home menu with sopt, presses slots
 * through click and reads them back with slot, which picks one line out of the :view listing. The
 * open and scanned helpers add the ticks the plugin needs before a page appears or a scan reports
 * back. Players, permissions and the nether zombies set up in start persist, so a test can meet
 * items, mobs or menu state left by tests that ran before it.
 */
package net.lorletix.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3 and 4: the home menu and every page reached from it, driven by clicks. */
class MenusTest {

    @TempDir
    static Path dir;
    static Session s;

    @BeforeAll
    static void start() throws Exception {
        // The chunk list gets more entries than one page holds (28); the nether keeps them out of cleanup.
        s = Session.start(dir, "diagnostics.entries", 40, "cleanup.exempt-worlds", List.of("world_nether"),
                "limits.worlds", Map.of("world", Map.of("max-mobs", 50)));
        // Steve joins as operator and Alex without, and Alex gets only the use permission, so the
        // tests can compare what each may do.
        s.run(":join Steve en_US op");
        s.run(":join Alex en_US");
        s.run(":perm Alex shadowoptimizer.use true");
        // Spawns 9 x 4 = 36 zombies, one per nether chunk from x -4 to 4 and z -4 to -1; at x = -4
        // the block is -4 * 16 + 8 = -56, inside chunk -4. The 36 entries are more than the 28 of
        // one page, which gives the chunk list its second page.
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= -1; z++) s.run(":spawn ZOMBIE world_nether " + (x * 16 + 8) + " 64 " + (z * 16 + 8));
        }
        s.ticks(40);
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    /** A click, spaced past the menu's 100 ms guard against double clicks. */
    static String click(String player, int slot, String... how) {
        try {
            // 110 ms is 10 ms past the guard; a shorter pause could make this click read as a
            // double click and be ignored.
            Thread.sleep(110);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Only how[0], a click type such as SHIFT_LEFT, is passed on; with none the command
        // carries no type.
        return s.run(":click " + player + " " + slot + (how.length > 0 ? " " + how[0] : ""));
    }

    /** One slot of the player's open menu as :view prints it, or "" when it is empty. */
    static String slot(String player, int slot) {
        // (?m) lets ^ and $ match at each line; the space after the number keeps slot 1 from
        // matching the line of slot 10.
        Matcher m = Pattern.compile("(?m)^  slot " + slot + " (.*)$").matcher(s.run(":view " + player));
        return m.find() ? m.group(1) : "";
    }

    /** Clicks an entry that opens its page one tick later; what the tick printed. */
    static String open(String player, int slot) {
        click(player, slot);
        // The tick's output is returned, not the click's, because the page opens one tick after
        // the click.
        return s.ticks(1);
    }

    /** Lets a scan started by a click walk the chunks and hand its report back. */
    static void scanned() {
        s.ticks(10);
        s.run(":await");
        s.ticks(5);
    }

    @Test
    void homeMenuShowsTheHealthOpensThePagesTogglesPanicAndCloses() {
        assertTrue(s.run("sopt").contains("Server status"));
        assertTrue(s.as("Steve", "sopt").contains("open Steve: ShadowOptimizer (45 slots)"));
        String panel = slot("Steve", 4);
        assertTrue(panel.matches("\\w+_STAINED_GLASS_PANE \"Server health: \\w+\" \\| TPS: [\\d.]+ \\| .*"
                + "\\| Players 2, entities \\d+, chunks 243 \\|  \\| .+"), panel);
        assertTrue(slot("Steve", 40).startsWith("LEVER \"Panic mode: off\""));
        // entry slot, page, its back button
        String[][] pages = {{"19", "Diagnostics (36 slots)", "31"}, {"21", "Cleanup (45 slots)", "40"},
                {"23", "Limits (36 slots)", "31"}, {"25", "Stacking (36 slots)", "31"}};
        // Each entry prints its open line during the following tick, while its back button reopens
        // the home menu within the click itself.
        for (String[] page : pages) {
            assertTrue(open("Steve", Integer.parseInt(page[0])).contains("open Steve: " + page[1]), page[1]);
            assertTrue(click("Steve", Integer.parseInt(page[2])).contains("open Steve: ShadowOptimizer"), page[1]);
        }

        // With panic off the lever asks in chat instead of switching; the question holds a
        // /soptanswer button with a token, and the menu closes one tick later.
        String asked = click("Steve", 40);
        assertTrue(s.ticks(1).contains("close Steve: ShadowOptimizer"));
        Matcher yes = Pattern.compile("\\{click: (/soptanswer \\S+ yes)}").matcher(asked);
        assertTrue(yes.find(), asked);
        // substring(1) drops the leading slash, since as() sends the command without one.
        s.as("Steve", yes.group(1).substring(1));
        s.ticks(1);
        s.as("Steve", "sopt");
        assertTrue(slot("Steve", 40).startsWith("REDSTONE_TORCH \"Panic mode: on (5 min left)\""));
        // With panic on, one click on the lever ends it without a question, as the assertions
        // below show.
        click("Steve", 40);
        s.ticks(1);
        assertFalse(s.core().panic().active());
        assertTrue(slot("Steve", 40).startsWith("LEVER \"Panic mode: off\""));
        click("Steve", 44);
        assertTrue(s.ticks(1).contains("close Steve: ShadowOptimizer"));

        s.as("Alex", "sopt");
        assertTrue(slot("Alex", 40).startsWith("GRAY_STAINED_GLASS_PANE"), "no panic lever without shadowoptimizer.admin.panic");
        s.run(":close Alex");
    }

    @Test
    void clickingTheFrameOrMovingAnItemMovesNothing() {
        s.run(":give Alex COBBLESTONE 10");
        s.as("Alex", "sopt");
        // Raw slots past the 45 of the menu are Alex's own: storage 45-71, hotbar 72-80.
        assertTrue(click("Alex", 0).contains("cancelled"));
        assertTrue(click("Alex", 72, "SHIFT_LEFT").contains("cancelled"));
        assertTrue(click("Alex", 19, "SHIFT_LEFT").contains("cancelled"));
        // Taking the stack from Alex's own hotbar slot 72 is allowed; the cobblestone on the
        // cursor then meets the menu slots 10 and 0 and the drag, which are all refused.
        assertTrue(click("Alex", 72).contains("PICKUP_ALL"));
        assertTrue(click("Alex", 10).contains("cancelled"));
        assertTrue(click("Alex", 0).contains("cancelled"));
        assertTrue(s.run(":drag Alex 10,11").contains("cancelled"));
        assertEquals("GRAY_STAINED_GLASS_PANE \" \"", slot("Alex", 0));
        assertEquals("", slot("Alex", 10));
        assertEquals("SPYGLASS \"Diagnostics\"", slot("Alex", 19));
        // Clicking slot 72 again puts the stack back, so the cursor is empty and the cobblestone
        // sits in hotbar slot 0.
        click("Alex", 72);
        s.run(":close Alex");
        assertTrue(s.run(":inv Alex").contains("cursor nothing\n  slot 0 COBBLESTONE x10"));
    }

    @Test
    void diagnosticsRescanListsPagesTeleportAndSamplerReset() {
        s.as("Alex", "sopt");
        open("Alex", 19);
        // Slot 4 of the diagnostics page starts a rescan; its result is read only after scanned()
        // has run.
        click("Alex", 4);
        scanned();
        assertTrue(slot("Alex", 4).contains("Entities 36: mobs 36"), slot("Alex", 4));

        // Slot 19 of the diagnostics page opens the chunk list.
        open("Alex", 19);
        assertTrue(slot("Alex", 10).startsWith("ZOMBIE_HEAD \"#1 world_nether -4, -4 - 1 mobs\""), slot("Alex", 10));
        assertTrue(slot("Alex", 53).startsWith("ARROW \"Next page\" | Page 1 of 2"));
        click("Alex", 53);
        // Each chunk holds one zombie; #29 at 3, -4 lies seven columns of four chunks past -4, -4,
        // first on page 2.
        assertTrue(slot("Alex", 10).startsWith("ZOMBIE_HEAD \"#29 world_nether 3, -4"), slot("Alex", 10));
        assertFalse(slot("Alex", 53).startsWith("ARROW"));
        // Slot 45 goes back a page and slot 53 forward; the last page has no forward arrow.
        click("Alex", 45);
        assertTrue(slot("Alex", 10).contains("#1 "));
        // Without shadowoptimizer.teleport the entry does nothing.
        click("Alex", 10);
        assertFalse(s.ticks(2).contains("Teleported"));
        assertTrue(click("Alex", 49).contains("open Alex: Diagnostics"));

        open("Alex", 21);
        assertTrue(slot("Alex", 10).startsWith("ZOMBIE_HEAD \"#1 ZOMBIE\" | Count: 36 | Share: 100.0%"), slot("Alex", 10));
        s.run(":spawn COW world_nether 40 64 40");
        // The cow appears only after slot 46 rescans; until then the list shows the earlier scan.
        click("Alex", 46);
        scanned();
        assertTrue(slot("Alex", 11).contains("\"#2 COW\" | Count: 1"), slot("Alex", 11));
        click("Alex", 49);
        open("Alex", 23);
        // 37 is the 36 zombies plus the cow.
        assertTrue(slot("Alex", 10).contains("\"#1 world_nether\" | Entities: 37 | Share: 100.0%"), slot("Alex", 10));
        click("Alex", 49);
        open("Alex", 25);
        assertTrue(slot("Alex", 52).startsWith("CLOCK \"Samples: "));
        click("Alex", 52);
        s.ticks(1);
        assertTrue(slot("Alex", 52).startsWith("CLOCK \"Samples: 0\""), slot("Alex", 52));
        s.run(":close Alex");

        s.as("Steve", "sopt");
        open("Steve", 19);
        open("Steve", 19);
        click("Steve", 10);
        // Two ticks pass because the teleport runs after the click.
        assertTrue(s.ticks(2).contains("[to Steve] Teleported to chunk world_nether -4, -4."));
        // Chunk -4 spans blocks -64 to -49, so the middle of its centre block -56 is -55.5.
        assertTrue(s.run(":entities world_nether").contains("PLAYER Steve at world_nether -55.5 65 -55.5"));
    }

    @Test
    void cleanupLimitsAndStackingPages() {
        // One dirt stack and one zombie in the overworld, which is not exempt, give the "Removed 1
        // items, 1 mobs" read below.
        s.run(":drop DIRT 5 world 30 64 30");
        s.run(":spawn ZOMBIE world 60 64 60");
        s.as("Steve", "sopt");
        open("Steve", 21);
        String settings = slot("Steve", 11);
        assertTrue(settings.contains("Automatic cleanup: on | Every 15 minutes") && settings.contains("world_nether"), settings);
        assertTrue(slot("Steve", 13).contains("No cleanup has run yet"));
        String asked = click("Steve", 15);
        Matcher yes = Pattern.compile("\\{click: (/soptanswer \\S+ yes)}").matcher(asked);
        assertTrue(yes.find(), asked);
        s.ticks(1);
        s.as("Steve", yes.group(1).substring(1));
        // Waits at most five ticks for cleanup to start, then 40 more for it to finish.
        for (int i = 0; i < 5 && !s.core().cleanup().running(); i++) s.ticks(1);
        String done = s.ticks(40);
        assertTrue(done.contains("[to Steve] Cleanup finished in "), done);
        s.as("Steve", "sopt");
        open("Steve", 21);
        assertTrue(slot("Steve", 13).contains("Removed 1 items, 1 mobs"), slot("Steve", 13));
        click("Steve", 40);

        s.run(":move Steve world_nether 0 64 0");
        open("Steve", 23);
        // The nether has no world override, so the general 200 holds there too; in the overworld
        // the setting of 50 applies.
        assertTrue(slot("Steve", 12).contains("General: 200 | here: 200"), slot("Steve", 12));
        s.run(":move Steve world 0 64 0");
        // Goes back and reopens the page so it is built for Steve's new position.
        click("Steve", 31);
        open("Steve", 23);
        assertTrue(slot("Steve", 12).contains("General: 200 | here: 50"), slot("Steve", 12));
        assertTrue(slot("Steve", 22).startsWith("FILLED_MAP"));
        click("Steve", 31);
        open("Steve", 25);
        assertTrue(slot("Steve", 11).contains("\"Mob stacking\" | State: on | Largest stack: 100"), slot("Steve", 11));
        assertTrue(slot("Steve", 15).contains("\"Spawners\" | State: on"));
        s.run(":close Steve");
    }
}
