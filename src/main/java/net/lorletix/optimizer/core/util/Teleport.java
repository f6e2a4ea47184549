/*
 * Teleports a player in three hops. The chunk loads asynchronously, then the chunk's scheduler
 * reads the surface height, then the player's own scheduler runs the teleport. A message goes out
 * on success or when a step throws.
 */
package net.lorletix.optimizer.core.util;

import net.lorletix.optimizer.OptimizerCore;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Sends a player to a concrete block position, loading the chunk first and
 * running every step on the scheduler that owns it.
 */
public final class Teleport {

	private Teleport() { }

	public static void toSurface(OptimizerCore core, Player player, World world, int blockX, int blockZ) {
		// The arithmetic shift rounds down, so negative blocks land in the right chunk: block -17
		// gives chunk -2, where -17 / 16 would give -1.
		int chunkX = blockX >> 4;
		int chunkZ = blockZ >> 4;
		// Captured before any hop, so the player arrives facing the way they faced when the
		// teleport was requested.
		float yaw = player.getLocation().getYaw();
		float pitch = player.getLocation().getPitch();

		try {
			world.getChunkAtAsync(chunkX, chunkZ).thenRun(() ->
					core.scheduler().chunk(world, chunkX, chunkZ,
							() -> land(core, player, world, blockX, blockZ, yaw, pitch)));
		} catch (Throwable noApi) {
			// Reached when getChunkAtAsync throws instead of returning a future; the landing is
			// then scheduled without waiting for a load.
			core.scheduler().chunk(world, chunkX, chunkZ,
					() -> land(core, player, world, blockX, blockZ, yaw, pitch));
		}
	}

	private static void land(OptimizerCore core, Player player, World world, int x, int z, float yaw, float pitch) {
		try {
			if (!player.isOnline()) {
				return;
			}
			// Read the height on the chunk's own thread.
			int y = world.getHighestBlockYAt(x, z);
			// Centre of the column, one block above the highest block; x = 10 gives 10.5.
			Location target = new Location(world, x + 0.5D, y + 1.0D, z + 0.5D, yaw, pitch);

			if (core.scheduler().owns(player)) {
				jump(core, player, world, target, x, z);
			} else {
				core.scheduler().entity(player, () -> jump(core, player, world, target, x, z));
			}
		} catch (Throwable gone) {
			core.messages().send(player, "diagnose.teleport-no-world", "world", world.getName());
		}
	}

	private static void jump(OptimizerCore core, Player player, World world, Location target, int x, int z) {
		try {
			player.teleportAsync(target).thenAccept(done -> {
				// Report only when the teleport succeeded.
				if (Boolean.TRUE.equals(done)) {
					// The message names the chunk coordinates, not the block ones.
					core.messages().send(player, "diagnose.teleport-done",
							"where", world.getName() + " " + (x >> 4) + ", " + (z >> 4));
				}
			});
		} catch (Throwable gone) {
			core.messages().send(player, "diagnose.teleport-no-world", "world", world.getName());
		}
	}
}
