package net.lorletix.optimizer.diagnose;

/**
 * The weight of one chunk. Hoppers weigh the most, then spawners, mobs,
 * items and other entities, then plain tile entities.
 */
public record ChunkStat(String world, int x, int z, int mobs, int items, int others, int tiles, int hoppers,
		int spawners) {

	public int weight() {
		// tiles already includes hoppers and spawners, so they are taken out to avoid counting
		// them twice; the result never goes below 0.
		int plainTiles = Math.max(0, tiles - hoppers - spawners);
		return hoppers * 8 + spawners * 4 + mobs * 3 + items * 2 + others * 2 + plainTiles;
	}

	public int entities() {
		return mobs + items + others;
	}

	public String position() {
		return world + " " + x + ", " + z;
	}

	public int blockX() {
		// This is the centre block of the chunk, so chunk 2 gives block 40 (32 + 8).
		return (x << 4) + 8;
	}

	public int blockZ() {
		return (z << 4) + 8;
	}

	/** Which thing in this chunk weighs the most, for the marker next to the position. */
	public String dominant() {
		int[] scores = {hoppers * 8, spawners * 4, mobs * 3, items * 2, others * 2};
		String[] names = {"hoppers", "spawners", "mobs", "items", "others"};

		int best = 0;
		// A tie keeps the earlier entry, so hoppers beat spawners at equal score.
		for (int i = 1; i < scores.length; i++) {
			if (scores[i] > scores[best]) {
				best = i;
			}
		}
		// All five scores at zero means only plain tiles, or nothing, are left.
		return scores[best] == 0 ? "tiles" : names[best];
	}

	public int dominantCount() {
		return switch (dominant()) {
			case "hoppers" -> hoppers;
			case "spawners" -> spawners;
			case "mobs" -> mobs;
			case "items" -> items;
			case "others" -> others;
			default -> tiles;
		};
	}
}
