/*
 * Wraps one command invocation: the Paper source stack, the arguments and the core, whose message
 * service sends every reply to the sender. The argument readers all rely on has(), so blank input
 * falls back the same way as a missing index. Failures come from fail() or are thrown directly by
 * player() and require(), and ShadowCommand.execute turns them into a message for the sender.
 */
package net.lorletix.optimizer.core.command;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Arrays;
import java.util.Locale;

import net.lorletix.optimizer.OptimizerCore;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Everything a {@link ShadowCommand} needs for one invocation: the sender,
 * the raw arguments, and small helpers that keep command handlers readable
 * (argument access, messaging, failure signalling).
 */
public final class CommandCtx {
    private final OptimizerCore core;
    private final CommandSourceStack source;
    private final String[] args;

    public CommandCtx(OptimizerCore core, CommandSourceStack source, String[] args) {
        this.core = core;
        this.source = source;
        // Null arguments become an empty array, so every length check below works on a real array.
        this.args = args == null ? new String[0] : args;
    }

    public OptimizerCore core() { return core; }

    public CommandSender sender() { return source.getSender(); }

    public Player player() {
        if (source.getSender() instanceof Player player) return player;
        // Aborts the command rather than returning null; playerOrNull suits handlers that treat
        // console senders themselves.
        throw new ShadowCommand.CommandFailure("command.player-only");
    }

    public Player playerOrNull() {
        return source.getSender() instanceof Player player ? player : null;
    }

    public boolean isPlayer() { return source.getSender() instanceof Player; }

    // --- arguments --------------------------------------------------------

    public int size() { return args.length; }

    /**
     * The index must not be negative, since -1 passes the length test and then fails on the array
     * access.
     */
    public boolean has(int index) { return index < args.length && !args[index].isBlank(); }

    public String str(int index) { return has(index) ? args[index] : null; }

    public String str(int index, String fallback) { return has(index) ? args[index] : fallback; }

    public String lower(int index, String fallback) {
        String value = str(index, fallback);
        // A null fallback passes through, so lower(0, null) with no arguments returns null.
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }

    public String rest(int index) {
        if (index >= args.length) return "";
        // Arguments are joined with single spaces, so for ["a","b","c"], rest(1) gives "b c" and
        // rest(3) gives "".
        return String.join(" ", Arrays.copyOfRange(args, index, args.length));
    }

    public int intOr(int index, int fallback) {
        if (!has(index)) return fallback;
        // Text that is not a number or overflows int, such as "12x" or "9999999999", yields the
        // fallback.
        try { return Integer.parseInt(args[index]); } catch (NumberFormatException e) { return fallback; }
    }

    // --- messaging & flow -------------------------------------------------

    public void msg(String key, Object... placeholders) {
        core.messages().send(sender(), key, placeholders);
    }

    public void raw(String miniMessage, Object... placeholders) {
        core.messages().sendRaw(sender(), miniMessage, placeholders);
    }

    public ShadowCommand.CommandFailure fail(String key, Object... placeholders) {
        // The failure is only built here, so callers must throw it, as in throw ctx.fail(...).
        return new ShadowCommand.CommandFailure(key, placeholders);
    }

    public boolean permission(String node) { return sender().hasPermission(node); }

    public void require(String node) {
        // The node goes to the message under the placeholder name "perm".
        if (!sender().hasPermission(node)) throw fail("command.no-permission", "perm", node);
    }

    public Locale locale() { return core.messages().locale(sender()); }
}
