// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: the base class of a plugin's main class.
// The stand-in server fills it in through standInInit before onEnable.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.standin.Lifecycle;
import io.papermc.standin.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private Lifecycle lifecycle;
    private volatile boolean enabled;

    protected JavaPlugin() {
    }

    /** Stand-in hook, called by the stand-in server once before the plugin is enabled. */
    public final void standInInit(String name, String version, File dataFolder, ClassLoader loader) {
        this.description = new PluginDescriptionFile(name, version, getClass().getName());
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = Log.create(name);
        this.lifecycle = new Lifecycle();
    }

    /** Stand-in hook: the server flips this around onEnable / onDisable. */
    public final void standInSetEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Stand-in hook: the lifecycle handlers this plugin registered. */
    public final Lifecycle standInLifecycle() {
        return lifecycle;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public PluginMeta getPluginMeta() {
        return description;
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public LifecycleEventManager<Plugin> getLifecycleManager() {
        return lifecycle;
    }

    /** A file bundled with the plugin, looked up in the plugin's own jar or folder first. */
    @Override
    public InputStream getResource(String filename) {
        URL url = loader instanceof URLClassLoader own ? own.findResource(filename) : null;
        if (url == null && loader != null) {
            url = loader.getResource(filename);
        }
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        return description == null ? getClass().getName() : description.getFullName();
    }
}
