// Stand-in for Paper's org.bukkit.entity.Damageable: only the members the plugin calls.
package org.bukkit.entity;

import org.bukkit.damage.DamageSource;

/** An entity with health that can be hurt. */
public interface Damageable extends Entity {

    void damage(double amount);

    void damage(double amount, Entity source);

    void damage(double amount, DamageSource source);

    void setHealth(double health);
}
