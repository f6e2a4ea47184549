/*
 * Checks the status, stack, spawners, teleport, diagnose and help actions of /sopt, permission
 * refusals, tab completion and the incident id given when a command fails. A single static
 * Session, with its temporary folder, is shared by every test: Steve joins as op and Alex without
 * permissions once before all of them, and the session closes after the last. Because of that
 * sharing, each test that grants Alex a permission or switches panic on undoes it before it ends,
 * so the other tests see the starting state whatever order they run in.
 */
package net.lorletix.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import net.lorletix.optimizer.core.command.CommandCtx;
import net.lorletix.optimizer.core.command.ShadowCommand;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2, 17, 19 and 21: status, stacking and spawner summaries, teleport, help and the command contract. */
class CommandsTest {

    @TempDir
    static Path dir;
    static Session s;

    @BeforeAll
    static void start() throws Exception {
        s = Session.start(dir);
        s.run(":join Steve en_US op");
        s.run(":join Alex en_US");
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    @Test
    void statusShowsTheReadingsTheHealthAndThePanicLine() {
        s.run(":spawn ZOMBIE world 8 64 8");
        s.run(":spawn SKELETON world_nether 8 64 8");
        // These ticks and the scan give status readings and a heaviest chunk to report.
        s.ticks(40);
        s.run("sopt scan");
        s.run(":await");
        s.ticks(10);
        String console = s.run("sopt status");
        // Manual ticks count as 20 a second unless one takes longer than 50 ms.
        assertTrue(console.matches("(?s).*TPS: [\\d.]+ \\| 1m [\\d.]+ 5m [\\d.]+ 15m [\\d.]+\n"
                + "MSPT: [\\d.]+ ms, lowest TPS in 15m [\\d.]+\n.*"), console);
        // Entities are given as a range rather than an exact count.
        assertTrue(console.matches("(?s).*Players 2 \\| entities [2-9] \\| loaded chunks 243.*"), console);
        assertTrue(console.matches("(?s).*\nHealth: (Excellent|Good|Poor|Critical) - the heaviest chunk is .*"), console);
        // With panic off, status prints no panic line.
        assertFalse(console.contains("Panic"), console);

        s.run("sopt panic 5 confirm");
        s.ticks(1);
        String player = s.as("Steve", "sopt status");
        // Panic is switched off before the assertions, so a failed one does not leave it on for
        // the other tests.
        s.run("sopt panic off");
        s.ticks(1);
        assertTrue(player.contains("[to Steve] Server status"), player);
        assertTrue(player.contains("[to Steve] Health: "), player);
        assertTrue(player.contains("[to Steve] Panic mode is on for 5 more minutes."), player);
    }

    @Test
    void stackAndSpawnersSummariseTheCounters() {
        s.run(":spawn ZOMBIE world -40 64 -40");
        // Two zombies one block apart merge into one stack, giving merged 1.
        s.run(":spawn ZOMBIE world -41 64 -40");
        s.run(":drop DIRT 64 world -60 64 -60");
        // Both drops land on the same spot, so they merge: items merged 1.
        s.run(":drop DIRT 36 world -60 64 -60");
        s.run(":place SPAWNER world -20 64 -60 ZOMBIE");
        // The one spawner spawn is counted as one batched spawn.
        s.run(":spawner-spawn world -20 64 -60");
        String stack = s.run("sopt stack");
        assertTrue(stack.contains("Mobs: on - up to 100 in a stack, radius 6.0, merged 1, split 0"), stack);
        assertTrue(stack.contains("Items: on - up to 4096 in a stack, radius 3.0, merged 1"), stack);
        assertTrue(stack.contains("worlds where stacking works: all"), stack);
        String spawners = s.as("Steve", "sopt spawners");
        assertTrue(spawners.contains("[to Steve] Optimisation: on - spawns batched 1, skipped 0"), spawners);
    }

    @Test
    void teleportLandsOnTheSurfaceAndTheReportButtonsTeleport() {
        // The stone is the highest block at that column, so the landing point is on top of it.
        s.run(":place STONE world 100 80 -50");
        s.as("Steve", "sopt tp world 100 -50");
        // Block 100 is in chunk 6 (100 >> 4), and block -50 in chunk -4 ((-50) >> 4 rounds down).
        assertTrue(s.ticks(2).contains("[to Steve] Teleported to chunk world 6, -4."));
        // The player lands at y 81, centred on the block: 100.5 and -49.5.
        assertTrue(s.run(":entities world").contains("PLAYER Steve at world 100.5 81 -49.5"));
        s.run(":perm Alex shadowoptimizer.use true");
        // Alex can use the command but lacks the teleport permission.
        assertTrue(s.as("Alex", "sopt tp world 100 -50").contains("permission to do that (shadowoptimizer.teleport)"));
        assertTrue(s.as("Steve", "sopt tp nowhere 1 2").contains("The world nowhere is not loaded."));

        // All three drops fall in chunk 3, 3 of world.
        for (String item : new String[]{"DIRT", "SAND", "GRAVEL"}) s.run(":drop " + item + " 1 world 50 64 50");
        s.run("sopt scan");
        s.run(":await");
        s.ticks(10);
        String report = s.as("Steve", "sopt diagnose");
        // The button aims at the middle of chunk 3: blocks 48 to 63, so 56.
        Matcher button = Pattern.compile("world 3, 3 - 3 dropped items.*\\{click: /(sopt tp world 56 56)}").matcher(report);
        assertTrue(button.find(), report);
        // Without the teleport permission Alex's report carries no teleport button.
        assertFalse(s.as("Alex", "sopt diagnose").contains("{click: /sopt tp"));
        s.as("Steve", button.group(1));
        s.ticks(2);
        assertTrue(s.run(":entities world").contains("PLAYER Steve at world 56.5 65 56.5"));
        // Restores Alex's permission for the other tests.
        s.run(":perm Alex shadowoptimizer.use unset");
    }

    @Test
    void helpRefusalsCompletionAndIncidentIds() {
        String admin = s.as("Steve", "sopt help");
        assertTrue(admin.contains("[to Steve] /sopt status - TPS, MSPT, players and the server health"), admin);
        assertTrue(admin.contains("[to Steve] /sopt reload - reload the configuration"), admin);
        assertTrue(s.run("sopt help").contains("Admin:"));
        // An unknown action is answered rather than thrown.
        assertTrue(s.run("sopt frobnicate").contains("Unknown action frobnicate. Type /sopt help for the list."));

        // Without shadowoptimizer.use the root command is not there for the player at all.
        assertTrue(s.as("Alex", "sopt status").contains("[to Alex] Unknown command."));
        // Completion is empty as well while the root command is hidden.
        assertEquals("Suggestions: (none)", s.run(":complete-as Alex sopt d").strip());
        s.run(":perm Alex shadowoptimizer.use true");
        String user = s.as("Alex", "sopt help");
        assertTrue(user.contains("[to Alex] /sopt status") && !user.contains("Admin:"), user);
        assertTrue(s.as("Alex", "sopt reload").contains("[to Alex] You do not have permission to do that (shadowoptimizer.admin)."));
        assertTrue(s.as("Alex", "sopt clean").contains("(shadowoptimizer.admin)."));
        assertTrue(s.as("Alex", "sopt panic").contains("(shadowoptimizer.admin.panic)."));
        // With only shadowoptimizer.use, "d" completes to diagnose alone.
        assertEquals("Suggestions: diagnose", s.run(":complete-as Alex sopt d").strip());
        assertEquals("Suggestions: world, world_nether, world_the_end", s.run(":complete-as Steve sopt tp w").strip());
        assertEquals("Suggestions: chunks", s.run(":complete sopt diagnose c").strip());
        s.run(":perm Alex shadowoptimizer.use unset");

        // An unexpected failure inside a command: the sender gets an id, the log the same id and the trace.
        List<String> log = new ArrayList<>();
        // Records each log message with its thrown exception, so the incident id and the trace can
        // be found together.
        s.plugin().getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord r) { log.add(r.getMessage() + " " + r.getThrown()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        // A command whose run always throws, to reach the failure path of execute.
        ShadowCommand broken = new ShadowCommand(s.core(), "broken") {
            @Override protected void run(CommandCtx ctx) { throw new IllegalStateException("boom"); }
        };
        broken.execute(source(Bukkit.getPlayer("Steve")), new String[0]);
        // The incident id is SO- followed by upper-case hex digits; the player's view must show
        // it.
        Matcher id = Pattern.compile("Something went wrong \\(incident (SO-[0-9A-F]+)\\)").matcher(s.run(":view Steve"));
        assertTrue(id.find());
        // The log line must carry the same id, the command name and the exception.
        assertTrue(log.stream().anyMatch(line -> line.contains("[" + id.group(1) + "] command:broken")
                && line.contains("IllegalStateException: boom")), log.toString());
    }

    /**
     * A minimal source that gives only the sender; location and executor are null.
     */
    private static CommandSourceStack source(CommandSender sender) {
        return new CommandSourceStack() {
            @Override public Location getLocation() { return null; }
            @Override public CommandSender getSender() { return sender; }
            @Override public Entity getExecutor() { return null; }
        };
    }
}
