package net.lorletix.optimizer.rules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.core.config.ConfigFile;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/** Reads the limits section of the main config. Region rules are looked up through the core. */
public final class Rules {

    private final OptimizerCore core;
    private LimitRule general = LimitRule.unlimited();
    private Map<String, LimitRule> worlds = Map.of();
    private Map<String, LimitRule> regions = Map.of();
    private boolean enabled;
    private boolean started;

    public Rules(OptimizerCore core) {
        this.core = core;
    }

    public void load() {
        ConfigFile config = core.configs().main();
        if (config == null) return;
        enabled = config.getBool("limits.enabled", true);
        // This must run before readAll, because world and region sections fall back to general for
        // every cap they leave unset. With limits disabled, that base is the unlimited rule.
        general = enabled ? read(config.section("limits"), LimitRule.defaults()) : LimitRule.unlimited();
        worlds = readAll(config.section("limits.worlds"));
        regions = readAll(config.section("limits.regions"));

        // World names can only be checked against loaded worlds, so the report waits for the
        // server start and is repeated after each later load.
        if (started) reportWorlds();
    }

    /** Marks the server as started and reports what the per-world limits table holds. */
    public void serverStarted() {
        this.started = true;
        reportWorlds();
    }

    void reportWorlds() {
        if (worlds.isEmpty()) return;
        Set<String> loaded = new HashSet<>();
        // Loaded names are lowercased as well, to match the keys readAll stores.
        for (World world : Bukkit.getWorlds()) loaded.add(world.getName().toLowerCase(Locale.ROOT));
        List<String> unknown = new ArrayList<>();
        for (String name : worlds.keySet()) if (!loaded.contains(name)) unknown.add(name);
        Logger log = core.plugin().getLogger();
        log.info("Per-world limits: " + worlds.size() + " "
                + (worlds.size() == 1 ? "section" : "sections")
                + " (" + String.join(", ", worlds.keySet()) + ").");
        for (String name : unknown) log.warning("limits.worlds." + name + ": no loaded world is called that."
                + " If you load it later the rule still applies; if it is a typo, that section will never do anything.");
    }

    private Map<String, LimitRule> readAll(ConfigurationSection section) {
        if (section == null) return Map.of();
        Map<String, LimitRule> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            ConfigurationSection child = section.getConfigurationSection(key);
            if (child == null) continue;
            // A section that only sets one cap inherits the rest from the general limits, rather than
            // silently turning them off.
            out.put(key.toLowerCase(Locale.ROOT), read(child, general));
        }
        // This is an immutable copy, so the key sets handed out by configuredWorlds and
        // configuredRegions cannot change the table.
        return Map.copyOf(out);
    }

    private LimitRule read(ConfigurationSection section, LimitRule fallback) {
        if (section == null) return fallback;
        return new LimitRule(
                section.getInt("max-entities", fallback.maxEntities()),
                section.getInt("max-mobs", fallback.maxMobs()),
                section.getInt("max-items", fallback.maxItems()),
                section.getInt("max-hoppers", fallback.maxHoppers()),
                Math.max(1, section.getInt("hopper-slowdown", fallback.hopperSlowdown()))
        );
    }

    public boolean enabled() {
        return enabled;
    }

    public LimitRule general() {
        return general;
    }

    public Set<String> configuredWorlds() {
        return worlds.keySet();
    }

    public Set<String> configuredRegions() {
        return regions.keySet();
    }

    public LimitRule forWorld(String world) {
        // A null world name gets the general rule.
        if (worlds.isEmpty() || world == null) return general;
        return worlds.getOrDefault(world.toLowerCase(Locale.ROOT), general);
    }

    /**
     * The rule for a location. An explicit world section wins over the default limits, and a region
     * rule wins over the world.
     */
    public LimitRule at(Location location) {
        if (location == null || location.getWorld() == null) return general;
        LimitRule byWorld = forWorld(location.getWorld().getName());
        // Without region sections, the region lookup is skipped entirely.
        if (regions.isEmpty()) return byWorld;
        List<String> here = core.regions().regionsAt(location);
        // The first id that has a rule wins, in whatever order regionsAt returns them. A region
        // rule replaces the world rule entirely rather than merging with it.
        for (String id : here) {
            LimitRule rule = regions.get(id.toLowerCase(Locale.ROOT));
            if (rule != null) return rule;
        }
        return byWorld;
    }
}
