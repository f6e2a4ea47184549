package net.lorletix.optimizer.core.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.lorletix.optimizer.OptimizerCore;

import org.bukkit.command.CommandSender;

/**
 * Base for every command: a thin adapter over Paper's {@link BasicCommand}
 * that centralises the permission gate, suggestions and the error contract.
 *
 * <p>Subclasses implement {@link #run(CommandCtx)} and, optionally,
 * {@link #complete(CommandCtx, int, String)}. A {@link CommandFailure} thrown
 * anywhere inside is rendered as a message for the sender; any other
 * exception is passed to the core's error reporter and answered with the
 * returned incident id.</p>
 */
public abstract class ShadowCommand implements BasicCommand {
    protected final OptimizerCore core;
    private final String name;
    private final List<String> aliases = new ArrayList<>();
    private String permission;
    private String description = "";

    protected ShadowCommand(OptimizerCore core, String name) {
        this.core = core;
        this.name = name;
    }

    protected ShadowCommand aliases(String... values) {
        // Aliases are lowercased and blank or null entries are skipped. Duplicates are kept.
        for (String value : values) if (value != null && !value.isBlank()) aliases.add(value.toLowerCase(Locale.ROOT));
        return this;
    }

    protected ShadowCommand permission(String node) {
        this.permission = node;
        return this;
    }

    protected ShadowCommand description(String text) {
        this.description = text == null ? "" : text;
        return this;
    }

    public String name() { return name; }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> aliases() { return aliases; }

    public String descriptionText() { return description; }

    public String permission() { return permission; }

    /**
     * A null permission means everyone may use the command.
     */
    public boolean canUse(CommandSender sender) { return permission == null || sender.hasPermission(permission); }

    protected abstract void run(CommandCtx ctx);

    protected List<String> complete(CommandCtx ctx, int index, String partial) { return List.of(); }

    // --- BasicCommand contract -------------------------------------------

    @Override
    public final void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        // The permission gate runs before a context exists, so run() never sees a sender without
        // the permission.
        if (permission != null && !sender.hasPermission(permission)) {
            core.messages().send(sender, "command.no-permission", "perm", permission);
            return;
        }
        CommandCtx ctx = new CommandCtx(core, source, args);
        try {
            run(ctx);
        } catch (CommandFailure failure) {
            // A failure with a null key aborts the command without any message.
            if (failure.messageKey() != null) core.messages().send(sender, failure.messageKey(), failure.placeholders());
        } catch (Exception e) {
            String id = core.errors().report(e, "command:" + name);
            core.messages().send(sender, "command.internal-error", "id", id);
        }
    }

    @Override
    public final Collection<String> suggest(CommandSourceStack source, String[] args) {
        if (permission != null && !source.getSender().hasPermission(permission)) return List.of();
        // The last argument is the one being typed. With no arguments, index is 0 and partial is
        // "".
        int index = Math.max(0, args.length - 1);
        String partial = args.length == 0 ? "" : args[args.length - 1];
        try {
            List<String> raw = complete(new CommandCtx(core, source, args), index, partial);
            // An empty result is returned unchanged.
            if (raw.isEmpty()) return raw;
            // Defense in depth: prefix-filter whatever a subclass returns so a
            // lazy `return List.of("a", "b")` still completes correctly.
            String low = partial.toLowerCase(Locale.ROOT);
            List<String> filtered = new ArrayList<>(raw.size());
            // Matching is a case-insensitive prefix check, and null entries are dropped. For
            // example, partial "O" keeps "on" and "off".
            for (String value : raw) if (value != null && value.toLowerCase(Locale.ROOT).startsWith(low)) filtered.add(value);
            return filtered;
        } catch (Exception e) {
            return List.of();
        }
    }

    /** Thrown to abort a command with a message shown to the sender. */
    public static final class CommandFailure extends RuntimeException {
        private final String messageKey;
        private final Object[] placeholders;

        public CommandFailure(String messageKey, Object... placeholders) {
            // No cause, no suppression and no stack trace, since this exception only carries a
            // message key for control flow.
            super(messageKey, null, false, false);
            this.messageKey = messageKey;
            this.placeholders = placeholders;
        }

        public String messageKey() { return messageKey; }

        public Object[] placeholders() { return placeholders; }
    }
}
