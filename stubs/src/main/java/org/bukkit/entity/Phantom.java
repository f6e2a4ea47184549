// Stand-in for Paper's org.bukkit.entity.Phantom: the type the plugin tests for.
package org.bukkit.entity;

/** A phantom. */
public interface Phantom extends Flying {
}
