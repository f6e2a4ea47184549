/*
 * Catches player item drops and cancels the first drop of any item the current rules protect,
 * keeping a copy of it for that player with a deadline. Dropping a similar stack again before the
 * deadline clears that record and lets the drop go through. reload builds a new immutable Rules
 * snapshot from the main config and puts it in a volatile field, so each event reads one
 * consistent set of switches. The opt-out set is read from its YAML file once, on the first reload
 * that finds a config, and each change through setEnabledFor writes the whole set back on an async
 * task.
 */
package net.lorletix.optimizer.pickup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.core.config.ConfigFile;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A confirmation prompt for dropping valuable items: damageable tools,
 * enchanted gear, optionally anything named, plus configured materials.
 * OFF by default.
 *
 * <p>The first drop is cancelled and the player is told what they tried to
 * drop; dropping a similar item again within {@code confirm-seconds} actually
 * drops it.
 *
 * <p>When enabled it applies to every player except those who switched it off
 * with /safedrop off; that opt-out list is stored in safe-drop-players.yml.
 */
public final class SafeDropService implements Listener {

    private final OptimizerCore core;

    /**
     * Replaced as a whole on reload, never changed in place; starts as off() so drops pass
     * untouched until a config has been read.
     */
    private volatile Rules rules = Rules.off();

    /** A drop waiting to be confirmed, and when it stops waiting. */
    private final Map<UUID, Pending> waiting = new ConcurrentHashMap<>();

    /**
     * Players who asked not to be asked: /safedrop off. Default is to protect,
     * so this set stays small and is the whole persistent state.
     */
    private final Set<UUID> optedOut = ConcurrentHashMap.newKeySet();
    /**
     * Set at the start of loadOptOuts, so later reloads keep the in-memory set instead of
     * rereading the file over it.
     */
    private boolean optOutsLoaded;

    private record Rules(boolean enabled, boolean damageable, boolean enchanted, boolean named,
                         Set<String> always, Set<String> never, Set<String> worlds,
                         int confirmSeconds) {

        static Rules off() {
            return new Rules(false, true, true, false, Set.of(), Set.of(), Set.of(), 5);
        }

        boolean coversWorld(String world) {
            return worlds.isEmpty() || worlds.contains(world);
        }

        long confirmMillis() {
            return confirmSeconds * 1000L;
        }

        /**
         * The checks run in a fixed order, so never-protect beats every other rule and
         * always-protect beats the automatic checks; a material listed in both sets is not
         * protected.
         */
        boolean protects(ItemStack stack) {
            String material = stack.getType().name();
            if (never.contains(material)) {
                return false;
            }
            if (always.contains(material)) {
                return true;
            }
            // A maximum durability above zero marks a material that can take damage, such as tools
            // and armour, whatever damage this stack currently has.
            if (damageable && stack.getType().getMaxDurability() > 0) {
                return true;
            }
            if (enchanted && !stack.getEnchantments().isEmpty()) {
                return true;
            }
            if (named) {
                ItemMeta meta = stack.getItemMeta();
                if (meta != null && meta.hasDisplayName()) {
                    return true;
                }
            }
            return false;
        }
    }

    private record Pending(ItemStack stack, long expiry) {
    }

    public SafeDropService(OptimizerCore core) {
        this.core = core;
    }

    public void reload() {
        ConfigFile c = core.configs().main();
        if (c == null) {
            return;
        }
        rules = new Rules(
                c.getBool("safe-drop.enabled", false),
                c.getBool("safe-drop.protect-damageable", true),
                c.getBool("safe-drop.protect-enchanted", true),
                c.getBool("safe-drop.protect-named", false),
                names(c.getStringList("safe-drop.always-protect")),
                names(c.getStringList("safe-drop.never-protect")),
                worlds(c.getStringList("safe-drop.worlds")),
                c.getInt("safe-drop.confirm-seconds", 5, 1, 60));

        // onDrop returns early while the feature is off and would never remove these records
        // itself, so they are cleared here.
        if (!rules.enabled()) {
            waiting.clear();
        }
        if (!optOutsLoaded) {
            loadOptOuts();
        }
    }

    // ------------------------------------------------------------------
    //  Per-player opt-out
    // ------------------------------------------------------------------

    private File optOutFile() {
        return new File(core.plugin().getDataFolder(), "safe-drop-players.yml");
    }

    private void loadOptOuts() {
        // The flag is set before the file check, so a missing or unreadable file still counts as
        // loaded and is not retried on the next reload.
        optOutsLoaded = true;
        optedOut.clear();
        File file = optOutFile();
        // No file means nobody has opted out yet, and the set stays empty.
        if (!file.isFile()) {
            return;
        }
        try {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            for (String raw : yaml.getStringList("off")) {
                try {
                    optedOut.add(UUID.fromString(raw.trim()));
                } catch (IllegalArgumentException ignored) {
                    // One bad line must not cost the rest of the list.
                }
            }
        } catch (Throwable t) {
            core.logger().warning("safe-drop-players.yml could not be read: " + t.getMessage());
        }
    }

    private void saveOptOuts() {
        // The IDs are copied into a list on the calling thread, so the async task writes this
        // snapshot and is not affected by later changes to optedOut.
        List<String> ids = new ArrayList<>();
        for (UUID id : optedOut) {
            ids.add(id.toString());
        }
        File file = optOutFile();
        core.scheduler().async(() -> {
            try {
                YamlConfiguration yaml = new YamlConfiguration();
                yaml.options().setHeader(List.of(
                        "Players who turned the drop confirmation off with /safedrop off."));
                yaml.set("off", ids);
                yaml.save(file);
            } catch (Throwable t) {
                core.logger().warning("safe-drop-players.yml could not be written: " + t.getMessage());
            }
        });
    }

    public boolean enabledFor(Player player) {
        return rules.enabled() && !optedOut.contains(player.getUniqueId());
    }

    public void setEnabledFor(Player player, boolean enabled) {
        // remove and add report whether membership changed. Turning it off twice makes the second
        // add return false, and no file write happens.
        boolean changed = enabled ? optedOut.remove(player.getUniqueId()) : optedOut.add(player.getUniqueId());
        if (!enabled) {
            // Forget any drop still waiting for confirmation.
            waiting.remove(player.getUniqueId());
        }
        if (changed) {
            saveOptOuts();
        }
    }

    private static Set<String> names(Iterable<String> raw) {
        Set<String> out = new HashSet<>();
        for (String value : raw) {
            String key = value.trim().toUpperCase(Locale.ROOT);
            if (!key.isEmpty()) {
                out.add(key);
            }
        }
        return Set.copyOf(out);
    }

    private static Set<String> worlds(Iterable<String> raw) {
        Set<String> out = new HashSet<>();
        for (String value : raw) {
            String key = value.trim();
            if (!key.isEmpty()) {
                out.add(key);
            }
        }
        return Set.copyOf(out);
    }

    public boolean enabled() {
        return rules.enabled();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        // Read once into a local, so a reload during this handler cannot mix old and new rules.
        Rules r = rules;
        if (!r.enabled()) {
            return;
        }
        Player player = event.getPlayer();
        // Opted-out players are skipped before any other check, so they never get a waiting
        // record.
        if (optedOut.contains(player.getUniqueId())) {
            return;
        }
        if (!r.coversWorld(player.getWorld().getName())) {
            return;
        }

        ItemStack stack = event.getItemDrop().getItemStack();
        if (stack == null || stack.getType().isAir() || !r.protects(stack)) {
            return;
        }

        // Records are kept per player, so a newer prompt replaces the one before it, even for a
        // different item.
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        Pending pending = waiting.get(id);

        // The second drop of a similar item, in time, confirms it.
        if (pending != null && pending.expiry() > now && pending.stack().isSimilar(stack)) {
            // The record is removed, so a third drop of the same item starts a new prompt instead
            // of passing through.
            waiting.remove(id);
            return;
        }

        // A missing record, an expired one or a different item all end here, with a fresh copy and
        // deadline. With confirm-seconds 5, a drop at t=0 is cancelled and waits until t=5000 ms.
        // A similar drop at t=3000 goes through, while one at exactly t=5000 fails the strict
        // expiry check and prompts again.
        waiting.put(id, new Pending(stack.clone(), now + r.confirmMillis()));
        event.setCancelled(true);
        core.messages().send(player, "safe-drop.confirm",
                "item", describe(stack), "seconds", String.valueOf(r.confirmSeconds()));

        // Resync the client's inventory after the cancel, on the player's own thread.
        core.scheduler().entity(player, player::updateInventory);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Records are keyed by player UUID and would otherwise stay in the map after the player
        // leaves.
        waiting.remove(event.getPlayer().getUniqueId());
    }

    private static String describe(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        // The display name is used only when the meta has one; a null name or any exception falls
        // through to the material name.
        if (meta != null && meta.hasDisplayName()) {
            try {
                // The Adventure display name, as plain text.
                Component name = meta.displayName();
                if (name != null) {
                    return PlainTextComponentSerializer.plainText().serialize(name);
                }
            } catch (Throwable ignored) {
                // Fall back to the material name below.
            }
        }
        // The material name turns into readable words, for example DIAMOND_SWORD becomes "diamond
        // sword".
        return stack.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }
}
