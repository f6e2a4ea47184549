// Stand-in for Paper's org.bukkit.entity.Slime: the type the plugin tests for.
package org.bukkit.entity;

/** A slime. */
public interface Slime extends Mob {
}
