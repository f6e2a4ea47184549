// Stand-in for Paper's org.bukkit.persistence.PersistentDataHolder: only the members the plugin calls.
package org.bukkit.persistence;

/** Something that carries a persistent data container. */
public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
