// Stand-in for Paper's org.bukkit.entity.Flying: the type the plugin tests for.
package org.bukkit.entity;

/** A mob that flies. */
public interface Flying extends Mob {
}
