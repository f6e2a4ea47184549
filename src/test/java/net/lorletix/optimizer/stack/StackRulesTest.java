/*
 * Checks StackRules, which decides whether things of a type and world may stack, how much more a
 * stack can take, when its count badge shows and how far drops multiply. It also checks
 * ItemStackService.trueAmount, which reads a stored amount only past one full stack.
 */
package net.lorletix.optimizer.stack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** StackRules: who may stack where, how much room a stack has, its badge and its drop multiplier; trueAmount. */
class StackRulesTest {

    /**
     * From the assertions: 10 is the size cap, VILLAGER is refused in any case, only World in any
     * case is allowed, and 3 is the smallest count that shows a badge.
     */
    private final StackRules mobs = new StackRules(true, 10, 6, Set.of("VILLAGER"), Set.of("World"), true, true, 3);

    @Test
    void typesAndWorldsAreFilteredAndAnOffRuleSetAllowsNothing() {
        assertTrue(mobs.allowsType("zombie"));
        assertFalse(mobs.allowsType("villager"));
        // A missing type is refused.
        assertFalse(mobs.allowsType(null));
        assertTrue(mobs.allowsWorld("world"));
        assertFalse(mobs.allowsWorld("world_nether"));
        assertTrue(StackRules.itemDefaults().allowsWorld("anything"));
        StackRules off = StackRules.off();
        assertFalse(off.allowsType("ZOMBIE") || off.allowsWorld("world"));
        // A rule set that is off leaves no room, even for a stack of 1.
        assertEquals(0, off.room(1));
    }

    @Test
    void aMergeNeedsTheSameAgeAndNameNoForeignDataAndRoom() {
        assertEquals(9, mobs.room(0));
        // Room never goes below zero: 12 against a cap of 10 gives 0.
        assertEquals(0, mobs.room(12));
        // A count of 9 fits under the cap of 10 and 10 does not; for mobs the three flags after
        // the count must read true, true, false.
        assertTrue(mobs.canMerge("ZOMBIE", "world", 9, true, true, false));
        assertFalse(mobs.canMerge("ZOMBIE", "world", 10, true, true, false));
        assertFalse(mobs.canMerge("ZOMBIE", "world", 2, true, true, true));
        assertFalse(mobs.canMerge("ZOMBIE", "world", 2, false, true, false));
        assertFalse(mobs.canMerge("ZOMBIE", "world", 2, true, false, false));
        // The item defaults accept a false first flag, which the mob rules refuse.
        assertTrue(StackRules.itemDefaults().canMerge("STONE", "world", 2, false, true, false));
    }

    @Test
    void theBadgeShowsFromTwoAtLeastAndDropsMultiplyUpToTheCap() {
        assertFalse(mobs.shouldDisplay(2));
        assertTrue(mobs.shouldDisplay(3));
        // With a badge threshold of 0, a single mob still shows no badge.
        assertFalse(new StackRules(true, 10, 6, Set.of(), Set.of(), true, true, 0).shouldDisplay(1));
        // The stack count is capped by the second argument, min(10, 4) = 4; a cap of 0 leaves 10,
        // and an empty stack still gives 1.
        assertEquals(4, mobs.dropMultiplier(10, 4));
        assertEquals(10, mobs.dropMultiplier(10, 0));
        assertEquals(1, mobs.dropMultiplier(0, 4));
    }

    @Test
    void aStampCountsOnlyBeyondOneVanillaStack() {
        // A full 64 with a stored 200 reports 200; a 10 ignores its stored 30; with nothing stored
        // the stack amount stands.
        assertEquals(200, ItemStackService.trueAmount(64, 200, 64));
        assertEquals(10, ItemStackService.trueAmount(10, 30, 64));
        assertEquals(12, ItemStackService.trueAmount(12, null, 64));
    }
}
