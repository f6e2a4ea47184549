// Stand-in for Paper's org.bukkit.entity.Tameable: the type the plugin tests for.
package org.bukkit.entity;

/** An animal a player can tame. */
public interface Tameable extends Animals {

    boolean isTamed();
}
