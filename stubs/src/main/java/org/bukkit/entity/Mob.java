// Stand-in for Paper's org.bukkit.entity.Mob: the type the plugin tests for.
package org.bukkit.entity;

/** A mob: a living entity that acts on its own. */
public interface Mob extends LivingEntity {
}
