// Stand-in for Paper's org.bukkit.entity.Shulker: the type the plugin tests for.
package org.bukkit.entity;

/** A shulker. */
public interface Shulker extends Golem {
}
