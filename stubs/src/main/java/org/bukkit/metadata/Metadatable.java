// Stand-in for Paper's org.bukkit.metadata.Metadatable: only the members the plugin calls.
package org.bukkit.metadata;

/** Something plugins may attach metadata to. */
public interface Metadatable {

    boolean hasMetadata(String key);
}
