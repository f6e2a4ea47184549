// Stand-in for Paper's org.bukkit.Material: a working set of blocks and items with their stack sizes.
package org.bukkit;

import java.util.Locale;

/** Blocks and items. Stack size 64 unless given; tools, weapons and armour stack to 1 and wear out. */
public enum Material implements Keyed {
    /**
     * Only these constants exist, so valueOf, matchMaterial and values() know no other game
     * material, while Paper's enum lists every block and item.
     */
    AIR, CAVE_AIR, VOID_AIR,
    // blocks
    STONE, COBBLESTONE, DIRT, GRASS_BLOCK, SAND, GRAVEL, BEDROCK, NETHERRACK, END_STONE, OAK_LOG, OAK_PLANKS,
    COAL_ORE, IRON_ORE, GOLD_ORE, DIAMOND_ORE, EMERALD_ORE, REDSTONE_ORE, OBSIDIAN, GLASS, COBWEB, BOOKSHELF,
    IRON_BLOCK, GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK, REDSTONE_BLOCK, NETHERITE_BLOCK, BEACON, DRAGON_EGG,
    HOPPER, SPAWNER, CHEST, BARREL, FURNACE, DROPPER, DISPENSER, TNT, COMMAND_BLOCK, BARRIER, IRON_BARS,
    LEVER, REDSTONE_TORCH, REDSTONE_WIRE, REPEATER, COMPARATOR, OAK_DOOR, LIME_CONCRETE, RED_CONCRETE,
    WHITE_WOOL, SHULKER_BOX(1), WHITE_SHULKER_BOX(1), BLACK_SHULKER_BOX(1),
    WHITE_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE,
    YELLOW_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE,
    LIGHT_BLUE_STAINED_GLASS_PANE, PURPLE_STAINED_GLASS_PANE,
    // items
    STICK, COAL, RAW_IRON, IRON_INGOT, GOLD_INGOT, DIAMOND, EMERALD, REDSTONE, NETHERITE_INGOT, NETHERITE_SCRAP,
    AMETHYST_SHARD, PAPER, BOOK, WRITABLE_BOOK(1), WRITTEN_BOOK(16), KNOWLEDGE_BOOK(1), NAME_TAG, MAP, FILLED_MAP,
    COMPASS, CLOCK, SPYGLASS(1), NETHER_STAR, EXPERIENCE_BOTTLE, ENCHANTED_GOLDEN_APPLE, GOLDEN_APPLE, APPLE, BREAD,
    ROTTEN_FLESH, BONE, ARROW, STRING, SPIDER_EYE, GUNPOWDER, LEATHER, BEEF, PORKCHOP, MUTTON, CHICKEN, FEATHER,
    INK_SAC, SLIME_BALL, GHAST_TEAR, PHANTOM_MEMBRANE, SHULKER_SHELL, BLAZE_ROD, ENDER_PEARL(16), SNOWBALL(16),
    EGG(16), BUCKET(16), WATER_BUCKET(1), TOTEM_OF_UNDYING(1), ELYTRA(1, 432), SADDLE(1),
    ARMOR_STAND(16), ITEM_FRAME, PAINTING, MINECART(1), OAK_BOAT(1),
    PLAYER_HEAD, ZOMBIE_HEAD, SKELETON_SKULL, CREEPER_HEAD,
    ZOMBIE_SPAWN_EGG, SKELETON_SPAWN_EGG, CREEPER_SPAWN_EGG, SPIDER_SPAWN_EGG, COW_SPAWN_EGG, PIG_SPAWN_EGG,
    SHEEP_SPAWN_EGG, CHICKEN_SPAWN_EGG,
    WOODEN_SWORD(1, 59), STONE_SWORD(1, 131), IRON_SWORD(1, 250), GOLDEN_SWORD(1, 32), DIAMOND_SWORD(1, 1561),
    NETHERITE_SWORD(1, 2031), WOODEN_PICKAXE(1, 59), STONE_PICKAXE(1, 131), IRON_PICKAXE(1, 250),
    DIAMOND_PICKAXE(1, 1561), NETHERITE_PICKAXE(1, 2031), IRON_AXE(1, 250), DIAMOND_AXE(1, 1561),
    IRON_SHOVEL(1, 250), DIAMOND_SHOVEL(1, 1561), BOW(1, 384), CROSSBOW(1, 465), TRIDENT(1, 250),
    FISHING_ROD(1, 64), SHEARS(1, 238), SHIELD(1, 336), IRON_HELMET(1, 165), IRON_CHESTPLATE(1, 240),
    IRON_LEGGINGS(1, 225), IRON_BOOTS(1, 195), DIAMOND_HELMET(1, 363), DIAMOND_CHESTPLATE(1, 528),
    DIAMOND_LEGGINGS(1, 495), DIAMOND_BOOTS(1, 429);

    private final int maxStack;
    private final short durability;

    Material() {
        this(64, 0);
    }

    Material(int maxStack) {
        this(maxStack, 0);
    }

    Material(int maxStack, int durability) {
        this.maxStack = maxStack;
        this.durability = (short) durability;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    /** Whether it exists as an item (air and redstone wire do not). */
    public boolean isItem() {
        return !isAir() && this != REDSTONE_WIRE;
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    public short getMaxDurability() {
        return durability;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** By name or key, ignoring case, spaces and {@code minecraft:}; null when none matches. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String filtered = name.trim().toUpperCase(Locale.ROOT);
        if (filtered.startsWith("MINECRAFT:")) filtered = filtered.substring("MINECRAFT:".length());
        filtered = filtered.replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(filtered);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
