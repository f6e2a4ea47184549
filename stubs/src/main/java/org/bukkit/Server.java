// Stand-in for Paper's org.bukkit.Server: only the members the plugin and bStats call.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    String getMinecraftVersion();

    boolean getOnlineMode();

    int getPort();

    int getViewDistance();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayer(String name);

    List<World> getWorlds();

    World getWorld(String name);

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    BukkitScheduler getScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    RegionScheduler getRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    ConsoleCommandSender getConsoleSender();

    Logger getLogger();

    int getCurrentTick();

    double[] getTPS();

    double getAverageTickTime();

    boolean isPrimaryThread();

    boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ);

    boolean isOwnedByCurrentRegion(Entity entity);

    Inventory createInventory(InventoryHolder owner, int size, Component title);

    PlayerProfile createProfile(UUID uuid, String name);
}
