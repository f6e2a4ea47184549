package net.lorletix.optimizer.core.gui;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerTextures;

/**
 * Builds single-item ItemStacks for menus.
 * Fluent, chainable, no inventory access.
 */
public final class ItemBuilder {

    /**
     * Every setter changes this one stack in place. build() hands out a clone.
     */
    private final ItemStack stack;

    private ItemBuilder(ItemStack stack) { this.stack = stack; }

    public static ItemBuilder of(Material material) {
        // A null material falls back to STONE instead of failing.
        return new ItemBuilder(new ItemStack(material == null ? Material.STONE : material, 1));
    }

    public ItemBuilder name(Component component) {
        if (component == null) return this;
        // Item names and lore render in italics unless told otherwise. This turns italics off only
        // where the component does not set them itself.
        return meta(m -> m.displayName(component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)));
    }

    public ItemBuilder lore(List<Component> lines) {
        if (lines == null) return this;
        List<Component> fixed = new ArrayList<>(lines.size());
        for (Component line : lines) {
            // A null line becomes an empty line, so the number and position of lines are kept.
            fixed.add(line == null ? Component.empty() : line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
        }
        return meta(m -> m.lore(fixed));
    }

    /** Adds the enchant glow purely aesthetically. */
    public ItemBuilder glow(boolean glow) {
        if (!glow) return this;
        return meta(m -> {
            // The last argument lets the enchant be applied to any material. HIDE_ENCHANTS keeps
            // it from appearing in the lore.
            m.addEnchant(Enchantment.LURE, 1, true);
            m.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        });
    }

    public ItemBuilder hideAll() {
        return meta(m -> m.addItemFlags(ItemFlag.values()));
    }

    /**
     * Sets a PLAYER_HEAD texture. Accepts a raw URL or a Base64 texture value.
     * Invalid values are ignored.
     */
    public ItemBuilder skullTexture(String texture) {
        if (texture == null || texture.isBlank()) return this;
        return meta(m -> {
            if (!(m instanceof SkullMeta skull)) return;
            try {
                String url = texture.trim();
                // Anything that starts with "http" is taken as a URL as it stands. Anything else
                // is decoded as Base64, and the first "http" up to the next quote is extracted.
                if (!url.startsWith("http")) {
                    // A Base64 texture value: take the URL embedded in it.
                    String decoded = new String(Base64.getDecoder().decode(url), StandardCharsets.UTF_8);
                    int start = decoded.indexOf("http");
                    int end = decoded.indexOf('"', start);
                    if (start < 0 || end < 0) return;
                    url = decoded.substring(start, end);
                }
                PlayerProfile profile =
                        Bukkit.createProfile(UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)), null);
                PlayerTextures textures = profile.getTextures();
                textures.setSkin(URI.create(url).toURL());
                profile.setTextures(textures);
                skull.setPlayerProfile(profile);
            } catch (Exception ignored) {
                // An unusable texture leaves the head as it is.
            }
        });
    }

    /**
     * {@code ItemMeta#setItemModel}, looked up reflectively because older servers lack it;
     * {@code null} there.
     */
    private static final Method SET_ITEM_MODEL = findSetItemModel();

    private static Method findSetItemModel() {
        try {
            return ItemMeta.class.getMethod("setItemModel", NamespacedKey.class);
        } catch (Throwable tooOld) {
            return null;
        }
    }

    /** Sets the item model from a namespaced key. Ignored when blank, invalid or unsupported. */
    public ItemBuilder itemModel(String key) {
        if (key == null || key.isBlank() || SET_ITEM_MODEL == null) return this;
        // fromString returns null for a key that is not valid, and the item is then left
        // unchanged.
        NamespacedKey parsed = NamespacedKey.fromString(key);
        if (parsed == null) return this;
        return meta(m -> {
            try {
                SET_ITEM_MODEL.invoke(m, parsed);
            } catch (Throwable ignored) {
                // The material is shown as it is.
            }
        });
    }

    private ItemBuilder meta(Consumer<ItemMeta> consumer) {
        ItemMeta meta = stack.getItemMeta();
        // There is no meta for AIR, and then every change is skipped silently. Each call reads and
        // writes the meta again, so changes build on one another in call order.
        if (meta != null) {
            consumer.accept(meta);
            stack.setItemMeta(meta);
        }
        return this;
    }

    /** Returns a copy, so the builder's own stack is never handed out. */
    public ItemStack build() {
        return stack.clone();
    }
}
