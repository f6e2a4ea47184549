// Stand-in for Paper's org.bukkit.entity.Golem: the type the plugin tests for.
package org.bukkit.entity;

/** A golem. */
public interface Golem extends Creature {
}
