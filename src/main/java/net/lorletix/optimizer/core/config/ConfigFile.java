package net.lorletix.optimizer.core.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One YAML file read from disk. Every getter takes its caller's factory value: a missing path
 * gives it back quietly, while a value of the wrong type or outside the allowed range gives it back
 * and is recorded in {@link #problems()}, so a typo never stops a feature, it only resets a value.
 */
public final class ConfigFile {

    private final String id;
    private final File file;
    private final YamlConfiguration yaml;
    private final List<String> problems = new ArrayList<>();

    /**
     * Reads the file. One that cannot be read or does not parse is kept empty, so every getter
     * answers its default, and the error is recorded prefixed with the id.
     */
    public ConfigFile(String id, File file) {
        this.id = id;
        this.file = file;
        YamlConfiguration parsed = new YamlConfiguration();
        try {
            parsed.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException failed) {
            problems.add(id + ": cannot be read, so every value in it is the factory one ("
                    + String.valueOf(failed.getMessage()).replaceAll("\\s+", " ").trim() + ")");
            parsed = new YamlConfiguration();
        }
        this.yaml = parsed;
    }

    public boolean getBool(String path, boolean def) {
        Object value = yaml.get(path);
        if (value == null) return def;
        if (value instanceof Boolean b) return b;
        return replaced(path, value, "true or false", def);
    }

    public int getInt(String path, int def) {
        Object value = yaml.get(path);
        if (value == null) return def;
        Integer read = whole(value);
        return read != null ? read : replaced(path, value, "a whole number", def);
    }

    /** A whole number within min..max; anything else gives {@code def} back. */
    public int getInt(String path, int def, int min, int max) {
        Object value = yaml.get(path);
        if (value == null) return def;
        Integer read = whole(value);
        if (read != null && read >= min && read <= max) return read;
        return replaced(path, value, "a whole number from " + min + " to " + max, def);
    }

    /** A number within min..max; anything else gives {@code def} back. */
    public double getDouble(String path, double def, double min, double max) {
        Object value = yaml.get(path);
        if (value == null) return def;
        if (value instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max) return n.doubleValue();
        return replaced(path, value, "a number from " + shown(min) + " to " + shown(max), def);
    }

    /** Text; a number or true/false is taken as its text, a list or a section is not. */
    public String getString(String path, String def) {
        Object value = yaml.get(path);
        if (value == null) return def;
        if (value instanceof String || value instanceof Number || value instanceof Boolean) return value.toString();
        return replaced(path, value, "a text", def);
    }

    /** The list's entries as text; empty when the path is absent or holds no list. */
    public List<String> getStringList(String path) {
        Object value = yaml.get(path);
        if (value == null) return new ArrayList<>();
        if (value instanceof List<?>) return yaml.getStringList(path);
        return replaced(path, value, "a list", new ArrayList<>());
    }

    /** A material by its name; {@code def} when the name is unknown. */
    public Material getMaterial(String path, Material def) {
        Object value = yaml.get(path);
        if (value == null) return def;
        Material material = value instanceof String name ? Material.matchMaterial(name.trim()) : null;
        return material != null ? material : replaced(path, value, "a material name", def);
    }

    /** The section at {@code path}, or {@code null} when there is none. */
    public ConfigurationSection section(String path) {
        Object value = yaml.get(path);
        if (value == null) return null;
        if (value instanceof ConfigurationSection section) return section;
        return replaced(path, value, "a section of settings", null);
    }

    public boolean contains(String path) {
        return yaml.contains(path);
    }

    /**
     * Records a value a caller found unusable for its own reasons, as one line naming the file, the
     * path, the value and what was expected.
     */
    public void report(String path, Object value, String expected) {
        record(path + " is " + shown(value) + ", expected " + expected + ".");
    }

    /** This file's problems, in the order they were found. */
    public List<String> problems() {
        return problems;
    }

    private <T> T replaced(String path, Object value, String expected, T def) {
        record(path + " is " + shown(value) + ", expected " + expected
                + (def == null ? "" : "; the factory value " + shown(def) + " is used") + ".");
        return def;
    }

    /**
     * Adds a problem once: some paths are read by two services (diagnostics.max-chunks), and the
     * owner should see each mistake once. A file has no plugin at hand, so the warning goes to
     * the server logger with the file's path, which names the plugin folder.
     */
    private void record(String detail) {
        String line = id + ": " + detail;
        if (problems.contains(line)) return;
        problems.add(line);
        Bukkit.getLogger().warning(file.getPath() + ": " + detail);
    }

    /** 5 and 5.0 are whole numbers within int range; 5.5 and "5" are not. */
    private static Integer whole(Object value) {
        if (!(value instanceof Number n)) return null;
        double d = n.doubleValue();
        return d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE ? n.intValue() : null;
    }

    private static String shown(Object value) {
        if (value instanceof String s) return "'" + s + "'";
        if (value instanceof Double d && d == Math.rint(d) && !d.isInfinite()) return String.valueOf(d.longValue());
        if (value instanceof ConfigurationSection) return "a section";
        if (value instanceof List<?> list) return "the list " + list;
        return String.valueOf(value);
    }
}
