// Stand-in for the suite's games plugin (loaded as "ShadowGames"): registers the ShadowGamesAPI
// service with the matches started and stopped from the console. Not the games plugin.
package io.papermc.standin.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.games.api.ShadowGamesAPI;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class GamesStandIn extends JavaPlugin implements ShadowGamesAPI {

    private final Map<String, Match> matches = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        Bukkit.getServicesManager().register(ShadowGamesAPI.class, this, this, ServicePriority.Normal);
    }

    public void start(String id, String world, List<UUID> participants) {
        matches.put(id, new Match(id, world, List.copyOf(participants), true));
    }

    public boolean stop(String id) {
        return matches.remove(id) != null;
    }

    @Override
    public List<Match> matches() {
        return new ArrayList<>(matches.values());
    }
}
