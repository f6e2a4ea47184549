// Stand-in for Paper's org.bukkit.World: only the members the plugin calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;

/** A loaded world. */
public interface World {

    String getName();

    Environment getEnvironment();

    int getEntityCount();

    int getChunkCount();

    Chunk[] getLoadedChunks();

    Collection<Chunk> getForceLoadedChunks();

    boolean isChunkLoaded(int x, int z);

    Chunk getChunkAt(int x, int z);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z);

    List<Player> getPlayers();

    List<Entity> getEntities();

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z, Predicate<? super Entity> filter);

    <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> clazz, Location location, double radius);

    Entity spawnEntity(Location location, EntityType type, CreatureSpawnEvent.SpawnReason reason,
                       Consumer<? super Entity> function);

    Item dropItem(Location location, ItemStack item);

    Item dropItemNaturally(Location location, ItemStack item);

    int getHighestBlockYAt(int x, int z);

    Block getBlockAt(int x, int y, int z);

    /** The kind of world. */
    enum Environment {
        NORMAL, NETHER, THE_END, CUSTOM
    }
}
