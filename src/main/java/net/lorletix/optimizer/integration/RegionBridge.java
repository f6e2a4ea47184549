package net.lorletix.optimizer.integration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.optimizer.OptimizerCore;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Ponte con el sistema de regiones de la suite (ShadowRegions), con caida a
 * WorldGuard para quienes lo tengan.
 *
 * <p>Las reglas por region del config.yml juegan con los identificadores de
 * region. Esta ponte responde "en que regiones esta este punto" contra el
 * sistema que haya, o devuelve una lista vacia si no hay ninguno.
 *
 * <p>Contrato por inversion de la API, con dos puntas:
 * <ul>
 *   <li>ShadowRegions (RegionProvider o ShadowRegionsAPI), con un metodo que
 *       recibe una Location y devuelve las regiones que cubren el punto;</li>
 *   <li>WorldGuard, consultando las regiones aplicables al punto con su RegionQuery.</li>
 * </ul>
 */
public final class RegionBridge {

    /** APIs de región candidatas de la suite, en orden de preferencia. */
    private static final String[] SHADOW_API = {
            "net.lorletix.regions.api.RegionProvider",
            "net.lorletix.regions.api.ShadowRegionsAPI",
    };

    private final OptimizerCore core;

    /** La API de ShadowRegions, o null si no hay. Su metodo por punto se llama por reflexion. */
    private Object shadow;
    private Method shadowRegionsAt;
    /** El plugin WorldGuard, o null si no hay. */
    private Object worldGuard;
    /** No spamear el log. */
    private boolean warned;

    private String status = "absent";

    public RegionBridge(OptimizerCore core) {
        this.core = core;
    }

    /** Engancha el sistema de regiones disponible. Se puede repetir. */
    public void detect() {
        // shadowRegionsAt is not cleared, but it is only used while shadow is non-null.
        shadow = null;
        worldGuard = null;

        // ShadowRegions primero.
        for (String name : SHADOW_API) {
            // The first registered provider exposing a matching method wins; later names are tried
            // only when one is missing or lacks the method.
            try {
                Class<?> api = Class.forName(name);
                RegisteredServiceProvider<?> reg = Bukkit.getServicesManager().getRegistration(api);
                if (reg == null || reg.getProvider() == null) continue;
                shadow = reg.getProvider();
                // El metodo se busca entre varios nombres posibles.
                shadowRegionsAt = findRegionsAt(shadow.getClass());
                // A provider without any candidate method is dropped rather than kept half-wired.
                if (shadowRegionsAt == null) {
                    shadow = null;
                    continue;
                }
                status = "ShadowRegions";
                return;
            } catch (Throwable siguiente) {
                // probar el siguiente nombre
            }
        }

        // WorldGuard: basta con que el plugin este activo. Si la lectura por
        // reflexion falla, regionsAt deja de usarlo.
        Plugin wg = Bukkit.getPluginManager().getPlugin("WorldGuard");
        // WorldGuard is hooked only when no ShadowRegions provider fitted, since the loop returns
        // on success.
        if (wg != null && wg.isEnabled()) {
            worldGuard = wg;
            status = "WorldGuard";
            return;
        }

        status = "absent";
    }

    /** Descubre el método que devuelve las regiones de un punto, por nombre probable. */
    private Method findRegionsAt(Class<?> api) {
        // Order matters: the first name with a public method taking exactly a Location is used.
        for (String candidate : new String[]{"regionsAt", "regionsAtLocation", "getRegionsAt", "regionIdsAt"}) {
            try {
                return api.getMethod(candidate, Location.class);
            } catch (NoSuchMethodException probando) {
                // siguiente candidato
            }
        }
        return null;
    }

    /** @return true si hay un sistema de regiones contra el cual consultar. */
    public boolean available() {
        return shadow != null || worldGuard != null;
    }

    public String status() {
        return status;
    }

    /** @return la lista de identificadores de region en el punto, nunca nula y VACIA sin sistema. */
    public List<String> regionsAt(Location location) {
        List<String> ids = new ArrayList<>(2);
        // A null location gives an empty list without reaching the warning below.
        if (location == null) return ids;

        if (shadow != null) {
            try {
                // An empty answer from ShadowRegions is returned as is; WorldGuard is not asked as
                // a second opinion.
                collect(shadowRegionsAt.invoke(shadow, location), ids);
                return ids;
            } catch (Throwable broken) {
                // API rota o retirada: se cae a la siguiente punta y no se vuelve
                // a preguntar por esta.
                shadow = null;
            }
        }
        // worldGuard is only set when ShadowRegions was not hooked, so after a ShadowRegions
        // failure this branch is skipped until detect() runs again.
        if (worldGuard != null) {
            try {
                for (String id : worldGuardRegions(location)) ids.add(id);
                return ids;
            } catch (Throwable broken) {
                worldGuard = null;
            }
        }
        // warned is never reset, not even by detect(), so this line appears at most once per
        // bridge; it is also reached when a hooked system has just failed.
        if (!warned) {
            warned = true;
            core.logger().info("[regions] no region plugin found: the per-region rules written in config.yml " +
                    "will never fire. Install ShadowRegions to use them.");
        }
        return ids;
    }

    /** Junta en ids lo que devolvio ShadowRegions: coleccion o valor suelto. */
    private void collect(Object answer, List<String> ids) {
        if (answer == null) return;
        if (answer instanceof Iterable<?> many) {
            for (Object region : many) if (region != null) ids.add(idOf(region));
        } else {
            ids.add(idOf(answer));
        }
    }

    /** Identificador desde un String o desde un objeto-region con su accesor de nombre. */
    private String idOf(Object region) {
        // Every id is lower-cased with Locale.ROOT, so the result does not depend on the server
        // locale.
        if (region instanceof String s) return s.toLowerCase(Locale.ROOT);
        // The first accessor returning non-null wins; toString() is the last resort.
        for (String method : new String[]{"id", "getId", "name", "getName"}) {
            try {
                Object value = region.getClass().getMethod(method).invoke(region);
                if (value != null) return String.valueOf(value).toLowerCase(Locale.ROOT);
            } catch (Throwable probando) {
                // siguiente accesor
            }
        }
        return String.valueOf(region).toLowerCase(Locale.ROOT);
    }

    /** Pide a WorldGuard, via RegionQuery, los identificadores de las regiones que cubren el punto. */
    private List<String> worldGuardRegions(Location loc) throws Exception {
        List<String> ids = new ArrayList<>(2);
        // WorldGuard and WorldEdit classes are loaded through WorldGuard's own class loader, since
        // the optimizer does not see them.
        ClassLoader cl = worldGuard.getClass().getClassLoader();

        Class<?> wgClass = Class.forName("com.sk89q.worldguard.WorldGuard", true, cl);
        Object wg = wgClass.getMethod("getInstance").invoke(null);
        Object platform = wgClass.getMethod("getPlatform").invoke(wg);
        Object container = platform.getClass().getMethod("getRegionContainer").invoke(platform);
        Object query = container.getClass().getMethod("createQuery").invoke(container);

        // La consulta pide una Location de WorldEdit: se adapta la de Bukkit.
        Class<?> adapter = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter", true, cl);
        Object weLoc = adapter.getMethod("adapt", Location.class).invoke(null, loc);

        Class<?> weLocClass = Class.forName("com.sk89q.worldedit.util.Location", true, cl);
        Object set = query.getClass().getMethod("getApplicableRegions", weLocClass).invoke(query, weLoc);
        // Any step that does not fit throws to regionsAt, which then stops using WorldGuard.
        for (Object region : (Iterable<?>) set) {
            Object id = region.getClass().getMethod("getId").invoke(region);
            ids.add(String.valueOf(id).toLowerCase(Locale.ROOT));
        }
        return ids;
    }
}
