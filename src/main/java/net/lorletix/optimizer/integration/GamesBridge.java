package net.lorletix.optimizer.integration;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.lorletix.optimizer.OptimizerCore;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Ponte OPCIONAL con ShadowGames: por inversion de la API, sin dependencia dura.
 *
 * <p>Dice en que mundos hay una partida en curso, para que la limpieza no actue
 * en ellos mientras dure la partida.
 *
 * <p>Contrato por inversion de la API: la dependencia a la interfaz
 * net.lorletix.games.api.ShadowGamesAPI no existe en compilacion. Todo llega por
 * reflexion. Con ShadowGames ausente esta ponte queda inerte.
 *
 * <p>Blindaje: si los metodos no encajan, el puente se desactiva, loguea una vez
 * y deja de leer hasta la siguiente deteccion.
 */
public final class GamesBridge {

    /** Interfaz resuelta por reflexion: el optimizer no la importa al compilar. */
    private static final String API = "net.lorletix.games.api.ShadowGamesAPI";

    private final OptimizerCore core;

    /** La ShadowGamesAPI registrada, o null si ShadowGames no esta. */
    private Object api;
    /** api.matches(): la coleccion de partidas. */
    private Method matches;
    /** Si ya se logueo la presencia, para no repetir en cada deteccion. */
    private boolean announced;
    private String status = "absent";

    public GamesBridge(OptimizerCore core) {
        this.core = core;
    }

    /** Intenta enganchar ShadowGames. Se puede repetir. */
    public void detect() {
        // Both are cleared first so a detection that fails part way leaves available() false.
        api = null;
        matches = null;
        try {
            // This local Class hides the api field, which is why the field writes below go through
            // this.
            Class<?> api = Class.forName(API);
            RegisteredServiceProvider<?> reg = Bukkit.getServicesManager().getRegistration(api);
            if (reg == null || reg.getProvider() == null) {
                this.status = "absent";
                return;
            }
            this.api = reg.getProvider();
            // Looked up on the provider's runtime class, not on the interface, which is not on the
            // classpath.
            this.matches = this.api.getClass().getMethod("matches");
            this.status = "ShadowGames";
            if (!announced) {
                announced = true;
                core.logger().info(
                        "ShadowGames found: during a match cleanup stops by itself in the worlds involved.");
            }
        } catch (Throwable none) {
            this.api = null;
            this.status = "absent";
        }
    }

    /** @return true si hay API y metodos listos para consultar. */
    public boolean available() {
        // Both are checked because a failed read in worldsInMatch clears only api and leaves
        // matches set.
        return api != null && matches != null;
    }

    public String status() {
        return status;
    }

    /**
     * @return nombres de mundo donde hay una partida en curso ahora mismo.
     * Coleccion vacia si no hay ShadowGames, falla la consulta o nadie esta jugando.
     */
    public Set<String> worldsInMatch() {
        // Ordered set: a world shared by several matches appears once, in the order first seen.
        Set<String> worlds = new LinkedHashSet<>();
        if (!available()) return worlds;
        try {
            Object coleccion = matches.invoke(api);
            // An answer that is not iterable gives an empty set without switching the bridge off.
            if (!(coleccion instanceof Iterable<?> listado)) return worlds;
            for (Object match : listado) {
                if (match == null) continue;
                // Solo las partidas ya en curso.
                Object enJuego = match.getClass().getMethod("inProgress").invoke(match);
                // A missing inProgress() throws and switches the whole bridge off; a non-Boolean
                // answer only skips the match.
                if (!(enJuego instanceof Boolean b) || !b) continue;

                // El mundo de la arena sale de world(); si no se puede leer se
                // cae al respaldo.
                String arenaWorld = arenaWorldOf(match);
                if (arenaWorld != null) {
                    worlds.add(arenaWorld);
                } else {
                    // Respaldo: los mundos donde estan ahora los participantes.
                    Object partes = match.getClass().getMethod("participants").invoke(match);
                    if (partes instanceof Iterable<?> ids) {
                        for (Object id : ids) {
                            if (id instanceof UUID uuid) {
                                Player p = Bukkit.getPlayer(uuid);
                                // Offline participants are skipped; the world is where each player
                                // stands now, not necessarily the arena.
                                if (p != null) worlds.add(p.getWorld().getName());
                            }
                        }
                    }
                }
            }
        } catch (Throwable cambio) {
            // API que no reconocemos: se desactiva y deja de leer.
            this.api = null;
            // After this, available() stays false until detect() runs again, so the warning below
            // is logged once per failure; worlds found before the error are still returned.
            this.status = "API changed";
            core.logger().warning("[games] the ShadowGames API is not answering as expected ("
                    + cambio.getClass().getSimpleName()
                    + "): cleanup will no longer stop by itself during a match.");
        }
        return worlds;
    }

    /**
     * Lee el nombre del mundo de juego de un Match via world(). null si no es un
     * texto no vacio o el metodo no existe, para caer al respaldo.
     */
    private static String arenaWorldOf(Object match) {
        try {
            Object arena = match.getClass().getMethod("world").invoke(match);
            if (!(arena instanceof String t) || t.isBlank()) return null;
            return t;
        } catch (Throwable ningunArena) {
            return null;
        }
    }
}
