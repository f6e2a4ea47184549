// Stand-in for Paper's org.bukkit.entity.Zombie: the type the plugin tests for.
package org.bukkit.entity;

/** A zombie, which may be a baby. */
public interface Zombie extends Monster, Ageable {
}
