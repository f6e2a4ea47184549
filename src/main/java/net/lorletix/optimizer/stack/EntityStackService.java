package net.lorletix.optimizer.stack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.kyori.adventure.text.Component;
import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.core.config.ConfigFile;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Stacks living mobs.
 *
 * <p>The stack is a persistent-data tag plus, optionally, a name - nothing
 * else. Plugins that do not know about it simply see one mob. An entity that
 * carries another plugin's data is never used as or merged into a stack.
 *
 * <p>Merging is done from the event that brought the new mob in; the damage
 * that splits a mob off a stack is applied on that mob's own entity thread.
 * The member count lives in the tag read by {@link #sizeOf(Entity)}.
 */
public final class EntityStackService implements Listener {
    private final OptimizerCore core;

    /**
     * Stacking stays off until reload has read a config.
     */
    private StackRules rules = StackRules.off();
    private int dropCap = 500;
    private boolean multiplyExperience = true;
    private String nameFormat = "<gray>x<count> <white><type>";

    /**
     * Mobs that have just been split off a stack. They are not used as a host
     * for merging for a short while.
     */
    private final Set<UUID> justSplit = Collections.synchronizedSet(new HashSet<>());

    private final AtomicLong merged = new AtomicLong();
    private final AtomicLong split = new AtomicLong();

    /** Spawn reasons that stack even though they are otherwise left alone. */
    private volatile Set<CreatureSpawnEvent.SpawnReason> alsoStackFrom = Set.of(
            CreatureSpawnEvent.SpawnReason.SPAWNER_EGG,
            CreatureSpawnEvent.SpawnReason.DISPENSE_EGG);

    public EntityStackService(OptimizerCore core) {
        this.core = core;
    }

    public void reload() {
        ConfigFile cfg = core.configs().main();
        if (cfg == null) {
            return;
        }

        // With replace-defaults on, only the listed types are excluded. Otherwise the list is
        // added to the built-in defaults. Names are upper-cased to match entity type names.
        Set<String> never = cfg.getBool("stacking.entities.replace-defaults", false)
                ? new LinkedHashSet<>() : new LinkedHashSet<>(StackRules.NEVER_STACK);
        for (String raw : cfg.getStringList("stacking.entities.never-stack")) {
            never.add(raw.trim().toUpperCase(Locale.ROOT));
        }

        Set<String> worlds = new LinkedHashSet<>();
        for (String raw : cfg.getStringList("stacking.entities.worlds")) {
            worlds.add(raw.trim());
        }

        // Without the setting, mobs from spawn eggs and dispensed eggs stack.
        Set<CreatureSpawnEvent.SpawnReason> extra = new LinkedHashSet<>();
        // A missing key keeps the egg defaults. A key holding an empty list means no extra
        // reasons.
        if (!cfg.contains("stacking.entities.also-stack-from")) {
            extra.add(CreatureSpawnEvent.SpawnReason.SPAWNER_EGG);
            extra.add(CreatureSpawnEvent.SpawnReason.DISPENSE_EGG);
        } else {
            for (String raw : cfg.getStringList("stacking.entities.also-stack-from")) {
                try {
                    extra.add(CreatureSpawnEvent.SpawnReason.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
                } catch (IllegalArgumentException unknown) {
                    core.logger().warning("stacking.entities.also-stack-from: '" + raw
                            + "' is not a spawn reason, ignored.");
                }
            }
        }
        // Built fully first, then published in one write to the volatile field.
        alsoStackFrom = Set.copyOf(extra);

        rules = new StackRules(
                cfg.getBool("stacking.entities.enabled", true),
                cfg.getInt("stacking.entities.max-size", 100, 2, 10_000),
                cfg.getDouble("stacking.entities.radius", 6.0, 1.0, 32.0),
                Set.copyOf(never),
                Set.copyOf(worlds),
                cfg.getBool("stacking.entities.same-age-only", true),
                cfg.getBool("stacking.entities.same-name-only", true),
                cfg.getInt("stacking.entities.show-counter-from", 2, 2, 1000));

        dropCap = cfg.getInt("stacking.drops.max-multiplier", 500, 1, 10_000);
        multiplyExperience = cfg.getBool("stacking.drops.multiply-experience", true);
        nameFormat = cfg.getString("stacking.entities.name-format", "<gray>x<count> <white><type>");
    }

    public StackRules rules() {
        return rules;
    }

    public long mergedCount() {
        return merged.get();
    }

    public long splitCount() {
        return split.get();
    }

    // ---------------------------------------------------------------- merging

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        LivingEntity spawned = event.getEntity();

        if (!rules.allowsType(spawned.getType().name())) {
            return;
        }
        if (!rules.allowsWorld(spawned.getWorld().getName())) {
            return;
        }

        // Mobs expected to arrive one by one stay single unless configured;
        // spawner mobs are left to the spawner optimizer while it is active.
        CreatureSpawnEvent.SpawnReason reason = event.getSpawnReason();
        // By default, egg-spawned mobs pass here because they are in alsoStackFrom.
        if (wantedSingle(reason) && !alsoStackFrom.contains(reason)) {
            return;
        }
        switch (reason) {
            case SPAWNER -> {
                if (core.spawners().active()) {
                    return;
                }
            }
            default -> { }
        }

        // Mobs that belong to someone else are left alone.
        if (isForeign(spawned)) {
            return;
        }

        // A mob that already is a stack is not merged again.
        if (sizeOf(spawned) > 1) {
            return;
        }

        LivingEntity host = findHost(event.getLocation(), spawned);
        if (host == null) {
            return;
        }

        // +1 on the host, the new mob is swallowed.
        int size = sizeOf(host);
        // If the host cannot be updated, the spawn goes ahead, so the new mob is not lost.
        if (!setSize(host, size + 1)) {
            return;
        }

        merged.incrementAndGet();
        // Cancelling removes the new mob. It survives only as the +1 on the host.
        event.setCancelled(true);
    }

    /**
     * Spawn reasons whose mobs are normally kept single; they may still be
     * stacked through {@code also-stack-from}.
     */
    static boolean wantedSingle(CreatureSpawnEvent.SpawnReason reason) {
        return reason != null && wantedSingle(reason.name());
    }

    /**
     * The name-based core, so the classification can be tested without a
     * server.
     */
    static boolean wantedSingle(String name) {
        if (name == null) {
            return false;
        }
        return switch (name) {
            case "SPAWNER_EGG", "DISPENSE_EGG", "COMMAND", "CUSTOM", "BREEDING", "EGG", "BUCKET" -> true;
            default -> false;
        };
    }

    private LivingEntity findHost(Location where, LivingEntity candidate) {
        double radius = rules.radius();
        // The candidate's age decides which hosts count as the same age.
        boolean baby = candidate instanceof Ageable ageable && !ageable.isAdult();

        List<Entity> nearby;
        try {
            // Only mobs of the candidate's exact type are returned. Any failure here means no
            // host, and the mob spawns normally.
            nearby = new ArrayList<>(where.getWorld().getNearbyEntities(where, radius, radius, radius,
                    other -> other.getType() == candidate.getType()));
        } catch (Throwable unavailable) {
            return null;
        }

        for (Entity entity : nearby) {
            if (!(entity instanceof LivingEntity host)) {
                continue;
            }
            // Freshly split mobs are skipped, so a mob split off a stack is not swallowed again at
            // once.
            if (!host.isValid() || justSplit.contains(host.getUniqueId()) || isForeign(host)) {
                continue;
            }

            int size = sizeOf(host);
            // Non-ageable hosts always match. Otherwise an adult matches an adult and a baby
            // matches a baby.
            boolean sameAge = !(host instanceof Ageable ageable) || (ageable.isAdult() != baby);
            // On a stack the name is the counter and does not count. A single mob with its own
            // name never hosts.
            boolean sameName = size > 1 || host.customName() == null;

            if (rules.canMerge(host.getType().name(), host.getWorld().getName(), size, sameAge, sameName, false)) {
                return host;
            }
        }

        return null;
    }

    // ---------------------------------------------------------------- splitting

    /**
     * Takes one mob out of a stack before the damage lands, so only that mob
     * takes the hit.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof LivingEntity stack)) {
            return;
        }
        int size = sizeOf(stack);
        // Single mobs take damage the normal way.
        if (size <= 1) {
            return;
        }

        // The event is cancelled only after a mob was actually split off. If splitting fails, the
        // hit lands on the whole stack.
        LivingEntity single = detach(stack, size);
        if (single == null) {
            return;
        }

        // The damage is applied to the mob that was split off, not to the
        // whole stack.
        event.setCancelled(true);
        split.incrementAndGet();

        // Captured now, because the event is finished by the time the task runs.
        double damage = event.getDamage();
        DamageSource source = event.getDamageSource();
        Entity damager = event instanceof EntityDamageByEntityEvent byEntity ? byEntity.getDamager() : null;

        // Damage is applied on the split mob's own entity thread.
        core.scheduler().entity(single, () -> {
            try {
                // Prefer the full damage source, then the damaging entity, then plain damage.
                if (source != null) {
                    single.damage(damage, source);
                } else if (damager != null) {
                    single.damage(damage, damager);
                } else {
                    single.damage(damage);
                }
            } catch (Throwable ignored) {
                // The mob may have left the world already; nothing to do.
            }
        });
    }

    /**
     * Spawns one plain mob next to the stack and lowers the stack's count by
     * one.
     *
     * <p>Returns the mob that takes the impact, or {@code null} if the
     * stack cannot be split (in which case the damage is left to land on the
     * stack).
     */
    private LivingEntity detach(LivingEntity stack, int size) {
        Location where = stack.getLocation();

        LivingEntity single;
        try {
            single = (LivingEntity) where.getWorld().spawnEntity(where, stack.getType(),
                    CreatureSpawnEvent.SpawnReason.CUSTOM, spawned -> {
                        spawned.getPersistentDataContainer().set(core.keys().stackSize(),
                                PersistentDataType.INTEGER, 1);
                        // A baby stack yields a baby.
                        if (spawned instanceof Ageable ageable && stack instanceof Ageable original
                                && !original.isAdult()) {
                            ageable.setBaby();
                        }
                    });
        } catch (Throwable failed) {
            return null;
        }
        if (single == null) {
            return null;
        }

        UUID id = single.getUniqueId();
        justSplit.add(id);
        // Kept out of merging for 40 ticks.
        core.scheduler().globalLater(() -> justSplit.remove(id), 40L);

        // A stack of 2 drops to 1, which strips the tag and name and leaves a plain mob.
        setSize(stack, size - 1);
        return single;
    }

    // ---------------------------------------------------------------- drops

    /**
     * Multiplies the drops of a stack. Monitor priority, so that any other
     * plugin's modifications to the drop list are in place first.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(EntityDeathEvent event) {
        LivingEntity dead = event.getEntity();
        int size = sizeOf(dead);
        if (size <= 1) {
            return;
        }

        int multiplier = rules.dropMultiplier(size, dropCap);
        // The event's own drops are the first copy, so only multiplier - 1 more are added. For
        // example, a multiplier of 5 with 2 drops queues 8 clones.
        int extra = multiplier - 1;
        if (extra <= 0) {
            return;
        }

        List<ItemStack> loot = new ArrayList<>();
        List<ItemStack> base = event.getDrops();
        for (ItemStack drop : base) {
            if (drop == null || drop.getType().isAir()) {
                continue;
            }
            for (int i = 0; i < extra; i++) {
                // Each queued copy is its own ItemStack.
                loot.add(drop.clone());
            }
        }

        // The extra copies go through the drop queue so they are spawned over several ticks, not
        // all at once.
        core.drops().add(dead.getLocation(), loot);

        if (multiplyExperience) {
            // Computed in long to avoid overflow, then capped. For example, 10 experience times
            // 500 gives 5000.
            long total = (long) event.getDroppedExp() * (extra + 1);
            event.setDroppedExp((int) Math.min(Integer.MAX_VALUE, total));
        }
    }

    // ---------------------------------------------------------------- transform

    /**
     * When a stack turns into a single entity the count moves onto the
     * result; when it turns into several, each of them becomes a plain mob.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTransform(EntityTransformEvent event) {
        int size = sizeOf(event.getEntity());
        if (size <= 1) {
            return;
        }

        List<Entity> results = event.getTransformedEntities();
        // A one-to-one transform carries the whole count over to the result.
        if (results.size() == 1 && results.get(0) instanceof LivingEntity single) {
            setSize(single, size);
            return;
        }

        for (Entity result : results) {
            if (result instanceof LivingEntity living) {
                // Size 1 clears any count tag and counter name on each result.
                setSize(living, 1);
            }
        }
    }

    // ---------------------------------------------------------------- state

    /**
     * The number of members, read from the tag; 1 if there is none or it
     * cannot be read.
     */
    public int sizeOf(Entity entity) {
        try {
            Integer size = entity.getPersistentDataContainer().get(core.keys().stackSize(), PersistentDataType.INTEGER);
            // A stored zero or negative value reads as 1.
            return size == null ? 1 : Math.max(1, size);
        } catch (Throwable unreadable) {
            return 1;
        }
    }

    /**
     * Sets the member count of a stack, together with its visible name. At
     * {@code size <= 1} the tag and the name are removed entirely.
     *
     * @return {@code false} if the entity could not be updated
     */
    public boolean setSize(LivingEntity entity, int size) {
        try {
            PersistentDataContainer pdc = entity.getPersistentDataContainer();

            // A size of 1 or less leaves no trace of the stack, including its name.
            if (size <= 1) {
                pdc.remove(core.keys().stackSize());
                pdc.remove(core.keys().stackType());
                entity.customName(null);
                entity.setCustomNameVisible(false);
                return true;
            }

            pdc.set(core.keys().stackSize(), PersistentDataType.INTEGER, size);
            pdc.set(core.keys().stackType(), PersistentDataType.STRING, entity.getType().name());

            // Counts below the show-counter-from threshold get no visible counter.
            if (rules.shouldDisplay(size)) {
                Component name = core.messages().parse(nameFormat,
                        "count", String.valueOf(size),
                        "type", friendly(entity.getType().name()));
                entity.customName(name);
                entity.setCustomNameVisible(true);
            } else {
                // Below the threshold no counter is shown.
                entity.customName(null);
                entity.setCustomNameVisible(false);
            }
            return true;
        } catch (Throwable gone) {
            return false;
        }
    }

    /** {@code IRON_GOLEM} becomes {@code Iron Golem}. */
    static String friendly(String type) {
        // Empty pieces from doubled or edge underscores are skipped, so "A__B" becomes "A B".
        String[] parts = type.toLowerCase(Locale.ROOT).split("_");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    /**
     * Whether this entity is someone else's business and therefore must not be
     * stacked.
     *
     * <p>Players always are. Beyond that: any persistent-data entry outside
     * the {@code minecraft} namespace and this plugin's own, a scoreboard tag,
     * the no-stack marker, or a custom name on an entity that is not a stack.
     * Anything unreadable counts as foreign.
     */
    private boolean isForeign(Entity entity) {
        try {
            if (entity instanceof Player) {
                return true;
            }

            PersistentDataContainer pdc = entity.getPersistentDataContainer();
            for (NamespacedKey key : pdc.getKeys()) {
                // Vanilla entries do not make an entity foreign.
                if (key.getNamespace().equals("minecraft")) {
                    continue;
                }
                // Compared ignoring case because NamespacedKey namespaces are lower-case, while
                // the plugin name may not be.
                if (key.getNamespace().equalsIgnoreCase(core.plugin().getName())) {
                    continue;
                }
                return true;
            }

            if (!entity.getScoreboardTags().isEmpty()) {
                return true;
            }
            if (pdc.has(core.keys().noStack(), PersistentDataType.BYTE)) {
                return true;
            }

            // A custom name on a non-stacked entity means someone gave this
            // mob an identity.
            return entity.customName() != null && sizeOf(entity) <= 1;
        } catch (Throwable unreadable) {
            // When in doubt, leave the entity alone.
            return true;
        }
    }
}
