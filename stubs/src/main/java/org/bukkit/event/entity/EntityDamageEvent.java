// Stand-in for Paper's org.bukkit.event.entity.EntityDamageEvent: an entity about to take damage.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final DamageSource damageSource;
    private double damage;
    private boolean cancelled;

    /**
     * The cause argument is dropped, so getCause, which Paper offers, is missing here.
     */
    public EntityDamageEvent(Entity damagee, DamageCause cause, DamageSource damageSource, double damage) {
        super(damagee);
        this.damageSource = damageSource;
        this.damage = damage;
    }

    public double getDamage() {
        return damage;
    }

    /**
     * Returns the raw damage unchanged, while Paper adds in modifiers such as armour, which lower
     * it.
     */
    public double getFinalDamage() {
        return damage;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /** What kind of damage. */
    public enum DamageCause {
        CONTACT, ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, SUFFOCATION, FALL, FIRE, FIRE_TICK, MELTING, LAVA,
        DROWNING, BLOCK_EXPLOSION, ENTITY_EXPLOSION, VOID, LIGHTNING, SUICIDE, STARVATION, POISON, MAGIC, WITHER,
        FALLING_BLOCK, THORNS, DRAGON_BREATH, CUSTOM, FLY_INTO_WALL, HOT_FLOOR, CRAMMING, DRYOUT, FREEZE, SONIC_BOOM,
        KILL, WORLD_BORDER
    }
}
