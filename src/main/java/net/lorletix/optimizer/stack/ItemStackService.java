/*
 * Merges dropped item entities into a nearby similar pile and records totals above one vanilla
 * stack as an integer in the entity's persistent data, while the visible stack stays capped at the
 * max stack size. Spawn and merge events route new counts through setAmount, which writes the
 * clamped visible stack, the stamp and the name badge together; amountOf reads the total back
 * through trueAmount. Player and hopper pickups hand out the total in chunks no larger than one
 * stack and write the remainder back, removing the entity once nothing is left. Spawns are ignored
 * until reload replaces the disabled starting rules.
 */
package net.lorletix.optimizer.stack;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.kyori.adventure.text.Component;
import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.core.config.ConfigFile;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Merges nearby item drops, stamping the real item count on the entity beyond the
 * vanilla per-slot cap.
 */
public final class ItemStackService implements Listener {

    private final OptimizerCore core;
    /**
     * The disabled set makes allowsType false and room 0, so no spawn merges happen before reload
     * runs.
     */
    private StackRules rules = StackRules.off();
    private String nameFormat = "<gray>x<count> <white><item>";
    /**
     * Incremented by the spawn and merge paths after a successful setAmount; atomic so mergedCount
     * can read it from any thread.
     */
    private final AtomicLong merged = new AtomicLong();

    public ItemStackService(OptimizerCore core) {
        this.core = core;
    }

    public void reload() {
        ConfigFile main = core.configs().main();
        // Without a main config, the previous rules and name format stay in effect.
        if (main == null) return;
        Set<String> blacklist = new LinkedHashSet<>();
        // Entries are trimmed and upper-cased to match allowsType, which upper-cases the material
        // name; for example " diamond " becomes "DIAMOND".
        for (String s : main.getStringList("stacking.items.never-stack")) blacklist.add(s.trim().toUpperCase(Locale.ROOT));
        Set<String> worlds = new LinkedHashSet<>();
        // World names are only trimmed; allowsWorld compares them ignoring case, and an empty set
        // allows every world.
        for (String s : main.getStringList("stacking.items.worlds")) worlds.add(s.trim());
        // show-counter-from becomes minToDisplay, but shouldDisplay still never badges a size
        // below 2.
        this.rules = new StackRules(
                main.getBool("stacking.items.enabled", true),
                main.getInt("stacking.items.max-amount", 4096, 64, 1_000_000),
                main.getDouble("stacking.items.radius", 3.0, 0.5, 16.0),
                Set.copyOf(blacklist),
                Set.copyOf(worlds),
                false,
                true,
                main.getInt("stacking.items.show-counter-from", 2, 2, 100_000));
        // The <count> and <item> placeholders are filled in by setAmount.
        this.nameFormat = main.getString("stacking.items.name-format", "<gray>x<count> <white><item>");
    }

    public StackRules rules() { return rules; }

    public long mergedCount() { return merged.get(); }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpawn(ItemSpawnEvent event) {
        Item incoming = event.getEntity();
        ItemStack stack = incoming.getItemStack();
        // The check uses the material's enum name, so blacklist entries are material names.
        if (!rules.allowsType(stack.getType().name())) return;
        if (!rules.allowsWorld(incoming.getWorld().getName())) return;
        // Never touch tagged or data-bearing items
        if (isForeign(incoming)) return;

        // A null host means no nearby similar pile with room, so this spawn becomes a pile of its
        // own.
        Item target = findHost(incoming.getLocation(), stack, incoming);
        if (target == null) {
            // This is the host, make sure its count is recorded correctly
            int amount = stack.getAmount();
            // With minToDisplay 2, a lone spawn of 5 cobblestone is stamped and badged "x5"; a
            // single item is left untouched.
            if (rules.shouldDisplay(amount)) setAmount(incoming, amount);
            return;
        }

        int current = amountOf(target);
        int adding = stack.getAmount();
        // All or nothing: with maxSize 4096 and a host of 4090, room is 6, so an incoming 10
        // spawns separately instead of being split.
        if (rules.room(current) < adding) return;

        // If the host cannot be rewritten, the spawn is not cancelled, so the incoming items still
        // appear.
        if (!setAmount(target, current + adding)) return;
        keepYoungest(target, incoming);
        merged.incrementAndGet();
        // Cancelling the spawn discards the incoming entity; its items now exist only in the
        // host's count.
        event.setCancelled(true);
    }

    /** Gives the target the younger age of the two, so a merged pile does not despawn early. */
    private static void keepYoungest(Item target, Item incoming) {
        try {
            int age = Math.min(target.getTicksLived(), incoming.getTicksLived());
            // Never sets an age below 1 tick.
            target.setTicksLived(Math.max(1, age));
        } catch (Throwable ignored) {}
    }

    /** Native merges beyond the vanilla stack size are absorbed here, up to max-amount. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMerge(ItemMergeEvent event) {
        Item absorbed = event.getEntity();
        Item target = event.getTarget();

        // Within vanilla stack sizes the native merge runs; a stamped count is
        // rewritten once it has settled.
        int absorbedCount = amountOf(absorbed);
        int targetCount = amountOf(target);
        // When both sides fit in one vanilla stack, the native merge is allowed to run.
        if (absorbedCount <= absorbed.getItemStack().getMaxStackSize()
                && targetCount <= target.getItemStack().getMaxStackSize()) {
            // The merged stack is rewritten one tick later so a stamped count and badge match what
            // the native merge produced.
            if (counted(absorbed) || counted(target)) refreshLater(target);
            return;
        }

        // Beyond vanilla sizes the native merge is always cancelled, even when the items differ or
        // there is no room, so oversized piles only combine through the code below.
        event.setCancelled(true);
        if (!absorbed.getItemStack().isSimilar(target.getItemStack())) return;

        int amount = absorbedCount;
        int current = targetCount;
        if (rules.room(current) < amount) return;

        if (setAmount(target, current + amount)) {
            keepYoungest(target, absorbed);
            merged.incrementAndGet();
            // The absorbed entity is removed only after the target holds the combined count.
            absorbed.remove();
        }
    }

    /**
     * Returns the first match in the order getNearbyEntities yields: a valid, non-foreign, similar
     * item with the same owner and free room, other than the excluded entity.
     */
    private Item findHost(Location at, ItemStack candidate, Item exclude) {
        double radius = rules.radius();
        try {
            for (Entity nearby : at.getWorld().getNearbyEntities(at, radius, radius, radius, e -> e instanceof Item)) {
                if (!(nearby instanceof Item item) || item.equals(exclude)) continue;
                if (!item.isValid()) continue;
                if (isForeign(item)) continue;
                // Objects.equals treats two ownerless drops as matching.
                if (!Objects.equals(item.getOwner(), exclude.getOwner())) continue;
                if (!item.getItemStack().isSimilar(candidate)) continue;
                if (rules.room(amountOf(item)) <= 0) continue;
                return item;
            }
        } catch (Throwable ignored) {
            // Any error counts as no host, so the caller keeps the incoming item as its own pile.
            return null;
        }
        return null;
    }

    /** When a player picks a stamped pile up, hand them a vanilla-valid stack per slot. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        Item entity = event.getItem();
        // Nothing stamped beyond the visible stack: the vanilla pickup can proceed.
        int amount = amountOf(entity);
        int visibleAmount = entity.getItemStack().getAmount();
        // A pile whose total fits its visible stack is picked up by vanilla; a stamp on it is
        // refreshed afterwards.
        if (amount <= visibleAmount) {
            if (counted(entity)) refreshLater(entity);
            return;
        }

        if (!(event.getEntity() instanceof Player player)) {
            // Other entities may not pick up a stamped pile.
            event.setCancelled(true);
            return;
        }

        event.setCancelled(true);
        // Only the owner, if there is one, may take the pile; otherwise it stays in the world.
        UUID owner = entity.getOwner();
        // The event stays cancelled, so a non-owner leaves the pile untouched in the world.
        if (owner != null && !owner.equals(player.getUniqueId())) return;

        int given = 0;
        int remaining = amount;
        int maxPerSlot = entity.getItemStack().getMaxStackSize();
        // With 150 items and a max of 64, chunks of 64, 64 and 22 are offered; a partial fit is
        // counted and the loop continues with the rest.
        while (remaining > 0) {
            ItemStack chunk = entity.getItemStack().clone();
            int put = Math.min(maxPerSlot, remaining);
            chunk.setAmount(put);
            Map<Integer, ItemStack> rejected = player.getInventory().addItem(chunk);
            int notFit = 0;
            for (ItemStack left : rejected.values()) if (left != null) notFit += left.getAmount();
            int accepted = put - notFit;
            // Stops as soon as the inventory accepts nothing, leaving the rest on the ground.
            if (accepted <= 0) break;
            given += accepted;
            remaining -= accepted;
        }

        if (given <= 0) return;
        // The remainder is written back; if that fails, the entity is removed rather than kept
        // with a count that still includes items already handed out.
        if (remaining <= 0 || !setAmount(entity, remaining)) {
            try { entity.remove(); } catch (Throwable ignored) {}
        }
        try { player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_ITEM_PICKUP, 0.4f, 1.6f); } catch (Throwable ignored) {}
    }

    /**
     * A hopper takes at most one vanilla stack from a counted pile; the remainder stays
     * stamped on the entity.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHopperPickup(InventoryPickupItemEvent event) {
        Item entity = event.getItem();
        // Unstamped items are left to the normal hopper pickup.
        if (!counted(entity)) return;
        event.setCancelled(true);

        int amount = amountOf(entity);
        ItemStack visible = entity.getItemStack();
        // A pile of 300 with a max of 64 offers 64; if the hopper takes 40, the entity is
        // rewritten to 260.
        int offered = Math.min(visible.getMaxStackSize(), amount);
        if (offered <= 0) return;
        ItemStack chunk = visible.clone();
        chunk.setAmount(offered);
        int notFit = 0;
        for (ItemStack left : event.getInventory().addItem(chunk).values()) {
            if (left != null) notFit += left.getAmount();
        }
        int moved = offered - notFit;
        if (moved <= 0) return;
        int remaining = amount - moved;
        if (remaining <= 0 || !setAmount(entity, remaining)) {
            try { entity.remove(); } catch (Throwable ignored) {}
        }
    }

    /**
     * The stamped amount, or the visible stack when nothing beyond one vanilla stack
     * was stamped.
     */
    public int amountOf(Item item) {
        try {
            ItemStack stack = item.getItemStack();
            Integer stamped = item.getPersistentDataContainer()
                    .get(core.keys().itemAmount(), PersistentDataType.INTEGER);
            // Falls back to the visible amount if reading the persistent data fails.
            return trueAmount(stack.getAmount(), stamped, stack.getMaxStackSize());
        } catch (Throwable t) {
            return item.getItemStack().getAmount();
        }
    }

    static int trueAmount(int actualAmount, Integer stampedAmount, int maxStackSize) {
        // A stamp of 5 with a max of 64 is ignored and the visible amount is used; a stamp of 300
        // gives max(64, 300) = 300.
        if (stampedAmount == null || stampedAmount <= maxStackSize) return actualAmount;
        // A stamped count only matters beyond one vanilla stack; the larger value wins.
        return Math.max(actualAmount, stampedAmount);
    }

    private boolean counted(Item item) {
        try {
            // Any stamp counts, including one kept only for the badge on a total that fits a
            // single stack.
            return item.getPersistentDataContainer().has(core.keys().itemAmount(), PersistentDataType.INTEGER);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void refreshLater(Item entity) {
        // Rewrite the visible stack and the badge once the vanilla merge has settled.
        core.scheduler().entityLater(entity, () -> {
            if (!entity.isValid() || !counted(entity)) return;
            setAmount(entity, amountOf(entity));
        }, 1L);
    }

    public boolean setAmount(Item item, int amount) {
        try {
            ItemStack stack = item.getItemStack().clone();
            // Materialise the real slot-valid stack, then store the full custom amount.
            int visible = Math.min(stack.getMaxStackSize(), Math.max(1, amount));
            stack.setAmount(visible);
            item.setItemStack(stack);
            PersistentDataContainer pdc = item.getPersistentDataContainer();
            boolean display = rules.shouldDisplay(amount);
            // Without a stamp, counted returns false and amountOf falls back to the visible stack,
            // so vanilla handling takes over.
            if (amount > visible || display) {
                pdc.set(core.keys().itemAmount(), PersistentDataType.INTEGER, amount);
            } else {
                pdc.remove(core.keys().itemAmount());
            }

            if (!display) {
                item.customName(null);
                item.setCustomNameVisible(false);
                return true;
            }

            // The badge text comes from the configured format, with the material name passed
            // through EntityStackService.friendly.
            Component name = core.messages().parse(nameFormat,
                    "count", String.valueOf(amount),
                    "item", EntityStackService.friendly(stack.getType().name()));
            item.customName(name);
            item.setCustomNameVisible(true);
            return true;
        } catch (Throwable t) {
            // A false result makes callers skip the merge, or remove the entity after a pickup.
            return false;
        }
    }

    /** Anything carrying plugin data or tags is not ours to touch. */
    private boolean isForeign(Item item) {
        try {
            // Any scoreboard tag marks the item as foreign.
            if (!item.getScoreboardTags().isEmpty()) return true;
            PersistentDataContainer pdc = item.getPersistentDataContainer();
            for (NamespacedKey key : pdc.getKeys()) {
                // Keys in the minecraft namespace and in this plugin's namespace (compared
                // ignoring case) are skipped, so the item's own count stamp does not make it
                // foreign.
                if (key.getNamespace().equals("minecraft")) continue;
                if (key.getNamespace().equalsIgnoreCase(core.plugin().getName())) continue;
                return true;
            }
            ItemStack stack = item.getItemStack();
            if (!stack.hasItemMeta()) return false;
            ItemMeta meta = stack.getItemMeta();
            // Foreign keys in the stack's own data count as well
            PersistentDataContainer imeta = meta.getPersistentDataContainer();
            for (NamespacedKey key : imeta.getKeys()) {
                if (key.getNamespace().equals("minecraft")) continue;
                if (key.getNamespace().equalsIgnoreCase(core.plugin().getName())) continue;
                return true;
            }
            return false;
        } catch (Throwable t) {
            return true; // when unsure, leave it alone
        }
    }
}
