package net.lorletix.optimizer.integration;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lorletix.optimizer.OptimizerCore;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;

/**
 * Puente con ShadowEssentials: el plugin ancla de la suite.
 *
 * <p>Si ShadowEssentials esta activo, el optimizer se anuncia a su registro de
 * la suite. Sin el hub, el optimizer funciona igual.
 *
 * <p>Contrato por inversion de la API: la dependencia de ShadowEssentials no
 * existe en compilacion. Todo llega por reflexion; si la forma del registro
 * cambia, queda en el log y el optimizer sigue trabajando.
 */
public final class SuiteBridge implements Listener {

    /** Plugins de la suite, en el formato de nombre de plugin.yml. */
    private static final String[] SUITE = {
            "ShadowEssentials", "ShadowControl", "ShadowEconomy", "ShadowPermissions", "ShadowRegions",
            "ShadowSkyBlock", "ShadowCrazyChest", "ShadowBattlePass", "ShadowCommand", "ShadowGames",
            "ShadowSpawners"
    };

    /**
     * Binary name of a nested class: Class.forName needs the $ form.
     */
    private static final String INFO = "net.lorletix.essentials.api.suite.SuiteRegistry$PluginInfo";

    private final OptimizerCore core;
    private boolean announced;
    private String status = "absent";

    public SuiteBridge(OptimizerCore core) {
        this.core = core;
    }

    public void attach() {
        Plugin hub = Bukkit.getPluginManager().getPlugin("ShadowEssentials");
        // A hub that is installed but not enabled is treated as absent.
        if (hub == null || !hub.isEnabled()) {
            status = "ShadowEssentials absent";
            return;
        }
        announceToHub(hub);
    }

    private void announceToHub(Plugin hub) {
        // Announced once per hub lifetime; onPluginDisable resets the flag so a re-enabled hub is
        // announced again.
        if (announced) return;
        try {
            ClassLoader cl = hub.getClass().getClassLoader();
            Object hubCore = hub.getClass().getMethod("core").invoke(hub);
            Object registry = hubCore.getClass().getMethod("suite").invoke(hubCore);
            // Loaded through the hub's class loader without running static initialisers.
            Class<?> infoClass = Class.forName(INFO, false, cl);
            Object builder = infoClass.getMethod("builder", String.class).invoke(null, "shadowoptimizer");
            // Every builder step is looked up on the first builder's class, so each step must
            // return that same type.
            Class<?> builderClass = builder.getClass();
            builder = builderClass.getMethod("displayName", String.class).invoke(builder, "ShadowOptimizer");
            builder = builderClass.getMethod("version", String.class).invoke(builder, core.version());
            builder = builderClass.getMethod("apiVersion", int.class).invoke(builder, 1);
            Object info = builderClass.getMethod("build").invoke(builder);
            Method announce = registry.getClass().getMethod("announce", infoClass);
            announce.invoke(registry, info);
            // Set only after announce succeeds: a failed attempt is retried on the next attach().
            announced = true;
            status = "announced to ShadowEssentials";
        } catch (Throwable e) {
            status = "hook failed: " + e.getClass().getSimpleName();
            core.logger().fine("Suite: announcing to the hub failed (" + e.getClass().getSimpleName() + ").");
        }
    }

    public String status() {
        return status;
    }

    /** Que plugins de la suite estan corriendo en este server. */
    public Map<String, Boolean> installed() {
        Map<String, Boolean> map = new LinkedHashMap<>();
        // LinkedHashMap keeps the SUITE order, which describe() then follows.
        for (String name : SUITE) map.put(name, running(Bukkit.getPluginManager().getPlugin(name)));
        return map;
    }

    /**
     * Plugins con licencia: estar activos no basta, solo cuentan como corriendo
     * si registraron algun servicio en el ServicesManager.
     */
    private static final Set<String> LICENSED = Set.of(
            "ShadowSpawners", "ShadowMinions", "ShadowLogin", "ShadowBlocker",
            "ShadowGames", "ShadowCustomizer", "ShadowBattlePass",
            "ShadowOneBlock", "ShadowAcidIsland");

    private static boolean running(Plugin plugin) {
        if (plugin == null || !plugin.isEnabled()) return false;
        // Enabled plugins outside LICENSED count as running; licensed ones also need at least one
        // service registered by that plugin.
        if (!LICENSED.contains(plugin.getName())) return true;
        return !Bukkit.getServicesManager().getRegistrations(plugin).isEmpty();
    }

    /** Resumen corto de los plugins de la suite que estan corriendo. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Boolean> e : installed().entrySet()) {
            if (!e.getValue()) continue;
            if (out.length() > 0) out.append(", ");
            // For example ShadowBattlePass is shown as BattlePass.
            out.append(e.getKey().replace("Shadow", ""));
        }
        return out.length() == 0 ? "none" : out.toString();
    }

    // ==================== Watchers ====================
    // Al activarse o apagarse un plugin integrado se repite su deteccion.

    @EventHandler
    public void onPluginEnable(PluginEnableEvent e) {
        // The sampler below is told about every plugin enabled, not only suite ones; disabling a
        // plugin does not tell it.
        String name = e.getPlugin().getName();
        // Plugin names are matched exactly, as written in plugin.yml.
        switch (name) {
            case "ShadowEssentials" -> attach();
            case "ShadowControl" -> core.control().detect();
            case "ShadowRegions", "WorldGuard" -> core.regions().detect();
            case "ShadowGames" -> core.games().detect();
            default -> { }
        }
        // Avisa al muestreador de que la lista de plugins cambio.
        core.diagnostics().sampler().pluginsChanged();
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent e) {
        String name = e.getPlugin().getName();
        // The event comes while the plugin is still enabled with its services registered, so the
        // detection runs on the next tick, once it is gone.
        switch (name) {
            case "ShadowControl" -> core.scheduler().global(core.control()::detect);
            case "ShadowRegions", "WorldGuard" -> core.scheduler().global(core.regions()::detect);
            case "ShadowGames" -> core.scheduler().global(core.games()::detect);
            // Disabling the hub only resets the flag and status; nothing is sent to it.
            case "ShadowEssentials" -> { announced = false; status = "ShadowEssentials absent"; }
            default -> { }
        }
    }
}
