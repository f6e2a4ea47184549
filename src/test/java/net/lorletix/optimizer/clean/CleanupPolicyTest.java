package net.lorletix.optimizer.clean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** What a cleanup may remove (CleanupPolicy), what is always kept (Protection), and the warning list. */
class CleanupPolicyTest {

    /** Items wait 30 s, mobs 10 s and stay near players (16) or under 100 in the world; only hostile ones go. */
    private static final CleanupPolicy STRICT = new CleanupPolicy(true, true, 30, Set.of("DIAMOND"),
            true, 16, 10, true, Set.of("COW"), Map.of("COW", 2, "SQUID", 1), true, 100,
            true, 60, Set.of("Lobby"));

    @Test
    void itemsAreKeptByTheFirstRuleThatApplies() {
        assertEquals("too-young", STRICT.itemBlockedCode(599, "STONE", "world", false));
        // A young kept item reports its age first; kept materials ignore case and any shulker box counts.
        assertEquals("too-young", STRICT.itemBlockedCode(0, "DIAMOND", "world", false));
        assertEquals("kept-material", STRICT.itemBlockedCode(600, "diamond", "world", false));
        assertEquals("kept-material", STRICT.itemBlockedCode(600, "RED_SHULKER_BOX", "world", false));
        assertEquals("named", STRICT.itemBlockedCode(600, "STONE", "world", true));
        assertEquals("world-exempt", STRICT.itemBlockedCode(600, "STONE", "lobby", true));
        assertEquals("removal-off", STRICT.mergeOnly().itemBlockedCode(600, "STONE", "lobby", true));
        assertEquals("items not old enough yet (threshold 30s)", STRICT.itemBlockedBy(0, "STONE", "world", false));
    }

    @Test
    void mobsGoOnlyWhenNoRuleHoldsThemBack() {
        assertEquals("a player is nearby", STRICT.mobBlockedBy(400, 1, true, "world", 500, "ZOMBIE", 1));
        assertEquals("mobs not old enough yet (threshold 10s)", STRICT.mobBlockedBy(199, 0, true, "world", 500, "ZOMBIE", 1));
        // A kept type goes only past its cap; a cap also beats the hostile filter.
        assertEquals("protected type (COW)", STRICT.mobBlockedBy(400, 0, false, "world", 500, "cow", 2));
        assertNull(STRICT.mobBlockedBy(400, 0, false, "world", 500, "COW", 3));
        assertNull(STRICT.mobBlockedBy(400, 0, false, "world", 0, "SQUID", 2));
        assertEquals("not a hostile mob", STRICT.mobBlockedBy(400, 0, false, "world", 500, "SQUID", 1));
        // The world's soft limit is inclusive.
        assertEquals("the world is under the threshold (100/100)", STRICT.mobBlockedBy(400, 0, true, "world", 100, "ZOMBIE", 1));
        assertNull(STRICT.mobBlockedBy(400, 0, true, "world", 101, "ZOMBIE", 1));
    }

    @Test
    void forcedAndNoticeVariantsAndProjectiles() {
        CleanupPolicy forced = STRICT.forced();
        // Forced: no ages, no player radius, no soft limit; keep lists and names still hold.
        assertNull(forced.mobBlockedBy(0, 0, true, "world", 1, "ZOMBIE", 1));
        assertNull(forced.itemBlockedCode(0, "STONE", "world", false));
        assertEquals("protected type (COW)", forced.mobBlockedBy(0, 0, false, "world", 1, "COW", 1));
        // A notice only ever shortens the item age.
        assertEquals(10, STRICT.withNotice(10).itemMinAgeSeconds());
        assertSame(STRICT, STRICT.withNotice(40));
        assertEquals("still has an owner", STRICT.projectileBlockedBy(5000, true, "world"));
        assertEquals("projectiles not old enough yet (threshold 60s)", STRICT.projectileBlockedBy(1199, false, "world"));
        assertNull(STRICT.projectileBlockedBy(1200, false, "world"));
        assertNull(forced.projectileBlockedBy(0, false, "world"));
    }

    @Test
    void protectionNamesTheFirstReason() {
        assertEquals("unknown", Protection.reason(null));
        assertNull(Protection.reason(EntityFacts.plain("ZOMBIE")));
        assertEquals("protected-type", Protection.reason(EntityFacts.plain("armor_stand")));
        String[] order = {"protected-type", "named", "tamed", "in-vehicle", "carrying", "leashed", "traded", "has-inventory", "foreign-data"};
        for (int first = 0; first < order.length; first++) {
            boolean[] f = new boolean[9];
            for (int i = first; i < 9; i++) f[i] = true;
            EntityFacts facts = new EntityFacts(f[0] ? "VILLAGER" : "ZOMBIE", f[1], f[2], false, f[3], f[4], false, f[5], f[6], f[8], false, f[7]);
            assertEquals(order[first], Protection.reason(facts));
        }
        // Foreign data on one of our own stacks does not protect it.
        assertNull(Protection.reason(new EntityFacts("ZOMBIE", false, false, false, false, false, false, false, false, true, true, false)));
    }

    @Test
    void warningSecondsAreParsedSortedAndChecked() {
        List<String> bad = new ArrayList<>();
        assertEquals(List.of(60, 30, 10), CleanupService.parseWarnings(false, List.of("5"), 900, (v, why) -> bad.add(v + "")));
        assertEquals(List.of(), bad);
        assertEquals(List.of(60, 30, 10), CleanupService.parseWarnings(true,
                List.of("10", " 30", "soon", "-5", "30", "60"), 900, (v, why) -> bad.add(v + "")));
        assertEquals(List.of("soon", "-5"), bad);
        bad.clear();
        // A warning as long as the interval is reported but kept.
        assertEquals(List.of(60, 20), CleanupService.parseWarnings(true, List.of("20", "60"), 60, (v, why) -> bad.add(v + "")));
        assertEquals(List.of("60"), bad);
    }
}
