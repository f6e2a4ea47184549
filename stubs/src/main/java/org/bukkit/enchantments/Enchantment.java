// Stand-in for Paper's org.bukkit.enchantments.Enchantment: the enchantments the plugin and the console use.
package org.bukkit.enchantments;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** An enchantment, known by its key. */
public final class Enchantment implements Keyed {
    /**
     * Only these seven enchantments exist in this stub, while Paper has a constant for every
     * vanilla enchantment.
     */
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency");
    public static final Enchantment FORTUNE = new Enchantment("fortune");
    public static final Enchantment LURE = new Enchantment("lure");
    public static final Enchantment MENDING = new Enchantment("mending");
    public static final Enchantment PROTECTION = new Enchantment("protection");
    public static final Enchantment SHARPNESS = new Enchantment("sharpness");
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking");

    private final NamespacedKey key;

    private Enchantment(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key.getKey().toUpperCase(Locale.ROOT);
    }
}
