package net.lorletix.optimizer.limits;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.core.config.ConfigFile;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Shulker;
import org.bukkit.entity.Slime;
import org.bukkit.entity.WaterMob;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;

/**
 * Caps on natural spawns, per chunk and per entity type, with defaults taken from
 * the entity's family.
 */
public final class SpawnCaps implements Listener {

    /**
     * Families. A preset gives one cap per family, applied to each entity type in
     * that family.
     */
    public enum Family {
        HOSTILE, ANIMAL, WATER, AMBIENT, OTHER
    }

    /**
     * A negative value for a family means no cap for it: capOf passes it through and
     * onCreatureSpawn skips any negative cap.
     */
    private record Preset(int hostile, int animal, int water, int ambient, int other) {
        int of(Family family) {
            return switch (family) {
                case HOSTILE -> hostile;
                case ANIMAL -> animal;
                case WATER -> water;
                case AMBIENT -> ambient;
                case OTHER -> other;
            };
        }
    }

    /** The built-in presets, from the most to the least permissive. */
    private static final Map<String, Preset> BUILT_IN = Map.of(
            "HIGH", new Preset(28, 24, 20, 14, 28),
            "NORMAL", new Preset(18, 16, 14, 10, 18),
            "MEDIUM", new Preset(12, 12, 10, 7, 12),
            "LOW", new Preset(7, 8, 6, 4, 7));

    private final OptimizerCore core;

    /**
     * Count cached by chunk.
     *
     * <p>{@code getEntities()} walks every entity of the chunk: the result is reused
     * for the spawns that follow until it is older than {@link #cacheMillis}.
     */
    private record Counts(Map<EntityType, Integer> perType, long at) {
    }

    /**
     * Keyed by chunkKey. Entries are never dropped one by one, only all together: on reload or
     * once the map passes 20000 entries.
     */
    private final ConcurrentHashMap<Long, Counts> cache = new ConcurrentHashMap<>();

    private volatile boolean enabled = true;
    private volatile String presetName = "NORMAL";
    private volatile Preset preset = BUILT_IN.get("NORMAL");

    /** Per-type overrides: take precedence over the family cap, -1 = always allow. */
    private volatile Map<EntityType, Integer> perType = new EnumMap<>(EntityType.class);

    /** Cache TTL, in milliseconds. */
    private volatile long cacheMillis = 1000;

    public SpawnCaps(OptimizerCore core) {
        this.core = core;
    }

    public void reload() {
        ConfigFile config = core.configs().main();
        if (config == null) {
            return;
        }

        enabled = config.getBool("spawn-caps.enabled", true);
        cacheMillis = config.getInt("spawn-caps.count-cache-ms", 1000, 100, 60000);

        String name = config.getString("spawn-caps.preset", "NORMAL");
        // A missing name becomes NORMAL. Trimming and upper-casing make " normal" match the
        // built-in one. The custom section is then looked up under the upper-cased name too.
        String chosen = name == null ? "NORMAL" : name.trim().toUpperCase(Locale.ROOT);
        Preset p = BUILT_IN.get(chosen);

        // Custom presets live under spawn-caps.presets.<name> and can be the
        // selected one.
        String base = "spawn-caps.presets." + chosen;
        // Taken when the named section writes a hostile key (which overrides a built-in of the
        // same name) or when the name is not built-in. Missing fields fall back to the built-in of
        // that name, else to NORMAL, and each value is read within -1..10000.
        if (config.contains(base + ".hostile") || p == null) {
            Preset custom = p == null ? BUILT_IN.get("NORMAL") : p;
            p = new Preset(
                    config.getInt(base + ".hostile", custom.hostile(), -1, 10000),
                    config.getInt(base + ".animal", custom.animal(), -1, 10000),
                    config.getInt(base + ".water", custom.water(), -1, 10000),
                    config.getInt(base + ".ambient", custom.ambient(), -1, 10000),
                    config.getInt(base + ".other", custom.other(), -1, 10000));

            // A section without a hostile key is not taken as a custom preset. An unknown name
            // then reports NORMAL.
            if (BUILT_IN.get(chosen) == null && !config.contains(base + ".hostile")) {
                core.logger().warning("spawn-caps.preset '" + name
                        + "' is neither a built-in preset (HIGH, NORMAL, MEDIUM, LOW) nor one written in spawn-caps.presets: using NORMAL.");
                chosen = "NORMAL";
            }
        }
        presetName = chosen;
        preset = p;

        // Overrides per entity.
        Map<EntityType, Integer> overrides = new EnumMap<>(EntityType.class);
        ConfigurationSection section = config.section("spawn-caps.per-type");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                try {
                    // Anything below -1 becomes -1, meaning no cap. Keys are upper-cased, so
                    // "zombie" and "ZOMBIE" hit the same type, and the later one wins.
                    overrides.put(EntityType.valueOf(key.trim().toUpperCase(Locale.ROOT)),
                            Math.max(-1, section.getInt(key)));
                } catch (IllegalArgumentException unknown) {
                    core.logger().warning("spawn-caps.per-type: '" + key + "' is not an entity type, ignored.");
                }
            }
        }
        // The map is filled first and then swapped in whole, so capOf never sees it half built.
        perType = overrides;

        // Drops counts taken under the old cache TTL, so every chunk recounts on its next spawn.
        cache.clear();
    }

    public boolean enabled() {
        return enabled;
    }

    public String presetName() {
        return presetName;
    }

    /** The cap in force for this entity type, a negative value meaning no cap. */
    public int capOf(EntityType type) {
        // An override wins even over a family cap. An override of 0 cancels every natural spawn of
        // that type, since present >= 0 always holds.
        Integer exact = perType.get(type);
        if (exact != null) {
            return exact;
        }
        return preset.of(familyOf(type));
    }

    /** The family an entity falls into, derived from its Java class. */
    static Family familyOf(EntityType type) {
        Class<? extends Entity> cls = type.getEntityClass();
        if (cls == null) {
            return Family.OTHER;
        }
        // Tested before the other families, so a class matching both this and a later test counts
        // as hostile.
        if (Monster.class.isAssignableFrom(cls)
                || Ghast.class.isAssignableFrom(cls)
                || Slime.class.isAssignableFrom(cls)
                || Phantom.class.isAssignableFrom(cls)
                || Shulker.class.isAssignableFrom(cls)) {
            return Family.HOSTILE;
        }
        // WaterMob is checked before Animals.
        if (WaterMob.class.isAssignableFrom(cls)) {
            return Family.WATER;
        }
        if (Animals.class.isAssignableFrom(cls)) {
            return Family.ANIMAL;
        }
        if (Ambient.class.isAssignableFrom(cls)) {
            return Family.AMBIENT;
        }
        return Family.OTHER;
    }

    /**
     * Spawns already cancelled by another listener are neither counted nor touched.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!enabled) {
            return;
        }

        // Only spontaneous spawns.
        if (!ChunkLimits.spontaneous(event.getSpawnReason())) {
            return;
        }

        EntityType type = event.getEntityType();
        int cap = capOf(type);
        // No cap means no chunk scan at all.
        if (cap < 0) {
            return;
        }

        Location loc = event.getLocation();
        Chunk chunk = loc.getChunk();
        int present = countOf(chunk, type);
        // Cap 18 with 18 of the type already present cancels the 19th.
        if (present >= cap) {
            event.setCancelled(true);
        }
    }

    /** Key of a chunk, built from its coordinates and the world name. */
    static long chunkKey(String world, int x, int z) {
        // x goes into the high 32 bits and z, masked, into the low 32, so a negative z does not
        // sign-extend over x. Example: x=1, z=-1 gives 0x00000001FFFFFFFF, then *31 plus the world
        // hash.
        long base = ((long) x << 32) ^ (z & 0xffffffffL);
        return base * 31L + (world == null ? 0 : world.hashCode());
    }

    /**
     * Spawns allowed here do not raise the cached count. Until the entry is older than
     * cacheMillis, each check sees the count from the last scan.
     */
    private int countOf(Chunk chunk, EntityType type) {
        long key = chunkKey(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
        long now = System.currentTimeMillis();
        Counts hit = cache.get(key);
        // An entry exactly cacheMillis old is still reused. Two threads may both rescan, and the
        // last put wins.
        if (hit == null || now - hit.at() > cacheMillis) {
            Map<EntityType, Integer> fresh = new EnumMap<>(EntityType.class);
            for (Entity entity : chunk.getEntities()) {
                fresh.merge(entity.getType(), 1, Integer::sum);
            }
            hit = new Counts(fresh, now);
            cache.put(key, hit);

            // The clear also drops the entry just put. The local hit still answers this call.
            if (cache.size() > 20000) {
                cache.clear(); // a coarse clear is enough: the cache rebuilds itself
            }
        }
        // A type not found in the chunk counts as 0.
        return hit.perType().getOrDefault(type, 0);
    }
}
