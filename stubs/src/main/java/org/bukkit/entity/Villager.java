// Stand-in for Paper's org.bukkit.entity.Villager: only the members the plugin calls.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.inventory.MerchantRecipe;

/** A villager and its trades. */
public interface Villager extends Ageable {

    List<MerchantRecipe> getRecipes();
}
