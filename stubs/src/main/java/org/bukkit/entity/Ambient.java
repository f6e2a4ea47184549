// Stand-in for Paper's org.bukkit.entity.Ambient: the type the plugin tests for.
package org.bukkit.entity;

/** An ambient mob such as a bat. */
public interface Ambient extends Mob {
}
