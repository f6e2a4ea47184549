// Stand-in for Paper's org.bukkit.plugin.Plugin: only the members the plugin and bStats call.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

public interface Plugin extends LifecycleEventOwner {
    File getDataFolder();

    PluginDescriptionFile getDescription();

    @Override
    PluginMeta getPluginMeta();

    InputStream getResource(String filename);

    boolean isEnabled();

    void onEnable();

    void onDisable();

    Logger getLogger();

    String getName();

    LifecycleEventManager<Plugin> getLifecycleManager();
}
