// Stand-in for Paper's org.bukkit.persistence.PersistentDataContainer: only the members the plugin calls.
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

/** Typed values stored under namespaced keys. */
public interface PersistentDataContainer {

    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    Set<NamespacedKey> getKeys();

    void remove(NamespacedKey key);

    boolean isEmpty();
}
