// Stand-in for Paper's org.bukkit.Keyed: only the members the plugin calls.
package org.bukkit;

/** Something identified by a namespaced key. */
public interface Keyed {
    NamespacedKey getKey();
}
