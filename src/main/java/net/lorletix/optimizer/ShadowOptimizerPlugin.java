/*
 * Starts and stops the optimizer on a Paper server. onEnable builds the core, loads configuration
 * and messages before anything reads them, resolves the server id, tries to open the database,
 * reloads and starts the services, and registers listeners. After that it registers commands
 * through the lifecycle API and two entries in the services manager, starts optional integrations
 * and metrics, and logs a banner with the measured startup time. onDisable shuts things down so
 * that history is saved before tasks are cancelled and the database is closed. reloadEverything
 * reruns the load and reload steps on the same core without recreating the database.
 */
package net.lorletix.optimizer;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.lorletix.optimizer.api.OptimizerProvider;
import net.lorletix.optimizer.api.ShadowOptimizerAPI;
import net.lorletix.optimizer.api.SpawnerOptimization;
import net.lorletix.optimizer.command.AnswerCommand;
import net.lorletix.optimizer.command.OptimizerCommand;
import net.lorletix.optimizer.command.SafeDropCommand;
import net.lorletix.optimizer.core.command.ShadowCommand;
import net.lorletix.optimizer.core.config.ConfigFile;
import net.lorletix.optimizer.core.gui.MenuManager;
import net.lorletix.optimizer.core.storage.Database;
import net.lorletix.optimizer.listener.PlayerListener;
import net.lorletix.optimizer.metrics.Metrics;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class ShadowOptimizerPlugin extends JavaPlugin {

    /**
     * Key passed to the control bridge when the banner checks for and names a newer release.
     */
    private static final String PRODUCT = "shadowoptimizer";

    private OptimizerCore core;
    private OptimizerProvider api;
    private Metrics metrics;

    /**
     * Holds the three command objects built in onEnable.
     */
    private final List<ShadowCommand> commands = new ArrayList<>();

    @Override
    public void onEnable() {
        // Taken before the core exists, so the reported startup time covers every step below.
        long startedAt = System.currentTimeMillis();

        this.core = new OptimizerCore(this);

        // Configuration first: everything else reads from there.
        core.configs().load();

        // Problems are only logged; a non-empty list does not stop the startup.
        List<String> problems = core.configs().problems();
        if (!problems.isEmpty()) {
            getLogger().warning("Problems in the configuration (" + problems.size() + "):");

            for (String problem : problems) {
                getLogger().warning("  " + problem);
            }

            getLogger().warning("Each of these values was replaced with the factory one: the plugin works all the same.");
        }

        // Messages read from the configuration service, so they are loaded only after it.
        core.messages().load();

        ConfigFile main = core.configs().main();

        // Resolved before monitor().start, which receives this id.
        this.core.serverId(resolveServerId(main));

        // Without a database the plugin still starts, only the history is lost.
        try {
            // If the constructor throws, the setter is never reached and core.database() stays
            // null. The metrics chart, the banner and onDisable all check for that.
            this.core.database(new Database(this, main));

            getLogger().info("Storage: " + core.database().description() + ".");

        } catch (Exception failure) {
            getLogger().warning("Cannot open the database (" + failure.getMessage()
                + "). The plugin starts anyway: monitor, diagnostics and cleanup all work, but the TPS history will not survive a restart.");
        }

        // Rules, limits, spawn caps, panic and cleanup settings are loaded before the monitor,
        // diagnostics and cleanup are started below, so the started work sees current settings.
        core.rules().load();
        core.limits().reload();
        core.spawnCaps().reload();
        core.panic().reload();
        core.cleanup().reload();

        // The measurement starts before anyone joins.
        core.monitor().start(core.serverId());

        core.diagnostics().start();
        core.cleanup().start();

        core.entityStacks().reload();
        core.itemStacks().reload();
        core.pickup().reload();
        core.safeDrop().reload();
        core.spawners().reload();

        // The drop queue is started only after stacking, pickup and spawner settings have been
        // reloaded.
        core.drops().start();

        PluginManager pm = Bukkit.getPluginManager();

        // The core's own service instances are registered as listeners, so the events they handle
        // reach the same objects that the accessors return.
        pm.registerEvents(new MenuManager(), this);
        pm.registerEvents(new PlayerListener(core), this);
        pm.registerEvents(core.suite(), this);
        pm.registerEvents(core.limits(), this);
        pm.registerEvents(core.spawnCaps(), this);
        pm.registerEvents(core.entityStacks(), this);
        pm.registerEvents(core.itemStacks(), this);
        pm.registerEvents(core.pickup(), this);
        pm.registerEvents(core.safeDrop(), this);
        pm.registerEvents(core.spawners(), this);

        if (core.spawnCaps().enabled()) {
            getLogger().info("Spawn caps: preset " + core.spawnCaps().presetName() + " (spawn-caps in config.yml).");
        }

        // Commands are registered through the lifecycle API, which reports the
        // aliases actually granted to the root command.
        OptimizerCommand root = new OptimizerCommand(core);
        AnswerCommand answer = new AnswerCommand(core);
        SafeDropCommand safeDrop = new SafeDropCommand(core);

        commands.add(root);
        commands.add(answer);
        commands.add(safeDrop);

        // The lambda runs when the server fires the commands lifecycle event, not inline here.
        // Only the root command's result is checked for granted aliases.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            Commands registrar = event.registrar();

            reportLabels(root, registrar.register(root.name(), root.descriptionText(), root.aliases(), root));
            registrar.register(answer.name(), answer.descriptionText(), answer.aliases(), answer);
            registrar.register(safeDrop.name(), safeDrop.descriptionText(), safeDrop.aliases(), safeDrop);
        });

        // Built after all services are running, since it wraps the whole core.
        this.api = new OptimizerProvider(core);

        // Other plugins look these up by interface; unregisterAll in onDisable removes both
        // entries.
        Bukkit.getServicesManager().register(ShadowOptimizerAPI.class, api, this, ServicePriority.Normal);
        Bukkit.getServicesManager().register(SpawnerOptimization.class, core.spawners(), this, ServicePriority.Normal);

        // Optional integrations: a failure here does not stop the plugin.
        try {
            // All four share one try, so if an early step throws, the steps after it are skipped.
            // Catching Throwable also covers linkage errors.
            core.suite().attach();
            core.control().start();
            core.regions().detect();
            core.games().detect();
        } catch (Throwable optional) {
            getLogger().warning("An optional integration did not start: " + optional);
        }

        // Metrics stay on when there is no main file or the key is missing.
        boolean wanted = main == null || main.getBool("metrics.enabled", true);

        this.metrics = Metrics.create(this, wanted);

        // Evaluated each time the chart is sampled, giving "none", "local H2" or "MySQL" from the
        // database's state at that moment.
        metrics.chart("storage", () -> core.database() == null ? "none"
            : core.database().usingLocalFile() ? "local H2" : "MySQL");

        metrics.start();

        long startupMillis = System.currentTimeMillis() - startedAt;

        core.startupMillis(startupMillis);

        banner(startupMillis);

        // Queued on the global scheduler, so serverStarted runs only after onEnable has returned.
        core.scheduler().global(() -> core.rules().serverStarted());
    }

    /**
     * Logs which aliases were granted and which ones another plugin already
     * holds, and picks the label used in messages.
     */
    private void reportLabels(OptimizerCommand command, Set<String> granted) {
        // Example: aliases [a, b, c] with {b, c} granted give kept [b, c] and lost [a]. The label
        // is b, the log reads "/b (+1 aliases)", and a warning names /a.
        List<String> kept = new ArrayList<>();
        List<String> lost = new ArrayList<>();

        for (String alias : command.aliases()) {
            if (granted.contains(alias)) {
                kept.add(alias);
            } else {
                lost.add(alias);
            }
        }

        // With no alias granted, the primary name becomes the label.
        String label = kept.isEmpty() ? command.name() : kept.get(0);

        // The chosen label is passed to the message service.
        core.messages().label(label);

        getLogger().info("Command: /" + label + (kept.size() > 1 ? " (+" + (kept.size() - 1) + " aliases)" : ""));

        if (!lost.isEmpty()) {
            getLogger().warning("Aliases already taken by another plugin: /" + String.join(", /", lost)
                + ". On this server use /" + label + ", or /" + command.name() + ": that one always answers.");
        }
    }

    private String resolveServerId(ConfigFile config) {
        // A missing config is treated as "auto".
        String configured = config == null ? "auto" : config.getString("core.server-id", "auto");

        // Any non-blank value other than "auto" in any case is used as is, keeping at most its
        // first 48 characters.
        if (configured != null && !configured.isBlank() && !configured.equalsIgnoreCase("auto")) {
            return configured.length() > 48 ? configured.substring(0, 48) : configured;
        }

        String host;

        try {
            // Auto mode combines the host name and the server port; if the lookup throws, "server"
            // is used as the host.
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception unknown) {
            host = "server";
        }

        String id = host + "-" + Bukkit.getPort();

        // Trims from the front so the port suffix survives. A 60-character id drops its first 12
        // characters.
        return id.length() > 48 ? id.substring(id.length() - 48) : id;
    }

    @Override
    public void onDisable() {
        // core is assigned on the first line of onEnable, so null means onEnable never ran.
        if (core == null) {
            return;
        }

        try {
            // Any failure while closing menus is swallowed so the rest of the shutdown still runs.
            MenuManager.closeAll();
        } catch (Throwable ignored) {
        }

        Bukkit.getServicesManager().unregisterAll(this);

        if (metrics != null) {
            metrics.stop();
        }

        // Save the last minute of history before shutting down.
        try {
            // Runs before the scheduler is cancelled and the database is closed, since saving the
            // last minute of history can need both. A failure is only logged.
            core.monitor().shutdown();
        } catch (Throwable failure) {
            getLogger().warning("Cannot save the last minute of history: " + failure);
        }

        // Tasks are cancelled before the pending drops are cleared.
        core.scheduler().cancelAll();
        core.drops().clear();

        if (core.database() != null) {
            core.database().close();
        }

        getLogger().info("ShadowOptimizer stopped with nothing left pending.");
    }

    /** Reloads only hot-reloadable things: the database is never recreated. */
    public void reloadEverything() {
        // Menus are closed first, through the scheduler.
        MenuManager.closeAll(core.scheduler());

        // Configuration and messages reload first, as in onEnable, because the later reloads read
        // from them.
        core.configs().load();
        core.messages().load();
        core.rules().load();
        core.limits().reload();
        core.spawnCaps().reload();
        // The limits cache is cleared after both limits and spawn caps have reloaded.
        core.limits().clearCache();
        core.panic().reload();
        core.cleanup().reload();
        core.entityStacks().reload();
        core.itemStacks().reload();
        core.pickup().reload();
        core.safeDrop().reload();
        core.spawners().reload();
        core.diagnostics().reload();
        core.monitor().reload();
        core.drops().reload();

        try {
            // Guarded on its own so a failing bridge does not hide the reloads already done above.
            core.control().reload();
        } catch (Throwable optional) {
            getLogger().warning("ShadowControl bridge not reloaded: " + optional);
        }
    }

    public OptimizerCore core() {
        return core;
    }

    public OptimizerProvider api() {
        return api;
    }

    /**
     * Reads the live state of each service, which is why it is called only after the database,
     * integrations and metrics have been set up.
     */
    private void banner(long startupMillis) {
        getLogger().info("+-- ShadowOptimizer " + getPluginMeta().getVersion() + " ----------------");
        getLogger().info("|  Server     " + Bukkit.getMinecraftVersion()
            + " | Java " + System.getProperty("java.version")
            + " | Folia: " + (core.scheduler().isFolia() ? "yes" : "no"));
        getLogger().info("|  Storage    " + (core.database() == null ? "none (history not kept)" : core.database().description()));
        getLogger().info("|  Monitor    one sample a second, history " + core.monitor().retentionHours() + "h");
        getLogger().info("|  Diagnostics rankings of " + core.diagnostics().entries()
            + " rows | plugin sampler: " + (core.diagnostics().sampler().running() ? "on" : "off"));
        getLogger().info("|  Cleanup    " + (core.cleanup().enabled() ? "every " + core.cleanup().intervalMinutes() + " minutes" : "off"));
        getLogger().info("|  Limits     " + (core.rules().enabled()
            ? "on (" + core.rules().general().maxEntities() + " entities per chunk, "
                + core.rules().general().maxHoppers() + " hoppers)" : "off in config"));
        getLogger().info("|  Stacking   mobs=" + onOff(core.entityStacks().rules().enabled())
            + " items=" + onOff(core.itemStacks().rules().enabled())
            + " spawners=" + onOff(core.spawners().active()));
        getLogger().info("|  Suite      " + core.suite().describe());
        getLogger().info("|  Integr.    Panel=" + core.control().status()
            + " | Regions=" + core.regions().status()
            + " | Games=" + core.games().status());

        // The update warning appears only when the control bridge is available and reports an
        // update for this product.
        if (core.control().available() && core.control().updateAvailable(PRODUCT)) {
            String latest = core.control().versionOf(PRODUCT);

            getLogger().warning("|  A newer version of ShadowOptimizer is out"
                + (latest == null ? "" : " (you have " + latest + ")") + ". Update it from /sctrl.");
        }

        getLogger().info("|  Languages  " + core.messages().languages().size() + " | default " + core.messages().defaultLocale());
        getLogger().info("|  Startup    " + startupMillis + " ms");
        getLogger().info("+-------------------------------------------------");
    }

    private static String onOff(boolean value) {
        return value ? "yes" : "no";
    }
}
