package net.lorletix.optimizer.api;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.lorletix.optimizer.OptimizerCore;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;

/**
 * The implementation. Each method is a plain read of something the plugin
 * already tracks.
 */
public final class OptimizerProvider implements ShadowOptimizerAPI {
	/**
	 * Every read below goes through this core on each call; nothing is cached here.
	 */
	private final OptimizerCore core;
	// Worlds other plugins ask to be exempt from cleanup, kept apart from
	// this plugin's config.
	private final Set<String> exempt = Collections.synchronizedSet(new LinkedHashSet<>());

	public OptimizerProvider(OptimizerCore core) {
		this.core = core;
	}

	@Override
	public int apiVersion() {
		return 1;
	}

	@Override
	public HealthSnapshot health() {
		return core.health();
	}

	@Override
	public double tps() {
		return core.monitor().tps();
	}

	@Override
	public String healthWord() {
		return core.monitor().health().name();
	}

	@Override
	public boolean panicActive() {
		return core.panic().active();
	}

	@Override
	public void requestCleanup(String reason) {
		// A null or blank reason is labelled "api".
		String label = (reason == null || reason.isBlank()) ? "api" : reason;
		// Runs through the global scheduler so this may be called from any
		// thread or region without thinking about where the caller stands.
		core.scheduler().global(() -> core.cleanup().run(label, null));
	}

	@Override
	public int stackSize(Entity entity) {
		// A null entity reads as a stack of 0.
		return entity == null ? 0 : core.entityStacks().sizeOf(entity);
	}

	@Override
	public int itemAmount(Entity item) {
		// Anything that is not an item entity, null included, reads as 0.
		return item instanceof Item drop ? core.itemStacks().amountOf(drop) : 0;
	}

	@Override
	public void exemptWorld(String world, boolean value) {
		// Null or blank names are ignored, for adding and removing alike.
		if (world == null || world.isBlank()) return;
		if (value) {
			exempt.add(world);
		} else {
			exempt.remove(world);
		}
	}

	/** What callers have asked to exempt. */
	public Set<String> requestedExemptions() {
		// Set.copyOf iterates, and iterating a synchronized set needs its own lock held.
		synchronized (exempt) {
			return Set.copyOf(exempt);
		}
	}

	@Override
	public boolean isExempt(Location where) {
		if (where == null || where.getWorld() == null) return false;
		String world = where.getWorld().getName();
		// Three independent sources: API requests, the policy's config list, and worlds with a
		// match running.
		return exempt.contains(world)
			|| core.cleanup().policy().isExempt(world)
			|| core.games().worldsInMatch().contains(world);
	}
}
