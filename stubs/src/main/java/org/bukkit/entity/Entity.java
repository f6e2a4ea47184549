// Stand-in for Paper's org.bukkit.entity.Entity: only the members the plugin calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;

/** Anything that moves around in a world. */
public interface Entity extends Metadatable, PersistentDataHolder {

    EntityType getType();

    int getEntityId();

    UUID getUniqueId();

    World getWorld();

    Location getLocation();

    boolean teleport(Location location);

    CompletableFuture<Boolean> teleportAsync(Location location);

    boolean isValid();

    void remove();

    int getTicksLived();

    void setTicksLived(int ticks);

    Component customName();

    void customName(Component name);

    void setCustomNameVisible(boolean visible);

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);

    boolean isInsideVehicle();

    List<Entity> getPassengers();

    EntityScheduler getScheduler();
}
