// Stand-in for Paper's damage source implementation: the entity that caused the damage, if any.
package io.papermc.standin.world;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;

record StandInDamageSource(Entity causing) implements DamageSource {

    @Override
    public Entity getCausingEntity() { return causing; }
}
