// Stand-in for Paper's persistent data container implementation: typed values under namespaced keys, in memory.
package io.papermc.standin.world;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Reading a key with another type than it was stored with throws, as on Paper. */
public final class StandInDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // Stores the value exactly as given, without the conversion through the type's toPrimitive
        // that Paper applies before storing.
        values.put(Objects.requireNonNull(key), Objects.requireNonNull(value));
    }

    @Override
    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        // Checks the primitive class against that unconverted value, so it agrees with get only
        // where the type's two classes are the same.
        return value != null && type.getPrimitiveType().isInstance(value);
    }

    @Override
    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException("The value under " + key + " is a "
                    + value.getClass().getSimpleName() + ", not a " + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(value);
    }

    @Override
    public synchronized Set<NamespacedKey> getKeys() {
        return Set.copyOf(values.keySet());
    }

    @Override
    public synchronized void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public synchronized boolean isEmpty() {
        return values.isEmpty();
    }

    synchronized StandInDataContainer copy() {
        StandInDataContainer copy = new StandInDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public synchronized boolean equals(Object o) {
        return o instanceof StandInDataContainer other && values.equals(other.snapshot());
    }

    private synchronized Map<NamespacedKey, Object> snapshot() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public synchronized int hashCode() {
        return values.hashCode();
    }

    @Override
    public synchronized String toString() {
        return values.toString();
    }
}
