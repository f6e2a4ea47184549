// Stand-in for Paper's item meta implementation: name, lore, enchantments, flags, model and data of an item.
package io.papermc.standin.world;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** Equal metas make similar items; a meta with nothing set counts as no meta. */
public class StandInItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private NamespacedKey itemModel;
    private Integer customModelData;
    private StandInDataContainer data = new StandInDataContainer();

    /** A fresh meta for the material: heads get a SkullMeta. */
    public static ItemMeta forMaterial(Material material) {
        // Only player heads get their own meta here, and air gets one too; Paper has specific
        // metas for many other materials and gives none for air.
        return material == Material.PLAYER_HEAD ? new Skull() : new StandInItemMeta();
    }

    /** Nothing set at all. */
    public boolean isBlank() {
        return displayName == null && lore == null && enchants.isEmpty() && flags.isEmpty() && itemModel == null
                && customModelData == null && data.isEmpty();
    }

    @Override
    public boolean hasDisplayName() { return displayName != null; }

    @Override
    public Component displayName() { return displayName; }

    @Override
    public void displayName(Component name) { displayName = name; }

    @Override
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    @Override
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override
    public void lore(List<? extends Component> lines) { lore = lines == null || lines.isEmpty() ? null : List.copyOf(lines); }

    @Override
    public Map<Enchantment, Integer> getEnchants() { return Collections.unmodifiableMap(new LinkedHashMap<>(enchants)); }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The allowed range here is fixed at 1 to 5, not the enchantment's own start and maximum
        // level as on Paper, so level 6 is always refused without the override.
        if (!ignoreLevelRestriction && (level < 1 || level > 5)) return false;
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) { Collections.addAll(flags, itemFlags); }

    @Override
    public void setItemModel(NamespacedKey model) { itemModel = model; }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && getClass() == m.getClass()
                && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && flags.equals(m.flags) && Objects.equals(itemModel, m.itemModel)
                && Objects.equals(customModelData, m.customModelData) && data.equals(m.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, flags, itemModel, customModelData, data);
    }

    @Override
    public String toString() {
        return "meta{name=" + displayName + ", lore=" + lore + ", enchants=" + enchants + ", flags=" + flags + "}";
    }

    /** The meta of a player head. */
    static final class Skull extends StandInItemMeta implements SkullMeta {
        private StandInProfile profile;

        @Override
        public boolean isBlank() { return super.isBlank() && profile == null; }

        @Override
        public void setPlayerProfile(PlayerProfile value) {
            profile = value == null ? null : ((StandInProfile) value).copy();
        }

        @Override
        public Skull clone() {
            Skull copy = (Skull) super.clone();
            copy.profile = profile == null ? null : profile.copy();
            return copy;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && Objects.equals(profile, ((Skull) o).profile);
        }

        @Override
        public int hashCode() { return super.hashCode() * 31 + Objects.hashCode(profile); }
    }
}
