package net.lorletix.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11: spawn caps per chunk and family, with per-type overrides and custom presets. */
class SpawnCapsTest {

    @TempDir
    Path dir;

    /** Natural spawns of the type in chunk (chunk, chunk), each past the 100 ms count cache; how many got in. */
    private static int spawned(Session s, String type, int chunk, int tries) throws InterruptedException {
        int in = 0;
        for (int i = 0; i < tries; i++) {
            Thread.sleep(110);
            String out = s.run(":spawn " + type + " world " + (chunk * 16 + i) + " 65 " + chunk * 16);
            if (out.startsWith("spawned")) in++;
        }
        return in;
    }

    @Test
    void naturalSpawnsStopAtTheCapOfThePresetTheOverrideOrTheCustomPreset() throws Exception {
        try (Session s = Session.start(dir, "stacking.entities.enabled", false, "spawn-caps.preset", "LOW",
                "spawn-caps.count-cache-ms", 100, "spawn-caps.per-type.SKELETON", 2,
                "spawn-caps.presets.TINY.hostile", 3)) {
            assertEquals(7, spawned(s, "zombie", 0, 9));
            assertEquals(2, spawned(s, "skeleton", 1, 4));
            File file = dir.resolve("plugins/ShadowOptimizer/config.yml").toFile();
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            config.set("spawn-caps.preset", "tiny");
            config.save(file);
            s.run("sopt reload");
            assertEquals(3, spawned(s, "creeper", 2, 5));
        }
    }
}
