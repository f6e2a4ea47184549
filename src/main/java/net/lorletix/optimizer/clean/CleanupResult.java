package net.lorletix.optimizer.clean;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The outcome of one cleanup, including why not everything qualified.
 * That last part lets the operator see why items were left in place
 * rather than suspect a broken sweep.
 */
public final class CleanupResult {

	/**
	 * Counters are atomic and the maps concurrent, so the counting methods may be called from
	 * several threads at once.
	 */
	private final AtomicInteger merged = new AtomicInteger();
	private final AtomicInteger mergedInto = new AtomicInteger();
	private final AtomicInteger items = new AtomicInteger();
	private final AtomicInteger mobs = new AtomicInteger();
	private final AtomicInteger projectiles = new AtomicInteger();
	private final AtomicInteger spared = new AtomicInteger();
	private final AtomicInteger chunks = new AtomicInteger();

	private final Map<String, AtomicInteger> spareReasons = new ConcurrentHashMap<>();
	private final Map<String, AtomicInteger> waitReasons = new ConcurrentHashMap<>();
	private final Map<String, AtomicInteger> chunksPerWorld = new ConcurrentHashMap<>();

	private long millis;

	/**
	 * A chunk the sweep walked, counted overall and per world.
	 */
	public void countChunk(String world) {
		chunks.incrementAndGet();
		if (world != null) chunksPerWorld.computeIfAbsent(world, ignored -> new AtomicInteger()).incrementAndGet();
	}

	/**
	 * removed is entities that went, into is stacks that grew: three stacks folded into one count
	 * as 2 and 1.
	 */
	public void merge(int removed, int into) {
		merged.addAndGet(removed);
		mergedInto.addAndGet(into);
	}

	public void item() { items.incrementAndGet(); }
	public void mob() { mobs.incrementAndGet(); }
	public void projectile() { projectiles.incrementAndGet(); }

	/**
	 * An item left in place, counted per item and filed under its reason.
	 */
	private final AtomicInteger waitingItems = new AtomicInteger();

	/**
	 * Counts the item even for a null reason, which waiting drops, so this can exceed the item
	 * entries in waitReasons.
	 */
	public void waitingItem(String reason) {
		waitingItems.incrementAndGet();
		waiting(reason);
	}

	public int waitingItems() { return waitingItems.get(); }

	/**
	 * Something that does not qualify yet, filed under its reason. An
	 * operator who forced a sweep and got nothing can then see why.
	 */
	public void waiting(String reason) {
		// A null reason is dropped, not filed.
		if (reason == null) return;
		waitReasons.computeIfAbsent(reason, ignored -> new AtomicInteger()).incrementAndGet();
	}

	/**
	 * Every call counts toward spared, whatever the reason.
	 */
	public void spare(String reason) {
		spared.incrementAndGet();
		spareReasons.computeIfAbsent(reason, ignored -> new AtomicInteger()).incrementAndGet();
	}

	public void finished(long elapsedMillis) {
		this.millis = elapsedMillis;
	}

	public int merged() { return merged.get(); }
	public int mergedInto() { return mergedInto.get(); }
	public int items() { return items.get(); }
	public int mobs() { return mobs.get(); }
	public int projectiles() { return projectiles.get(); }
	public int spared() { return spared.get(); }
	public int chunks() { return chunks.get(); }
	public long millis() { return millis; }

	/**
	 * Spared entities and grown stacks are left out, since neither left the world.
	 */
	public int total() { return merged.get() + items.get() + mobs.get() + projectiles.get(); }

	public boolean isEmpty() { return total() == 0; }

	/** How many spared entities per reason, most frequent first. */
	public Map<String, Integer> spareReasons() {
		Map<String, Integer> out = new LinkedHashMap<>();
		spareReasons.entrySet().stream()
			.sorted((a, b) -> Integer.compare(b.getValue().get(), a.getValue().get()))
			.forEach(entry -> out.put(entry.getKey(), entry.getValue().get()));
		return out;
	}

	/** How many did not qualify yet, per reason, most first. */
	public Map<String, Integer> waitReasons() {
		return sortedByCount(waitReasons);
	}

	/** How many chunks were walked, per world, most first. */
	public Map<String, Integer> chunksPerWorld() {
		return sortedByCount(chunksPerWorld);
	}

	private static Map<String, Integer> sortedByCount(Map<String, AtomicInteger> source) {
		Map<String, Integer> out = new LinkedHashMap<>();
		source.entrySet().stream()
			.sorted((a, b) -> Integer.compare(b.getValue().get(), a.getValue().get()))
			.forEach(entry -> out.put(entry.getKey(), entry.getValue().get()));
		return out;
	}

	/** A human line plus, when nothing was removed, the reasons why. */
	public String describe() {
		StringBuilder out = new StringBuilder();
		out.append("merged ").append(merged.get())
			.append(" into ").append(mergedInto.get())
			.append(", removed ").append(items.get()).append(" items, ")
			.append(mobs.get()).append(" mobs, ").append(projectiles.get()).append(" projectiles")
			.append(", spared ").append(spared.get())
			.append(" (").append(chunks.get()).append(" chunks");

		// Broken down per world only when more than one world was walked.
		Map<String, Integer> perWorld = chunksPerWorld();
		// With one world the breakdown would only repeat the total.
		if (perWorld.size() > 1) {
			out.append(": ");
			boolean first = true;
			for (var entry : perWorld.entrySet()) {
				if (!first) out.append(", ");
				out.append(entry.getKey()).append(' ').append(entry.getValue());
				first = false;
			}
		}
		out.append(" in ").append(millis).append(" ms)");

		// The reasons are only shown when nothing was removed; at most three
		// are listed.
		if (total() == 0) {
			Map<String, Integer> why = waitReasons();
			if (!why.isEmpty()) {
				out.append(". Nothing to remove because: ");
				int shown = 0;
				for (var entry : why.entrySet()) {
					// With five reasons, three are listed, then ", and 2 more reasons".
					if (shown == 3) {
						out.append(", and ").append(why.size() - shown).append(" more reasons");
						break;
					}
					if (shown > 0) out.append(", ");
					// Count first, then reason, as in "12 too-young".
					out.append(entry.getValue()).append(' ').append(entry.getKey());
					shown++;
				}
			}
		}
		return out.toString();
	}
}
