package net.lorletix.optimizer.diagnose;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.core.config.ConfigFile;
import net.lorletix.optimizer.core.task.ChunkWalker;

import org.bukkit.Chunk;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Hopper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Builds the picture of where the server is heavy:
 *
 *  - a chunk walk for mobs, items, entities and tile entities per world,
 *    chunk and entity type
 *  - a plugin sampler counting which plugin is on a stack while a tick runs
 *  - hopper and spawner counts (hoppers scored far above other tiles)
 *
 * A scan walks chunks through the shared chunk walker.
 */
public final class Diagnostics {

	private final OptimizerCore core;
	private final PluginSampler sampler;

	private volatile Report last = Report.empty();
	private volatile Map<String, Integer> mobsPerWorld = Map.of();
	private volatile Map<String, Integer> mobsPerWorldType = Map.of();
	private volatile Map<String, Integer> itemsPerWorld = Map.of();
	private volatile boolean scanning;

	/**
	 * These defaults hold until readConfig runs, and stay when the main config is null.
	 */
	private volatile int chunksPerTick = 48;
	private volatile int maxChunks = 20_000;
	private volatile int entries = 25;
	private volatile int backgroundMinutes = 5;
	private ScheduledTask backgroundTimer;
	private int timerMinutes = -1;
	private boolean started;

	public Diagnostics(OptimizerCore core) {
		this.core = core;
		this.sampler = new PluginSampler(core);
	}

	public void start() {
		started = true;
		readConfig();
		sampler.start();
		reschedule();
	}

	public void reload() {
		readConfig();
		reschedule();
	}

	private void readConfig() {
		ConfigFile config = core.configs().main();
		if (config == null) {
			return;
		}
		chunksPerTick = config.getInt("diagnostics.chunks-per-tick", 48, 1, 2000);
		maxChunks = config.getInt("diagnostics.max-chunks", 20_000, 100, 500_000);
		entries = config.getInt("diagnostics.entries", 25, 3, 200);
		backgroundMinutes = config.getInt("diagnostics.background-scan-minutes", 5, 0, 1440);
	}

	private synchronized void reschedule() {
		if (!started) {
			return;
		}
		// Only restart the timer when the interval actually changed.
		int wanted = backgroundMinutes;
		if (backgroundTimer != null && wanted == timerMinutes) {
			return;
		}
		if (backgroundTimer != null) {
			backgroundTimer.cancel();
			backgroundTimer = null;
		}
		timerMinutes = wanted;
		// A value of 0 turns background scans off; any old timer was cancelled above.
		if (wanted <= 0) {
			return;
		}
		// At 20 ticks per second, 5 minutes gives 6000 ticks; the first run comes one minute (1200
		// ticks) after scheduling.
		long ticks = 20L * 60L * wanted;
		backgroundTimer = core.scheduler().globalTimer(() -> scan(core.cleanup()::afterScan), 20L * 60L, ticks);
	}

	public Report last() {
		return last;
	}

	public PluginSampler sampler() {
		return sampler;
	}

	public boolean scanning() {
		return scanning;
	}

	public int entries() {
		return entries;
	}

	/** Mobs in a world from the most recent scan; 0 when nothing was scanned. */
	public int mobsIn(String world) {
		Integer count = mobsPerWorld.get(world);
		return count == null ? 0 : count;
	}

	/**
	 * Items on the ground in one world from the last scan, or 0 when nothing
	 * has been scanned yet.
	 */
	public int itemsIn(String world) {
		if (world == null) {
			return 0;
		}
		Integer count = itemsPerWorld.get(world);
		return count == null ? 0 : count;
	}

	/**
	 * How many of one entity type stand in one world, from the last scan. 0
	 * when nothing was scanned.
	 */
	public int mobsOfType(String world, String type) {
		if (world == null || type == null) {
			return 0;
		}
		// The key has the same shape inspect builds, the world, "|", then the upper-case type
		// name, for example "world|ZOMBIE".
		Integer count = mobsPerWorldType.get(world + "|" + type.toUpperCase(Locale.ROOT));
		return count == null ? 0 : count;
	}

	public void scan(Consumer<Report> done) {
		// startScan is synchronized, so of two overlapping requests only one sets scanning and
		// walks.
		core.scheduler().global(() -> startScan(done));
	}

	private synchronized void startScan(Consumer<Report> done) {
		// While a scan runs, the caller gets the previous report at once instead of waiting.
		if (scanning) {
			if (done != null) {
				done.accept(visible());
			}
			return;
		}
		scanning = true;

		// This local shadows the started field; it holds the scan's start time in milliseconds.
		long started = System.currentTimeMillis();
		// Concurrent maps keep the tallies correct if chunks are inspected on different threads.
		Map<String, ChunkStat> chunkStats = new ConcurrentHashMap<>();
		Map<String, Integer> types = new ConcurrentHashMap<>();
		Map<String, Integer> worlds = new ConcurrentHashMap<>();
		Map<String, Integer> mobs = new ConcurrentHashMap<>();
		Map<String, Integer> byType = new ConcurrentHashMap<>();
		Map<String, Integer> perWorldItems = new ConcurrentHashMap<>();
		AtomicInteger visited = new AtomicInteger();

		try {
			List<ChunkWalker.Target> targets = ChunkWalker.targets(maxChunks);
			ChunkWalker.walk(core, targets, chunksPerTick,
					chunk -> inspect(chunk, chunkStats, types, worlds, mobs, byType, perWorldItems, visited),
					() -> {
						long millis = System.currentTimeMillis() - started;
						last = Report.of(System.currentTimeMillis(), millis, visited.get(),
								new ArrayList<>(chunkStats.values()),
								new LinkedHashMap<>(types), new LinkedHashMap<>(worlds), sampler.snapshot(),
								sampler.samples(), entries);
						// The per-world numbers are replaced only when a scan completes, so mobsIn
						// and itemsIn keep the previous scan's values during a walk.
						mobsPerWorld = Map.copyOf(mobs);
						mobsPerWorldType = Map.copyOf(byType);
						itemsPerWorld = Map.copyOf(perWorldItems);
						// scanning is cleared before done runs, so a callback that asks for a new
						// scan is not turned away.
						scanning = false;
						if (done != null) {
							done.accept(visible());
						}
					});
		} catch (Throwable failure) {
			// If starting the walk fails, scanning is cleared so later scans can run, and done
			// still receives the old report.
			scanning = false;
			core.errors().report(failure, "diagnostics scan");
			if (done != null) {
				done.accept(visible());
			}
		}
	}

	//  Tallies one chunk: mobs, items and other entities, tile entities with
	//  hoppers and spawners - per world, per entity type and per chunk, so the
	//  report can name the worst chunk
	private void inspect(Chunk chunk, Map<String, ChunkStat> chunkStats, Map<String, Integer> types,
			Map<String, Integer> worlds, Map<String, Integer> mobs, Map<String, Integer> byType,
			Map<String, Integer> perWorldItems, AtomicInteger visited) {
		visited.incrementAndGet();
		String world = chunk.getWorld().getName();
		int mobCount = 0;
		int items = 0;
		int others = 0;

		Entity[] entities;
		try {
			// When the entities cannot be read, the chunk still counts as visited but adds
			// nothing.
			entities = chunk.getEntities();
		} catch (Throwable unavailable) {
			return;
		}

		for (Entity entity : entities) {
			// Players are left out of every count and out of the chunk load.
			if (entity instanceof Player) {
				continue;
			}
			if (entity instanceof Item) {
				items++;
				// Also counted per world for itemsIn().
				perWorldItems.merge(world, 1, Integer::sum);
			} else if (entity instanceof LivingEntity) {
				mobCount++;
				byType.merge(world + "|" + entity.getType().name(), 1, Integer::sum);
			} else {
				others++;
			}
			// Per-type totals include items and other entities, not only mobs.
			types.merge(entity.getType().name(), 1, Integer::sum);
		}

		int tiles = 0;
		int hoppers = 0;
		int spawners = 0;
		try {
			BlockState[] states = chunk.getTileEntities(false);
			// tiles includes the hoppers and spawners counted below.
			tiles = states.length;
			for (BlockState state : states) {
				if (state instanceof Hopper) {
					hoppers++;
				} else if (state instanceof CreatureSpawner) {
					spawners++;
				}
			}
		} catch (Throwable ignored) {
		}

		if (mobCount > 0) {
			mobs.merge(world, mobCount, Integer::sum);
		}
		int load = mobCount + items + others + tiles;
		// A chunk with nothing in it gets no ChunkStat and adds nothing to its world's load.
		if (load > 0) {
			worlds.merge(world, load, Integer::sum);
			chunkStats.put(world + ":" + chunk.getX() + ":" + chunk.getZ(),
					new ChunkStat(world, chunk.getX(), chunk.getZ(), mobCount, items, others, tiles, hoppers, spawners));
		}
	}

	public Report visible() {
		return last.limited(entries);
	}

	/**
	 * Returns the current report if it is no older than {@code maxAgeMillis}.
	 * Otherwise it scans first and then hands over a fresh one.
	 */
	public void freshReport(long maxAgeMillis, Consumer<Report> done) {
		// The comparison uses <=, so a report exactly maxAgeMillis old is still served.
		if (last.age(System.currentTimeMillis()) <= maxAgeMillis) {
			done.accept(visible());
			return;
		}
		scan(done);
	}
}
