package net.lorletix.optimizer.core.text;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.optimizer.core.config.ConfigFile;
import net.lorletix.optimizer.core.config.ConfigService;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Every text the plugin shows, in the language of whoever reads it.
 *
 * <p>Messages are MiniMessage. Placeholders are name/value pairs: a {@link Raw} value is parsed
 * as MiniMessage, any other value is inserted as plain text. {@code <label>} is the command label
 * in every message. A key no language holds renders as {@code [key]}.</p>
 *
 * <p>Safe to use from the tick thread and from async tasks: the loaded languages are swapped as a
 * whole on {@link #load()} and the cooldowns live in concurrent maps.</p>
 */
public final class MessageService {

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final String FALLBACK_LOCALE = "en_US";

    /** One loaded language: the jar's texts with the file on disk laid over them. */
    private record Language(Locale locale, Map<String, LangFile.Entry> entries) {}

    private final ConfigService configs;
    /** Tag to language, in load order. Replaced whole, never changed in place. */
    private volatile Map<String, Language> languages = Map.of();
    private volatile String defaultLocale = FALLBACK_LOCALE;
    private volatile String label = "shadowoptimizer";
    /** Player to message key to the time the key may be shown again. */
    private final Map<UUID, Map<String, Long>> cooldowns = new ConcurrentHashMap<>();

    public MessageService(ConfigService configs) {
        this.configs = configs;
    }

    /**
     * Reads the default language from config.yml, the jar's copy of each shipped language and then
     * every {@code lang/*.yml} on disk. A key missing from an older file on disk keeps the jar's text.
     */
    public void load() {
        Map<String, Map<String, LangFile.Entry>> texts = new LinkedHashMap<>();
        Map<String, Locale> locales = new HashMap<>();
        for (String name : configs.bundledLanguages()) {
            try (InputStream in = configs.bundled(name)) {
                if (in == null) continue;
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                add(new LangFile(name.substring(name.lastIndexOf('/') + 1), reader), texts, locales);
            } catch (Exception unreadable) {
                // The file on disk, if any, still loads below.
            }
        }
        File[] files = new File(configs.dataFolder(), "lang")
                .listFiles((dir, n) -> n.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files != null) {
            for (File file : files) add(new LangFile(file), texts, locales);
        }
        Map<String, Language> loaded = new LinkedHashMap<>();
        texts.forEach((tag, entries) -> loaded.put(tag, new Language(locales.get(tag), Map.copyOf(entries))));
        languages = Collections.unmodifiableMap(loaded);

        ConfigFile main = configs.main();
        String wanted = main == null ? FALLBACK_LOCALE : main.getString("core.default-locale", FALLBACK_LOCALE);
        // An unknown default falls back to English, then to whatever language loaded first.
        String tag = match(wanted, null);
        if (tag == null) tag = match(FALLBACK_LOCALE, null);
        if (tag == null) tag = loaded.isEmpty() ? FALLBACK_LOCALE : loaded.keySet().iterator().next();
        defaultLocale = tag;
    }

    private static void add(LangFile file, Map<String, Map<String, LangFile.Entry>> texts, Map<String, Locale> locales) {
        // The disk file comes after the jar copy of the same tag, so its entries win.
        texts.computeIfAbsent(file.tag(), t -> new HashMap<>()).putAll(file.entries());
        locales.put(file.tag(), file.locale());
    }

    /** The tags of the loaded languages. */
    public Set<String> languages() {
        return languages.keySet();
    }

    /** The language of the console and of players whose language is not loaded. */
    public String defaultLocale() {
        return defaultLocale;
    }

    public void label(String value) {
        label = value;
    }

    /** The command label the server answers to, without the slash. */
    public String label() {
        return label;
    }

    // ---------------------------------------------------------------------
    // Languages
    // ---------------------------------------------------------------------

    /** The loaded language tag for a sender: the player's client language, the default for the console. */
    public String localeTagOf(CommandSender sender) {
        if (!(sender instanceof Player player)) return defaultLocale;
        Locale client = player.locale();
        String tag = client == null ? null : match(client.toString(), defaultLocale);
        return tag == null ? defaultLocale : tag;
    }

    public Locale locale(CommandSender sender) {
        Language language = languages.get(localeTagOf(sender));
        return language == null ? Locale.US : language.locale();
    }

    /**
     * The loaded tag for {@code wanted}: the same tag (case and {@code -}/{@code _} aside), else a
     * language of the same code (the default first), else {@code fallback}.
     */
    private String match(String wanted, String fallback) {
        if (wanted == null || wanted.isBlank()) return fallback;
        String norm = wanted.replace('-', '_');
        for (String tag : languages.keySet()) {
            if (tag.replace('-', '_').equalsIgnoreCase(norm)) return tag;
        }
        String code = LangFile.languageOf(norm);
        if (fallback != null && LangFile.languageOf(fallback).equalsIgnoreCase(code)) return fallback;
        for (String tag : languages.keySet()) {
            if (LangFile.languageOf(tag).equalsIgnoreCase(code)) return tag;
        }
        return fallback;
    }

    /** The entry in the language asked for, else in the default one, else in any loaded one. */
    private LangFile.Entry entry(String tag, String key) {
        Map<String, Language> all = languages;
        Language language = all.get(tag);
        LangFile.Entry found = language == null ? null : language.entries().get(key);
        if (found == null && (language = all.get(defaultLocale)) != null) found = language.entries().get(key);
        if (found == null) {
            for (Language any : all.values()) {
                if ((found = any.entries().get(key)) != null) break;
            }
        }
        return found;
    }

    /** Whether any loaded language holds {@code key}. */
    public boolean has(String key) {
        for (Language language : languages.values()) {
            if (language.entries().containsKey(key)) return true;
        }
        return false;
    }

    /** The MiniMessage text of {@code key} as written, or {@code null} when no language has it. */
    public String rawOrNull(String localeTag, String key) {
        LangFile.Entry found = entry(localeTag, key);
        return found == null ? null : found.text();
    }

    // ---------------------------------------------------------------------
    // Rendering
    // ---------------------------------------------------------------------

    /** Parses MiniMessage with the given name/value pairs; an unpaired trailing name is ignored. */
    public Component parse(String raw, Object... placeholders) {
        if (raw == null || raw.isEmpty()) return Component.empty();
        TagResolver.Builder tags = TagResolver.builder();
        boolean labelGiven = false;
        for (int i = 0; placeholders != null && i + 1 < placeholders.length; i += 2) {
            String name = String.valueOf(placeholders[i]);
            Object value = placeholders[i + 1];
            labelGiven |= name.equals("label");
            if (value instanceof Raw already) {
                tags.resolver(Placeholder.parsed(name, already.text()));
            } else if (value instanceof Component component) {
                tags.resolver(Placeholder.component(name, component));
            } else {
                tags.resolver(Placeholder.unparsed(name, String.valueOf(value)));
            }
        }
        if (!labelGiven) tags.resolver(Placeholder.unparsed("label", label));
        return MINI.deserialize(raw, tags.build());
    }

    /** {@code key} in the viewer's language; a multiline entry comes out as one component with line breaks. */
    public Component render(CommandSender viewer, String key, Object... placeholders) {
        LangFile.Entry found = entry(localeTagOf(viewer), key);
        return found == null ? missing(key) : parse(found.text(), placeholders);
    }

    /** {@code key} in the viewer's language, one component per line (for lore). */
    public List<Component> renderLines(CommandSender viewer, String key, Object... placeholders) {
        LangFile.Entry found = entry(localeTagOf(viewer), key);
        if (found == null) return List.of(missing(key));
        List<Component> out = new ArrayList<>();
        for (String line : lines(found)) out.add(parse(line, placeholders));
        return out;
    }

    public String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static List<String> lines(LangFile.Entry entry) {
        return entry.multiline() ? entry.lines() : List.of(entry.text().split("\n", -1));
    }

    private static Component missing(String key) {
        return Component.text("[" + key + "]");
    }

    // ---------------------------------------------------------------------
    // Sending
    // ---------------------------------------------------------------------

    /**
     * Sends {@code key} in the receiver's language, on the entry's channel, with its sound; an entry
     * with a cooldown is not repeated to the same player before it runs out.
     */
    public void send(CommandSender to, String key, Object... placeholders) {
        if (to == null) return;
        LangFile.Entry found = entry(localeTagOf(to), key);
        if (found == null) {
            to.sendMessage(missing(key));
            return;
        }
        if (coolingDown(to, key, found.cooldownMillis())) return;
        String channel = found.channel() == null ? "CHAT" : found.channel().toUpperCase(Locale.ROOT).replace('-', '_');
        if (to instanceof Player player && (channel.equals("ACTION_BAR") || channel.equals("ACTIONBAR"))) {
            player.sendActionBar(parse(found.text().replace('\n', ' '), placeholders));
        } else {
            for (String line : lines(found)) to.sendMessage(parse(line, placeholders));
        }
        if (to instanceof Player player && found.sound() != null && !found.sound().isBlank()) {
            try {
                player.playSound(Sound.sound(Key.key(found.sound().toLowerCase(Locale.ROOT)),
                        Sound.Source.MASTER, found.volume(), found.pitch()));
            } catch (RuntimeException badKey) {
                // A sound name that is not a valid key plays nothing; the text was still sent.
            }
        }
    }

    /** Sends MiniMessage written by the code itself (lines with buttons), with the same placeholders. */
    public void sendRaw(CommandSender to, String miniMessage, Object... placeholders) {
        if (to != null) to.sendMessage(parse(miniMessage, placeholders));
    }

    /** Sends {@code key} to every online player, each in their own language, and to the console. */
    public void broadcast(String key, Object... placeholders) {
        for (Player player : Bukkit.getOnlinePlayers()) send(player, key, placeholders);
        send(Bukkit.getConsoleSender(), key, placeholders);
    }

    /** Drops a player's cooldowns (on quit). */
    public void forget(UUID player) {
        cooldowns.remove(player);
    }

    private boolean coolingDown(CommandSender to, String key, long millis) {
        if (millis <= 0 || !(to instanceof Player player)) return false;
        long now = System.currentTimeMillis();
        boolean[] blocked = {false};
        // compute() makes the check and the new mark one step, so two threads cannot both pass.
        cooldowns.computeIfAbsent(player.getUniqueId(), id -> new ConcurrentHashMap<>())
                .compute(key, (k, until) -> {
                    if (until != null && until > now) {
                        blocked[0] = true;
                        return until;
                    }
                    return now + millis;
                });
        return blocked[0];
    }
}
