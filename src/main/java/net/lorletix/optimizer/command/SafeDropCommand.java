/*
 * Lets a player switch their own drop confirmation with /safedrop (alias dropconfirm), gated by a
 * permission, storing the choice through core.safeDrop(). The run method rejects non-player
 * senders and refuses when the feature is off globally. Otherwise it flips the player's current
 * value when no argument is given, or maps an on/off word to a boolean, then stores it and replies
 * with the matching message key. Tab completion offers on and off for the first argument only.
 */
package net.lorletix.optimizer.command;

import java.util.List;
import java.util.Locale;

import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.core.command.CommandCtx;
import net.lorletix.optimizer.core.command.ShadowCommand;

import org.bukkit.entity.Player;

/**
 * Per-player toggle of the drop confirmation: {@code /safedrop [on|off]}.
 */
public final class SafeDropCommand extends ShadowCommand {
    public SafeDropCommand(OptimizerCore core) {
        super(core, "safedrop");
        aliases("dropconfirm");
        permission("shadowoptimizer.safedrop");
        description("Turn the drop confirmation on or off for yourself");
    }

    @Override
    protected void run(CommandCtx ctx) {
        var player = ctx.playerOrNull();
        if (player == null) throw ctx.fail("command.player-only");
        if (!core.safeDrop().enabled()) throw ctx.fail("safe-drop.disabled");

        boolean current = core.safeDrop().enabledFor(player);
        boolean target;
        // A blank first argument counts as absent here, so it toggles rather than failing.
        if (!ctx.has(0)) {
            target = !current;
        } else {
            // The fallback is never used because has(0) is true, so arg is never null.
            String arg = ctx.lower(0, "");
            if (arg.equals("on") || arg.equals("si") || arg.equals("true")) {
                target = true;
            } else if (arg.equals("off") || arg.equals("no") || arg.equals("false")) {
                target = false;
            } else {
                // Any other word, such as "yes", ends with the usage message and leaves the
                // setting unchanged.
                throw ctx.fail("safe-drop.usage");
            }
        }
        core.safeDrop().setEnabledFor(player, target);
        ctx.msg(target ? "safe-drop.on" : "safe-drop.off");
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index != 0) return List.of();
        // A null partial becomes empty, so both options are offered.
        String low = partial == null ? "" : partial.toLowerCase(Locale.ROOT);
        return List.of("on", "off").stream().filter(s -> s.startsWith(low)).toList();
    }
}
