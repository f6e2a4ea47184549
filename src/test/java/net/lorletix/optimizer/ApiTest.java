/*
 * Drives the optimizer the way another plugin would, through the ShadowOptimizerAPI service loaded
 * from the Bukkit services manager, inside one Session. Health readings must agree between the
 * snapshot and the direct getters, and panic set by command must show through the API. Stack and
 * item amounts must come back for merged entities. A world exempted through the API keeps its
 * drops during a requested cleanup until the exemption is lifted.
 */
package net.lorletix.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.lorletix.optimizer.api.HealthSnapshot;
import net.lorletix.optimizer.api.ShadowOptimizerAPI;
import net.lorletix.optimizer.monitor.Health;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 23: another plugin reads and drives the optimizer through the ShadowOptimizerAPI service. */
class ApiTest {

    @TempDir
    Path dir;

    /**
     * The first entity of the given type in the named world; orElseThrow fails the test when there
     * is none.
     */
    private static <T extends Entity> T first(String world, Class<T> type) {
        return Bukkit.getWorld(world).getEntities().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    @Test
    void anotherPluginReadsHealthAndStacksRequestsCleanupAndExemptsAWorld() throws Exception {
        try (Session s = Session.start(dir)) {
            ShadowOptimizerAPI api = Bukkit.getServicesManager().load(ShadowOptimizerAPI.class);
            s.run(":join Steve en_US op");
            s.run(":join Alex en_US op");
            s.run(":move Alex world_nether 0 65 0");
            s.ticks(60);
            HealthSnapshot health = api.health();
            assertEquals(2, health.players());
            assertEquals(health.tps(), api.tps());
            // valueOf throws unless the snapshot's health text is the exact name of a Health
            // constant.
            assertEquals(Health.valueOf(health.health()).name(), api.healthWord());
            assertFalse(api.panicActive() || health.panic());
            s.run("sopt panic 1 confirm");
            // One tick runs before the check, so the panic state is read after the server has
            // ticked once.
            s.ticks(1);
            assertTrue(api.panicActive() && api.health().panic());

            // Three zombies from eggs make one stack; two drops of cobblestone one pile of 100.
            for (int i = 0; i < 3; i++) s.run(":spawn zombie world 5 65 " + (5 + i % 2) + " spawner_egg");
            s.run(":drop cobblestone 64 world 30 65 30");
            s.run(":drop cobblestone 36 world 30 65 30");
            assertEquals(3, api.stackSize(first("world", Zombie.class)));
            assertEquals(100, api.itemAmount(first("world", Item.class)));
            // A non-item entity reports 0 rather than failing.
            assertEquals(0, api.itemAmount(first("world", Zombie.class)));

            // The exempted world keeps its drops through a requested pass, and "why" names the API.
            api.exemptWorld("world_nether", true);
            assertTrue(api.isExempt(new Location(Bukkit.getWorld("world_nether"), 1, 65, 1)));
            s.run(":drop dirt 5 world_nether 1 65 1");
            s.run(":drop dirt 5 world 60 65 60");
            // Asked as Alex, who was moved to world_nether above, so the report covers the dirt
            // dropped there.
            assertTrue(s.as("Alex", "sopt clean why").contains("kept: the world is left out of the cleanup by another plugin"));
            api.requestCleanup("my-plugin");
            // The requested pass runs within these 20 ticks and carries the requester's name.
            assertTrue(s.ticks(20).contains("Cleanup (my-plugin): merged 0 into 0, removed 2 items, 1 mobs"));
            String left = s.run(":entities");
            assertTrue(left.contains("ITEM DIRT x5 at world_nether") && !left.contains("at world 60 65 60"), left);
            api.exemptWorld("world_nether", false);
            // The same dirt now reads 1s old, since 20 ticks passed after it was dropped.
            assertTrue(s.as("Alex", "sopt clean why").contains("5x dirt (1s): will be removed at the next pass"));
        }
    }
}
