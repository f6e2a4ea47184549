// Stand-in for Paper's world implementation: loaded chunks, entities, placed blocks and tiles on a flat surface.
package io.papermc.standin.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The ground is flat: the top block is at y 64 (grass over stone, netherrack in the nether, end stone in the
 * end), bedrock at -64, air above. Placed blocks override it.
 */
public final class StandInWorld implements World {
    static final int SURFACE = 64;

    private final String name;
    private final Environment environment;
    private final Map<Long, StandInChunk> chunks = new LinkedHashMap<>();
    private final List<StandInEntity> entities = new CopyOnWriteArrayList<>();
    private final Map<List<Integer>, Material> blocks = new LinkedHashMap<>();
    private final Map<List<Integer>, StandInBlockState> tiles = new LinkedHashMap<>();

    StandInWorld(String name, Environment environment, int radius) {
        this.name = name;
        this.environment = environment;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) getChunkAt(x, z);
        }
    }

    private static long key(int x, int z) {
        return (long) x << 32 ^ (z & 0xffffffffL);
    }

    // ------------------------------------------------------------------ identity and chunks

    @Override
    public String getName() { return name; }

    @Override
    public Environment getEnvironment() { return environment; }

    @Override
    public int getEntityCount() { return entities.size(); }

    @Override
    public synchronized int getChunkCount() { return chunks.size(); }

    @Override
    public synchronized Chunk[] getLoadedChunks() { return chunks.values().toArray(new Chunk[0]); }

    /**
     * Always empty in this stub, since it keeps no force-loaded state; Paper returns the chunks
     * that are force loaded.
     */
    @Override
    public Collection<Chunk> getForceLoadedChunks() { return List.of(); }

    @Override
    public synchronized boolean isChunkLoaded(int x, int z) { return chunks.containsKey(key(x, z)); }

    /** Loads the chunk when it is not loaded yet. */
    @Override
    public synchronized Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(key(x, z), k -> new StandInChunk(this, x, z));
    }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        // The future is already complete when it is returned, where Paper may complete it on a
        // later tick.
        return CompletableFuture.completedFuture(getChunkAt(x, z));
    }

    // ------------------------------------------------------------------ entities

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (StandInEntity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    @Override
    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    List<StandInEntity> entitiesIn(int chunkX, int chunkZ) {
        List<StandInEntity> out = new ArrayList<>();
        for (StandInEntity e : entities) if (e.inChunk(chunkX, chunkZ)) out.add(e);
        return out;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z,
                                                Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (StandInEntity e : entities) {
            Location l = e.getLocation();
            // Each entity counts here by its location alone; Paper tests whether the entity's
            // bounding box overlaps the box, so a large entity just outside the range is found
            // there but not here.
            if (Math.abs(l.getX() - at.getX()) <= x && Math.abs(l.getY() - at.getY()) <= y
                    && Math.abs(l.getZ() - at.getZ()) <= z && (filter == null || filter.test(e))) out.add(e);
        }
        return out;
    }

    @Override
    public <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> clazz, Location location,
                                                                    double radius) {
        List<T> out = new ArrayList<>();
        for (Entity e : getNearbyEntities(location, radius, radius, radius, clazz::isInstance)) out.add(clazz.cast(e));
        return out;
    }

    /** The function runs before the spawn event; a cancelled spawn returns an entity that is not valid. */
    @Override
    public Entity spawnEntity(Location location, EntityType type, CreatureSpawnEvent.SpawnReason reason,
                              Consumer<? super Entity> function) {
        StandInEntity entity = Mobs.create(type, location);
        if (function != null) function.accept(entity);
        spawn(entity, reason);
        return entity;
    }

    /** Fires the spawn event for the entity and adds it unless cancelled. */
    boolean spawn(StandInEntity entity, CreatureSpawnEvent.SpawnReason reason) {
        EntitySpawnEvent event = entity instanceof StandInItem item ? new ItemSpawnEvent(item)
                : entity instanceof LivingEntity living ? new CreatureSpawnEvent(living, reason)
                : new EntitySpawnEvent(entity);
        Game.call(event);
        String why = entity instanceof Item ? "" : " (" + reason + ")";
        if (event.isCancelled()) {
            Game.out("spawn " + Game.label(entity) + " at " + Game.where(entity.getLocation()) + why + ": cancelled");
            return false;
        }
        addEntity(entity);
        Game.out("spawned " + Game.label(entity) + " at " + Game.where(entity.getLocation()) + why);
        return true;
    }

    void addEntity(StandInEntity entity) {
        if (!entities.contains(entity)) entities.add(entity);
        entity.added();
        getChunkAt(entity.getLocation().getBlockX() >> 4, entity.getLocation().getBlockZ() >> 4);
    }

    void removeEntity(StandInEntity entity) {
        entities.remove(entity);
    }

    void tick() {
        for (StandInEntity entity : entities) if (entity.isValid()) entity.tick();
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        StandInItem entity = new StandInItem(location, item, 10);
        spawn(entity, CreatureSpawnEvent.SpawnReason.CUSTOM);
        return entity;
    }

    /** Drops at the location itself: the stand-in does not scatter drops. */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        return dropItem(location, item);
    }

    // ------------------------------------------------------------------ blocks

    private Material ground(int y) {
        if (y > SURFACE || y < -64) return Material.AIR;
        if (y == -64) return Material.BEDROCK;
        return switch (environment) {
            case NETHER -> Material.NETHERRACK;
            case THE_END -> Material.END_STONE;
            default -> y == SURFACE ? Material.GRASS_BLOCK : Material.STONE;
        };
    }

    synchronized Material typeAt(int x, int y, int z) {
        Material placed = blocks.get(List.of(x, y, z));
        return placed != null ? placed : ground(y);
    }

    /** Sets a block; hoppers, chests and spawners get their tile entity, anything else loses it. */
    synchronized void setType(int x, int y, int z, Material type) {
        List<Integer> at = List.of(x, y, z);
        blocks.put(at, type);
        StandInBlock block = new StandInBlock(this, x, y, z);
        // Paper also gives tile entities to other block types such as furnaces, signs and barrels;
        // in this stub every type but these three gets none.
        StandInBlockState tile = switch (type) {
            case HOPPER -> new StandInHopper(block);
            case CHEST -> new StandInChest(block);
            case SPAWNER -> new StandInSpawner(block);
            default -> null;
        };
        if (tile == null) tiles.remove(at); else tiles.put(at, tile);
    }

    synchronized StandInBlockState tileAt(int x, int y, int z) {
        return tiles.get(List.of(x, y, z));
    }

    synchronized List<StandInBlockState> tilesIn(int chunkX, int chunkZ) {
        List<StandInBlockState> out = new ArrayList<>();
        for (StandInBlockState tile : tiles.values()) {
            if (tile.getX() >> 4 == chunkX && tile.getZ() >> 4 == chunkZ) out.add(tile);
        }
        return out;
    }

    synchronized List<StandInBlockState> tiles() {
        return new ArrayList<>(tiles.values());
    }

    @Override
    public synchronized int getHighestBlockYAt(int x, int z) {
        int top = SURFACE;
        for (List<Integer> at : blocks.keySet()) {
            if (at.get(0) == x && at.get(2) == z && at.get(1) > top && !blocks.get(at).isAir()) top = at.get(1);
        }
        while (top > -64 && typeAt(x, top, z).isAir()) top--;
        return top;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public String toString() {
        return "StandInWorld{" + name + "}";
    }
}
