/*
 * Checks that each reader gets messages in their own language. A German file is written into lang/
 * before start, then the console and players with English, Italian, Swiss Italian and German
 * locales run the same commands. The German unknown-action entry uses the rich form with an
 * action-bar channel, a sound with volume and pitch, and a one-second cooldown. Later assertions
 * check that form for each player and again after the cooldown has passed.
 */
package net.lorletix.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 26: messages in each player's language, a language dropped in, and the rich entry form. */
class LanguageTest {

    @TempDir
    Path dir;

    @Test
    void eachReaderGetsTheirLanguageAndADroppedInFileSpeaksWithChannelSoundAndCooldown() throws Exception {
        Path lang = dir.resolve("plugins/ShadowOptimizer/lang");
        Files.createDirectories(lang);
        Files.writeString(lang.resolve("de_DE.yml"), """
                meta:
                  locale: de_DE
                  name: Deutsch
                command:
                  unknown-action:
                    text: '<red>Unbekannte Aktion <white><action></white>.</red>'
                    channel: action_bar
                    sound: entity.experience_orb.pickup
                    volume: 0.5
                    pitch: 2
                    cooldown: 1s
                status:
                  header:
                    lines: ['<gold>Serverstatus', '<gray>(Deutsch)']
                """);
        try (Session s = Session.start(dir)) {
            s.run(":join Steve en_US op");
            s.run(":join Luca it_IT op");
            // it_CH has no file of its own, yet Marco gets the Italian text, so a locale falls
            // back to another file of its language.
            s.run(":join Marco it_CH op");
            s.run(":join Hans de_DE op");
            s.run(":join Greta de_DE op");
            assertTrue(s.run("sopt status").startsWith("Server status\nTPS: 20.0"));
            assertTrue(s.as("Steve", "sopt status").startsWith("[to Steve] Server status\n[to Steve] TPS: 20.0"));
            String luca = s.as("Luca", "sopt status");
            assertTrue(luca.startsWith("[to Luca] Stato del server\n") && luca.contains("\n[to Luca] Salute: Ottimo - "), luca);
            assertTrue(s.as("Marco", "sopt status").startsWith("[to Marco] Stato del server\n"));
            // A key the dropped-in file lacks comes in the default language.
            assertTrue(s.as("Hans", "sopt status").startsWith("[to Hans] Serverstatus\n[to Hans] (Deutsch)\n[to Hans] TPS: 20.0"));

            // The sound key gains the minecraft: namespace, and pitch written as 2 prints as 2.0.
            String bar = "[to Hans] [actionbar] Unbekannte Aktion bogus.\n[to Hans] [sound] minecraft:entity.experience_orb.pickup 0.5 2.0\n";
            assertEquals(bar, s.as("Hans", "sopt bogus"));
            // A second try within the one-second cooldown sends nothing at all.
            assertEquals("", s.as("Hans", "sopt bogus"));
            // Greta gets the full message right after Hans, so the cooldown is kept per player.
            assertEquals(bar.replace("Hans", "Greta"), s.as("Greta", "sopt bogus"));
            assertTrue(s.as("Steve", "sopt bogus").startsWith("[to Steve] Unknown action bogus."));
            // Steve's English entry has no cooldown, so the repeat prints again.
            assertTrue(s.as("Steve", "sopt bogus").startsWith("[to Steve] Unknown action bogus."));
            // 1.1 s is past the 1s cooldown, so Hans hears the message again.
            Thread.sleep(1_100);
            assertEquals(bar, s.as("Hans", "sopt bogus"));
        }
    }
}
