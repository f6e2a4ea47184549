/*
 * Dispatches the main optimizer command: the first argument picks a handler, and each handler
 * reads state from the shared core and prints localized messages through the command context.
 * Diagnose and scan wait for a report from the core's diagnostics and print from a callback.
 * History runs its query on the async scheduler and hands the rendering back to the global one.
 * Forced cleanup and panic first pass through a confirmation step, with chat buttons for players
 * and a trailing "confirm" word for the console. Ranking lines that carry teleport buttons are
 * built from raw message templates, so the button can be appended to the same line.
 */
package net.lorletix.optimizer.command;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.api.HealthSnapshot;
import net.lorletix.optimizer.core.command.CommandCtx;
import net.lorletix.optimizer.core.command.ShadowCommand;
import net.lorletix.optimizer.core.text.Buttons;
import net.lorletix.optimizer.core.text.Raw;
import net.lorletix.optimizer.core.util.Teleport;
import net.lorletix.optimizer.diagnose.ChunkStat;
import net.lorletix.optimizer.diagnose.PluginSampler;
import net.lorletix.optimizer.diagnose.Report;
import net.lorletix.optimizer.gui.MainMenu;
import net.lorletix.optimizer.monitor.Health;
import net.lorletix.optimizer.monitor.TpsMonitor;
import net.lorletix.optimizer.rules.LimitRule;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class OptimizerCommand extends ShadowCommand {

    /** Righe massime nelle classifiche in chat. */
    private static final int CHAT_LINES = 15;

    /**
     * Only the base permission is set here; admin actions, panic and teleport call ctx.require
     * with their own nodes inside their handlers.
     */
    public OptimizerCommand(OptimizerCore core) {
        super(core, "shadowoptimizer");
        aliases("sopt", "lag");
        description("TPS monitor, readable lag diagnostics, cleanup and stacking");
        permission("shadowoptimizer.use");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // A missing first argument defaults to the empty string, which opens the menu for players
        // or the status page for the console.
        String sub = ctx.lower(0, "");
        switch (sub) {
            case "" -> open(ctx);
            case "status" -> status(ctx);
            case "diagnose", "report" -> diagnose(ctx);
            case "scan" -> scan(ctx);
            case "clean" -> clean(ctx);
            case "panic" -> panic(ctx);
            case "limits" -> limits(ctx);
            case "stack", "stacking" -> stacking(ctx);
            case "spawners", "spawner" -> spawners(ctx);
            case "history" -> history(ctx);
            case "tp" -> teleport(ctx);
            case "reload" -> reload(ctx);
            case "help", "?" -> help(ctx);
            // Any other word is echoed back in the unknown-action message.
            default -> ctx.msg("command.unknown-action", "action", sub);
        }
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // First-argument suggestions; run also accepts aliases such as report, stacking, spawner
        // and "?", which are not offered here.
        if (index == 0) return List.of("status", "help", "diagnose", "reload",
                "scan", "clean", "panic", "limits", "stack", "spawners", "history", "tp");
        String sub = ctx.lower(0, "");
        // Second-argument suggestions depend on the subcommand chosen at index 0; any subcommand
        // not listed gets no suggestions.
        if (index == 1) return switch (sub) {
            case "diagnose", "report" -> List.of("chunks", "entities", "worlds", "plugins");
            case "clean" -> List.of("why", "rules");
            case "panic" -> List.of("off", "5", "10", "30");
            case "history" -> List.of("1", "6", "24");
            // Double-brace initialization: an anonymous ArrayList whose initializer adds the name
            // of every loaded world, rebuilt on each completion call.
            case "tp" -> new ArrayList<String>() {{
                for (org.bukkit.World w : org.bukkit.Bukkit.getWorlds()) add(w.getName());
            }};
            default -> List.of();
        };
        // tp <mondo> <x> <z>: suggerisci la posizione attuale di chi scrive.
        if (sub.equals("tp") && (index == 2 || index == 3)) {
            List<String> out = new ArrayList<>();
            if (ctx.sender() instanceof org.bukkit.entity.Player me) {
                org.bukkit.Location at = me.getLocation();
                // Players get their own block coordinate first, so someone standing at x=120 is
                // offered "120", "<x>", "0"; the console sees only the placeholder and zero.
                out.add(String.valueOf(index == 2 ? at.getBlockX() : at.getBlockZ()));
            }
            out.add(index == 2 ? "<x>" : "<z>");
            out.add("0");
            return out;
        }
        return List.of();
    }

    /** Bare /sopt: il menu per chi gioca, la stessa pagina in testo per la console. */
    private void open(CommandCtx ctx) {
        Player player = ctx.playerOrNull();
        if (player == null) { status(ctx); return; }
        // If the menu says it could not open, the text status is shown instead, so the sender
        // still gets output.
        if (!new MainMenu(core, player).open()) status(ctx);
    }

    private void status(CommandCtx ctx) {
        // One snapshot feeds every figure below so the lines agree; the current TPS is coloured by
        // the monitor's health level.
        HealthSnapshot h = core.health();
        ctx.msg("status.header");
        ctx.msg("status.tps",
                "now", Raw.of(core.monitor().health().paint(fmt(h.tps()))),
                "one", fmt(h.tps1m()), "five", fmt(h.tps5m()), "fifteen", fmt(h.tps15m()));
        ctx.msg("status.mspt", "mspt", fmt(h.mspt()), "worst", fmt(h.worst15m()));
        ctx.msg("status.world",
                "players", String.valueOf(h.players()),
                "entities", h.entities() < 0 ? "?" : String.valueOf(h.entities()),
                "chunks", h.chunks() < 0 ? "?" : String.valueOf(h.chunks()));
        ctx.msg("status.verdict",
                "health", Raw.of(core.monitor().health().paint(
                        plain(ctx.sender(), core.monitor().health().messageKey()))),
                "headline", core.headlineFor(ctx.sender(), core.diagnostics().visible()));
        // The panic line appears only while panic mode is active, with its remaining minutes.
        if (core.panic().active())
            ctx.msg("status.panic", "minutes", String.valueOf(core.panic().minutesLeft()));
    }

    /**
     * /sopt diagnose [chunks|entities|worlds|plugins]: mostra la classifica scelta.
     * I chunk hanno il pulsante di teletrasporto: /sopt tp <mondo> <x> <z>.
     */
    private void diagnose(CommandCtx ctx) {
        // Defaults to the chunk ranking; unknown view names also fall through to chunks in the
        // switch below.
        String view = ctx.lower(1, "chunks");
        ctx.msg("diagnose.working");
        // Everything after the "working" message runs in this callback once the diagnostics hand
        // over a report.
        core.diagnostics().freshReport(120_000L, report -> {
            if (report.isEmpty()) { ctx.msg("diagnose.nothing"); return; }
            ctx.msg("diagnose.header",
                    "chunks", String.valueOf(report.chunksScanned()),
                    "millis", String.valueOf(report.millis()),
                    "entities", String.valueOf(report.totalEntities()));
            switch (view) {
                case "worlds", "world" -> listWorlds(ctx, report);
                case "entities", "entity" -> listEntities(ctx, report);
                case "plugins", "plugin" -> listPlugins(ctx, report);
                default -> listChunks(ctx, report);
            }
            ctx.msg("diagnose.footer", "headline", core.headlineFor(ctx.sender(), report));
        });
    }

    private void listChunks(CommandCtx ctx, Report report) {
        ctx.msg("diagnose.chunks-title");
        // shown starts at 1 and serves both as the rank printed on each line and as the cap: after
        // 15 lines, the 16th chunk triggers the "more" notice with the full total, and the loop
        // stops.
        int shown = 1;
        for (ChunkStat c : report.chunks()) {
            if (shown > CHAT_LINES) {
                ctx.msg("diagnose.more", "shown", String.valueOf(CHAT_LINES),
                        "total", String.valueOf(report.chunks().size()));
                break;
            }
            // The dominant kind is localized through a key built from the chunk's dominant value.
            String dominant = plain(ctx.sender(), "diagnose.kind." + c.dominant());
            // plainRaw keeps the template's markup, so a button can be appended to the same text
            // before ctx.raw sends the whole line.
            String line = plainRaw(ctx, "diagnose.chunk-line",
                    "n", String.valueOf(shown++), "where", c.position(), "what", dominant,
                    "count", String.valueOf(c.dominantCount()), "weight", String.valueOf(c.weight()));
            // Pulsante di teletrasporto solo con il permesso e per nomi di mondo senza spazi.
            if (ctx.isPlayer() && ctx.permission("shadowoptimizer.teleport")
                    && c.world().indexOf(' ') < 0) {
                String tip = plain(ctx.sender(), "diagnose.teleport-tip");
                // The button reruns the tp subcommand under the configured label; world "world" at
                // block 64, -32 gives "/<label> tp world 64 -32". A space in the world name would
                // split it into extra arguments, so teleport would read the wrong world and
                // coordinates, hence the filter above.
                String cmd = "/" + core.messages().label() + " tp " + c.world()
                        + " " + c.blockX() + " " + c.blockZ();
                line += "  " + Buttons.run(plain(ctx.sender(), "diagnose.teleport"),
                        cmd, tip);
            }
            ctx.raw(line);
        }
    }

    private void listEntities(CommandCtx ctx, Report report) {
        ctx.msg("diagnose.entities-title");
        int shown = 1;
        for (Report.Counted c : report.entityTypes()) {
            if (shown > CHAT_LINES) {
                ctx.msg("diagnose.more", "shown", String.valueOf(CHAT_LINES),
                        "total", String.valueOf(report.entityTypes().size()));
                break;
            }
            // Each type's share is its count over the report's total entities; percent prints "-"
            // when that total is zero or negative.
            ctx.msg("diagnose.counted-line", "n", String.valueOf(shown++), "name", c.name(),
                    "count", String.valueOf(c.count()),
                    "share", percent(c.count(), report.totalEntities()));
        }
    }

    private void listWorlds(CommandCtx ctx, Report report) {
        ctx.msg("diagnose.worlds-title");
        // World shares are measured against the sum of the listed world counts rather than the
        // report total. This list has no line cap, so every world gets a line.
        int total = 0;
        for (Report.Counted c : report.worlds()) total += c.count();
        int shown = 1;
        for (Report.Counted c : report.worlds()) {
            ctx.msg("diagnose.counted-line", "n", String.valueOf(shown++), "name", c.name(),
                    "count", String.valueOf(c.count()), "share", percent(c.count(), total));
        }
    }

    /**
     * Classifica del campionatore dei plugin. Sotto i 100 campioni mostra solo un avviso.
     */
    private void listPlugins(CommandCtx ctx, Report report) {
        int samples = report.pluginSamples();
        if (samples < 100) {
            ctx.msg("diagnose.plugins-few", "samples", String.valueOf(samples));
            return;
        }
        ctx.msg("diagnose.plugins-title", "samples", String.valueOf(samples));
        int shown = 1;
        // The ranking is taken from the sampler over the diagnostics entries, not from the report,
        // so the overflow notice counts this list's size.
        List<Report.Counted> ranking = core.diagnostics().sampler().ranking(core.diagnostics().entries());
        for (Report.Counted c : ranking) {
            if (shown > CHAT_LINES) {
                ctx.msg("diagnose.more", "shown", String.valueOf(CHAT_LINES),
                        "total", String.valueOf(ranking.size()));
                break;
            }
            // Etichette note tradotte, altrimenti il nome così com'è.
            String key = PluginSampler.labelKey(c.name());
            // Known labels get a translated name; detail already holds the formatted share, so it
            // is passed through as is.
            ctx.msg("diagnose.plugin-line", "n", String.valueOf(shown++),
                    "name", key == null ? c.name() : plain(ctx.sender(), key),
                    "share", c.detail());
        }
        ctx.msg("diagnose.plugins-note");
    }

    /** Scansione esplicita dal comando. */
    private void scan(CommandCtx ctx) {
        ctx.require("shadowoptimizer.admin");
        ctx.msg("diagnose.working");
        // Prints only the chunk count and duration; the rankings are left to diagnose.
        core.diagnostics().scan(report -> ctx.msg("diagnose.scan-done",
                "chunks", String.valueOf(report.chunksScanned()), "millis", String.valueOf(report.millis())));
    }

    private void clean(CommandCtx ctx) {
        ctx.require("shadowoptimizer.admin");
        // why is checked before the running guard, so the explanation still works while a cleanup
        // is in progress.
        if (ctx.lower(1, "").equals("why")) { why(ctx); return; }
        if (core.cleanup().running()) { ctx.msg("cleanup.already-running"); return; }
        // Rules mode (regole, rules or auto) runs the normal rule-based cleanup at once without
        // asking; "removed" is the sum of items, mobs and projectiles.
        if (ctx.lower(1, "").equals("regole") || ctx.lower(1, "").equals("rules") || ctx.lower(1, "").equals("auto")) {
            core.cleanup().run("rules test", r -> ctx.msg("cleanup.result",
                    "merged", String.valueOf(r.merged()),
                    "removed", String.valueOf(r.items() + r.mobs() + r.projectiles()),
                    "spared", String.valueOf(r.spared()), "millis", String.valueOf(r.millis())));
            return;
        }
        // La pulizia forzata chiede conferma.
        confirm(ctx, "cleanup.confirm",
                () -> core.cleanup().runForced("command", r -> ctx.msg("cleanup.result",
                        "merged", String.valueOf(r.merged()),
                        "removed", String.valueOf(r.items() + r.mobs() + r.projectiles()),
                        "spared", String.valueOf(r.spared()), "millis", String.valueOf(r.millis()))),
                "clean");
    }

    /**
     * Chiede conferma: ai giocatori con i pulsanti Sì/No, dalla console con
     * "confirm" in fondo al comando.
     */
    private void confirm(CommandCtx ctx, String questionKey, Runnable onYes,
                         String retryAction, Object... values) {
        // Console path: the retry command is appended as a "command" placeholder after the
        // caller's name/value pairs; retryAction "panic 10" gives "/<label> panic 10 confirm".
        if (!ctx.isPlayer()) {
            Object[] withRetry = new Object[values.length + 2];
            System.arraycopy(values, 0, withRetry, 0, values.length);
            withRetry[values.length] = "command";
            withRetry[values.length + 1] = "/" + core.messages().label() + " "
                    + retryAction + " confirm";
            // Confirmed only when the last argument is "confirm", so "/sopt clean confirm" runs
            // straight away. Otherwise the console gets the retry hint, and the check runs again
            // on the next call.
            boolean confirmed = ctx.size() > 0 && "confirm".equals(ctx.lower(ctx.size() - 1, ""));
            if (confirmed) { onYes.run(); return; }
            ctx.msg("common.confirm-console", withRetry);
            return;
        }
        // Players get a prompt; onYes runs on yes, and on no the sender is told the action was
        // cancelled. The caller's values fill the question's placeholders.
        core.prompt().ask(ctx.sender(), questionKey, onYes,
                () -> ctx.msg("common.cancelled"), values);
    }

    /**
     * Spiega, per ogni drop vicino al giocatore, se verrà rimosso e quale regola
     * l'ha deciso.
     */
    private void why(CommandCtx ctx) {
        // Needs a player sender, because the search is centred on their position with a 16-block
        // radius.
        Player player = ctx.player();
        final double radius = 16;
        ArrayList<Item> nearby = new ArrayList<>(player.getWorld()
                .getNearbyEntitiesByType(Item.class, player.getLocation(), radius));
        if (nearby.isEmpty()) { ctx.msg("cleanup.why.none", "radius", String.valueOf((int) radius)); return; }
        Location here = player.getLocation();
        // Sorted nearest first by squared distance, which gives the same order as real distance
        // without square roots.
        nearby.sort(Comparator.comparingDouble((Item item) -> item.getLocation().distanceSquared(here)));
        ctx.msg("cleanup.why.header", "radius", String.valueOf((int) radius),
                "world", player.getWorld().getName(), "count", String.valueOf(nearby.size()));
        int shown = 0;
        for (Item item : nearby) {
            // The post-increment test lets exactly 20 lines through; on the 21st item it reports
            // the rest, so 27 nearby drops print 20 lines and "7 more".
            if (shown++ >= 20) {
                ctx.msg("cleanup.why.more", "count", String.valueOf(nearby.size() - 20));
                break;
            }
            ItemStack stack = item.getItemStack();
            // Item names are lowercased with underscores turned into spaces; age is ticks lived
            // divided by 20, so 610 ticks prints 30 seconds.
            ctx.msg("cleanup.why.line",
                    "amount", String.valueOf(core.itemStacks().amountOf(item)),
                    "item", stack.getType().name().toLowerCase(Locale.ROOT).replace('_', ' '),
                    "age", String.valueOf(item.getTicksLived() / 20),
                    "why", explain(player, core.cleanup().whyKept(item)));
        }
        ctx.msg("cleanup.why.footer",
                "age", String.valueOf(core.cleanup().policy().itemMinAgeSeconds()),
                "interval", String.valueOf(core.cleanup().intervalMinutes()));
    }

    /** Traduce il verdetto tecnico di whyKept in una riga chiara, nella lingua di chi guarda. */
    private String explain(Player viewer, String why) {
        // A null verdict from whyKept means the drop will be removed. Otherwise a prefix picks the
        // message: "policy:a:45" splits into key cleanup.why.policy.a with age 45, and with no
        // second part the configured minimum item age is used.
        if (why == null) return plain(viewer, "cleanup.why.remove");
        if (why.startsWith("protected:"))
            return plain(viewer, "cleanup.reason." + why.substring("protected:".length()));
        if (why.startsWith("world-exempt:")) {
            // The text after the prefix selects a nested message, which is inserted as the source
            // placeholder.
            String scope = why.substring("world-exempt:".length());
            return plain(viewer, "cleanup.why.world-exempt",
                    "source", plain(viewer, "cleanup.why.world-exempt-" + scope));
        }
        if (why.equals("foreign-item")) return plain(viewer, "cleanup.why.foreign-item");
        if (why.startsWith("policy:")) {
            String[] parts = why.substring("policy:".length()).split(":", 2);
            return plain(viewer, "cleanup.why.policy." + parts[0], "age",
                parts.length > 1 ? parts[1] : String.valueOf(core.cleanup().policy().itemMinAgeSeconds()));
        }
        // Any verdict not matched above falls back to the generic unknown reason.
        return plain(viewer, "cleanup.reason.unknown");
    }

    /** Testo semplice di un messaggio, senza formattazione. */
    private String plain(CommandSender viewer, String key, Object... placeholders) {
        // Renders the message in the viewer's locale, then strips formatting, so the text can be
        // used as a placeholder value inside another message.
        return core.messages().plain(core.messages().render(viewer, key, placeholders));
    }

    // Modalita emergenza

    private void panic(CommandCtx ctx) {
        // Panic has its own permission node, separate from the general admin one.
        ctx.require("shadowoptimizer.admin.panic");
        String arg = ctx.lower(1, "");
        // "off" and "stop" both end panic mode; when none is active, a notice is shown instead.
        if (arg.equals("off") || arg.equals("stop")) {
            if (!core.panic().active()) { ctx.msg("panic.not-active"); return; }
            core.panic().stop(ctx.sender());
            return;
        }
        // Minutes come from the second argument, falling back to the configured default, and must
        // be between 1 and 120, so "panic 0" or "panic 500" is refused.
        int minutes = ctx.intOr(1, core.panic().defaultMinutes());
        if (minutes < 1 || minutes > 120) {
            ctx.msg("panic.bad-minutes", "min", "1", "max", "120"); return;
        }
        // The retry action carries the minutes, so the console retry "/<label> panic 30 confirm"
        // keeps the chosen duration.
        confirm(ctx, "panic.confirm", () -> core.panic().start(ctx.sender(), minutes),
                "panic " + minutes, "minutes", String.valueOf(minutes));
    }

    // Informazioni

    /**
     * /sopt tp <mondo> <x> <z>: teletrasporta in superficie. Il pulsante del
     * report passa di qui, ma si può scrivere a mano: il permesso è controllato.
     * Senza coordinate, x e z valgono 0.
     */
    private void teleport(CommandCtx ctx) {
        ctx.require("shadowoptimizer.teleport");
        Player player = ctx.player();
        String worldName = ctx.str(1);
        // A missing name and an unknown world both end with the no-world message, which shows "?"
        // when no name was given.
        World world = worldName == null ? null : Bukkit.getWorld(worldName);
        if (world == null) {
            ctx.msg("diagnose.teleport-no-world", "world", worldName == null ? "?" : worldName);
            return;
        }
        int x = ctx.intOr(2, 0);
        int z = ctx.intOr(3, 0);
        // Finding a safe surface block and the teleport itself are left to Teleport.toSurface.
        Teleport.toSurface(core, player, world, x, z);
    }

    /** Read-only: shows the general limits this server uses. */
    private void limits(CommandCtx ctx) {
        LimitRule general = core.rules().general();
        ctx.msg("limits.header");
        // Each limit goes through describe, so a negative value prints as the localized
        // "unlimited" text.
        ctx.msg("limits.line", "what", plain(ctx.sender(), "limits.what.entities"), "value", describe(ctx, general.maxEntities()));
        ctx.msg("limits.line", "what", plain(ctx.sender(), "limits.what.mobs"), "value", describe(ctx, general.maxMobs()));
        ctx.msg("limits.line", "what", plain(ctx.sender(), "limits.what.items"), "value", describe(ctx, general.maxItems()));
        ctx.msg("limits.line", "what", plain(ctx.sender(), "limits.what.hoppers"), "value", describe(ctx, general.maxHoppers()));
        // Only the number of world and region overrides is reported, and only when at least one
        // exists.
        int overrides = core.rules().configuredWorlds().size() + core.rules().configuredRegions().size();
        if (overrides > 0)
            ctx.msg("limits.overrides-on",
                    "worlds", String.valueOf(core.rules().configuredWorlds().size()),
                    "regions", String.valueOf(core.rules().configuredRegions().size()));
    }

    /**
     * Read-only: stato dello stacking di entità e item, e perché alcuni gruppi
     * non vengono uniti.
     */
    private void stacking(CommandCtx ctx) {
        ctx.msg("stacking.header");
        // Entity stacking shows its on/off state, maximum size, merge radius, and how many merges
        // and splits have happened.
        ctx.msg("stacking.entities", "state", plain(ctx.sender(), core.entityStacks().rules().enabled() ? "common.on" : "common.off"),
                "max", String.valueOf(core.entityStacks().rules().maxSize()),
                "radius", fmt(core.entityStacks().rules().radius()),
                "merged", String.valueOf(core.entityStacks().mergedCount()),
                "split", String.valueOf(core.entityStacks().splitCount()));
        ctx.msg("stacking.items", "state", plain(ctx.sender(), core.itemStacks().rules().enabled() ? "common.on" : "common.off"),
                "max", String.valueOf(core.itemStacks().rules().maxSize()),
                "radius", fmt(core.itemStacks().rules().radius()),
                "merged", String.valueOf(core.itemStacks().mergedCount()));
        ctx.msg("stacking.drops", "queued", String.valueOf(core.drops().queued()));
        ctx.msg("stacking.why-header");
        // The spawner reason is listed only while spawner handling is active; the other reasons
        // are always listed.
        if (core.spawners().active()) ctx.msg("stacking.why-spawners");
        ctx.msg("stacking.why-spawn-reasons");
        ctx.msg("stacking.why-types", "count", String.valueOf(core.entityStacks().rules().blacklist().size()));
        // An empty world list means stacking applies everywhere, so it is shown as the localized
        // "all".
        ctx.msg("stacking.why-worlds", "worlds",
                core.entityStacks().rules().worlds().isEmpty() ? plain(ctx.sender(), "common.all")
                : String.join(", ", core.entityStacks().rules().worlds()));
    }

    /** /sopt spawners: stato e contatori in chat. */
    private void spawners(CommandCtx ctx) {
        ctx.msg("spawners.header");
        ctx.msg("spawners.state", "state", plain(ctx.sender(), core.spawners().active() ? "common.on" : "common.off"),
                "batched", String.valueOf(core.spawners().batchedCount()),
                "skipped", String.valueOf(core.spawners().skippedCount()));
    }

    /**
     * /sopt history [ore]: come è andato il server, ora per ora: media TPS,
     * minimo e picco di giocatori. La query gira async, sul global region torna
     * solo la visualizzazione.
     */
    private void history(CommandCtx ctx) {
        // The hours argument is at least 1 and defaults to 6, so "history 0" or a negative value
        // becomes 1.
        int hours = Math.max(1, ctx.intOr(1, 6));
        ctx.msg("history.working");
        // The history query runs off the main thread, and the rows are handed back through the
        // global scheduler before any message is sent.
        core.scheduler().async(() -> {
            List<TpsMonitor.HistoryRow> rows = core.monitor().history(hours);
            core.scheduler().global(() -> showHistory(ctx, rows, hours));
        });
    }

    private void showHistory(CommandCtx ctx, List<TpsMonitor.HistoryRow> rows, int hours) {
        if (rows.isEmpty()) { ctx.msg("history.empty"); return; }
        ctx.msg("history.header", "hours", String.valueOf(hours), "rows", String.valueOf(rows.size()));
        long hourIdx = -1;
        double sum = 0;
        // The minimum starts at 20, the TPS ceiling, and only moves down as rows report lower
        // values.
        double min = 20;
        int peak = 0;
        int count = 0;
        List<String> lines = new ArrayList<>();
        // Rows are grouped into hours by dividing their minute value by 60, so minutes 120 to 179
        // make up hour 2. Consecutive rows of the same hour are merged, and a change of hour
        // flushes the running totals into a line.
        for (TpsMonitor.HistoryRow r : rows) {
            long h = r.minute() / 60;
            // count > 0 skips a flush on the first row, while hourIdx is still -1.
            if (hourIdx != h && count > 0) {
                lines.add(historyLine(ctx, hourIdx, sum / count, min, peak));
                sum = 0; min = 20; peak = 0; count = 0;
            }
            hourIdx = h;
            sum += r.tps();
            min = Math.min(min, r.tpsMin());
            peak = Math.max(peak, r.players());
            count++;
        }
        // The last hour never meets a change of hour inside the loop, so it is flushed here.
        if (count > 0) lines.add(historyLine(ctx, hourIdx, sum / count, min, peak));
        // Al massimo 24 righe in chat.
        int shown = 0;
        for (String line : lines) {
            // At most 24 hourly lines are printed; the 25th triggers the "more" notice with the
            // full line count.
            if (shown++ >= 24) { ctx.msg("history.more", "shown", "24", "total", String.valueOf(lines.size())); break; }
            ctx.raw(line);
        }
    }

    private String historyLine(CommandCtx ctx, long hour, double avg, double min, int peak) {
        // hour times 3,600,000 turns the hour index back into epoch milliseconds, and the label
        // shows that hour in the server's default time zone, so a local hour of 14 prints "14:00".
        LocalDateTime t = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(hour * 3_600_000L), ZoneId.systemDefault());
        return plainRaw(ctx, "history.line",
                "when", String.format(Locale.ROOT, "%02d:00", t.getHour()),
                "average", fmt(avg),
                "worst", Raw.of(Health.byTps(min).paint(fmt(min))),
                "players", String.valueOf(peak));
    }

    // Ricarica

    private void reload(CommandCtx ctx) {
        ctx.require("shadowoptimizer.admin");
        // After the reload, the number of configuration problems found is reported.
        core.plugin().reloadEverything();
        ctx.msg("command.reloaded", "problems", String.valueOf(core.configs().problems().size()));
    }

    private void help(CommandCtx ctx) {
        ctx.msg("command.help");
        // Admins get an extra help block after the common one.
        if (ctx.permission("shadowoptimizer.admin")) ctx.msg("command.help-admin");
    }

    /** Renders a raw message with its placeholders filled in, for lines that carry buttons. */
    private String plainRaw(CommandCtx ctx, String key, Object... placeholders) {
        // Raw values go in as they are; everything else has its '<' escaped.
        var localeOfSender = core.messages().localeTagOf(ctx.sender());
        // Loads the unrendered template for the sender's locale; a missing key comes back as
        // "[key]" so the gap shows in chat.
        String raw = core.messages().rawOrNull(localeOfSender, key);
        if (raw == null) return "[" + key + "]";
        // Placeholders come as name/value pairs, and a trailing name with no value is ignored.
        // Each "<name>" tag is replaced literally, so "n", 3 turns "<n>" into "3". Non-Raw values
        // have '<' escaped, so a '<' inside a value is not read as the start of a tag.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            Object value = placeholders[i + 1];
            String replacement = value instanceof Raw already
                    ? already.text()
                    : String.valueOf(value).replace("<", "\\<");
            raw = raw.replace("<" + placeholders[i] + ">", replacement);
        }
        return raw;
    }

    // Formatting

    private static String fmt(double value) {
        // One decimal in the ROOT locale, so the separator is always a dot; 19.96 prints "20.0".
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private String describe(CommandCtx ctx, int limit) {
        // "unlimited" comes from the viewer's locale.
        return limit < 0 ? plain(ctx.sender(), "common.unlimited") : String.valueOf(limit);
    }

    private static String percent(int part, int total) {
        // A zero or negative total gives "-" instead of dividing by zero; otherwise 25 out of 200
        // prints "12.5%".
        if (total <= 0) return "-";
        return String.format(Locale.ROOT, "%.1f%%", 100.0 * part / total);
    }
}
