package net.lorletix.optimizer.clean;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.core.config.ConfigFile;
import net.lorletix.optimizer.core.task.ChunkWalker;
import net.lorletix.optimizer.diagnose.Report;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Cleanup of dropped items, mobs and projectiles, on a timer and on demand.
 *
 * <p>The {@link ChunkWalker} walks the entities, the {@link CleanupPolicy}
 * decides which ones survive; this class owns the timer, the warning
 * broadcasts and the totals of the last pass.
 */
public final class CleanupService {

	private final OptimizerCore core;
	private CleanupPolicy policy = CleanupPolicy.defaults();

	private boolean enabled = true, broadcast = true;
	private int intervalMinutes = 15;
	private List<Integer> warningSeconds = List.of(60, 30, 10);
	private int chunksPerTick = 32, maxChunks = 20000;

	/**
	 * Items on the ground per world that starts a pass before the timer.
	 *
	 * <p>Zero switches it off: cleanup then only runs on the timer.
	 */
	private int itemWorldLimit;

	/** Last time each world crossed the ceiling: one pass, not a hundred per minute. */
	private final Map<String, Long> lastThreshold = new ConcurrentHashMap<>();

	/** Keys of other plugins' metadata that make an entity off-limits. Swapped whole, never mutated. */
	private Set<String> foreignMetadata = Set.of();

	/**
	 * Plugin data keys that do NOT count as another plugin's data on an
	 * entity.
	 */
	static final Set<String> DEFAULT_IGNORED_DATA_KEYS = Set.of(
			"shadowbattlepass:pass_item",
			"shadowquests:from_spawner");

	private Set<String> ignoredDataKeys = DEFAULT_IGNORED_DATA_KEYS;

	/**
	 * Volatile because the getters can be called from any thread.
	 */
	private volatile boolean running;
	private volatile long lastRun;
	private volatile CleanupResult last;

	private boolean started;
	private ScheduledTask timer;

	public CleanupService(OptimizerCore core) {
		this.core = core;
	}

	public void start() {
		started = true;
		reload();
	}


	private void reschedule() {
		// Reload before start applies the values but creates no timer.
		if (!started) return;
		int wanted = enabled ? intervalMinutes : 0;
		// Same interval and a live timer: nothing to do, so a reload does not reset the countdown.
		if (timer != null && wanted == timerMinutes) return;

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timerMinutes = wanted;

		if (!enabled) {
			core.logger().info("Cleanup: switched off in the config (cleanup.enabled: false).");
			return;
		}

		// 20 ticks per second: 15 minutes gives 18,000 ticks. The first pass also waits a full
		// interval.
		long ticks = 20L * 60L * intervalMinutes;
		timer = core.scheduler().globalTimer(this::scheduled, ticks, ticks);
		core.logger().info("Cleanup: every " + intervalMinutes + " minutes, with a warning.");
	}

	/** Interval of the timer we have, to notice when reload changed it. */
	private int timerMinutes = -1;

	/** Applies the configuration and reschedules the timer if its interval changed. */
	public void reload() {
		ConfigFile c = core.configs().main();
		// Without a main config every value and the timer stay as they were.
		if (c == null) return;

		enabled = c.getBool("cleanup.enabled", true);
		broadcast = c.getBool("cleanup.broadcast", true);
		intervalMinutes = c.getInt("cleanup.interval-minutes", 15, 1, 1440);
		chunksPerTick = c.getInt("cleanup.chunks-per-tick", 32, 1, 2000);
		itemWorldLimit = c.getInt("cleanup.items.world-limit", 0, 0, 1_000_000);
		// The item count per world comes from the background scan; without it the limit cannot be checked.
		if (itemWorldLimit > 0 && c.getInt("diagnostics.background-scan-minutes", 5, 0, 1440) == 0) {
			c.report("cleanup.items.world-limit", itemWorldLimit,
					"a background scan switched on: set diagnostics.background-scan-minutes to a value above zero, or this threshold to 0");
			// Reported, then forced off so afterScan never checks a count that is not updated.
			itemWorldLimit = 0;
		}
		maxChunks = c.getInt("diagnostics.max-chunks", 20_000, 100, 500_000);
		warningSeconds = parseWarnings(
				c.contains("cleanup.warning-seconds"),
				c.getStringList("cleanup.warning-seconds"),
				intervalMinutes * 60,
				(value, valid) -> c.report("cleanup.warning-seconds", value, valid));

		Set<String> keptMaterials = new java.util.LinkedHashSet<>(CleanupPolicy.defaults().keptMaterials());
		// Upper-cased to match the material names compared against it.
		for (String m : c.getStringList("cleanup.items.never-remove")) keptMaterials.add(m.trim().toUpperCase(Locale.ROOT));

		Set<String> exempt = new java.util.LinkedHashSet<>();
		for (String w : c.getStringList("cleanup.exempt-worlds")) exempt.add(w.trim());

		// With replace-defaults only the configured mobs are kept; otherwise they are added to the
		// defaults.
		Set<String> keptMobs = c.getBool("cleanup.mobs.replace-defaults", false)
				? new java.util.LinkedHashSet<>()
				: new java.util.LinkedHashSet<>(CleanupPolicy.DEFAULT_KEPT_MOBS);
		for (String mob : c.getStringList("cleanup.mobs.never-remove")) keptMobs.add(mob.trim().toUpperCase(Locale.ROOT));

		Map<String, Integer> caps = new java.util.LinkedHashMap<>();
		org.bukkit.configuration.ConfigurationSection capSection = c.section("cleanup.mobs.max-per-type");
		if (capSection != null) {
			for (String type : capSection.getKeys(false)) {
				// Minus one marks a value that is missing or not a number; such entries are
				// reported and skipped.
				int max = capSection.getInt(type, -1);
				if (max < 0) {
					c.report("cleanup.mobs.max-per-type." + type, capSection.get(type),
							"a number greater than or equal to zero");
				} else caps.put(type.trim().toUpperCase(Locale.ROOT), max);
			}
		}

		Set<String> metadataKeys = new java.util.LinkedHashSet<>();
		for (String k : c.getStringList("cleanup.foreign-metadata-keys")) metadataKeys.add(k.trim());
		// A new set replaces the old whole, so a pass reading it never sees it half built.
		this.foreignMetadata = Set.copyOf(metadataKeys);

		Set<String> ignored = new java.util.LinkedHashSet<>(DEFAULT_IGNORED_DATA_KEYS);
		// Lower-cased because hasForeignData compares against the lower-cased full key.
		for (String k : c.getStringList("cleanup.ignored-data-keys")) ignored.add(k.trim().toLowerCase(Locale.ROOT));
		this.ignoredDataKeys = Set.copyOf(ignored);

		// The policy is replaced whole, never changed in place.
		this.policy = new CleanupPolicy(
				c.getBool("cleanup.items.merge", true),
				c.getBool("cleanup.items.remove", true),
				0,
				java.util.Set.copyOf(keptMaterials),

				c.getBool("cleanup.mobs.remove", true),
				0, 0,
				c.getBool("cleanup.mobs.only-hostile", false),
				java.util.Set.copyOf(keptMobs),
				java.util.Map.copyOf(caps),
				false,
				CleanupPolicy.defaults().worldMobSoftLimit(),
				c.getBool("cleanup.projectiles.remove", true),
				c.getInt("cleanup.projectiles.min-age-seconds", 60, 5, 86400),

				java.util.Set.copyOf(exempt));

		reschedule();
	}

	/**
	 * Mobs of one type gone from each world in the current pass: enforced
	 * against the walk itself, so a cap of two actually spares two.
	 */
	private final Map<String, AtomicInteger> removedByType = new ConcurrentHashMap<>();

	/** How many of a type are left in a world, discounting what this pass already removed. */
	private int remaining(String world, String type) {
		int counted = core.diagnostics().mobsOfType(world, type);
		AtomicInteger taken = removedByType.get(world + "|" + type);
		// The count comes from the last scan and may be older than this pass, so it is clamped at
		// zero. Example: 5 counted, 3 taken gives 2; 2 counted, 3 taken gives 0.
		return taken == null ? counted : Math.max(0, counted - taken.get());
	}

	static final List<Integer> DEFAULT_WARNINGS = List.of(60, 30, 10);

	/** Key of the timestamp of when we first saw an entity; created on first use in {@link #seenKey()}. */
	private org.bukkit.NamespacedKey seenKey;

	/**
	 * Turns the configured {@code cleanup.warning-seconds} into warning
	 * seconds, largest first, reporting the entries that are not valid.
	 *
	 * <p>A warning longer than the interval is reported too: it would
	 * arrive before the previous pass.
	 */
	static List<Integer> parseWarnings(
			boolean configured, List<String> raw, int intervalSeconds,
			java.util.function.BiConsumer<Object, String> reportBad) {
		// A missing key means the defaults, not a mistake.
		if (!configured) return DEFAULT_WARNINGS;

		List<Integer> out = new ArrayList<>();
		for (String token : raw) {
			int seconds;
			try {
				seconds = Integer.parseInt(token.trim());
			} catch (NumberFormatException notANumber) {
				reportBad.accept(token, "a number of seconds");
				continue;
			}
			if (seconds <= 0) {
				reportBad.accept(token, "a number of seconds greater than zero");
				continue;
			}
			// Duplicates are dropped before sorting.
			if (!out.contains(seconds)) out.add(seconds);
		}
		out.sort((a, b) -> Integer.compare(b, a)); // largest first: 60, 30, 10
		// A warning as long as the interval is reported but still kept. Example: a 1-minute
		// interval is 60 s, so a 60-second warning is reported.
		if (!out.isEmpty() && intervalSeconds > 0 && out.get(0) >= intervalSeconds) {
			// Warning longer than the interval: it arrives before the previous pass.
			reportBad.accept(out.get(0), "less than cleanup.interval-minutes (" + intervalSeconds
					+ "s): a longer warning arrives before the previous pass");
		}
		// Immutable copy, so the field can be swapped on reload while a pass reads the old list.
		return List.copyOf(out);
	}

	/* The behaviour of the API. */

	public CleanupPolicy policy() { return policy; }

	public boolean enabled() { return enabled; }

	public int intervalMinutes() { return intervalMinutes; }

	public long lastRun() { return lastRun; }

	public CleanupResult lastResult() { return last; }

	public boolean running() { return running; }

	/* The pass. */

	private void scheduled() {
		// A pass still running skips this turn entirely, warnings included.
		if (running) return;

		// Each warning fires (longest - seconds) seconds in, and the pass fires at longest. With
		// 60, 30 and 10: warnings at 1 tick, 600 and 1000 ticks, pass at 1200 ticks.
		int longest = warningSeconds.isEmpty() ? 0 : warningSeconds.get(0);
		for (int seconds : warningSeconds) {
			long waitTicks = 20L * (longest - seconds);
			// The delay is never below one tick, so the first warning goes out on the next tick
			// rather than at zero.
			core.scheduler().globalLater(() -> warn(seconds), Math.max(1L, waitTicks));
		}
		// The pass starts when the longest warning runs out; with no warnings it is not announced.
		boolean announced = broadcast && !warningSeconds.isEmpty();
		int notice = announced ? longest : 0;
		core.scheduler().globalLater(() -> run("automatic", null, announced, notice, null), Math.max(1L, 20L * longest));
	}

	/**
	 * After a scan, starts a pass in a world that crossed the item
	 * ceiling, without waiting for the timer.
	 *
	 * <p>At most one world per call.
	 */
	public void afterScan(Report report) {
		if (!enabled || itemWorldLimit <= 0 || running) return;

		long now = System.currentTimeMillis();
		for (org.bukkit.World world : Bukkit.getWorlds()) {
			String name = world.getName();
			if (policy.isExempt(name)) continue;

			int items = core.diagnostics().itemsIn(name);
			if (items <= itemWorldLimit) continue;

			// At most one threshold pass per world per interval.
			Long last = lastThreshold.get(name);
			// One minute is 60,000 ms. With a 15-minute interval a world can trigger again only
			// after 900,000 ms.
			if (last != null && now - last < 60_000L * intervalMinutes) continue;
			// Stamped before the pass runs, so a scan finishing meanwhile cannot start a second
			// pass for this world.
			lastThreshold.put(name, now);

			core.logger().info("Cleanup (threshold): " + name + " has " + items
					+ " items on the ground, over the ceiling of " + itemWorldLimit
					+ ". A pass starts in that world.");
			announceThreshold(world, items);
			// Ten seconds later, matching the notice given to the players.
			core.scheduler().globalLater(() -> run("threshold " + name, name, broadcast,
					broadcast ? 10 : 0, null), 200L);
			// Only the first world over the ceiling is handled; the others wait for the next scan.
			return;
		}
	}

	/**
	 * Tells the players in a world that it crossed the item ceiling and
	 * a pass is coming.
	 *
	 * @param world The world.
	 * @param items Items on the ground when crossing.
	 */
	private void announceThreshold(org.bukkit.World world, int items) {
		if (!broadcast) return;
		try {
			// Failures while messaging a world's players are ignored; the pass still runs.
			for (org.bukkit.entity.Player player : world.getPlayers()) {
				core.messages().send(player, "cleanup.world-threshold",
						"world", world.getName(),
						"items", String.valueOf(items),
						"limit", String.valueOf(itemWorldLimit));
			}
		} catch (Throwable ignored) {
		}
	}

	private void warn(int seconds) {
		if (!broadcast) return;
		core.messages().broadcast("cleanup.warning",
				"seconds", String.valueOf(seconds));
	}

	/** A pass over the map as configured. */
	public void run(String reason, Consumer<CleanupResult> onDone) {
		run(reason, null, false, onDone);
	}

	/**
	 * A pass over the map with the forced variant of the policy.
	 */
	public void runForced(String reason, Consumer<CleanupResult> onDone) {
		run(reason, null, false, 0, true, onDone);
	}

	/**
	 * A pass, maybe over a single world and maybe announced.
	 *
	 * @param reason Why: logged and stored in the database.
	 * @param onlyWorld A world only, or {@code null} for all of them.
	 * @param announced Whether the players were warned: an empty result is then still reported to them.
	 * @param onDone Invoked with the result, or with the last result if a pass is already running.
	 *
	 * <p>One at a time: while a pass runs, another is not started.
	 */
	public void run(String reason, String onlyWorld, boolean announced, Consumer<CleanupResult> onDone) {
		run(reason, onlyWorld, announced, 0, onDone);
	}

	/**
	 * A pass after the players were given {@code noticeSeconds} of notice.
	 */
	public void run(String reason, String onlyWorld, boolean announced, int noticeSeconds, Consumer<CleanupResult> onDone) {
		run(reason, onlyWorld, announced, noticeSeconds, false, onDone);
	}

	/**
	 * A pass, and whether it uses the forced variant of the policy.
	 */
	public void run(String reason, String onlyWorld, boolean announced, int noticeSeconds, boolean forced, Consumer<CleanupResult> onDone) {
		// Start always runs on the global thread, so the running flag is checked and set there.
		core.scheduler().global(() -> start(reason, onlyWorld, announced, noticeSeconds, forced, onDone));
	}

	private void start(String reason, String onlyWorld, boolean announced, int noticeSeconds, boolean forced, Consumer<CleanupResult> onDone) {
		// If no pass has finished yet, last is null and onDone is not called at all.
		if (running) {
			// Already running: hand back the last result.
			if (onDone != null && last != null) onDone.accept(last);
			return;
		}
		this.running = true;
		long began = System.currentTimeMillis();

		/*
		 * The players are read on their own thread, one by one: on Folia
		 * there is no global thread from which to read the locations of
		 * all. The result is frozen and "nearby" chunks are found by
		 * their distance to those frozen points.
		 */
		try {
			// Running stays true until the walk's completion callback clears it; only a
			// synchronous throw here clears it early.
			playersThen(players -> sweepAll(reason, onlyWorld, announced, noticeSeconds, forced, onDone, began, players));
		} catch (Throwable t) {
			running = false;
			core.errors().report(t, "cleanup:" + reason);
		}
	}

	/** Walks the chunks with the locations at hand: the last step of the pass. */
	private void sweepAll(String reason, String onlyWorld, boolean announced, int noticeSeconds, boolean forced, Consumer<CleanupResult> onDone, long began, java.util.List<Location> players) {
		CleanupResult result = new CleanupResult();
		// Per-pass tally, cleared at the start of each pass; this relies on only one pass running
		// at a time.
		removedByType.clear();
		try {
			CleanupPolicy active = forced
					? effectivePolicy().forced()
					: effectivePolicy().withNotice(noticeSeconds);
			List<ChunkWalker.Target> targets = ChunkWalker.targets(maxChunks);
			if (onlyWorld != null) {
				targets = targets.stream().filter(t -> t.world().getName().equals(onlyWorld)).toList();
			}

			ChunkWalker.walk(core, targets, chunksPerTick,
					chunk -> sweep(chunk, active, players, result),
					() -> {
						result.finished(System.currentTimeMillis() - began);
						running = false;
						lastRun = System.currentTimeMillis();
						last = result;

						announce(result, reason, onlyWorld, announced, active.itemMinAgeSeconds());
						record(result, reason);
						if (onDone != null) onDone.accept(result);
					});
		} catch (Throwable t) {
			// Clear the flag: otherwise no further pass could ever start.
			running = false;
			core.errors().report(t, "cleanup:" + reason);
		}
	}

	/**
	 * The policy of this pass: the configured one plus the worlds exempted
	 * right now by running matches and the API.
	 */
	private CleanupPolicy effectivePolicy() {
		java.util.Set<String> exempt = new java.util.LinkedHashSet<>(policy.exemptWorlds());
		exempt.addAll(core.games().worldsInMatch());

		// Worlds other plugins asked to exempt through the API.
		net.lorletix.optimizer.api.OptimizerProvider provider = core.plugin().api();
		if (provider != null) exempt.addAll(provider.requestedExemptions());

		// Same size means nothing was added, so the configured policy object is reused.
		return exempt.size() == policy.exemptWorlds().size()
				? policy
				: policy.withExemptWorlds(exempt);
	}

	/** Snapshot of every online player's location (global thread). */
	private java.util.List<Location> playerLocations() {
		java.util.List<Location> out = new java.util.ArrayList<>();
		for (Player p : Bukkit.getOnlinePlayers()) {
			// A player whose location cannot be read is left out of the snapshot.
			try { out.add(p.getLocation()); } catch (Throwable ignored) { }
		}
		return out;
	}

	/**
	 * Runs {@code then} with the players' locations, on the right thread
	 * for each platform.
	 *
	 * <p>On Bukkit and Paper we read from here; on Folia each one on its
	 * own thread and the last one re-enters the global thread with the
	 * result.
	 */
	private void playersThen(Consumer<java.util.List<Location>> then) {
		if (!core.scheduler().isFolia()) {
			then.accept(playerLocations());
			return;
		}

		java.util.List<Player> players = new java.util.ArrayList<>(Bukkit.getOnlinePlayers());
		if (players.isEmpty()) {
			then.accept(java.util.List.of());
			return;
		}

		java.util.List<Location> out = java.util.Collections.synchronizedList(
				new java.util.ArrayList<>(players.size()));
		// Each player is counted down exactly once: by the task's finally, by the retired
		// callback, or below when scheduling failed or returned null. The last count-down hands
		// the frozen list to the global thread.
		AtomicInteger left = new AtomicInteger(players.size());
		Runnable playerDone = () -> {
			if (left.decrementAndGet() == 0) {
				// Copied so the pass holds a list that no late task can change.
				core.scheduler().global(() -> then.accept(java.util.List.copyOf(out)));
			}
		};

		for (Player p : players) {
			boolean asked;
			try {
				asked = p.getScheduler().run(core.plugin(), task -> {
					try {
						out.add(p.getLocation());
					} finally {
						playerDone.run();
					}
				}, playerDone) != null;
			} catch (Throwable gone) {
				asked = false;
			}
			// A null return or a throw means no task was scheduled, so neither callback will count
			// this player down; it is counted here instead.
			if (!asked) playerDone.run();
		}
	}

	/** Inspects one loaded chunk (its chunk thread). */
	private void sweep(Chunk chunk, CleanupPolicy active, java.util.List<Location> players, CleanupResult result) {
		String world = chunk.getWorld().getName();
		// Counted before the exemption check, so exempt chunks still count as scanned.
		result.countChunk(world);

		// Exempt worlds are checked after counting, so their chunks still count as scanned.
		if (active.isExempt(world)) return;

		Entity[] entities;
		try {
			entities = chunk.getEntities();
		} catch (Throwable t) {
			return; // chunk not readable at that instant: next time
		}
		if (entities.length == 0) return;

		// Computed once per chunk and shared by all its mobs.
		int nearbyPlayers = playersNear(chunk, players, active.mobPlayerRadius());
		int mobsInWorld = core.diagnostics().mobsIn(world);

		// Merging runs before the loop, so the array still holds the drops merged away; the
		// validity check below skips them.
		if (active.mergeItems()) mergeItems(entities, result);

		for (Entity e : entities) {
			// Removed or merged-away entities are no longer valid.
			if (!e.isValid() || e instanceof Player) continue;

			EntityFacts facts = factsOf(e);
			String spared = Protection.reason(facts);
			if (spared != null) {
				// Counted as spared only if the policy would otherwise have removed it.
				if (wouldHaveBeenCandidate(e, active, world, mobsInWorld, nearbyPlayers)) {
					result.spare(spared);
				}
				continue;
			}

			if (e instanceof Item drop) {
				// Custom items are never removed; they count as spared once they would qualify.
				if (net.lorletix.optimizer.clean.ItemCompactor.isCustom(drop, core.plugin().getName())) {
					// Counted as spared only once it would have qualified for removal.
					if (active.itemQualifies(realAgeTicks(drop), drop.getItemStack().getType().name(), world, false)) {
						result.spare("foreign-data");
					}
					continue;
				}
				ItemStack stack = drop.getItemStack();
				String blocked = active.itemBlockedBy(realAgeTicks(drop), stack.getType().name(), world, false);
				if (blocked == null) {
					remove(e);
					result.item();
				} else {
					result.waitingItem(blocked);
				}
			} else if (e instanceof org.bukkit.entity.Projectile arrow) {
				// An arrow stuck in a block that has a shooter is left alone.
				boolean shot = arrow.getShooter() != null;
				// Only arrows stuck in a block and having a shooter are skipped; loose or unowned
				// ones go through the policy.
				if (arrow instanceof org.bukkit.entity.AbstractArrow a && a.isInBlock() && shot) continue;

				String weight = active.projectileBlockedBy(realAgeTicks(arrow), shot, world);
				if (weight == null) {
					remove(e);
					result.projectile();
				} else {
					result.waiting(weight);
				}
			} else if (e instanceof LivingEntity living) {
				boolean hostile = living instanceof Monster;
				String type = living.getType().name();
				String same = active.mobBlockedBy(realAgeTicks(living), nearbyPlayers, hostile, world, mobsInWorld, type, remaining(world, type));
				if (same == null) {
					remove(e);
					result.mob();
					// Counting the removal straight away lowers remaining() for the next mob of
					// this type in the same pass, so a cap of two stops removals while two are
					// still left.
					removedByType.computeIfAbsent(world + "|" + type, k -> new AtomicInteger()).incrementAndGet();
				} else {
					result.waiting(same);
				}
			}
		}
	}

	/**
	 * Whether an entity EXCLUDED as protected would have been deleted by
	 * the pass: used to count spared entities honestly.
	 */
	private boolean wouldHaveBeenCandidate(Entity e, CleanupPolicy active, String world, int mobsInWorld, int nearbyPlayers) {
		if (e instanceof Item drop) {
			return active.itemQualifies(realAgeTicks(drop), drop.getItemStack().getType().name(), world, false);
		} else if (e instanceof org.bukkit.entity.Projectile arrow) {
			return active.projectileQualifies(realAgeTicks(arrow), false, world);
		} else if (e instanceof LivingEntity living) {
			String type = living.getType().name();
			return active.mobQualifies(realAgeTicks(living), nearbyPlayers, living instanceof Monster, world, mobsInWorld, type, remaining(world, type));
		}
		return false;
	}

	private void remove(Entity e) {
		try {
			e.remove();
		} catch (Throwable ignored) {
		}
	}

	/** How many players are in the surroundings of this chunk, according to their frozen locations. */
	private int playersNear(Chunk chunk, java.util.List<Location> players, int radius) {
		if (players.isEmpty() || radius <= 0) return 0;
		// Chunk coordinate times 16 is its first block, plus 8 is its centre. Example: chunk 3
		// spans blocks 48 to 63, centre 56.
		double centreX = (chunk.getX() << 4) + 8;
		double centreZ = (chunk.getZ() << 4) + 8;
		// A chunk's half diagonal is about 11.3 blocks (8 times the square root of 2), so adding
		// 12 counts a player within the radius of any block of the chunk.
		double reach = radius + 12;
		double reachSquared = reach * reach;

		int count = 0;
		for (Location l : players) {
			// Worlds are compared by name; a location without a world is skipped.
			if (l.getWorld() == null || !l.getWorld().getName().equals(chunk.getWorld().getName())) continue;
			double dx = l.getX() - centreX, dz = l.getZ() - centreZ;
			if (dx * dx + dz * dz <= reachSquared) count++;
		}
		return count;
	}

	/** Merges the item drops of the chunk into fewer stacks. */
	private void mergeItems(Entity[] entities, CleanupResult result) {
		net.lorletix.optimizer.clean.ItemCompactor.Result r =
				net.lorletix.optimizer.clean.ItemCompactor.compact(entities, core.plugin().getName());
		if (r.didSomething()) {
			result.merge(r.removed(), r.into());
		}
	}

	/* Who is protected. */

	/**
	 * Everything about the entity that a protection decision needs,
	 * gathered as plain data for {@link Protection}.
	 */
	EntityFacts factsOf(Entity e) {
		boolean named = false, equipped = false, tamed = false, persistent = false;
		boolean leashed = false, traded = false, inventory = false;

		try {
			// A custom name on one of our own stacks does not count as named.
			named = e.customName() != null && !isOwnStack(e);
		} catch (Throwable ignored) {
			// An unreadable name is treated as protected.
			named = true; // Unreadable: treated as protected.
		}

		if (e instanceof LivingEntity living) {
			try {
				// Only mobs can be persistent: a mob that is not removed when far away.
				persistent = living instanceof org.bukkit.entity.Mob && !living.getRemoveWhenFarAway();
				leashed = living.isLeashed();
				org.bukkit.inventory.EntityEquipment eq = living.getEquipment();
				equipped = eq != null && hasEquipment(eq);
			} catch (Throwable ignored) {
				// Unreadable state is treated as persistent, which protects it.
				persistent = true;
			}
		}
		if (e instanceof org.bukkit.entity.Tameable t) {
			try { tamed = t.isTamed(); } catch (Throwable ignored) { tamed = true; }
		}
		if (e instanceof org.bukkit.entity.Villager v) {
			try { traded = !v.getRecipes().isEmpty(); } catch (Throwable ignored) { traded = true; }
		}
		if (e instanceof org.bukkit.inventory.InventoryHolder holder) {
			try {
				for (ItemStack s : holder.getInventory().getContents()) {
					if (s != null && !s.getType().isAir()) { inventory = true; break; }
				}
			} catch (Throwable ignored) {
				inventory = true;
			}
		}

		boolean baby = e instanceof Ageable a && !a.isAdult();

		String type = e.getType().name();
		boolean inVehicle = e.isInsideVehicle();
		boolean hasPassengers = !e.getPassengers().isEmpty();

		return new EntityFacts(type, named, tamed, equipped, inVehicle,
				hasPassengers, persistent || baby, leashed, traded, hasForeignData(e),
				isOwnStack(e), inventory);
	}

	/** Whether the entity holds something in a hand or wears armour. */
	private static boolean hasEquipment(org.bukkit.inventory.EntityEquipment eq) {
		for (ItemStack s : eq.getArmorContents()) {
			if (s != null && !s.getType().isAir()) return true;
		}
		ItemStack main = eq.getItemInMainHand(), off = eq.getItemInOffHand();
		return (main != null && !main.getType().isAir()) || (off != null && !off.getType().isAir());
	}

	/**
	 * Whether other plugins left data, scoreboard tags or configured
	 * metadata on it.
	 *
	 * <p>Our own marks and the ignored keys do not count.
	 */
	private boolean hasForeignData(Entity e) {
		try {
			org.bukkit.persistence.PersistentDataContainer data = e.getPersistentDataContainer();
			for (org.bukkit.NamespacedKey key : data.getKeys()) {
				String ns = key.getNamespace();
				// Keys made with the plugin get its name in lower case, hence the case-insensitive
				// comparison.
				if (ns.equals("minecraft") || ns.equalsIgnoreCase(core.plugin().getName())) continue;
				// The full key as "namespace:key", lower-cased to match the ignored set.
				if (ignoredDataKeys.contains(key.toString().toLowerCase(java.util.Locale.ROOT))) continue;
				return true;
			}

			// Any scoreboard tag at all counts as foreign data.
			if (!e.getScoreboardTags().isEmpty()) return true;
			for (String k : foreignMetadata) {
				if (e.hasMetadata(k)) return true;
			}
			return false;
		} catch (Throwable t) {
			return true; /* Unreadable: treated as foreign. */
		}
	}

	/**
	 * Whether it is one of our own item stacks.
	 */
	private boolean isOwnStack(Entity e) {
		try {
			org.bukkit.persistence.PersistentDataContainer data = e.getPersistentDataContainer();
			return data.has(core.keys().stackSize(), PersistentDataType.INTEGER)
					|| data.has(core.keys().itemAmount(), PersistentDataType.INTEGER);
		} catch (Throwable t) {
			// Unreadable data means not our stack, so a custom name on it still counts as named.
			return false;
		}
	}

	/**
	 * Age in ticks: the larger of Bukkit's ticks lived and the time since
	 * we first saw the entity, stamped in its data container.
	 */
	public long realAgeTicks(Entity e) {
		// The stamp below gives a floor for the age where ticks lived is lower.
		long bukkitTicks = e.getTicksLived();
		try {
			org.bukkit.persistence.PersistentDataContainer data = e.getPersistentDataContainer();
			Long since = data.get(seenKey(), PersistentDataType.LONG);
			if (since == null) {
				// The stamp is wall-clock milliseconds stored with the entity, so the age keeps
				// counting across reloads of the entity.
				data.set(seenKey(), PersistentDataType.LONG, System.currentTimeMillis());
				return bukkitTicks; // First sight: stamp it and use Bukkit's age.
			}
			long sinceMillis = System.currentTimeMillis() - since;
			// Clock went backwards: fall back on Bukkit's age.
			if (sinceMillis < 0) return bukkitTicks;

			// Milliseconds over 50 gives ticks at 20 per second. Example: 60,000 ms seen gives
			// 1,200 ticks, kept if larger than ticks lived.
			return Math.max(bukkitTicks, sinceMillis / 50L);
		} catch (Throwable t) {
			return bukkitTicks;
		}
	}

	private org.bukkit.NamespacedKey seenKey() {
		// Created on first use because it needs the plugin instance.
		if (seenKey == null) seenKey = new org.bukkit.NamespacedKey(core.plugin(), "prima-vista");
		return seenKey;
	}

	/**
	 * Why that item would remain in the world if the cleanup ran now.
	 *
	 * @return The reason, or {@code null} if a pass would DELETE it.
	 */
	public String whyKept(Item item) {
		CleanupPolicy active = effectivePolicy();
		String world = item.getWorld().getName();

		if (active.isExempt(world)) return "world-exempt:" + exemptionOf(world);

		EntityFacts facts = factsOf(item);
		String kept = Protection.reason(facts);
		if (kept != null) return "protected:" + kept;

		if (net.lorletix.optimizer.clean.ItemCompactor.isCustom(item, core.plugin().getName())) {
			return "foreign-item";
		}

		org.bukkit.inventory.ItemStack stack = item.getItemStack();
		String code = active.itemBlockedCode(realAgeTicks(item), stack.getType().name(), world, false);
		if (code == null) return null; // a pass would remove it
		// Adds the minimum age in seconds.
		if (code.equals("too-young")) code = "too-young:" + active.itemMinAgeSeconds();
		return "policy:" + code;
	}

	/** Who exempted a world, so it can be said. */
	public String exemptionOf(String world) {
		// The configured exemption is reported first; a world no source claims is also reported as
		// config.
		if (policy.isExempt(world)) return "config";
		if (core.games().worldsInMatch().contains(world)) return "games";
		net.lorletix.optimizer.api.OptimizerProvider provider = core.plugin().api();
		if (provider != null && provider.requestedExemptions().contains(world)) return "api";
		return "config";
	}

	/* Reports. */

	private void announce(CleanupResult result, String reason, String onlyWorld, boolean announced, int itemAgeSeconds) {
		core.logger().info("Cleanup (" + reason + "): " + result.describe());
		if (!broadcast) return;
		// An unannounced pass stays quiet in the chat when it did nothing.
		if (result.isEmpty() && !announced) return;

		// Empty because it is too early, not because it is clean.
		if (result.isEmpty() && result.waitingItems() > 0) {
			to(onlyWorld, "cleanup.done-waiting",
					"items", String.valueOf(result.waitingItems()),
					"seconds", String.valueOf(itemAgeSeconds));
		} else if (result.isEmpty()) to(onlyWorld, "cleanup.done-nothing");
		else to(onlyWorld, "cleanup.done",
				"merged", String.valueOf(result.merged()),
				"into", String.valueOf(result.mergedInto()),
				"removed", String.valueOf(result.items() + result.mobs() + result.projectiles()),
				"items", String.valueOf(result.items()),
				"mobs", String.valueOf(result.mobs()),
				"projectiles", String.valueOf(result.projectiles()),
				"spared", String.valueOf(result.spared()));
	}

	private void to(String onlyWorld, String key, Object... placeholders) {
		if (onlyWorld == null) {
			core.messages().broadcast(key, placeholders);
			return;
		}
		org.bukkit.World w = Bukkit.getWorld(onlyWorld);
		if (w == null) return;
		try {
			for (org.bukkit.entity.Player p : w.getPlayers()) core.messages().send(p, key, placeholders);
		} catch (Throwable ignored) {
		}
	}

	/** Writes the result to the database. */
	private void record(CleanupResult result, String reason) {
		net.lorletix.optimizer.core.storage.Database db = core.database();
		if (db == null) return;
		// Written off the main thread; the reason is cut to 32 characters and the duration clamped
		// to the int range.
		core.scheduler().async(() -> db.update("INSERT INTO " + db.tCleanups
				+ " (server, at_millis, reason, merged, items, mobs, projectiles, spared, millis) VALUES (?,?,?,?,?,?,?,?,?)",
				core.serverId(), System.currentTimeMillis(),
				reason.length() > 32 ? reason.substring(0, 32) : reason,
				result.merged(), result.items(), result.mobs(), result.projectiles(), result.spared(),
				(int) Math.min(Integer.MAX_VALUE, result.millis())));
	}
}
