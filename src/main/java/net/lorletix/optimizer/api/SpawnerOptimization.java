package net.lorletix.optimizer.api;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;

/**
 * Lets another plugin take over spawning at a block, so that
 * {@code ShadowOptimizer} stops managing it there.
 */
public interface SpawnerOptimization {

	/** The version this provider implements. */
	int apiVersion();

	/** Whether spawn batching is active. */
	boolean active();

	/** How many of {@code type} a spawner at this location may produce at once. */
	int batchFor(Location where, EntityType type);

	/** Whether this exact spawn should be allowed to complete. */
	boolean allows(Location where, EntityType type);

	/** Takes over spawning at one spawner. ShadowOptimizer stops managing it. */
	void takeOver(Location where);

	/** Releases a spawner back to ShadowOptimizer. */
	void release(Location where);

	/** Whether this location has been taken over by another plugin. */
	boolean isTakenOver(Location where);
}
