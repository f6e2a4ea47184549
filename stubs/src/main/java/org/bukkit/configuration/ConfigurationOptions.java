// Stand-in for Paper's org.bukkit.configuration.ConfigurationOptions: only copyDefaults.
package org.bukkit.configuration;

public class ConfigurationOptions {
    private boolean copyDefaults;

    /**
     * The argument is dropped, unlike Bukkit, which keeps it for configuration().
     */
    protected ConfigurationOptions(Configuration configuration) {
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
