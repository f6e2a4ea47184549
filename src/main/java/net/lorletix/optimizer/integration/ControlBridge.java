package net.lorletix.optimizer.integration;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.api.HealthSnapshot;
import net.lorletix.optimizer.core.config.ConfigFile;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Ponte con ShadowControl, el panel de la suite.
 *
 * <p>Consulta a ShadowControl si un plugin esta instalado, su version y si hay
 * actualizaciones, y publica la salud del servidor en health.yml cada
 * publish-seconds mientras publish-health este activo.
 *
 * <p>Contrato por inversion de la API: ShadowOptimizer no depende de ShadowControl
 * ni su jar entra en el classpath. Los metodos se resuelven por reflexion.
 */
public final class ControlBridge {

    private static final String API = "net.lorletix.control.api.SuiteControl";

    private final OptimizerCore core;

    private Object suite;
    private Method installed;
    private Method versionOf;
    private Method updateAvailable;

    private String status = "absent";
    private boolean announced;

    /** Publicar la salud al panel. Sale del config (integrations.shadowcontrol). */
    private volatile boolean publishHealth = true;
    /** Intervalo de publicaci√≥n, en segundos entre 5 y 3600. */
    private volatile int publishSeconds = 30;
    /** Rueda de publicaci√≥n, en hilo async. Null si la publicaci√≥n esta apagada. */
    private ScheduledTask publisher;
    private int publisherSeconds = -1;

    public ControlBridge(OptimizerCore core) {
        this.core = core;
    }

    public void start() {
        // El config va primero: reschedule depende de los valores leidos.
        readConfig();
        detect();
        reschedule();
    }

    /**
     * Lee de nuevo el config y ajusta la rueda al intervalo que haya quedado.
     * Una rueda que siga siendo del mismo intervalo se deja correr.
     */
    public void reload() {
        readConfig();
        reschedule();
    }

    /** Lee el bloque integrations.shadowcontrol del config, con valores acotados. */
    private void readConfig() {
        ConfigFile main = core.configs().main();
        if (main == null) return;
        publishHealth = main.getBool("integrations.shadowcontrol.publish-health", true);
        // El intervalo queda acotado entre 5 y 3600 segundos via ConfigFile.getInt.
        publishSeconds = main.getInt("integrations.shadowcontrol.publish-seconds", 30, 5, 3600);
    }

    /**
     * Abre o cierra la rueda de publicaci√≥n segun el estado pedido por el config.
     * Idempotente: si la rueda ya existe y el intervalo no ha cambiado no toca
     * nada, y si debe desaparecer la cancela y deja el campo a null.
     */
    private synchronized void reschedule() {
        int wanted = publishHealth ? publishSeconds : 0;

        if (publisher != null && wanted == publisherSeconds) return;

        if (publisher != null) {
            publisher.cancel();
            publisher = null;
        }
        publisherSeconds = wanted;
        if (wanted <= 0) return;

        long interval = wanted * 1000L;
        publisher = core.scheduler().asyncTimer(this::publish, interval, interval);
    }

    /** Intenta localizar ShadowControl en el ServicesManager. Se puede repetir. */
    public void detect() {
        suite = null;
        try {
            Class<?> api = Class.forName(API);
            RegisteredServiceProvider<?> reg = Bukkit.getServicesManager().getRegistration(api);
            if (reg == null || reg.getProvider() == null) {
                status = "absent";
                return;
            }
            suite = reg.getProvider();
            installed = suite.getClass().getMethod("installed", String.class);
            versionOf = suite.getClass().getMethod("versionOf", String.class);
            updateAvailable = suite.getClass().getMethod("updateAvailable", String.class);
            status = "ShadowControl";
            if (!announced) {
                announced = true;
                core.logger().info("ShadowControl found: the server health is published for the panel.");
            }
        } catch (Throwable none) {
            suite = null;
            status = "absent";
        }
    }

    /** @return true si ShadowControl esta cargado y presta servicio. */
    public boolean available() {
        return suite != null;
    }

    /** @return el estado de la integracion. */
    public String status() {
        return status;
    }

    /**
     * @param pluginId identificador del plugin
     * @return true si esta instalado.
     */
    public boolean installed(String pluginId) {
        if (suite == null) return false;
        try {
            return Boolean.TRUE.equals(installed.invoke(suite, pluginId));
        } catch (Throwable e) {
            suite = null;
            return false;
        }
    }

    /** @return version conocida de un plugin de la suite, o null. */
    public String versionOf(String pluginId) {
        if (suite == null) return null;
        try {
            Object v = versionOf.invoke(suite, pluginId);
            return v == null ? null : String.valueOf(v);
        } catch (Throwable e) {
            suite = null;
            return null;
        }
    }

    /** @return true si hay una versi√≥n nueva conocida para el plugin. */
    public boolean updateAvailable(String pluginId) {
        if (suite == null) return false;
        try {
            return Boolean.TRUE.equals(updateAvailable.invoke(suite, pluginId));
        } catch (Throwable e) {
            suite = null;
            return false;
        }
    }

    // ==================== Publicaci√≥n de la salud ====================

    /**
     * Escribe la salud del servidor en health.yml, dentro de la carpeta de datos
     * del plugin. La llama la rueda cada publish-seconds, fuera del hilo
     * principal; cualquier error queda en el log.
     */
    private void publish() {
        try {
            HealthSnapshot s = core.health();
            YamlConfiguration y = new YamlConfiguration();

            // Cabecera leible: health.yml debe entenderse sin tener este codigo delante.
            y.options().setHeader(List.of(
                    "This server's health, written by ShadowOptimizer.",
                    "",
                    "It is here for the ShadowControl panel and for anyone who wants to read",
                    "it from outside. The 'line' key is already a line ready to show;",
                    "'headline' says what it depends on. The rest is for whoever wants to",
                    "draw something.",
                    "Rewritten in full every " + publishSeconds + " seconds: do not edit it",
                    "by hand, your changes would last half a minute.",
                    "To switch it off: integrations.shadowcontrol.publish-health: false"));

            // Marca de tiempo en milisegundos.
            y.set("updated", System.currentTimeMillis());
            y.set("server", core.serverId());
            y.set("tps.now", round(s.tps()));
            y.set("tps.1m", round(s.tps1m()));
            y.set("tps.5m", round(s.tps5m()));
            y.set("tps.15m", round(s.tps15m()));
            y.set("tps.worst-15m", round(s.worst15m()));
            y.set("mspt", round(s.mspt()));
            y.set("health", s.health());
            y.set("line", s.oneLine());
            y.set("players", s.players());
            y.set("entities", s.entities());
            y.set("chunks", s.chunks());
            y.set("panic", s.panic());
            y.set("headline", s.headline());
            y.set("top.chunks", s.topChunks());
            y.set("top.entities", s.topEntities());
            y.set("top.plugins", s.topPlugins());
            // Antiguedad del informe del que sale la foto.
            y.set("report-age-ms", s.reportAge());

            y.save(new File(core.configs().dataFolder(), "health.yml"));
        } catch (Throwable t) {
            // Un error se repetiria en cada vuelta de la rueda: queda a nivel FINE.
            core.logger().fine("Cannot write health.yml: " + t);
        }
    }

    /** Recorta a dos decimales: el archivo se lee de corrido y quince digitos no aportan. */
    private static double round(double v) {
        return Math.round(v * 100.0) / 100.0;
    }
}
