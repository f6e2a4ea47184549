// Stand-in server part: Paper's plugin manager. Loads plugins (plugin.yml in a jar or classes folder, a class
// loader per plugin that also sees the other plugins' classes), enables and disables them, and is the event bus.
package io.papermc.standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class StandInPluginManager implements PluginManager {
    private record Registration(Listener listener, Plugin plugin, Method method, Class<?> type,
                                EventPriority priority, boolean ignoreCancelled) {
    }

    private final StandInServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Registration>> byEvent = new ConcurrentHashMap<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    // ---- plugins ----------------------------------------------------------------------------

    /** Reads plugin.yml from a jar or a classes folder and creates the plugin (not yet enabled). */
    JavaPlugin load(Path path) throws Exception {
        Path source = path.toAbsolutePath();
        String yml;
        if (Files.isDirectory(source)) {
            yml = Files.readString(source.resolve("plugin.yml"), StandardCharsets.UTF_8);
        } else {
            try (JarFile jar = new JarFile(source.toFile()); InputStream in = jar.getInputStream(jar.getEntry("plugin.yml"))) {
                yml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        Map<?, ?> description = new Yaml(new SafeConstructor(new LoaderOptions())).load(yml);
        // Only name, version, main and each permission's default are read from plugin.yml, whereas
        // Bukkit also acts on keys such as depend, softdepend, loadbefore and commands.
        String name = String.valueOf(description.get("name"));
        String version = String.valueOf(description.get("version"));
        if (description.get("permissions") instanceof Map<?, ?> permissions) {
            for (Map.Entry<?, ?> permission : permissions.entrySet()) {
                // Only the default of each permission is kept, whereas Bukkit also registers the
                // permission's children so that they follow the parent's grant.
                if (permission.getValue() instanceof Map<?, ?> details && details.get("default") != null) {
                    permissionDefaults.put(String.valueOf(permission.getKey()).toLowerCase(Locale.ROOT),
                            String.valueOf(details.get("default")).toLowerCase(Locale.ROOT));
                }
            }
        }
        PluginClassLoader loader = new PluginClassLoader(source.toUri().toURL(), StandInServer.class.getClassLoader(), loaders);
        loaders.add(loader);
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.standInInit(name, version, dataFolder(name), loader);
        add(plugin);
        plugin.getLogger().info("Loading server plugin " + plugin.getDescription().getFullName());
        return plugin;
    }

    File dataFolder(String name) {
        return server.dir().resolve("plugins").resolve(name).toFile();
    }

    synchronized void add(JavaPlugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
    }

    synchronized List<JavaPlugin> list() {
        return new ArrayList<>(plugins.values());
    }

    void enable(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        plugin.standInSetEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable failure) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), failure);
            disable(plugin);
            return;
        }
        callEvent(new PluginEnableEvent(plugin));
    }

    void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        callEvent(new PluginDisableEvent(plugin));
        plugin.standInSetEnabled(false);
        try {
            plugin.onDisable();
        } catch (Throwable failure) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), failure);
        }
        server.scheduler().cancel(plugin);
        server.getServicesManager().unregisterAll(plugin);
        unregister(plugin);
        server.commands().unregister(plugin);
    }

    /** plugin.yml `default:` of a permission (true, false, op, not op); an undeclared permission is for ops. */
    boolean permissionDefault(String permission, boolean op) {
        String value = permissionDefaults.get(permission.toLowerCase(Locale.ROOT));
        if (value == null) {
            return op;
        }
        return switch (value) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op", "isnotop", "!admin", "notadmin" -> !op;
            // An unknown value counts as op here, whereas Bukkit rejects a permission whose
            // default it cannot parse. Bukkit also reads !operator and notoperator as not op, but
            // here those values reach this branch.
            default -> op;
        };
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    // ---- events -----------------------------------------------------------------------------

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe("Attempted to register an invalid EventHandler method signature \"" + method
                        + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            registrations.add(new Registration(listener, plugin, method, method.getParameterTypes()[0],
                    handler.priority(), handler.ignoreCancelled()));
        }
        byEvent.clear();
    }

    public void unregister(Listener listener) {
        registrations.removeIf(registration -> registration.listener() == listener);
        byEvent.clear();
    }

    public void unregister(Plugin plugin) {
        registrations.removeIf(registration -> registration.plugin() == plugin);
        byEvent.clear();
    }

    /** Runs the handlers synchronously, LOWEST to MONITOR; one that throws is logged and the others still run. */
    @Override
    public void callEvent(Event event) {
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        // Here a handler gets every event whose class is its parameter type or a subclass of it.
        // Bukkit instead files a handler under the HandlerList of the nearest class that declares
        // getHandlerList, and it refuses event types that have none.
        List<Registration> handlers = byEvent.computeIfAbsent(event.getClass(), type -> registrations.stream()
                .filter(registration -> registration.type().isAssignableFrom(type))
                .sorted(Comparator.comparing(Registration::priority))
                .toList());
        for (Registration registration : handlers) {
            if (!registration.plugin().isEnabled()
                    || registration.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (Throwable failure) {
                Throwable cause = failure instanceof InvocationTargetException wrapped ? wrapped.getCause() : failure;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.plugin().getDescription().getFullName(), cause);
            }
        }
    }

    /** A plugin's class loader: server classes first, then the plugin's own, then the other plugins' classes. */
    private static final class PluginClassLoader extends URLClassLoader {
        static {
            ClassLoader.registerAsParallelCapable();
        }

        private final List<PluginClassLoader> loaders;

        PluginClassLoader(URL url, ClassLoader parent, List<PluginClassLoader> loaders) {
            super(new URL[] {url}, parent);
            this.loaders = loaders;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException missing) {
                for (PluginClassLoader other : loaders) {
                    Class<?> found = other == this ? null : other.findOwn(name);
                    if (found != null) {
                        return found;
                    }
                }
                throw missing;
            }
        }

        Class<?> findOwn(String name) {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) {
                    return loaded;
                }
                try {
                    return super.findClass(name);
                } catch (ClassNotFoundException missing) {
                    return null;
                }
            }
        }
    }
}
