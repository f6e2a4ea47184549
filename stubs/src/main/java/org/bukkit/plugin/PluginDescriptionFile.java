// Stand-in for Paper's org.bukkit.plugin.PluginDescriptionFile: name and version of a plugin.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

public final class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;

    /**
     * Drops main, unlike Paper, whose getMain returns it.
     */
    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
