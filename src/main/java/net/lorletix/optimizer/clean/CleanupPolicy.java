package net.lorletix.optimizer.clean;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Decides what a cleanup is allowed to merge and remove.
 */
public record CleanupPolicy(
	boolean mergeItems,

	boolean removeItems,
	int itemMinAgeSeconds,
	Set<String> keptMaterials,

	boolean removeMobs,
	int mobPlayerRadius,
	int mobMinAgeSeconds,
	boolean onlyHostileMobs,
	Set<String> keptMobTypes,
	Map<String, Integer> maxPerType,
	boolean mobsOnlyOverLimit,
	int worldMobSoftLimit,

	boolean removeProjectiles,
	int projectileMinAgeSeconds,

	Set<String> exemptWorlds
) {

	/**
	 * Thresholds are in seconds and ages in ticks, so each check compares seconds times 20 against
	 * the tick age.
	 */
	public static final int TICKS_PER_SECOND = 20;

	/**
	 * Mobs that keep their slot by default: animals people keep or ride,
	 * villagers and golems, and bosses.
	 */
	public static final Set<String> DEFAULT_KEPT_MOBS = Set.of(
		// animals people actually keep
		"COW", "MOOSHROOM", "SHEEP", "PIG", "CHICKEN", "RABBIT", "GOAT", "BEE",
		// animals people ride
		"HORSE", "DONKEY", "MULE", "LLAMA", "TRADER_LLAMA", "CAMEL", "STRIDER",
		// nicknamed, bred and owned
		"TURTLE", "AXOLOTL", "FROG", "TADPOLE", "SNIFFER", "ARMADILLO", "PANDA", "FOX", "OCELOT",
		"POLAR_BEAR", "HOGLIN",
		// pets
		"WOLF", "CAT", "PARROT", "ALLAY",
		// villagers, and golems built by hand
		"VILLAGER", "WANDERING_TRADER", "IRON_GOLEM", "SNOW_GOLEM",
		// bosses
		"ENDER_DRAGON", "WITHER", "ELDER_GUARDIAN", "WARDEN"
	);

	/** The built-in policy. */
	public static CleanupPolicy defaults() {
		// Items and mobs may go at any age, except kept materials and kept mob types; projectiles
		// wait 60 s, that is 1200 ticks. The soft limit of 400 only matters once mobsOnlyOverLimit
		// is on, and here it is off.
		return new CleanupPolicy(
			true, true, 0,
			Set.of("NETHERITE_INGOT", "NETHERITE_SCRAP", "NETHERITE_BLOCK", "ELYTRA", "TOTEM_OF_UNDYING",
				"DRAGON_EGG", "BEACON", "ENCHANTED_GOLDEN_APPLE", "NETHER_STAR", "SHULKER_BOX"),
			true, 0, 0, false, DEFAULT_KEPT_MOBS, Map.of(), false, 400,
			true, 60, Set.of()
		);
	}

	/** A forced cleanup: the limits drop to zero, the shape stays. */
	public CleanupPolicy forced() {
		// Ages and the player radius drop to zero and mobsOnlyOverLimit is cleared, so the world
		// soft limit holds nothing back; switches, keep lists and caps stay as they are.
		return new CleanupPolicy(
			mergeItems, removeItems, 0, keptMaterials,
			removeMobs, 0, 0, onlyHostileMobs, keptMobTypes, maxPerType, false, worldMobSoftLimit,
			removeProjectiles, 0, exemptWorlds
		);
	}

	/** A copy whose item age limit is shortened to a warning window. */
	public CleanupPolicy withNotice(int noticeSeconds) {
		// Only ever shortens: with a 120 s item age and a 30 s notice, items older than 30 s
		// qualify. Zero, negative or not shorter leaves the policy unchanged, so with an item age
		// of 0 every notice does.
		if (noticeSeconds <= 0 || noticeSeconds >= itemMinAgeSeconds) return this;
		return new CleanupPolicy(mergeItems, removeItems, noticeSeconds, keptMaterials,
			removeMobs, mobPlayerRadius, mobMinAgeSeconds, onlyHostileMobs, keptMobTypes, maxPerType,
			mobsOnlyOverLimit, worldMobSoftLimit, removeProjectiles, projectileMinAgeSeconds, exemptWorlds);
	}

	/**
	 * Why this projectile may not be removed, as a sentence. Null means it may.
	 * The message names the rule that actually decided it.
	 */
	public String projectileBlockedBy(long ageTicks, boolean hasShooter, String worldName) {
		// Checks run in order and the first to fail supplies the message.
		if (!removeProjectiles) return "projectile removal is switched off";
		if (isExempt(worldName)) return "world excluded from cleanup";
		// A projectile that still has a shooter is left alone.
		if (hasShooter) return "still has an owner";
		// Multiplied as a long, so a large threshold cannot overflow int.
		if (ageTicks < projectileMinAgeSeconds * 20L) return "projectiles not old enough yet (threshold " + projectileMinAgeSeconds + "s)";
		return null;
	}

	/** Whether a loose projectile may go. */
	public boolean projectileQualifies(long ageTicks, boolean hasShooter, String worldName) {
		return projectileBlockedBy(ageTicks, hasShooter, worldName) == null;
	}

	/**
	 * Why this item may not be removed, as a sentence. Null means it may.
	 * The message names the rule that actually decided it.
	 */
	public String itemBlockedBy(long ageTicks, String material, String worldName, boolean hasCustomName) {
		// The same diagnosis as the code, turned into a sentence.
		String code = itemBlockedCode(ageTicks, material, worldName, hasCustomName);
		if (code == null) return null;
		return switch (code) {
			case "removal-off" -> "item removal is switched off";
			case "world-exempt" -> "world excluded from cleanup";
			case "named" -> "has a name";
			case "too-young" -> "items not old enough yet (threshold " + itemMinAgeSeconds + "s)";
			// Only "kept-material" reaches here.
			default -> "protected material";
		};
	}

	/**
	 * Why this item may not be removed, as a stable code. Null means it may.
	 */
	public String itemBlockedCode(long ageTicks, String material, String worldName, boolean hasCustomName) {
		// Order matters for the code reported: a young kept item reports "too-young", not
		// "kept-material".
		if (!removeItems) return "removal-off";
		if (isExempt(worldName)) return "world-exempt";
		if (hasCustomName) return "named";
		if (ageTicks < itemMinAgeSeconds * 20L) return "too-young";
		if (isKept(material)) return "kept-material";
		return null;
	}

	/** Whether a dropped item may disappear. */
	public boolean itemQualifies(long ageTicks, String material, String worldName, boolean hasCustomName) {
		return itemBlockedBy(ageTicks, material, worldName, hasCustomName) == null;
	}

	/**
	 * Why this mob may not be removed, as a sentence. Null means it may.
	 * The message names the rule that actually decided it.
	 */
	public String mobBlockedBy(long ageTicks, int playersNearby, boolean hostile,
											 String worldName, int worldMobCount, String type, int sameTypeInWorld) {
		if (!removeMobs) return "mob removal is switched off";
		if (isExempt(worldName)) return "world excluded from cleanup";
		// Any positive count blocks, even for a type over its cap.
		if (playersNearby > 0) return "a player is nearby";
		if (ageTicks < mobMinAgeSeconds * 20L) return "mobs not old enough yet (threshold " + mobMinAgeSeconds + "s)";
		// A per-type cap beats the keep list: the keep list stops catch-all mob
		// removal from touching a kept type, while a configured cap says how
		// many of that type may stay.
		boolean overCap = overTypeCap(type, sameTypeInWorld);
		// With a cap of 10 cows, an 11th cow is over cap and may go; at exactly 10 a kept cow
		// stays.
		if (isKeptMob(type)) return overCap ? null : "protected type (" + normalise(type) + ")";
		// A per-type cap applies regardless of the hostile filter and the
		// world's overall mob count.
		if (overCap) return null;
		if (onlyHostileMobs && !hostile) return "not a hostile mob";
		// Inclusive: 400 mobs against a limit of 400 still blocks; 401 passes.
		if (mobsOnlyOverLimit && worldMobCount <= worldMobSoftLimit) {
			return "the world is under the threshold (" + worldMobCount + "/" + worldMobSoftLimit + ")";
		}
		return null;
	}

	/** Whether a mob may be removed safely. */
	public boolean mobQualifies(long ageTicks, int playersNearby, boolean hostile,
															String worldName, int worldMobCount, String type, int sameTypeInWorld) {
		return mobBlockedBy(ageTicks, playersNearby, hostile, worldName, worldMobCount, type, sameTypeInWorld) == null;
	}

	/** Whether this type keeps its slot unless it is strictly over its limit. */
	public boolean isKeptMob(String type) {
		// Lookups are upper-cased, so keptMobTypes entries must be upper-case to ever match.
		return type != null && keptMobTypes.contains(normalise(type));
	}

	/**
	 * The limit set for this mob type, or -1 when it has none.
	 */
	public int capFor(String type) {
		if (type == null) return -1;
		Integer cap = maxPerType.get(normalise(type));
		// Negative caps count as none. A cap of 0 makes any single mob of that type over cap. Keys
		// must be upper-case, as in isKeptMob.
		return cap == null || cap < 0 ? -1 : cap;
	}

	/** Whether this type already has more than its limit in this world. */
	public boolean overTypeCap(String type, int sameTypeInWorld) {
		int cap = capFor(type);
		return cap >= 0 && sameTypeInWorld > cap;
	}

	private static String normalise(String type) {
		return type.toUpperCase(Locale.ROOT);
	}

	public boolean isKept(String material) {
		if (material == null) return false;
		String upper = material.toUpperCase(Locale.ROOT);
		if (keptMaterials.contains(upper)) return true;
		// Any shulker box, whatever its dye.
		return upper.endsWith("SHULKER_BOX");
	}

	/** Whether this world is excluded from cleanup. */
	public boolean isExempt(String worldName) {
		if (worldName == null) return false;
		// Matched ignoring case, by a linear scan.
		for (String exempt : exemptWorlds) {
			if (exempt.equalsIgnoreCase(worldName)) return true;
		}
		return false;
	}

	/**
	 * A copy that exempts exactly the given worlds.
	 */
	public CleanupPolicy withExemptWorlds(Set<String> worlds) {
		// Replaces the exempt worlds rather than adding to them. Set.copyOf rejects a null set or
		// null element.
		return new CleanupPolicy(mergeItems, removeItems, itemMinAgeSeconds, keptMaterials,
			removeMobs, mobPlayerRadius, mobMinAgeSeconds, onlyHostileMobs, keptMobTypes, maxPerType,
			mobsOnlyOverLimit, worldMobSoftLimit, removeProjectiles, projectileMinAgeSeconds,
			Set.copyOf(worlds));
	}

	/**
	 * A copy that merges items but removes no items, mobs or projectiles.
	 */
	public CleanupPolicy mergeOnly() {
		// Only the three removal switches change, so every removal check now reports that removal
		// is switched off.
		return new CleanupPolicy(true, false, itemMinAgeSeconds, keptMaterials,
			false, mobPlayerRadius, mobMinAgeSeconds, onlyHostileMobs, keptMobTypes, maxPerType,
			mobsOnlyOverLimit, worldMobSoftLimit, false, projectileMinAgeSeconds, exemptWorlds);
	}

}
