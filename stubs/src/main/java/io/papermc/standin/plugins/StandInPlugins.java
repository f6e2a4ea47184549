// Stand-in plugins the optimizer integrates with, bundled in the stand-in server and enabled on request
// (start option --with Name,Name or the console line ":plugin enable <Name>"), and their console lines.
package io.papermc.standin.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Supplier;

import io.papermc.standin.StandInServer;

import net.lorletix.essentials.api.suite.SuiteRegistry;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInPlugins {

    private static final Map<String, Supplier<JavaPlugin>> KNOWN = Map.of(
            "ShadowControl", PanelStandIn::new,
            "ShadowRegions", RegionsStandIn::new,
            "WorldGuard", WorldGuardStandIn::new,
            "ShadowGames", GamesStandIn::new,
            "ShadowEssentials", HubStandIn::new);

    private StandInPlugins() {
    }

    public static String help() {
        return String.join("\n",
                ":plugin enable|disable <" + String.join("|", new TreeSet<>(KNOWN.keySet())) + ">",
                ":panel newest <plugin id> <version>      newest version the panel stand-in knows (kept in its newest.yml)",
                ":region add <id> <world> <x1> <y1> <z1> <x2> <y2> <z2>   a cuboid region (region plugin and WorldGuard)",
                ":region remove <id>",
                ":match start <id> <world> [player...]    a match in progress (games stand-in)",
                ":match stop <id>",
                ":suite                                   what was announced to the hub stand-in");
    }

    /** Enables a known stand-in plugin by name; false when the name is not one of them. */
    public static boolean enable(String name) {
        for (Map.Entry<String, Supplier<JavaPlugin>> known : KNOWN.entrySet()) {
            if (known.getKey().equalsIgnoreCase(name)) {
                Plugin running = Bukkit.getPluginManager().getPlugin(known.getKey());
                if (running != null && running.isEnabled()) return true;
                StandInServer.get().enablePlugin(known.getValue().get(), known.getKey(), "1.0.0");
                return true;
            }
        }
        return false;
    }

    /** One console line after the ':'; false when the verb is not one of these. */
    public static boolean handle(String line) {
        String[] a = line.trim().split("\\s+");
        StandInServer server = StandInServer.get();
        switch (a[0]) {
            case "plugin" -> {
                if (a.length < 3) return usage();
                if (a[1].equals("enable")) {
                    if (!enable(a[2])) server.out("No stand-in plugin named " + a[2]);
                } else {
                    server.disablePlugin(a[2]);
                }
            }
            case "panel" -> {
                PanelStandIn panel = plugin("ShadowControl", PanelStandIn.class);
                if (panel == null || a.length < 4) return usage();
                panel.newest(a[2], a[3]);
                server.out("Panel: newest " + a[2] + " is " + a[3]);
            }
            case "region" -> {
                if (a.length >= 10 && a[1].equals("add")) {
                    Cuboids.define(a[2], a[3], d(a[4]), d(a[5]), d(a[6]), d(a[7]), d(a[8]), d(a[9]));
                    server.out("Region " + a[2] + " defined in " + a[3]);
                } else if (a.length >= 3 && a[1].equals("remove")) {
                    server.out(Cuboids.remove(a[2]) ? "Region " + a[2] + " removed" : "No region " + a[2]);
                } else {
                    return usage();
                }
            }
            case "match" -> {
                GamesStandIn games = plugin("ShadowGames", GamesStandIn.class);
                if (games == null || a.length < 3) return usage();
                if (a[1].equals("start") && a.length >= 4) {
                    List<UUID> players = new ArrayList<>();
                    for (int i = 4; i < a.length; i++) {
                        Player player = Bukkit.getPlayer(a[i]);
                        if (player != null) players.add(player.getUniqueId());
                    }
                    games.start(a[2], a[3], players);
                    server.out("Match " + a[2] + " in progress in " + a[3]);
                } else {
                    server.out(games.stop(a[2]) ? "Match " + a[2] + " stopped" : "No match " + a[2]);
                }
            }
            case "suite" -> {
                HubStandIn hub = plugin("ShadowEssentials", HubStandIn.class);
                if (hub == null) return usage();
                for (SuiteRegistry.PluginInfo info : hub.core().suite().announced()) {
                    server.out("Suite: " + info.id() + " " + info.displayName() + " " + info.version() + " api " + info.apiVersion());
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static boolean usage() {
        StandInServer.get().out("Usage (or the stand-in plugin is not enabled):\n" + help());
        return true;
    }

    private static <T> T plugin(String name, Class<T> type) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(name);
        return type.isInstance(plugin) && plugin.isEnabled() ? type.cast(plugin) : null;
    }

    private static double d(String value) {
        return Double.parseDouble(value);
    }
}
