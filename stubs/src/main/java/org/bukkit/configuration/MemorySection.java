// Stand-in for Paper's org.bukkit.configuration.MemorySection: values in insertion order, '.'-separated
// paths, typed getters that fall back to the default on a missing or wrong-typed value.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** The root section: only a {@link Configuration} may call this. */
    protected MemorySection() {
        if (!(this instanceof Configuration configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.root = configuration;
        this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.root = parent.getRoot();
        this.fullPath = join(parent.getCurrentPath(), path);
    }

    private static String join(String base, String key) {
        return base == null || base.isEmpty() ? key : base + "." + key;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        // Own keys go in before the defaults' keys, so the order differs from Bukkit, which lists
        // the default keys first and then adds the section's own.
        collectKeys(keys, "", deep);
        ConfigurationSection defaults = defaultSection();
        if (defaults != null) {
            keys.addAll(defaults.getKeys(deep));
        }
        return keys;
    }

    private void collectKeys(Set<String> keys, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(prefix + entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection child) {
                child.collectKeys(keys, prefix + entry.getKey() + ".", true);
            }
        }
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        // Own values come first and defaults only fill gaps, while Bukkit puts the defaults in
        // first and then moves each own key to the end, so the values agree but their order does
        // not.
        collectValues(values, "", deep);
        ConfigurationSection defaults = defaultSection();
        if (defaults != null) {
            for (Map.Entry<String, Object> entry : defaults.getValues(deep).entrySet()) {
                values.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
        return values;
    }

    private void collectValues(Map<String, Object> values, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            values.put(prefix + entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection child) {
                child.collectValues(values, prefix + entry.getKey() + ".", true);
            }
        }
    }

    /** The defaults' section at this path, only while the root copies defaults. */
    private ConfigurationSection defaultSection() {
        if (root == null || !root.options().copyDefaults() || root.getDefaults() == null) {
            return null;
        }
        Configuration defaults = root.getDefaults();
        return fullPath.isEmpty() ? defaults : defaults.getConfigurationSection(fullPath);
    }

    private Object getDefault(String path) {
        Configuration defaults = root == null ? null : root.getDefaults();
        return defaults == null ? null : defaults.get(join(fullPath, path));
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        if (root != null && root.options().copyDefaults()) {
            return contains(path);
        }
        return get(path, null) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            if (!(section.map.get(path.substring(start, dot)) instanceof MemorySection child)) {
                return def;
            }
            section = child;
            start = dot + 1;
        }
        Object value = section.map.get(path.substring(start));
        return value == null ? def : value;
    }

    /**
     * An empty path stores the value under the key "" here, where Bukkit throws
     * IllegalArgumentException, and a Map or section value is copied into a new child section,
     * whereas Bukkit stores the value itself.
     */
    @Override
    public void set(String path, Object value) {
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            String key = path.substring(start, dot);
            if (section.map.get(key) instanceof MemorySection child) {
                section = child;
            } else {
                if (value == null) {
                    return;
                }
                MemorySection child = new MemorySection(section, key);
                section.map.put(key, child);
                section = child;
            }
            start = dot + 1;
        }
        String key = path.substring(start);
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof ConfigurationSection other) {
            section.createSection(key, other.getValues(false));
        } else if (value instanceof Map<?, ?> values) {
            section.createSection(key, values);
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        if (dot != -1) {
            ConfigurationSection owner = getConfigurationSection(path.substring(0, dot));
            if (owner == null) {
                owner = createSection(path.substring(0, dot));
            }
            return owner.createSection(path.substring(dot + 1));
        }
        MemorySection child = new MemorySection(this, path);
        map.put(path, child);
        return child;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            String key = String.valueOf(entry.getKey());
            if (value instanceof ConfigurationSection other) {
                section.createSection(key, other.getValues(false));
            } else if (value instanceof Map<?, ?> nested) {
                section.createSection(key, nested);
            } else {
                section.set(key, value);
            }
        }
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number number ? number.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number number ? number.longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> list ? list : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> out = new ArrayList<>();
        if (list == null) {
            return out;
        }
        for (Object value : list) {
            if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) {
                out.add(String.valueOf(value));
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        // Only the defaults hold a section here: it is created in this configuration, as Bukkit does.
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public void addDefault(String path, Object value) {
        root.addDefault(join(fullPath, path), value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
