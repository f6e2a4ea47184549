package net.lorletix.optimizer.core.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.plugin.Plugin;

/**
 * Loads the shipped YAML files and any extra ones found in the scanned folders, keyed by their
 * path under the data folder (for example "lang/en_US.yml"). Failures are collected in problems()
 * instead of being thrown, so a bad file never stops the plugin from enabling.
 */
public final class ConfigService {

    /**
     * The shipped files. Only a seed list: {@link #SCANNED folders} are also read off disk, so a
     * language or menu dropped into the data folder by hand is picked up with no code change.
     */
    private static final String[] BUNDLED = {
            "config.yml",
            "lang/it_IT.yml",
            "lang/en_US.yml",
            "menus/main.yml",
            "menus/diagnostics.yml",
            "menus/chunk.yml",
            "menus/entities.yml",
            "menus/worlds.yml",
            "menus/plugins.yml",
            "menus/cleanup.yml",
            "menus/limits.yml",
            "menus/stacking.yml",
    };

    /** Folders whose contents are treated as locales / menus even when not listed above. */
    private static final String[] SCANNED = {"lang", "menus"};

    private final Plugin plugin;
    private final File dataFolder;
    private final Map<String, ConfigFile> files = new LinkedHashMap<>();
    private final List<String> problems = new ArrayList<>();

    public ConfigService(Plugin plugin) {
        this.plugin = plugin;
        this.dataFolder = plugin.getDataFolder();
    }

    /**
     * Extracts missing bundled files, reconciles them with the jar defaults (see {@link ConfigPorter}),
     * and (re)loads everything present on disk, including any locale the server owner dropped in.
     */
    public void load() {
        // Both are cleared so that a reload starts from nothing. Old ConfigFile instances are
        // dropped, and problems from the last load do not pile up.
        problems.clear();
        files.clear();

        // If the folder cannot be created, load returns with no files at all, so main() and get()
        // return null until a later load succeeds.
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            problems.add("Could not create the plugin data folder: " + dataFolder);
            return;
        }

        // The order is extract, then port, then read. Porting sees every shipped file on disk, and
        // the files loaded below already hold the ported values.
        for (String resource : BUNDLED) {
            extractIfMissing(resource);
        }

        portAll();

        // Shipped files go into the LinkedHashMap first, so iteration keeps the order of BUNDLED
        // and files found by scanning come after them.
        for (String resource : BUNDLED) {
            File file = new File(dataFolder, resource);
            if (file.exists()) {
                files.put(resource, new ConfigFile(resource, file));
            }
        }
        for (String folder : SCANNED) {
            loadFolder(folder);
        }
    }

    /**
     * Reconciles every shipped file with the defaults of the running jar, then writes the porting report.
     *
     * <p>Porting must never take the plugin down: a failure is recorded as a problem and the files
     * still load.
     */
    private void portAll() {
        // One porter handles every file, so the single report written below covers them all.
        ConfigPorter porter = new ConfigPorter(dataFolder, plugin.getName(), plugin.getPluginMeta().getVersion(),
                Map.of(), RETIRED_NOTES, Set.of(), line -> plugin.getLogger().info(line));
        for (String resource : BUNDLED) {
            // Each file has its own try block, so one failure does not keep the others from being
            // ported.
            try {
                porter.port(resource, readResource(resource), ConfigPorter.history(this::readResource, resource));
            } catch (IOException failed) {
                problems.add("Could not update " + resource + ": " + failed.getMessage());
            }
        }
        try {
            porter.writeReport();
        } catch (IOException failed) {
            problems.add("Could not write the PORTING file: " + failed.getMessage());
        }
    }

    /**
     * The settings a release removed, keyed by the path the server owner used to set and mapped to the
     * note the porting report gives for it.
     */
    static final Map<String, String> RETIRED_NOTES = Map.of(
            "cleanup.items.min-age-seconds",
            "Removed in 1.0.3: a cleanup pass now removes every item on the ground, however fresh, "
                    + "except the materials in cleanup.items.never-remove and items that carry another plugin's data. "
                    + "The countdown before the pass (cleanup.warning-seconds) is the warning. To keep a material, "
                    + "add it to cleanup.items.never-remove.",
            "cleanup.mobs.player-radius",
            "Removed in 1.0.3: a player nearby no longer saves a mob from the cleanup. "
                    + "To keep a type of mob, add it to cleanup.mobs.never-remove; "
                    + "to keep mobs out of the cleanup entirely, set cleanup.mobs.remove: false.",
            "cleanup.mobs.min-age-seconds",
            "Removed in 1.0.3: mobs no longer need a minimum age to be cleaned. "
                    + "To keep a type of mob, add it to cleanup.mobs.never-remove.",
            "cleanup.mobs.only-when-over-limit",
            "Removed in 1.0.3: the automatic cleanup now removes mobs in every world, not only in crowded ones. "
                    + "To keep mobs out of the cleanup, set cleanup.mobs.remove: false "
                    + "or list the types in cleanup.mobs.never-remove.",
            "cleanup.mobs.world-soft-limit",
            "Removed in 1.0.3 together with only-when-over-limit: the number of mobs in a world "
                    + "no longer decides whether they are cleaned.",
            "license",
            "Removed in 1.0.4: ShadowOptimizer is free in full and no longer contains any licence code, "
                    + "so everything about the licence is gone (this section, the license command and its messages, "
                    + "and license.yml). Nothing to do: every feature keeps working exactly as before. "
                    + "You can delete license.yml from the plugin folder.",
            "core.server-ip",
            "Removed in 1.0.4: only the licence used this address, and ShadowOptimizer no longer has a licence. "
                    + "Nothing to do.");

    private void loadFolder(String folder) {
        File dir = new File(dataFolder, folder);
        // The suffix check ignores case, so ".YML" also matches. listFiles returns null when the
        // folder is missing or is not a directory.
        File[] children = dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (children == null) return;
        for (File child : children) {
            String id = folder + "/" + child.getName();
            // computeIfAbsent keeps the instance already loaded from BUNDLED, so a shipped file
            // found again by the scan is not read twice.
            files.computeIfAbsent(id, key -> new ConfigFile(key, child));
        }
    }

    /** The bundled default for a shipped file, or {@code null} if it is missing or unreadable. */
    private String readResource(String name) {
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) return null;
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private void extractIfMissing(String name) {
        File target = new File(dataFolder, name);
        // An existing file is never overwritten, so the server owner's edits survive. Only missing
        // files are copied out of the jar.
        if (target.exists()) return;
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            problems.add("Could not create folder " + parent);
            return;
        }
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) {
                problems.add("Bundled resource missing from the jar: " + name);
                return;
            }
            // newOutputStream creates the file, or truncates it if it already exists.
            try (OutputStream out = Files.newOutputStream(target.toPath())) {
                in.transferTo(out);
            }
        } catch (IOException e) {
            problems.add("Could not write " + name + ": " + e.getMessage());
        }
    }

    /** The shipped language files. */
    public List<String> bundledLanguages() {
        // Only shipped languages are listed; a locale dropped into lang/ by hand is not included.
        List<String> out = new ArrayList<>();
        for (String name : BUNDLED) {
            if (name.startsWith("lang/")) out.add(name);
        }
        return out;
    }

    /** The jar's own copy of a shipped file. */
    public InputStream bundled(String name) {
        return plugin.getResource(name);
    }

    public ConfigFile main() {
        return get("config.yml");
    }

    public ConfigFile get(String id) {
        return files.get(id);
    }

    public ConfigFile menu(String name) {
        return files.get("menus/" + name + ".yml");
    }

    /**
     * The problems of the last load, then each file's own: a value a service read later and found
     * wrong is counted too. The next load() clears them.
     */
    public List<String> problems() {
        List<String> all = new ArrayList<>(problems);
        for (ConfigFile file : files.values()) {
            all.addAll(file.problems());
        }
        return all;
    }

    public File dataFolder() {
        return dataFolder;
    }

    /**
     * The result of mkdirs is ignored, so the returned folder may still not exist.
     */
    public File folder(String name) {
        File dir = new File(dataFolder, name);
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }
}
