/*
 * Creates four keys under the given plugin once, at construction, and returns the same instances
 * from plain getters, so every caller gets equal keys.
 */
package net.lorletix.optimizer.core.util;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.Plugin;

public final class Keys {

	/**
	 * Public so the bare key string can be used without a Keys instance; it is also the name
	 * behind itemAmount.
	 */
	public static final String ITEM_AMOUNT = "item_amount";

	private final NamespacedKey stackSize;
	private final NamespacedKey stackType;
	private final NamespacedKey itemAmount;
	private final NamespacedKey noStack;

	public Keys(Plugin plugin) {
		stackSize = new NamespacedKey(plugin, "stack_size");
		stackType = new NamespacedKey(plugin, "stack_type");
		itemAmount = new NamespacedKey(plugin, ITEM_AMOUNT);
		noStack = new NamespacedKey(plugin, "no_stack");
	}

	public NamespacedKey stackSize() {
		return stackSize;
	}

	public NamespacedKey stackType() {
		return stackType;
	}

	public NamespacedKey itemAmount() {
		return itemAmount;
	}

	public NamespacedKey noStack() {
		return noStack;
	}
}
