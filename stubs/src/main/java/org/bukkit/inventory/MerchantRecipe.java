// Stand-in for Paper's org.bukkit.inventory.MerchantRecipe: a trade; the plugin only counts them.
package org.bukkit.inventory;

/** One trade: what the merchant sells. */
public class MerchantRecipe {
    private final ItemStack result;

    public MerchantRecipe(ItemStack result, int maxUses) {
        this.result = result;
    }

    public ItemStack getResult() {
        return result;
    }
}
