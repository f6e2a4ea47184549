// Stand-in for Paper's mob implementations: one class per family the plugin tells apart, and what mobs drop.
package io.papermc.standin.world;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.Golem;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Shulker;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WaterMob;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

/** Creates entities by type and knows their loot. */
final class Mobs {

    private Mobs() {
    }

    /** A new entity of this type at the location, not yet in the world. */
    static StandInEntity create(EntityType type, Location at) {
        return switch (type) {
            case ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER -> new StandInZombie(type, at);
            // Endermen and witches get 20 max health here, whereas the game gives them 40 and 26.
            case SKELETON, STRAY, CREEPER, ENDERMAN, WITCH, BLAZE -> new StandInMonster(type, at, 20);
            case SPIDER -> new StandInMonster(type, at, 16);
            case CAVE_SPIDER -> new StandInMonster(type, at, 12);
            case SLIME, MAGMA_CUBE -> new StandInSlime(type, at);
            case GHAST -> new StandInGhast(at);
            case PHANTOM -> new StandInPhantom(at);
            case SHULKER -> new StandInShulker(at);
            case COW, PIG -> new StandInAnimal(type, at, 10);
            case SHEEP -> new StandInAnimal(type, at, 8);
            case CHICKEN -> new StandInAnimal(type, at, 4);
            case RABBIT -> new StandInAnimal(type, at, 3);
            case SQUID, GLOW_SQUID -> new StandInWaterMob(type, at);
            case BAT -> new StandInAmbient(at);
            case VILLAGER -> new StandInVillager(at);
            case IRON_GOLEM -> new StandInGolem(at);
            case ARMOR_STAND -> new StandInLiving(type, at, null, 20, false);
            case TNT, EXPERIENCE_ORB -> new StandInThing(type, at);
            // Paper can spawn any spawnable entity type, but this stub throws for every type not
            // listed above.
            default -> throw new IllegalArgumentException("The stand-in cannot spawn " + type);
        };
    }

    /** The loot of a type: one of each. */
    static List<ItemStack> drops(EntityType type) {
        // The loot is fixed at one of each item on every death, whereas the game rolls random
        // counts; rabbits and magma cubes drop nothing here, though in the game they drop items.
        List<ItemStack> out = new ArrayList<>();
        for (Material material : switch (type) {
            case ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER -> new Material[] {Material.ROTTEN_FLESH};
            case SKELETON, STRAY -> new Material[] {Material.BONE, Material.ARROW};
            case CREEPER -> new Material[] {Material.GUNPOWDER};
            case SPIDER, CAVE_SPIDER -> new Material[] {Material.STRING};
            case ENDERMAN -> new Material[] {Material.ENDER_PEARL};
            case WITCH -> new Material[] {Material.REDSTONE};
            case BLAZE -> new Material[] {Material.BLAZE_ROD};
            case SLIME -> new Material[] {Material.SLIME_BALL};
            case GHAST -> new Material[] {Material.GHAST_TEAR};
            case PHANTOM -> new Material[] {Material.PHANTOM_MEMBRANE};
            case SHULKER -> new Material[] {Material.SHULKER_SHELL};
            case COW -> new Material[] {Material.BEEF, Material.LEATHER};
            case PIG -> new Material[] {Material.PORKCHOP};
            case SHEEP -> new Material[] {Material.MUTTON, Material.WHITE_WOOL};
            case CHICKEN -> new Material[] {Material.CHICKEN, Material.FEATHER};
            case SQUID, GLOW_SQUID -> new Material[] {Material.INK_SAC};
            default -> new Material[0];
        }) {
            out.add(new ItemStack(material, 1));
        }
        return out;
    }

    /** Experience dropped at death: 5 for hostile mobs, 2 for animals, none for babies and the rest. */
    static int experience(StandInLiving entity) {
        if (entity instanceof StandInMob mob && !mob.isAdult()) return 0;
        // The amounts are flat here, whereas the game gives blazes 10, scales slimes by size and
        // gives animals a random 1 to 3.
        if (entity instanceof Monster || entity instanceof Slime || entity instanceof Ghast
                || entity instanceof Phantom || entity instanceof Shulker) return 5;
        if (entity instanceof Animals || entity instanceof WaterMob) return 2;
        return 0;
    }
}

/** A mob; ageable ones (zombies, animals, villagers) can be babies. */
class StandInMob extends StandInLiving implements Mob {
    private boolean baby;

    StandInMob(EntityType type, Location at, double maxHealth) {
        super(type, at, null, maxHealth, true);
    }

    public boolean isAdult() { return !baby; }

    public void setAdult() { baby = false; }

    public void setBaby() { baby = true; }
}

class StandInMonster extends StandInMob implements Monster {
    StandInMonster(EntityType type, Location at, double maxHealth) {
        super(type, at, maxHealth);
    }
}

final class StandInZombie extends StandInMonster implements Zombie {
    StandInZombie(EntityType type, Location at) {
        super(type, at, 20);
    }
}

final class StandInAnimal extends StandInMob implements Animals {
    StandInAnimal(EntityType type, Location at, double maxHealth) {
        super(type, at, maxHealth);
    }
}

final class StandInWaterMob extends StandInMob implements WaterMob {
    StandInWaterMob(EntityType type, Location at) {
        super(type, at, 10);
    }
}

final class StandInAmbient extends StandInMob implements Ambient {
    StandInAmbient(Location at) {
        super(EntityType.BAT, at, 6);
    }
}

final class StandInSlime extends StandInMob implements Slime {
    StandInSlime(EntityType type, Location at) {
        // Every slime and magma cube gets 16 max health here, whereas in the game it follows size.
        super(type, at, 16);
    }
}

final class StandInGhast extends StandInMob implements Ghast {
    StandInGhast(Location at) {
        super(EntityType.GHAST, at, 10);
    }
}

final class StandInPhantom extends StandInMob implements Phantom {
    StandInPhantom(Location at) {
        super(EntityType.PHANTOM, at, 20);
    }
}

final class StandInShulker extends StandInMob implements Shulker {
    StandInShulker(Location at) {
        super(EntityType.SHULKER, at, 30);
    }
}

final class StandInVillager extends StandInMob implements Villager {
    private final List<MerchantRecipe> recipes = new ArrayList<>();

    StandInVillager(Location at) {
        super(EntityType.VILLAGER, at, 20);
    }

    @Override
    public List<MerchantRecipe> getRecipes() { return recipes; }
}

final class StandInGolem extends StandInMob implements Golem {
    StandInGolem(Location at) {
        super(EntityType.IRON_GOLEM, at, 100);
    }
}

/** An entity that is not alive, such as primed TNT. */
final class StandInThing extends StandInEntity {
    StandInThing(EntityType type, Location at) {
        super(type, at, null);
    }
}
