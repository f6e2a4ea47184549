// Stand-in for Paper's org.bukkit.entity.EntityType: the types the plugin and the console use.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** The kind of an entity, with the API type its entities have. */
public enum EntityType implements Keyed {
    ZOMBIE(Zombie.class), HUSK(Zombie.class), DROWNED(Zombie.class), ZOMBIE_VILLAGER(Zombie.class),
    /**
     * getEntityClass gives broad types here, such as Monster for SKELETON and Animals for COW,
     * where Paper gives each type its own interface, such as Skeleton and Cow.
     */
    SKELETON(Monster.class), STRAY(Monster.class), CREEPER(Monster.class), SPIDER(Monster.class),
    CAVE_SPIDER(Monster.class), ENDERMAN(Monster.class), WITCH(Monster.class), BLAZE(Monster.class),
    SLIME(Slime.class), MAGMA_CUBE(Slime.class), GHAST(Ghast.class), PHANTOM(Phantom.class), SHULKER(Shulker.class),
    COW(Animals.class), PIG(Animals.class), SHEEP(Animals.class), CHICKEN(Animals.class), RABBIT(Animals.class),
    SQUID(WaterMob.class), GLOW_SQUID(WaterMob.class), BAT(Ambient.class),
    VILLAGER(Villager.class), IRON_GOLEM(Golem.class), ARMOR_STAND(LivingEntity.class),
    PLAYER(Player.class), ITEM(Item.class), TNT(Entity.class), EXPERIENCE_ORB(Entity.class), ARROW(AbstractArrow.class),
    UNKNOWN(null);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    @Override
    public NamespacedKey getKey() {
        if (this == UNKNOWN) throw new IllegalArgumentException("UNKNOWN has no key");
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
