package net.lorletix.optimizer;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import io.papermc.standin.StandInServer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A stand-in server running the plugin from this module's classes, driven like its console. Settings
 * given before the start are written into the plugin's config.yml first, as a server owner would.
 */
final class Session implements AutoCloseable {

    final Path dir;
    final StandInServer server;

    private Session(Path dir, StandInServer server) {
        this.dir = dir;
        this.server = server;
    }

    /** Starts the server in {@code dir}; {@code settings} are path/value pairs for config.yml. */
    static Session start(Path dir, List<String> standIns, Object... settings) throws Exception {
        if (settings.length > 0) {
            File file = dir.resolve("plugins/ShadowOptimizer/config.yml").toFile();
            YamlConfiguration config = file.exists() ? YamlConfiguration.loadConfiguration(file)
                    : YamlConfiguration.loadConfiguration(new InputStreamReader(
                    Session.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
            for (int i = 0; i < settings.length; i += 2) config.set((String) settings[i], settings[i + 1]);
            Files.createDirectories(file.toPath().getParent());
            config.save(file);
        }
        return new Session(dir, StandInServer.start(dir, List.of(classes()), true, standIns));
    }

    static Session start(Path dir, Object... settings) throws Exception {
        return start(dir, List.of(), settings);
    }

    /** As {@link #start(Path, Object...)}, adding to {@code log} what the start printed (enable log, banner). */
    static Session startLogged(Path dir, StringBuilder log, Object... settings) throws Exception {
        return startLogged(dir, List.of(), log, settings);
    }

    static Session startLogged(Path dir, List<String> standIns, StringBuilder log, Object... settings) throws Exception {
        java.io.PrintStream console = System.out;
        java.io.ByteArrayOutputStream copy = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(copy, true, StandardCharsets.UTF_8));
        try {
            return start(dir, standIns, settings);
        } finally {
            System.setOut(console);
            log.append(copy.toString(StandardCharsets.UTF_8));
            console.print(copy.toString(StandardCharsets.UTF_8));
        }
    }

    private static Path classes() throws URISyntaxException {
        return Path.of(ShadowOptimizerPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /** One console line; what it printed. */
    String run(String line) {
        return server.run(line);
    }

    /** A command run by a player who joined earlier. */
    String as(String player, String command) {
        return run(":as " + player + " " + command);
    }

    String ticks(int count) {
        return run(":tick " + count);
    }

    ShadowOptimizerPlugin plugin() {
        return (ShadowOptimizerPlugin) Bukkit.getPluginManager().getPlugin("ShadowOptimizer");
    }

    OptimizerCore core() {
        return plugin().core();
    }

    @Override
    public void close() {
        server.stop();
    }
}
