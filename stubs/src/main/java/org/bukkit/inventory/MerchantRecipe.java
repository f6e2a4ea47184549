// Stand-in for Paper's org.bukkit.inventory.MerchantRecipe: a trade; the plugin only counts them.
package org.bukkit.inventory;

/** One trade. */
public class MerchantRecipe {
}
