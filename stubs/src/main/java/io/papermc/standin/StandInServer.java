// Stand-in for the Paper server itself (implements org.bukkit.Server): loads and enables the plugins, ticks on
// the "Server thread" (20 a second, or only on ":tick N" when ticks are manual), measures TPS and MSPT, and runs
// console lines: a plain line is a command as the console, a ":" line is the game's part. Not a server.
package io.papermc.standin;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.standin.plugins.StandInPlugins;
import io.papermc.standin.world.Game;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {
    private static final long TICK_NANOS = 50_000_000L;
    private static final String UNKNOWN_COMMAND = "Unknown command. Type \"/help\" for help.";
    private static volatile StandInServer instance;

    private final Path dir;
    private final boolean manualTicks;
    private final Thread tickThread;
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final AtomicBoolean stopping = new AtomicBoolean();
    private volatile boolean running = true;
    private volatile boolean ticking;
    private final AtomicInteger tick = new AtomicInteger();
    private final Logger logger = Log.create(null);
    private final Console console = new Console(this);
    private final StandInPluginManager plugins = new StandInPluginManager(this);
    private final StandInServicesManager services = new StandInServicesManager();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final CommandMap commands = new CommandMap();
    private Game game;

    private final Object captureLock = new Object();
    private StringBuilder capture;

    // Tick measurement: the span each tick took (15 minutes of them) and the work of the last 100 ticks.
    private final long[] intervals = new long[15 * 60 * 20];
    private int intervalCount;
    private int intervalIndex;
    private final long[] durations = new long[100];
    private int durationCount;
    private int durationIndex;
    private long lastTickStart;

    private StandInServer(Path dir, boolean manualTicks) {
        this.dir = dir;
        this.manualTicks = manualTicks;
        this.tickThread = new Thread(this::loop, "Server thread");
        tickThread.setDaemon(true);
    }

    public static StandInServer get() {
        return instance;
    }

    /**
     * Starts a server in {@code dir} with the given plugins (jars or classes folders holding plugin.yml).
     * With {@code manualTicks} the server only ticks on ":tick N"; otherwise 20 times a second.
     */
    public static StandInServer start(Path dir, List<Path> plugins, boolean manualTicks) {
        return start(dir, plugins, manualTicks, List.of());
    }

    /** As above, with the named stand-in plugins ({@link StandInPlugins}) enabled before the others. */
    public static StandInServer start(Path dir, List<Path> plugins, boolean manualTicks, List<String> standIns) {
        StandInServer server = new StandInServer(dir.toAbsolutePath(), manualTicks);
        instance = server;
        server.tickThread.start();
        server.onTickThread(() -> server.boot(plugins, standIns));
        return server;
    }

    private void boot(List<Path> paths, List<String> standIns) {
        long startedAt = System.nanoTime();
        try {
            Path bStats = dir.resolve("plugins").resolve("bStats").resolve("config.yml");
            if (!Files.exists(bStats)) {
                // No network here: bStats' own switch is written off before any plugin starts.
                Files.createDirectories(bStats.getParent());
                Files.writeString(bStats, "# Written by the stand-in server: there is no network here.\nenabled: false\n");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        game = new Game();
        for (String name : standIns) {
            if (!StandInPlugins.enable(name)) {
                logger.warning("No stand-in plugin named " + name);
            }
        }
        List<JavaPlugin> loaded = new ArrayList<>();
        for (Path path : paths) {
            try {
                loaded.add(plugins.load(path));
            } catch (Throwable failure) {
                logger.log(Level.SEVERE, "Could not load '" + path + "'", failure);
            }
        }
        for (JavaPlugin plugin : loaded) {
            plugins.enable(plugin);
        }
        for (JavaPlugin plugin : loaded) {
            if (plugin.isEnabled()) {
                fireCommands(plugin);
            }
        }
        ticking = true;
        out(String.format(Locale.ROOT, "Done (%.3fs)! For help, type \":help\"", (System.nanoTime() - startedAt) / 1e9));
    }

    private void fireCommands(JavaPlugin plugin) {
        Commands registrar = commands.registrar(plugin);
        ReloadableRegistrarEvent<Commands> event = () -> registrar;
        plugin.standInLifecycle().fire(LifecycleEvents.COMMANDS, event, plugin);
    }

    /** Enables a plugin created in code (a stand-in plugin bundled in the stubs), firing PluginEnableEvent. */
    public void enablePlugin(JavaPlugin plugin, String name, String version) {
        onTickThread(() -> {
            plugin.standInInit(name, version, plugins.dataFolder(name), plugin.getClass().getClassLoader());
            plugins.add(plugin);
            plugins.enable(plugin);
            if (plugin.isEnabled()) {
                fireCommands(plugin);
            }
        });
    }

    /** Disables a plugin by name, firing PluginDisableEvent. */
    public void disablePlugin(String name) {
        onTickThread(() -> {
            if (plugins.getPlugin(name) instanceof JavaPlugin plugin) {
                plugins.disable(plugin);
            } else {
                out("No plugin named " + name);
            }
        });
    }

    // ---- tick thread ------------------------------------------------------------------------

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            try {
                if (!ticking || manualTicks) {
                    Runnable job = jobs.poll(50, TimeUnit.MILLISECONDS);
                    if (job != null) {
                        job.run();
                    }
                    next = System.nanoTime();
                    continue;
                }
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Runnable job = jobs.poll(wait, TimeUnit.NANOSECONDS);
                    if (job != null) {
                        job.run();
                    }
                    continue;
                }
                doTick();
                next += TICK_NANOS;
                long behind = System.nanoTime() - next;
                if (behind > 2_000_000_000L) {
                    logger.warning("Can't keep up! Is the server overloaded? Running " + behind / 1_000_000
                            + "ms or " + behind / TICK_NANOS + " ticks behind");
                    next = System.nanoTime();
                }
            } catch (InterruptedException ignored) {
                // Woken up to stop.
            } catch (Throwable failure) {
                logger.log(Level.SEVERE, "Exception on the server thread", failure);
            }
        }
        for (Runnable job; (job = jobs.poll()) != null; ) {
            job.run();
        }
    }

    private void doTick() {
        long start = System.nanoTime();
        int now = tick.incrementAndGet();
        scheduler.runTick(now);
        try {
            game.tick();
        } catch (Throwable failure) {
            logger.log(Level.SEVERE, "Exception ticking the world", failure);
        }
        long end = System.nanoTime();
        // Manual ticks run back to back, so each counts as at least the 50 ms a real tick takes.
        long interval = manualTicks || lastTickStart == 0 ? Math.max(TICK_NANOS, end - start) : start - lastTickStart;
        lastTickStart = start;
        synchronized (intervals) {
            intervals[intervalIndex] = interval;
            intervalIndex = (intervalIndex + 1) % intervals.length;
            intervalCount = Math.min(intervals.length, intervalCount + 1);
            durations[durationIndex] = end - start;
            durationIndex = (durationIndex + 1) % durations.length;
            durationCount = Math.min(durations.length, durationCount + 1);
        }
    }

    /** Runs the work on the tick thread and waits for it (runs it at once when already there). */
    private void onTickThread(Runnable work) {
        if (isPrimaryThread() || !tickThread.isAlive()) {
            work.run();
            return;
        }
        FutureTask<Void> job = new FutureTask<>(work, null);
        jobs.add(job);
        try {
            job.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    // ---- console ----------------------------------------------------------------------------

    /** Prints a line to stdout and appends it to the output of the console line being run. */
    public void out(String line) {
        synchronized (captureLock) {
            System.out.println(line);
            if (capture != null) {
                capture.append(line).append('\n');
            }
        }
    }

    /**
     * One console line, run on the tick thread; returns everything printed meanwhile. A plain line is a
     * command as the console; a ":" line is the game's part ({@link #help()} and Game.help()).
     */
    public String run(String line) {
        boolean outer;
        synchronized (captureLock) {
            outer = capture == null;
            if (outer) {
                capture = new StringBuilder();
            }
        }
        try {
            String text = line.stripLeading();
            String trimmed = text.strip();
            if (trimmed.equals("stop") || trimmed.equals(":stop")) {
                stop();
            } else if (trimmed.equals(":await")) {
                awaitAsync();
                out("Async tasks are idle.");
            } else if (text.startsWith(":")) {
                onTickThread(() -> handle(text.substring(1)));
            } else if (!trimmed.isEmpty()) {
                dispatch(console, trimmed);
            }
        } finally {
            if (outer) {
                synchronized (captureLock) {
                    line = capture.toString();
                    capture = null;
                }
            }
        }
        return outer ? line : "";
    }

    private void handle(String text) {
        String rest = text.strip();
        String verb = rest.split("\\s+", 2)[0];
        String argument = rest.substring(verb.length()).strip();
        switch (verb) {
            case "tick" -> {
                int count;
                try {
                    count = argument.isEmpty() ? 1 : Integer.parseInt(argument);
                } catch (NumberFormatException e) {
                    out("Usage: :tick N");
                    return;
                }
                for (int i = 0; i < count; i++) {
                    doTick();
                }
                out("Ran " + count + " ticks (tick " + currentTick() + ")");
            }
            case "help" -> {
                out(help());
                out(game.help());
                out(StandInPlugins.help());
            }
            case "plugins" -> {
                List<String> names = new ArrayList<>();
                for (JavaPlugin plugin : plugins.list()) {
                    names.add(plugin.getDescription().getFullName() + (plugin.isEnabled() ? "" : " (disabled)"));
                }
                out("Plugins (" + names.size() + "): " + String.join(", ", names));
            }
            case "complete" -> {
                // The line keeps its trailing space: "sopt " asks for the first argument.
                List<String> suggestions = complete(console, text.stripLeading().substring(verb.length()).replaceFirst("^ ", ""));
                out("Suggestions: " + (suggestions.isEmpty() ? "(none)" : String.join(", ", suggestions)));
            }
            default -> {
                if (!game.handle(text.stripLeading()) && !StandInPlugins.handle(rest)) {
                    out("Unknown stand-in line");
                }
            }
        }
    }

    /** One line per console verb of the server part. */
    public String help() {
        return String.join("\n",
                "<command> [args]                       a command, run as the console",
                ":complete <partial command line>       tab completion as the console (a trailing space asks for the next argument)",
                ":tick [N]                              run N ticks back to back (default 1)",
                ":await                                 wait until no async task is running or due",
                ":plugins                               list the plugins",
                ":help                                  this list",
                ":stop (or stop)                        disable the plugins and stop");
    }

    /** Waits until the async pool is idle: no async task running and none due (at most a minute). */
    public void awaitAsync() {
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
        while (!scheduler.asyncIdle()) {
            if (System.nanoTime() > deadline) {
                out("Async tasks still busy after a minute.");
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Disables the plugins (PluginDisableEvent, last loaded first) and stops the threads. */
    public void stop() {
        if (stopping.getAndSet(true)) {
            return;
        }
        onTickThread(() -> {
            out("Stopping the server");
            List<JavaPlugin> list = plugins.list();
            for (int i = list.size() - 1; i >= 0; i--) {
                plugins.disable(list.get(i));
            }
        });
        running = false;
        if (!isPrimaryThread()) {
            jobs.add(() -> { });
            try {
                tickThread.join(10_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        scheduler.shutdown();
        out("Server stopped.");
    }

    // ---- commands ---------------------------------------------------------------------------

    /** Runs a command line (no leading slash needed) as the sender; prints the unknown-command line itself. */
    public void dispatch(CommandSender sender, String commandLine) {
        onTickThread(() -> {
            String line = commandLine.strip();
            if (line.startsWith("/")) {
                line = line.substring(1);
            }
            String[] words = line.split("\\s+", 2);
            String[] args = words.length < 2 || words[1].isBlank() ? new String[0] : words[1].strip().split("\\s+");
            CommandMap.Entry entry = commands.get(words[0]);
            if (entry == null || !entry.plugin().isEnabled() || !entry.command().canUse(sender)) {
                sender.sendMessage(UNKNOWN_COMMAND);
                return;
            }
            try {
                entry.command().execute(source(sender), args);
            } catch (Throwable failure) {
                logger.log(Level.SEVERE, "Command exception: /" + line, failure);
            }
        });
    }

    /** Tab completion of a partial command line as the sender: labels, or the command's suggestions. */
    public List<String> complete(CommandSender sender, String partialLine) {
        List<String> out = new ArrayList<>();
        onTickThread(() -> {
            String line = partialLine.stripLeading();
            if (line.startsWith("/")) {
                line = line.substring(1);
            }
            int space = line.indexOf(' ');
            if (space < 0) {
                String prefix = line.toLowerCase(Locale.ROOT);
                for (Map.Entry<String, CommandMap.Entry> label : commands.all().entrySet()) {
                    BasicCommand command = label.getValue().command();
                    if (label.getKey().startsWith(prefix) && label.getValue().plugin().isEnabled() && command.canUse(sender)) {
                        out.add(label.getKey());
                    }
                }
                return;
            }
            CommandMap.Entry entry = commands.get(line.substring(0, space));
            if (entry == null || !entry.plugin().isEnabled() || !entry.command().canUse(sender)) {
                return;
            }
            try {
                Collection<String> suggestions = entry.command().suggest(source(sender), line.substring(space + 1).split(" ", -1));
                if (suggestions != null) {
                    out.addAll(suggestions);
                }
            } catch (Throwable failure) {
                logger.log(Level.SEVERE, "Tab completion exception: /" + line, failure);
            }
        });
        return out;
    }

    private CommandSourceStack source(CommandSender sender) {
        return new CommandSourceStack() {
            @Override
            public Location getLocation() {
                if (sender instanceof Entity entity) {
                    return entity.getLocation();
                }
                List<World> worlds = game.worlds();
                if (worlds.isEmpty()) {
                    return null;
                }
                return new Location(worlds.get(0), 0.5, worlds.get(0).getHighestBlockYAt(0, 0) + 1, 0.5);
            }

            @Override
            public CommandSender getSender() {
                return sender;
            }

            @Override
            public Entity getExecutor() {
                return sender instanceof Entity entity ? entity : null;
            }
        };
    }

    // ---- the seam with the world part -----------------------------------------------------------

    public Game game() {
        return game;
    }

    public int currentTick() {
        return tick.get();
    }

    /** plugin.yml `permissions:` default (true, false, op, not op); an undeclared permission is for ops. */
    public boolean permissionDefault(String permission, boolean op) {
        return plugins.permissionDefault(permission, op);
    }

    public Path dir() {
        return dir;
    }

    public StandInPluginManager plugins() {
        return plugins;
    }

    StandInScheduler scheduler() {
        return scheduler;
    }

    CommandMap commands() {
        return commands;
    }

    // ---- org.bukkit.Server ------------------------------------------------------------------

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getVersion() {
        return "1.21.4-standin (MC: 1.21.4)";
    }

    @Override
    public String getMinecraftVersion() {
        return "1.21.4";
    }

    @Override
    public boolean getOnlineMode() {
        // Always true in this stub, unlike the Paper server, which reads online-mode from
        // server.properties.
        return true;
    }

    @Override
    public int getPort() {
        // Always 25565 in this stub, unlike the Paper server, which returns the server-port set in
        // server.properties.
        return 25565;
    }

    @Override
    public int getViewDistance() {
        // Always 10 in this stub, unlike the Paper server, which returns the view-distance set in
        // server.properties.
        return 10;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return game.onlinePlayers();
    }

    @Override
    public Player getPlayer(UUID id) {
        return game.player(id);
    }

    @Override
    public Player getPlayer(String name) {
        return game.player(name);
    }

    @Override
    public List<World> getWorlds() {
        return game.worlds();
    }

    @Override
    public World getWorld(String name) {
        return game.world(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler.bukkit;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler.global;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return scheduler.region;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler.async;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public int getCurrentTick() {
        return currentTick();
    }

    /** Ticks per second over the last 1, 5 and 15 minutes of ticks, at most 20. */
    @Override
    public double[] getTPS() {
        return new double[] {tps(60 * 20), tps(5 * 60 * 20), tps(15 * 60 * 20)};
    }

    private double tps(int window) {
        synchronized (intervals) {
            int count = Math.min(window, intervalCount);
            if (count == 0) {
                return 20.0;
            }
            long total = 0;
            for (int i = 1; i <= count; i++) {
                total += intervals[(intervalIndex - i + intervals.length) % intervals.length];
            }
            return Math.min(20.0, count * 1e9 / total);
        }
    }

    /** Milliseconds of work per tick, over the last 100 ticks. */
    @Override
    public double getAverageTickTime() {
        synchronized (intervals) {
            if (durationCount == 0) {
                return 0;
            }
            long total = 0;
            for (int i = 0; i < durationCount; i++) {
                total += durations[i];
            }
            return total / 1e6 / durationCount;
        }
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == tickThread;
    }

    @Override
    public boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ) {
        return isPrimaryThread();
    }

    @Override
    public boolean isOwnedByCurrentRegion(Entity entity) {
        return isPrimaryThread();
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return game.createInventory(owner, size, title);
    }

    @Override
    public PlayerProfile createProfile(UUID uuid, String name) {
        return game.createProfile(uuid, name);
    }
}
