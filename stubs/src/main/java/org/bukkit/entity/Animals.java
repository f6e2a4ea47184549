// Stand-in for Paper's org.bukkit.entity.Animals: the type the plugin tests for.
package org.bukkit.entity;

/** An animal. */
public interface Animals extends Ageable {
}
