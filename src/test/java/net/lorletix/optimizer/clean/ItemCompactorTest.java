/*
 * Checks that ItemCompactor.compact folds loose item entities of the same material into the
 * earliest one, up to the material's stack size, and leaves any item carrying a mark untouched.
 * Each entity is a dynamic proxy over a one-slot ItemStack array, a validity flag, a tag set and a
 * data container, so the test can read amounts and removals back after each call. In every case
 * shown, the first value of the expected Result equals the number of entities removed.
 */
package net.lorletix.optimizer.clean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.papermc.standin.world.StandInDataContainer;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** ItemCompactor: similar loose stacks fold together up to the stack size; marked ones are left alone. */
class ItemCompactorTest {

    /** A loose item entity with only what the compactor reads. */
    private static Item item(Material material, int amount) {
        // One-element arrays let the handler lambda change the stack and the flag, because locals
        // captured by a lambda must be effectively final.
        ItemStack[] stack = {new ItemStack(material, amount)};
        boolean[] valid = {true};
        StandInDataContainer data = new StandInDataContainer();
        Set<String> tags = new HashSet<>();
        // Any method not listed throws, so the test fails at once if the compactor starts reading
        // more of the entity; hashCode and equals go by identity so each proxy stays distinct in
        // sets and maps.
        return (Item) Proxy.newProxyInstance(Item.class.getClassLoader(), new Class<?>[]{Item.class}, (self, m, a) -> switch (m.getName()) {
            case "getItemStack" -> stack[0];
            // Replacing the slot lets later getItemStack calls, including the test's own, see the
            // amount the compactor wrote.
            case "setItemStack" -> { stack[0] = (ItemStack) a[0]; yield null; }
            case "isValid" -> valid[0];
            case "remove" -> { valid[0] = false; yield null; }
            case "getScoreboardTags" -> tags;
            case "getPersistentDataContainer" -> data;
            case "hashCode" -> System.identityHashCode(self);
            case "equals" -> self == a[0];
            default -> throw new UnsupportedOperationException(m.getName());
        });
    }

    /**
     * The second argument goes with the shadowoptimizer namespace of the keys set in the second
     * test.
     */
    private static ItemCompactor.Result compact(Item... items) {
        return ItemCompactor.compact(items, "ShadowOptimizer");
    }

    @Test
    void similarStacksFoldIntoTheFirstUpToTheStackSize() {
        // Stone comes 10, 20, then 5 with dirt between: 10 + 20 + 5 = 35 fits under 64, so b and c
        // are emptied into a and removed, while the dirt, another material, is not touched.
        Item a = item(Material.STONE, 10), b = item(Material.STONE, 20), dirt = item(Material.DIRT, 3), c = item(Material.STONE, 5);
        assertEquals(new ItemCompactor.Result(2, 1), compact(a, b, dirt, c));
        assertEquals(35, a.getItemStack().getAmount());
        assertFalse(b.isValid() || c.isValid());
        assertEquals(3, dirt.getItemStack().getAmount());
        // 40 + 30 under 64: the target fills, the donor keeps 6, and nothing was removed.
        Item full = item(Material.STONE, 40), rest = item(Material.STONE, 30);
        // The partial move changes both amounts, but since no entity goes, the result is 0 and 0.
        assertEquals(new ItemCompactor.Result(0, 0), compact(full, rest));
        assertEquals(64, full.getItemStack().getAmount());
        assertEquals(6, rest.getItemStack().getAmount());
    }

    @Test
    void namedTaggedForeignAndHeapedItemsAreLeftAlone() {
        // The first four each get one mark below: a display name, a scoreboard tag, a key in
        // another namespace, and an item_amount of 300 under shadowoptimizer.
        Item named = item(Material.STONE, 1), tagged = item(Material.STONE, 1), foreign = item(Material.STONE, 1),
                heap = item(Material.STONE, 1), plain = item(Material.STONE, 1), ours = item(Material.STONE, 1);
        ItemStack stack = named.getItemStack();
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(Component.text("Rocky"));
        stack.setItemMeta(meta);
        tagged.getScoreboardTags().add("quest");
        foreign.getPersistentDataContainer().set(new NamespacedKey("otherplugin", "owner"), PersistentDataType.INTEGER, 1);
        heap.getPersistentDataContainer().set(new NamespacedKey("shadowoptimizer", "item_amount"), PersistentDataType.INTEGER, 300);
        ours.getPersistentDataContainer().set(new NamespacedKey("shadowoptimizer", "prima-vista"), PersistentDataType.LONG, 1L);
        // Plain is the only unmarked stone here, so it has nothing to pair with and nothing
        // changes.
        assertEquals(new ItemCompactor.Result(0, 0), compact(named, tagged, foreign, heap, plain));
        // Only this plugin's own keys do not count as marks.
        assertEquals(new ItemCompactor.Result(1, 1), compact(named, tagged, foreign, heap, plain, ours));
        // Plain comes before ours in the list and absorbs it: 1 + 1 = 2.
        assertEquals(2, plain.getItemStack().getAmount());
    }
}
