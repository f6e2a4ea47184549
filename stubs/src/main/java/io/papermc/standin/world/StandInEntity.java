// Stand-in for Paper's entity implementation: position, identity, name, tags, data and validity.
package io.papermc.standin.world;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.standin.StandInEntityScheduler;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataContainer;

/** An entity is valid from being added to a world until it is removed or dies. */
public abstract class StandInEntity implements Entity {
    private final int id;
    private final UUID uuid;
    private final EntityType type;
    private StandInWorld world;
    private double x, y, z;
    private float yaw, pitch;
    private boolean added;
    private boolean removed;
    protected boolean dead;
    private int ticksLived;
    private Component customName;
    private boolean customNameVisible;
    private final Set<String> tags = new LinkedHashSet<>();
    private final StandInDataContainer data = new StandInDataContainer();
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private EntityScheduler scheduler;

    protected StandInEntity(EntityType type, Location at, UUID uuid) {
        this.id = Game.nextEntityId();
        this.uuid = uuid == null ? UUID.randomUUID() : uuid;
        this.type = type;
        move(at);
    }

    private void move(Location at) {
        world = (StandInWorld) at.getWorld();
        x = at.getX();
        y = at.getY();
        z = at.getZ();
        yaw = at.getYaw();
        pitch = at.getPitch();
    }

    /** Called by the world once the entity is in it. */
    void added() {
        added = true;
    }

    /** Work done once per tick while the entity is in a world. */
    void tick() {
        ticksLived++;
    }

    @Override
    public EntityType getType() { return type; }

    @Override
    public int getEntityId() { return id; }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public World getWorld() { return world; }

    StandInWorld world() { return world; }

    @Override
    public Location getLocation() { return new Location(world, x, y, z, yaw, pitch); }

    /** Whether the entity stands in this chunk. */
    boolean inChunk(int chunkX, int chunkZ) {
        return ((int) Math.floor(x) >> 4) == chunkX && ((int) Math.floor(z) >> 4) == chunkZ;
    }

    @Override
    public boolean teleport(Location location) {
        // Unlike Paper, this does not refuse an entity carrying passengers, and it does not
        // dismount one riding a vehicle.
        if (location == null || location.getWorld() == null || !isValid()) return false;
        StandInWorld from = world;
        move(location);
        if (from != world) {
            from.removeEntity(this);
            world.addEntity(this);
        }
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location) {
        // Completes at once with the plain teleport's result; Paper may complete it later, after
        // chunks load.
        return CompletableFuture.completedFuture(teleport(location));
    }

    @Override
    public boolean isValid() { return added && !removed && !dead; }

    @Override
    public void remove() {
        if (removed) return;
        removed = true;
        if (vehicle != null) ((StandInEntity) vehicle).passengers.remove(this);
        for (Entity passenger : passengers) ((StandInEntity) passenger).vehicle = null;
        passengers.clear();
        world.removeEntity(this);
    }

    @Override
    public int getTicksLived() { return ticksLived; }

    @Override
    public void setTicksLived(int ticks) {
        if (ticks < 1) throw new IllegalArgumentException("Age value must be greater than 0");
        ticksLived = ticks;
    }

    @Override
    public Component customName() { return customName; }

    @Override
    public void customName(Component name) { customName = name; }

    @Override
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }

    @Override
    public Set<String> getScoreboardTags() { return tags; }

    @Override
    public boolean addScoreboardTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    @Override
    public boolean isInsideVehicle() { return vehicle != null; }

    @Override
    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    /**
     * Always false here, whatever metadata was set; Paper reports the values it stores.
     */
    @Override
    public boolean hasMetadata(String key) { return false; }

    @Override
    public synchronized EntityScheduler getScheduler() {
        if (scheduler == null) scheduler = new StandInEntityScheduler(this);
        return scheduler;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{#" + id + " " + type + "}";
    }
}
