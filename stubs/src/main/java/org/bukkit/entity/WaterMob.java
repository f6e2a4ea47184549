// Stand-in for Paper's org.bukkit.entity.WaterMob: the type the plugin tests for.
package org.bukkit.entity;

/** A mob of the water. */
public interface WaterMob extends Creature {
}
