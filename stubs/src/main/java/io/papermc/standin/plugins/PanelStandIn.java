// Stand-in for the suite's panel plugin (loaded as "ShadowControl"): registers the SuiteControl
// service, answered from the plugins loaded here and a table of newest versions set from the console
// and kept in its data folder (newest.yml), so it is known at the next start. Not the panel.
package io.papermc.standin.plugins;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.control.api.SuiteControl;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class PanelStandIn extends JavaPlugin implements SuiteControl {

    private final Map<String, String> newest = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(table());
        for (String id : saved.getKeys(false)) newest.put(id, saved.getString(id));
        Bukkit.getServicesManager().register(SuiteControl.class, this, this, ServicePriority.Normal);
    }

    /** Sets the newest version known for a plugin id. */
    public void newest(String pluginId, String version) {
        newest.put(pluginId.toLowerCase(Locale.ROOT), version);
        YamlConfiguration saved = new YamlConfiguration();
        newest.forEach(saved::set);
        try {
            saved.save(table());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private File table() {
        return new File(getDataFolder(), "newest.yml");
    }

    @Override
    public boolean installed(String pluginId) {
        return find(pluginId) != null;
    }

    @Override
    public String versionOf(String pluginId) {
        Plugin plugin = find(pluginId);
        return plugin == null ? null : plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean updateAvailable(String pluginId) {
        String have = versionOf(pluginId);
        String latest = newest.get(pluginId.toLowerCase(Locale.ROOT));
        return have != null && latest != null && compare(latest, have) > 0;
    }

    private static Plugin find(String pluginId) {
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (plugin.getName().equalsIgnoreCase(pluginId)) return plugin;
        }
        return null;
    }

    /** Compares dotted versions number by number ("1.0.10" is newer than "1.0.9"). */
    private static int compare(String a, String b) {
        String[] left = a.split("\\D+");
        String[] right = b.split("\\D+");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int x = i < left.length && !left[i].isEmpty() ? Integer.parseInt(left[i]) : 0;
            int y = i < right.length && !right[i].isEmpty() ? Integer.parseInt(right[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }
}
