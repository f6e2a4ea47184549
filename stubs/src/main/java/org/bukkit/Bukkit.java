// Stand-in for Paper's org.bukkit.Bukkit: static facade over the running io.papermc.standin.StandInServer.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.standin.StandInServer;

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

public final class Bukkit {
    private Bukkit() {
    }

    public static Server getServer() {
        return StandInServer.get();
    }

    public static String getName() {
        return getServer().getName();
    }

    public static String getVersion() {
        return getServer().getVersion();
    }

    public static String getMinecraftVersion() {
        return getServer().getMinecraftVersion();
    }

    public static boolean getOnlineMode() {
        return getServer().getOnlineMode();
    }

    public static int getPort() {
        return getServer().getPort();
    }

    public static int getViewDistance() {
        return getServer().getViewDistance();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return getServer().getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return getServer().getPlayer(id);
    }

    public static Player getPlayer(String name) {
        return getServer().getPlayer(name);
    }

    public static List<World> getWorlds() {
        return getServer().getWorlds();
    }

    public static World getWorld(String name) {
        return getServer().getWorld(name);
    }

    public static PluginManager getPluginManager() {
        return getServer().getPluginManager();
    }

    public static ServicesManager getServicesManager() {
        return getServer().getServicesManager();
    }

    public static BukkitScheduler getScheduler() {
        return getServer().getScheduler();
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return getServer().getGlobalRegionScheduler();
    }

    public static RegionScheduler getRegionScheduler() {
        return getServer().getRegionScheduler();
    }

    public static AsyncScheduler getAsyncScheduler() {
        return getServer().getAsyncScheduler();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return getServer().getConsoleSender();
    }

    /** The server's logger; with no server running, a plain JDK logger. */
    public static Logger getLogger() {
        Server server = StandInServer.get();
        // Paper's Bukkit.getLogger has no such fallback: it throws NullPointerException while no
        // server is set.
        return server == null ? Logger.getLogger("Minecraft") : server.getLogger();
    }

    public static int getCurrentTick() {
        return getServer().getCurrentTick();
    }

    public static double[] getTPS() {
        return getServer().getTPS();
    }

    public static double getAverageTickTime() {
        return getServer().getAverageTickTime();
    }

    public static boolean isPrimaryThread() {
        return getServer().isPrimaryThread();
    }

    public static boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ) {
        return getServer().isOwnedByCurrentRegion(world, chunkX, chunkZ);
    }

    public static boolean isOwnedByCurrentRegion(Entity entity) {
        return getServer().isOwnedByCurrentRegion(entity);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return getServer().createInventory(owner, size, title);
    }

    public static PlayerProfile createProfile(UUID uuid, String name) {
        return getServer().createProfile(uuid, name);
    }
}
