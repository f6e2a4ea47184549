package net.lorletix.optimizer.api;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * Shared entry point to {@code ShadowOptimizer}.
 *
 *     api.exemptWorld("arena_pvp", true);
 *     api.requestCleanup("my-plugin");
 */
public interface ShadowOptimizerAPI {

	/** The version this provider implements. */
	int apiVersion();

	/** A full snapshot: TPS, averages, worst, MSPT, hot spots. */
	HealthSnapshot health();

	/** Just the current TPS, without building the whole snapshot. */
	double tps();

	/** The current health word, as the monitor names it. */
	String healthWord();

	/** Whether Panic Mode is active right now. */
	boolean panicActive();

	/** Asks for a cleanup, labelled with the given reason. */
	void requestCleanup(String reason);

	/** Number of entities in the stack around this entity. */
	int stackSize(Entity entity);

	/** Amount carried by an item entity, or 0 for anything else. */
	int itemAmount(Entity item);

	/**
	 * Adds (or removes, if {@code value} is false) a world exemption owned by
	 * the caller. It is independent from the main config list.
	 */
	void exemptWorld(String world, boolean value);

	/** Whether this location is currently safe from cleanup (all reasons). */
	boolean isExempt(Location where);
}
