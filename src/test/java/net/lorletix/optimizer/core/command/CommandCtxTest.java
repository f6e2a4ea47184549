/*
 * Checks how CommandCtx reads string arguments: a blank counts as absent, lower-casing and integer
 * parsing fall back to the given default, and rest joins the tail with single spaces. A null
 * argument array behaves as an empty one, and asking for the player when there is no sender fails
 * with the player-only message key.
 */
package net.lorletix.optimizer.core.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;

/** How a command reads its arguments. */
class CommandCtxTest {

    /**
     * A source with no location, sender or executor, which is enough for argument parsing and for
     * the paths where no player is present.
     */
    private static final CommandSourceStack NOBODY = new CommandSourceStack() {
        @Override public Location getLocation() { return null; }
        @Override public CommandSender getSender() { return null; }
        @Override public Entity getExecutor() { return null; }
    };

    @Test
    void argumentsBlankAsAbsentNumbersWithFallbacksAndTheRestJoined() {
        CommandCtx ctx = new CommandCtx(null, NOBODY, new String[]{"Diagnose", " ", "12x", "3000000000", "-5", "7"});
        assertEquals(6, ctx.size());
        assertEquals("diagnose", ctx.lower(0, ""));
        assertEquals("Diagnose", ctx.str(0));
        assertFalse(ctx.has(1));
        assertNull(ctx.str(1));
        assertEquals("chunks", ctx.lower(1, "chunks"));
        assertNull(ctx.lower(9, null));
        // 12x is not a number and 3000000000 is past the int range, so both give the fallback 4.
        assertEquals(4, ctx.intOr(2, 4));
        assertEquals(4, ctx.intOr(3, 4));
        assertEquals(-5, ctx.intOr(4, 0));
        assertEquals(9, ctx.intOr(1, 9));
        assertEquals("-5 7", ctx.rest(4));
        // The blank argument is kept as it is: " " joined to "12x" with a space gives the two
        // leading spaces.
        assertEquals("  12x 3000000000 -5 7", ctx.rest(1));
        // An index equal to size gives an empty string instead of failing.
        assertEquals("", ctx.rest(6));

        CommandCtx none = new CommandCtx(null, NOBODY, null);
        assertEquals(0, none.size());
        assertEquals("", none.lower(0, ""));
        assertEquals("", none.rest(0));

        assertFalse(none.isPlayer());
        assertNull(none.playerOrNull());
        assertEquals("command.player-only", assertThrows(ShadowCommand.CommandFailure.class, none::player).messageKey());
    }
}
