// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: only the members the plugin calls.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

/** Name, lore, enchantments, flags, model and plugin data of an item. */
public interface ItemMeta extends PersistentDataHolder, Cloneable {

    boolean hasDisplayName();

    Component displayName();

    void displayName(Component name);

    boolean hasLore();

    List<Component> lore();

    void lore(List<? extends Component> lore);

    Map<Enchantment, Integer> getEnchants();

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    void addItemFlags(ItemFlag... flags);

    void setItemModel(NamespacedKey model);

    ItemMeta clone();
}
