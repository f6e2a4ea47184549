package net.lorletix.optimizer.spawner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** SpawnerOptimizer.delayed: the next delay grows by the batch from the larger of delay and minimum. */
class SpawnerOptimizerTest {

    @Test
    void theDelayScalesFromTheLargerOfDelayAndMinimumWithFallbacksAndNoOverflow() {
        assertEquals(800, SpawnerOptimizer.delayed(0, 200, 4));
        assertEquals(4800, SpawnerOptimizer.delayed(300, 200, 16));
        assertEquals(300, SpawnerOptimizer.delayed(300, 200, 0));
        assertEquals(200 * 3, SpawnerOptimizer.delayed(0, 0, 3));
        assertEquals(Integer.MAX_VALUE, SpawnerOptimizer.delayed(Integer.MAX_VALUE / 2, 0, 16));
    }
}
