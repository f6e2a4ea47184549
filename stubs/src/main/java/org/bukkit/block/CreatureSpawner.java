// Stand-in for Paper's org.bukkit.block.CreatureSpawner: only the members the plugin calls.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

/** A mob spawner: what it spawns and the ticks until its next attempt. */
public interface CreatureSpawner extends TileState {

    EntityType getSpawnedType();

    void setSpawnedType(EntityType type);

    int getDelay();

    void setDelay(int delay);

    int getMinSpawnDelay();
}
