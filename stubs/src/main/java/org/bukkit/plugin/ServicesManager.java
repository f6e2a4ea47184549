// Stand-in for Paper's org.bukkit.plugin.ServicesManager: only the members the plugin calls.
package org.bukkit.plugin;

import java.util.List;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregisterAll(Plugin plugin);

    <T> T load(Class<T> service);

    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    List<RegisteredServiceProvider<?>> getRegistrations(Plugin plugin);
}
