// Stand-in for Paper's org.bukkit.entity.Creature: the type the plugin tests for.
package org.bukkit.entity;

/** A creature. */
public interface Creature extends Mob {
}
