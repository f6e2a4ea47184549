/*
 * Reads one YAML language file into a flat map of dot-separated keys to Entry records. Both public
 * constructors hand a name and parsed YAML to the private one. It takes the tag from meta.locale
 * or the file name, then the display name and Locale, and flattens the tree recursively. A section
 * holding text or lines becomes one rich entry, a YAML list becomes a multiline entry, and any
 * other non-null scalar becomes a plain chat entry.
 */
package net.lorletix.optimizer.core.text;

import java.io.File;
import java.io.Reader;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One locale parsed from a YAML language file.
 *
 * <p>Nested paths flatten to dot keys ({@code rule.fired}). A {@code meta} block, if
 * present, declares the locale tag and display name; the file name supplies the tag
 * when it is absent.</p>
 */
public final class LangFile {

    /** A parsed message: text plus the optional channel, sound, cooldown and lines from the rich form. */
    public record Entry(String text, String channel, String sound,
                        float volume, float pitch, long cooldownMillis, List<String> lines) {

        /**
         * Plain entries use CHAT, no sound, volume and pitch 1, no cooldown and null lines.
         */
        static Entry of(String text) {
            return new Entry(text, "CHAT", null, 1f, 1f, 0L, null);
        }

        /**
         * Only list-based or rich entries with a non-empty lines list count as multiline.
         */
        public boolean multiline() {
            return lines != null && !lines.isEmpty();
        }
    }

    private final String tag;
    private final String displayName;
    private final Locale locale;
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public LangFile(File file) {
        this(file.getName(), YamlConfiguration.loadConfiguration(file));
    }

    public LangFile(String name, Reader reader) {
        this(name, YamlConfiguration.loadConfiguration(reader));
    }

    private LangFile(String name, YamlConfiguration yaml) {
        // For example, "en_US.yml" gives the tag "en_US"; a name without ".yml" is used whole.
        String fallbackTag = name.endsWith(".yml") ? name.substring(0, name.length() - 4) : name;
        this.tag = yaml.getString("meta.locale", fallbackTag);
        this.displayName = yaml.getString("meta.name", tag);
        this.locale = toLocale(tag);
        flatten(yaml, "");
    }

    private void flatten(ConfigurationSection section, String path) {
        for (String key : section.getKeys(false)) {
            // The meta and config-version keys are skipped only at the root, so a nested key with
            // either name is still read.
            if (path.isEmpty() && (key.equals("meta") || key.equals("config-version"))) {
                continue;
            }
            String full = path.isEmpty() ? key : path + "." + key;
            Object value = section.get(key);
            if (value instanceof ConfigurationSection child) {
                // A section containing text or lines is a leaf message; any other section recurses
                // with its full path as prefix, so rule → fired becomes "rule.fired".
                if (child.contains("text") || child.contains("lines")) {
                    entries.put(full, richEntry(child));
                } else {
                    flatten(child, full);
                }
            } else if (value instanceof List<?> list) {
                // Each element goes through String.valueOf, so numbers in a list become text
                // lines.
                List<String> lines = list.stream().map(String::valueOf).toList();
                entries.put(full, new Entry(String.join("\n", lines), "CHAT", null, 1f, 1f, 0L, lines));
            } else if (value != null) {
                // Null values add nothing; numbers and booleans are stored as their string form.
                entries.put(full, Entry.of(String.valueOf(value)));
            }
        }
    }

    private Entry richEntry(ConfigurationSection section) {
        // A missing cooldown parses "0", and a null result from TimeUtil.parse is stored as 0 ms.
        Duration cooldown = TimeUtil.parse(section.getString("cooldown", "0"));
        List<String> lines = section.contains("lines") ? section.getStringList("lines") : null;
        // An explicit text wins; otherwise the lines joined form the text.
        String text = section.getString("text", lines == null ? "" : String.join("\n", lines));
        return new Entry(
                text,
                section.getString("channel", "CHAT"),
                section.getString("sound"),
                (float) section.getDouble("volume", 1.0),
                (float) section.getDouble("pitch", 1.0),
                cooldown == null ? 0L : cooldown.toMillis(),
                lines);
    }

    private static Locale toLocale(String tag) {
        // "en_US" or "en-US" gives Locale.of("en", "US"), "de" gives Locale.of("de"), and parts
        // after the second are ignored.
        String[] parts = tag.split("[_-]");
        return parts.length >= 2 ? Locale.of(parts[0], parts[1]) : Locale.of(parts[0]);
    }

    public String tag() {
        return tag;
    }

    public String displayName() {
        return displayName;
    }

    public Locale locale() {
        return locale;
    }

    public Entry get(String key) {
        return entries.get(key);
    }

    /**
     * Iteration follows YAML key order because entries is a LinkedHashMap.
     */
    public Map<String, Entry> entries() {
        return entries;
    }

    public int size() {
        return entries.size();
    }

    /** The language code of a tag, so {@code en_US} and {@code en_GB} can be siblings. */
    public static String languageOf(String tag) {
        if (tag == null) {
            return "";
        }
        // An underscore is looked for before a hyphen, so "pt-BR" gives "pt" and a tag with
        // neither is returned whole.
        int cut = tag.indexOf('_');
        if (cut < 0) {
            cut = tag.indexOf('-');
        }
        return cut < 0 ? tag : tag.substring(0, cut);
    }
}
