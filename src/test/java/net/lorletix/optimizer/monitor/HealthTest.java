/*
 * Checks each Health grade at its TPS and MSPT cutoffs, and that Health.of takes the worse of the
 * two. Each array pairs a value on a threshold and one just past it with the grade expected, so a
 * moved cutoff fails at the exact value.
 */
package net.lorletix.optimizer.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The health grade from TPS and MSPT: the worse of the two decides. */
class HealthTest {

    @Test
    void gradesAtTheirThresholds() {
        double[] tps = {19.5, 19.49, 18.0, 17.99, 15.0, 14.99};
        Health[] byTps = {Health.OTTIMO, Health.BUONO, Health.BUONO, Health.SCARSO, Health.SCARSO, Health.CRITICO};
        for (int i = 0; i < tps.length; i++) assertEquals(byTps[i], Health.byTps(tps[i]), "tps " + tps[i]);
        // No reading (0 or below) grades as the best.
        double[] mspt = {-1, 0, 24.99, 25, 39.99, 40, 49.99, 50};
        Health[] byMspt = {Health.OTTIMO, Health.OTTIMO, Health.OTTIMO, Health.BUONO, Health.BUONO, Health.SCARSO, Health.SCARSO, Health.CRITICO};
        for (int i = 0; i < mspt.length; i++) assertEquals(byMspt[i], Health.byMspt(mspt[i]), "mspt " + mspt[i]);
        // 19.8 TPS alone would be OTTIMO, but 42 MSPT is SCARSO, and the worse grade wins.
        assertEquals(Health.SCARSO, Health.of(19.8, 42));
        assertEquals(Health.CRITICO, Health.of(14, 10));
        assertEquals(Health.OTTIMO, Health.of(20, 0));
        assertEquals("health.scarso", Health.SCARSO.messageKey());
        // Only the two lowest grades shown here alarm; BUONO does not.
        assertTrue(Health.SCARSO.alarming() && Health.CRITICO.alarming());
        assertFalse(Health.BUONO.alarming());
    }
}
