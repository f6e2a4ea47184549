// Stand-in for Paper's living entity implementation: health, damage, death with drops and experience.
package io.papermc.standin.world;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

/** Damage fires EntityDamageEvent (ByEntity with a damager); at 0 health EntityDeathEvent, and the drops land. */
public class StandInLiving extends StandInEntity implements LivingEntity {
    private final double maxHealth;
    private double health;
    private boolean removeWhenFarAway;
    private Player killer;
    private final ItemStack[] equipment = new ItemStack[6];

    protected StandInLiving(EntityType type, Location at, UUID uuid, double maxHealth, boolean removeWhenFarAway) {
        super(type, at, uuid);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
        this.removeWhenFarAway = removeWhenFarAway;
    }

    @Override
    public void damage(double amount) {
        hurt(amount, null, null);
    }

    @Override
    public void damage(double amount, Entity source) {
        hurt(amount, source, null);
    }

    @Override
    public void damage(double amount, DamageSource source) {
        hurt(amount, source == null ? null : source.getCausingEntity(), source);
    }

    void hurt(double amount, Entity damager, DamageSource source) {
        if (!isValid()) return;
        DamageSource cause = source != null ? source : new StandInDamageSource(damager);
        EntityDamageEvent event = damager != null
                ? new EntityDamageByEntityEvent(damager, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, cause, amount)
                : new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, cause, amount);
        Game.call(event);
        if (event.isCancelled()) {
            Game.out("damage " + Game.label(this) + ": cancelled");
            return;
        }
        if (damager instanceof Player player) killer = player;
        // Unlike Paper, no armour, effects or invulnerability ticks lower the damage; with no
        // listener changing it, 5 damage on 20 health leaves 15.
        health = Math.max(0, health - event.getFinalDamage());
        Game.out("damage " + Game.label(this) + ": " + Game.num(event.getFinalDamage()) + ", health " + Game.num(health));
        if (health <= 0) die(cause);
    }

    /** Death: EntityDeathEvent with the drops and experience; what the event keeps lands as items. */
    void die(DamageSource source) {
        dead = true;
        if (this instanceof Player) {
            // Players respawn on the spot: no drops, no removal.
            dead = false;
            health = maxHealth;
            Game.out("died " + Game.label(this));
            return;
        }
        List<ItemStack> drops = new ArrayList<>(Mobs.drops(getType()));
        EntityDeathEvent event = new EntityDeathEvent(this, source, drops, Mobs.experience(this));
        Game.call(event);
        if (event.isCancelled()) {
            dead = false;
            health = Math.max(health, 1);
            Game.out("death " + Game.label(this) + ": cancelled");
            return;
        }
        Location at = getLocation();
        world().removeEntity(this);
        int count = 0;
        for (ItemStack drop : event.getDrops()) if (drop != null && !drop.isEmpty()) count++;
        Game.out("died " + Game.label(this) + " at " + Game.where(at) + ": xp " + event.getDroppedExp()
                + ", drops " + count);
        for (ItemStack drop : event.getDrops()) {
            if (drop != null && !drop.isEmpty()) world().dropItemNaturally(at, drop);
        }
    }

    @Override
    public void setHealth(double value) {
        if (value < 0 || value > maxHealth) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + ", not " + value);
        }
        health = value;
        if (value == 0 && isValid()) die(new StandInDamageSource(killer));
    }

    public double getMaxHealth() { return maxHealth; }

    /** The player who last hurt it, or the one set by a console kill. */
    void killer(Player player) { killer = player; }

    @Override
    public boolean getRemoveWhenFarAway() { return removeWhenFarAway; }

    /**
     * Always false here; Paper reports whether a leash is actually attached.
     */
    @Override
    public boolean isLeashed() { return false; }

    @Override
    public EntityEquipment getEquipment() {
        return new EntityEquipment() {
            @Override
            public ItemStack[] getArmorContents() { return new ItemStack[] {equipment[2], equipment[3], equipment[4], equipment[5]}; }

            @Override
            public ItemStack getItemInMainHand() { return equipment[0] == null ? ItemStack.empty() : equipment[0]; }

            @Override
            public ItemStack getItemInOffHand() { return equipment[1] == null ? ItemStack.empty() : equipment[1]; }
        };
    }
}
