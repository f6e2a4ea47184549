// Stand-in for Paper's org.bukkit.plugin.RegisteredServiceProvider: one registered service.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> implements Comparable<RegisteredServiceProvider<?>> {
    private final Plugin plugin;
    private final T provider;
    private final ServicePriority priority;

    /**
     * Drops service, unlike Paper, whose getService returns it.
     */
    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.plugin = plugin;
        this.provider = provider;
        this.priority = priority;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public T getProvider() {
        return provider;
    }

    /** Highest priority first. */
    @Override
    public int compareTo(RegisteredServiceProvider<?> other) {
        return other.priority.compareTo(priority);
    }
}
