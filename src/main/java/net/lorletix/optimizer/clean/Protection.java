package net.lorletix.optimizer.clean;

import java.util.Locale;
import java.util.Set;

/**
 * The single answer to "is this entity worth keeping", read by everything
 * that removes or merges entities.
 */
public final class Protection {

	private Protection() {}

	/**
	 * Types that are always protected, regardless of anything else about
	 * them: decorations, vehicles, villagers, golems, players and bosses.
	 */
	private static final Set<String> NEVER = Set.of(
		"ARMOR_STAND", "ITEM_FRAME", "GLOW_ITEM_FRAME", "PAINTING", "LEASH_KNOT", "END_CRYSTAL",
		"ITEM_DISPLAY", "BLOCK_DISPLAY", "TEXT_DISPLAY", "INTERACTION", "MARKER",
		"BOAT", "CHEST_BOAT",
		"MINECART", "CHEST_MINECART", "FURNACE_MINECART", "HOPPER_MINECART", "TNT_MINECART",
		"SPAWNER_MINECART", "COMMAND_BLOCK_MINECART",
		"VILLAGER", "WANDERING_TRADER", "IRON_GOLEM", "SNOWMAN", "SNOW_GOLEM",
		"ALLAY", "PLAYER", "ENDER_DRAGON", "WITHER", "ELDER_GUARDIAN", "WARDEN");

	/**
	 * Why this entity is protected, or null when no rule applies. The string
	 * is a stable code - safe for statistics and display alike.
	 */
	public static String reason(EntityFacts facts) {
		// Null facts count as protected.
		if (facts == null) return "unknown";
		// A null type matches no entry in NEVER, but the flag checks below still run.
		String type = facts.type() == null ? "" : facts.type().toUpperCase(Locale.ROOT);
		// The first matching rule supplies the code, so a named villager reports "protected-type".
		if (NEVER.contains(type)) return "protected-type";
		if (facts.named()) return "named";
		if (facts.tamed()) return "tamed";
		if (facts.inVehicle()) return "in-vehicle";
		if (facts.hasPassengers()) return "carrying";
		if (facts.leashed()) return "leashed";
		if (facts.traded()) return "traded";
		if (facts.customInventory()) return "has-inventory";
		// Foreign data protects only an entity that is not one of this
		// plugin's own stacks.
		if (facts.foreignData() && !facts.ownStack()) return "foreign-data";
		return null;
	}

	/** Whether the entity is protected. */
	public static boolean isProtected(EntityFacts facts) {
		return reason(facts) != null;
	}

	/** Whether this type is always protected. */
	public static boolean neverRemove(String type) {
		// Matched ignoring case.
		return type != null && NEVER.contains(type.toUpperCase(Locale.ROOT));
	}

	/** The types that are always protected. */
	public static Set<String> protectedTypes() {
		// Set.of is unmodifiable, so callers cannot change the list through this.
		return NEVER;
	}
}
