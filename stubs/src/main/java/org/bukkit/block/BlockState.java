// Stand-in for Paper's org.bukkit.block.BlockState: only the members the plugin calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

/** The state of a block; tile entities are BlockStates with more to them. */
public interface BlockState {

    Material getType();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    boolean update(boolean force, boolean applyPhysics);
}
