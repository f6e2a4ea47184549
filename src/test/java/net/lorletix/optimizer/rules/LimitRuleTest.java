/*
 * Checks that LimitRule counts a value equal to its cap as exceeded and treats a negative cap as
 * no limit, and when a hopper over its cap may still move.
 */
package net.lorletix.optimizer.rules;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** LimitRule: when a chunk is over a cap, and when a hopper past its cap may move. */
class LimitRuleTest {

    @Test
    void aCountReachingTheCapExceedsItAndANegativeCapNever() {
        // From the assertions: entities 10, mobs 5, items 0, hoppers -1 (no limit), and 4 as the
        // slowdown.
        LimitRule rule = new LimitRule(10, 5, 0, -1, 4);
        assertFalse(rule.mobsExceeded(4));
        assertTrue(rule.mobsExceeded(5));
        assertTrue(rule.entitiesExceeded(10));
        // A cap of 0 is exceeded even by zero items.
        assertTrue(rule.itemsExceeded(0));
        assertFalse(rule.hoppersExceeded(1_000));
        assertFalse(LimitRule.unlimited().entitiesExceeded(1_000) || LimitRule.unlimited().mobsExceeded(1_000));
        assertTrue(LimitRule.unlimited().isUnlimited());
        assertFalse(rule.isUnlimited());
    }

    @Test
    void hoppersPastTheCapMoveOnceEverySlowdownTicks() {
        LimitRule rule = new LimitRule(-1, -1, -1, 2, 4);
        assertFalse(rule.hoppersExceeded(2));
        // At or below the cap of 2, a hopper moves on any tick.
        assertTrue(rule.allowsHopperMove(2, 3));
        // Over the cap it moves only on ticks that are a multiple of 4: 8 passes and 9 does not.
        assertTrue(rule.allowsHopperMove(3, 8));
        assertFalse(rule.allowsHopperMove(3, 9));
        // A slowdown of 0 lets a hopper over the cap move on every tick.
        assertTrue(new LimitRule(-1, -1, -1, 2, 0).allowsHopperMove(3, 9));
    }
}
