package net.lorletix.optimizer.core.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Brings the server owner's copy of each shipped file in line with the running jar: retired
 * settings are removed, moved ones carried to their new path, missing ones added with the jar's
 * default, and values still at an earlier release's default raised to today's. The owner's own
 * values are never touched otherwise. Every change is logged and listed in PORTING.txt.
 */
public final class ConfigPorter {

    /** Lists the earlier releases whose defaults the jar keeps, oldest first, one a line. */
    static final String HISTORY_INDEX = "port-history/versions.txt";

    private final File dataFolder;
    private final String pluginName;
    private final String version;
    private final Map<String, String> moved;
    private final Map<String, String> retired;
    private final Set<String> neverAdded;
    private final Consumer<String> log;

    /** Report lines per file, in the order the files were ported. */
    private final Map<String, List<String>> changes = new LinkedHashMap<>();

    /**
     * @param moved      settings moved to another path, old path to new
     * @param retired    settings a release removed, each with the note the report gives for it
     * @param neverAdded paths (and everything under them) never added back once the owner removed them
     * @param log        takes one line per change
     */
    public ConfigPorter(File dataFolder, String pluginName, String version, Map<String, String> moved,
                        Map<String, String> retired, Set<String> neverAdded, Consumer<String> log) {
        this.dataFolder = dataFolder;
        this.pluginName = pluginName;
        this.version = version;
        this.moved = moved;
        this.retired = retired;
        this.neverAdded = neverAdded;
        this.log = log;
    }

    /**
     * The defaults earlier releases shipped for {@code resource}, oldest first, as the jar keeps
     * them under {@code port-history/<version>/<resource>}; empty when the jar keeps none.
     */
    public static List<String> history(Function<String, String> reader, String resource) {
        List<String> texts = new ArrayList<>();
        String index = reader.apply(HISTORY_INDEX);
        if (index == null) return texts;
        for (String line : index.split("\\R")) {
            String text = line.isBlank() ? null : reader.apply("port-history/" + line.trim() + "/" + resource);
            if (text != null) texts.add(text);
        }
        return texts;
    }

    /**
     * Reconciles the owner's copy of one shipped file with the jar's text and rewrites it only if
     * something changed. A missing copy, a missing jar default or a copy that does not parse is
     * left alone (the last is reported when the file loads).
     */
    public void port(String resource, String bundledText, List<String> history) throws IOException {
        File file = new File(dataFolder, resource);
        if (bundledText == null || !file.isFile()) return;
        YamlConfiguration owner = new YamlConfiguration();
        YamlConfiguration defaults = new YamlConfiguration();
        try {
            owner.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            defaults.loadFromString(bundledText);
        } catch (InvalidConfigurationException unreadable) {
            return;
        }
        List<String> lines = new ArrayList<>();
        List<String> logged = new ArrayList<>();

        for (Map.Entry<String, String> entry : retired.entrySet()) {
            if (!owner.contains(entry.getKey())) continue;
            Object value = owner.get(entry.getKey());
            owner.set(entry.getKey(), null);
            String what = "removed " + entry.getKey() + was(value);
            lines.add(what + ": " + entry.getValue());
            logged.add(what + " (retired, see PORTING.txt)");
        }

        for (Map.Entry<String, String> entry : moved.entrySet()) {
            String from = entry.getKey(), to = entry.getValue();
            if (!owner.contains(from)) continue;
            Object value = owner.get(from);
            owner.set(from, null);
            // The value only moves when the owner has not set the new path already.
            boolean taken = owner.contains(to);
            if (!taken) owner.set(to, value);
            String what = taken
                    ? "removed " + from + was(value) + ": it moved to " + to + ", which was already set"
                    : "moved " + from + " to " + to;
            lines.add(what);
            logged.add(what);
        }

        List<YamlConfiguration> earlier = new ArrayList<>();
        for (String text : history) {
            YamlConfiguration old = new YamlConfiguration();
            try {
                old.loadFromString(text);
                earlier.add(old);
            } catch (InvalidConfigurationException ignored) {
                // An unreadable earlier default only means fewer values are recognised as old defaults.
            }
        }

        for (String path : defaults.getKeys(true)) {
            // Settings are the values and the empty sections; a section with keys is walked through them.
            boolean section = defaults.isConfigurationSection(path);
            if (section && !defaults.getConfigurationSection(path).getKeys(false).isEmpty()) continue;
            Object today = defaults.get(path);
            String what = null;
            if (!owner.contains(path)) {
                if (neverAdded(path)) continue;
                if (section) owner.createSection(path);
                else owner.set(path, today);
                what = "added " + path + (section ? " (empty)" : " with the default " + plain(today));
            } else if (!section && !Objects.equals(owner.get(path), today)) {
                Object current = owner.get(path);
                for (YamlConfiguration old : earlier) {
                    if (old.isConfigurationSection(path) || !Objects.equals(current, old.get(path))) continue;
                    owner.set(path, today);
                    what = "updated " + path + " from " + plain(current) + " to " + plain(today)
                            + ", the new default (the old value was the default of an earlier release)";
                    break;
                }
            }
            if (what != null) {
                lines.add(what);
                logged.add(what);
            }
        }

        if (lines.isEmpty()) return;
        Files.writeString(file.toPath(), owner.saveToString(), StandardCharsets.UTF_8);
        changes.put(resource, lines);
        for (String line : logged) log.accept(resource + ": " + line);
    }

    /**
     * Writes PORTING.txt into the data folder, listing per file what this load changed; writes
     * nothing when nothing changed, so the last report stays until the next change.
     */
    public void writeReport() throws IOException {
        if (changes.isEmpty()) return;
        StringBuilder out = new StringBuilder();
        out.append(pluginName).append(' ').append(version)
                .append(" updated your configuration files to this version. Your other values were kept.\n");
        for (Map.Entry<String, List<String>> file : changes.entrySet()) {
            out.append('\n').append(file.getKey()).append(":\n");
            for (String line : file.getValue()) out.append("  - ").append(line).append('\n');
        }
        Files.writeString(new File(dataFolder, "PORTING.txt").toPath(), out.toString(), StandardCharsets.UTF_8);
    }

    private boolean neverAdded(String path) {
        for (String kept : neverAdded) {
            if (path.equals(kept) || path.startsWith(kept + ".")) return true;
        }
        return false;
    }

    /** " (was X)" for a value, nothing for a whole section. */
    private static String was(Object value) {
        return value instanceof ConfigurationSection ? "" : " (was " + plain(value) + ")";
    }

    private static String plain(Object value) {
        return value instanceof String s ? "'" + s + "'" : String.valueOf(value);
    }
}
