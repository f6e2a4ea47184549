// Stand-in for Paper's org.bukkit.entity.Monster: the type the plugin tests for.
package org.bukkit.entity;

/** A hostile mob. */
public interface Monster extends Creature {
}
