// Stand-in for Paper's org.bukkit.entity.LivingEntity: only the members the plugin calls.
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;

/** A living entity: mobs, armour stands and players. */
public interface LivingEntity extends Damageable {

    boolean getRemoveWhenFarAway();

    boolean isLeashed();

    EntityEquipment getEquipment();
}
