package net.lorletix.optimizer.api;

import java.util.List;
import java.util.Locale;

/** A frozen reading of the server. Cheap to create, safe to keep. */
public record HealthSnapshot(
	double tps,
	double tps1m,
	double tps5m,
	double tps15m,
	double worst15m,
	double mspt,
	String health,
	int players,
	int entities,
	int chunks,
	String headline,
	List<String> topChunks,
	List<String> topEntities,
	List<String> topPlugins,
	long reportAge,
	boolean panic
) {
	/** Whether the reading is bad enough to be worth telling someone. */
	public boolean alarming() {
		// Compared exactly and case-sensitively, so any other word, a lower-case spelling or a
		// null health reads as not alarming.
		return "SCARSO".equals(health) || "CRITICO".equals(health);
	}

	/** "14.8 TPS (SCARSO) - 118.0 ms/tick - 38 players". */
	public String oneLine() {
		return String.format(Locale.ROOT, "%.1f TPS (%s) - %.1f ms/tick - %d players", tps, health, mspt, players);
	}
}
