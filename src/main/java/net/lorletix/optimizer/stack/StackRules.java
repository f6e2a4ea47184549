package net.lorletix.optimizer.stack;

import java.util.Locale;
import java.util.Set;

/**
 * One shared rule set for both stacking modes.
 */
public record StackRules(
        boolean enabled,
        int maxSize,
        double radius,
        Set<String> blacklist,
        Set<String> worlds,
        boolean requireSameAge,
        boolean requireSameName,
        int minToDisplay
) {

    /** Defaults for mob stacking. */
    public static StackRules entityDefaults() {
        // Mob defaults require the same age and the same name before merging.
        return new StackRules(true, 100, 6.0, NEVER_STACK, Set.of(), true, true, 2);
    }

    /** Entity types that are never stacked by default. */
    public static final Set<String> NEVER_STACK = Set.of(
            "PLAYER", "ARMOR_STAND",
            "COW", "MOOSHROOM", "SHEEP", "PIG", "CHICKEN", "RABBIT", "GOAT", "BEE",
            "HORSE", "DONKEY", "MULE", "LLAMA", "TRADER_LLAMA", "CAMEL", "STRIDER",
            "TURTLE", "AXOLOTL", "FROG", "TADPOLE", "SNIFFER", "ARMADILLO",
            "PANDA", "FOX", "OCELOT", "POLAR_BEAR", "HOGLIN",
            "WOLF", "CAT", "PARROT", "ALLAY", "SKELETON_HORSE", "ZOMBIE_HORSE",
            "HAPPY_GHAST", "NAUTILUS",
            "VILLAGER", "WANDERING_TRADER", "IRON_GOLEM", "SNOW_GOLEM", "COPPER_GOLEM",
            "ENDER_DRAGON", "WITHER", "ELDER_GUARDIAN", "WARDEN",
            "BOAT", "CHEST_BOAT", "MINECART", "CHEST_MINECART", "FURNACE_MINECART",
            "HOPPER_MINECART", "TNT_MINECART", "SPAWNER_MINECART", "COMMAND_BLOCK_MINECART");

    /** Defaults for item stacking. */
    public static StackRules itemDefaults() {
        return new StackRules(true, 4096, 3.0, Set.of(), Set.of(), false, true, 2);
    }

    /** A disabled rule set, so callers never have to null check a rule set. */
    public static StackRules off() {
        // enabled is false, so allowsType and allowsWorld refuse and room is always 0.
        return new StackRules(false, 1, 0, Set.of(), Set.of(), true, true, 2);
    }

    public boolean allowsType(String typeName) {
        if (!enabled || typeName == null) return false;
        // Blacklist entries must be upper-case, because only the looked-up name is upper-cased.
        return !blacklist.contains(typeName.toUpperCase(Locale.ROOT));
    }

    public boolean allowsWorld(String worldName) {
        if (!enabled) return false;
        // An empty list allows every world; otherwise names compare case-insensitively.
        if (worlds.isEmpty()) return true;
        for (String w : worlds) {
            if (w.equalsIgnoreCase(worldName)) return true;
        }
        return false;
    }

    /** Free space left in a stack already this big. */
    public int room(int currentSize) {
        if (!enabled) return 0;
        // A size below 1 counts as 1. With a max of 4096, a size of 4000 leaves 96 and a size of 0
        // leaves 4095.
        return Math.max(0, maxSize - Math.max(1, currentSize));
    }

    /** Whether two stacks of the same type are allowed to become one. */
    public boolean canMerge(String typeName, String worldName, int currentSize,
            boolean sameAge, boolean sameName, boolean isForeign) {
        if (!allowsType(typeName)) return false;
        if (!allowsWorld(worldName)) return false;
        // The checks run in order, and the room check only runs once every other check has passed.
        if (isForeign) return false;
        if (requireSameAge && !sameAge) return false;
        if (requireSameName && !sameName) return false;
        return room(currentSize) > 0;
    }

    /** A single un-stacked item should never wear a count badge. */
    public boolean shouldDisplay(int size) {
        // The floor of 2 applies even if minToDisplay is lower, so a single item never shows a
        // badge.
        return size >= Math.max(2, minToDisplay);
    }

    /**
     * How many times to produce loot when a stack of this size dies, limited by the
     * cap when the cap is positive.
     */
    public int dropMultiplier(int stackSize, int playerCap) {
        int effective = Math.max(1, stackSize);
        if (playerCap <= 0) return effective;
        // A stack of 10 with a cap of 4 gives 4; a cap of 0 or less gives 10; a stack of 0 still
        // gives 1.
        return Math.min(effective, playerCap);
    }
}
