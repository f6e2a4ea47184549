/*
 * Builds every service of the plugin once in the constructor and gives each one this same core, so
 * services reach each other only through its accessors. Construction order matters: scheduler,
 * configuration, messages, error reporting and keys come first, then the chat prompt, the
 * monitoring, limiting, stacking and pickup services, and the bridges last. The database, server
 * id and startup time are the only mutable state; they keep their defaults until the plugin sets
 * them after construction. It also builds a read-only health snapshot from the monitor, the latest
 * diagnostics report and the panic state, and renders a report headline for one viewer.
 */
package net.lorletix.optimizer;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.lorletix.optimizer.api.HealthSnapshot;
import net.lorletix.optimizer.clean.CleanupService;
import net.lorletix.optimizer.core.config.ConfigService;
import net.lorletix.optimizer.core.diag.ErrorReporter;
import net.lorletix.optimizer.core.gui.ChatPrompt;
import net.lorletix.optimizer.core.storage.Database;
import net.lorletix.optimizer.core.task.Scheduler;
import net.lorletix.optimizer.core.text.MessageService;
import net.lorletix.optimizer.core.util.Keys;
import net.lorletix.optimizer.diagnose.ChunkStat;
import net.lorletix.optimizer.diagnose.Diagnostics;
import net.lorletix.optimizer.diagnose.Report;
import net.lorletix.optimizer.integration.ControlBridge;
import net.lorletix.optimizer.integration.GamesBridge;
import net.lorletix.optimizer.integration.RegionBridge;
import net.lorletix.optimizer.integration.SuiteBridge;
import net.lorletix.optimizer.limits.ChunkLimits;
import net.lorletix.optimizer.limits.SpawnCaps;
import net.lorletix.optimizer.monitor.TpsMonitor;
import net.lorletix.optimizer.panic.PanicService;
import net.lorletix.optimizer.pickup.DirectPickupService;
import net.lorletix.optimizer.pickup.SafeDropService;
import net.lorletix.optimizer.rules.Rules;
import net.lorletix.optimizer.spawner.SpawnerOptimizer;
import net.lorletix.optimizer.stack.DropQueue;
import net.lorletix.optimizer.stack.EntityStackService;
import net.lorletix.optimizer.stack.ItemStackService;

import org.bukkit.command.CommandSender;

/**
 * Wiring point of the plugin: it knows every service and lets them reach each
 * other without anyone passing the plugin instance, the database or the
 * configuration files around.
 */
public final class OptimizerCore {

    private final ShadowOptimizerPlugin plugin;

    private final Scheduler scheduler;
    private final ConfigService configs;
    private final MessageService messages;
    private final ErrorReporter errors;
    private final Keys keys;

    private final ChatPrompt prompt;

    private final TpsMonitor monitor;
    private final Diagnostics diagnostics;
    private final CleanupService cleanup;
    private final ChunkLimits limits;
    private final SpawnCaps spawnCaps;
    private final PanicService panic;
    private final Rules rules;
    private final DropQueue drops;
    private final EntityStackService entityStacks;
    private final ItemStackService itemStacks;
    private final DirectPickupService pickup;
    private final SafeDropService safeDrop;
    private final SpawnerOptimizer spawners;

    private final SuiteBridge suite;
    private final ControlBridge control;
    private final RegionBridge regions;
    private final GamesBridge games;

    /**
     * Stays null until database(Database) is called, and stays null for good if opening it failed,
     * so every caller of database() has to handle null.
     */
    private Database database;
    /**
     * Default used until serverId(String) replaces it during startup.
     */
    private String serverId = "server";
    /**
     * Zero until startupMillis(long) stores the measured enable time.
     */
    private long startupMillis;

    public OptimizerCore(ShadowOptimizerPlugin plugin) {
        this.plugin = plugin;

        this.scheduler = new Scheduler(plugin);
        this.configs = new ConfigService(plugin);
        // MessageService takes the ConfigService, so configs must be assigned on the line before
        // this one.
        this.messages = new MessageService(configs);
        this.errors = new ErrorReporter(plugin.getLogger());
        this.keys = new Keys(plugin);

        // Each service receives this core before the constructor finishes, so a service that calls
        // a core accessor inside its own constructor gets null for every field assigned after it.
        this.prompt = new ChatPrompt(this);

        this.monitor = new TpsMonitor(this);
        this.diagnostics = new Diagnostics(this);
        this.cleanup = new CleanupService(this);
        this.limits = new ChunkLimits(this);
        this.spawnCaps = new SpawnCaps(this);
        this.panic = new PanicService(this);
        this.rules = new Rules(this);
        this.drops = new DropQueue(this);
        this.entityStacks = new EntityStackService(this);
        this.itemStacks = new ItemStackService(this);
        this.pickup = new DirectPickupService(this);
        this.safeDrop = new SafeDropService(this);
        this.spawners = new SpawnerOptimizer(this);

        this.suite = new SuiteBridge(this);
        this.control = new ControlBridge(this);
        this.regions = new RegionBridge(this);
        this.games = new GamesBridge(this);
    }

    public ShadowOptimizerPlugin plugin() {
        return plugin;
    }

    public Logger logger() {
        return plugin.getLogger();
    }

    public String version() {
        return plugin.getPluginMeta().getVersion();
    }

    public Scheduler scheduler() {
        return scheduler;
    }

    public ConfigService configs() {
        return configs;
    }

    public MessageService messages() {
        return messages;
    }

    public ErrorReporter errors() {
        return errors;
    }

    public Keys keys() {
        return keys;
    }

    public ChatPrompt prompt() {
        return prompt;
    }

    public TpsMonitor monitor() {
        return monitor;
    }

    public Diagnostics diagnostics() {
        return diagnostics;
    }

    public CleanupService cleanup() {
        return cleanup;
    }

    public SpawnCaps spawnCaps() {
        return spawnCaps;
    }

    public ChunkLimits limits() {
        return limits;
    }

    public PanicService panic() {
        return panic;
    }

    public Rules rules() {
        return rules;
    }

    public DropQueue drops() {
        return drops;
    }

    public EntityStackService entityStacks() {
        return entityStacks;
    }

    public DirectPickupService pickup() {
        return pickup;
    }

    public SafeDropService safeDrop() {
        return safeDrop;
    }

    public ItemStackService itemStacks() {
        return itemStacks;
    }

    public SpawnerOptimizer spawners() {
        return spawners;
    }

    public SuiteBridge suite() {
        return suite;
    }

    public ControlBridge control() {
        return control;
    }

    public RegionBridge regions() {
        return regions;
    }

    public GamesBridge games() {
        return games;
    }

    public Database database() {
        return database;
    }

    /**
     * Accepts any value, null included, with no check.
     */
    public void database(Database value) {
        this.database = value;
    }

    public String serverId() {
        return serverId;
    }

    public void serverId(String value) {
        this.serverId = value;
    }

    public long startupMillis() {
        return startupMillis;
    }

    public void startupMillis(long value) {
        this.startupMillis = value;
    }

    /** Current health, with the top five chunks, entity types and plugins. */
    public HealthSnapshot health() {
        // One report is read up front so the chunk list, entity list, headline and age all
        // describe the same diagnostics pass.
        Report report = diagnostics.visible();
        long now = System.currentTimeMillis();

        List<String> chunks = new ArrayList<>();
        for (ChunkStat chunk : report.chunks()) {
            // Keeps the first five entries in the order the report gives them; a report with three
            // chunks yields three lines, and an empty one yields an empty list.
            if (chunks.size() >= 5) {
                break;
            }

            // Each line reads as position, " - ", the dominant count, a space, then the dominant
            // value, for example a count of 42 gives "<position> - 42 <dominant>".
            chunks.add(chunk.position() + " - " + chunk.dominantCount() + " " + chunk.dominant());
        }

        List<String> entities = new ArrayList<>();
        for (Report.Counted counted : report.entityTypes()) {
            if (entities.size() >= 5) {
                break;
            }

            entities.add(counted.name() + " - " + counted.count());
        }

        List<String> plugins = new ArrayList<>();
        // The limit of five is passed to the sampler, so unlike the two loops above there is no
        // size check here.
        for (Report.Counted counted : diagnostics.sampler().ranking(5)) {
            plugins.add(counted.name() + " - " + counted.detail());
        }

        // List.copyOf makes the three lists unmodifiable. An empty report gets fixed headline text
        // and an age of -1 instead of a real age.
        return new HealthSnapshot(
            monitor.tps(),
            monitor.tps1m(),
            monitor.tps5m(),
            monitor.tps15m(),
            monitor.worstRecent(),
            monitor.mspt(),
            monitor.health().name(),
            monitor.current().players(),
            monitor.current().entities(),
            monitor.current().chunks(),
            report.isEmpty() ? "no diagnostics yet" : report.headline(),
            List.copyOf(chunks),
            List.copyOf(entities),
            List.copyOf(plugins),
            report.isEmpty() ? -1L : report.age(now),
            panic.active());
    }

    /** Headline of the report rendered in the viewer's language. */
    public String headlineFor(CommandSender viewer, Report report) {
        // A null report, an empty one, or one without a headline kind all fall back to the single
        // "diagnose.headline-none" message.
        if (report == null || report.isEmpty() || report.headlineKind() == null) {
            return messages().plain(messages().render(viewer, "diagnose.headline-none"));
        }

        // The kind is rendered on its own first, under a key built from it (kind "x" looks up
        // "diagnose.kind.x"), so it is already in the viewer's language before being inserted into
        // the headline.
        String kind = messages().plain(messages().render(viewer, "diagnose.kind." + report.headlineKind()));

        // Placeholders are passed as name/value pairs; the count is converted to a string because
        // every value is a String.
        return messages().plain(messages().render(viewer, "diagnose.headline",
            "chunk", report.headlinePosition(),
            "count", String.valueOf(report.headlineCount()),
            "kind", kind));
    }
}
