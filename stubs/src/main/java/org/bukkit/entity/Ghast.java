// Stand-in for Paper's org.bukkit.entity.Ghast: the type the plugin tests for.
package org.bukkit.entity;

/** A ghast. */
public interface Ghast extends Flying {
}
