package net.lorletix.optimizer.clean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Compacts loose item stacks: two similar item entities become one with
 * the combined amount, as far as the stack size allows.
 */
public final class ItemCompactor {

	private ItemCompactor() {}

	/** How many entities actually went ({@code removed}) and how many stacks grew ({@code into}). */
	public record Result(int removed, int into) {
		public boolean didSomething() {
			return removed > 0;
		}
	}

	private static final Result NOTHING = new Result(0, 0);

	/**
	 * Compacts the item entities among the given entities: each stack that is
	 * not full takes on the amount of similar stacks after it, and a stack
	 * emptied that way is removed. Protected items and stacked heaps are
	 * left alone.
	 */
	public static Result compact(Entity[] entities, String ownPlugin) {
		List<Item> items = new ArrayList<>();
		for (Entity entity : entities) {
			if (entity instanceof Item item && item.isValid()) items.add(item);
		}
		// Fewer than two items leave nothing to pair.
		if (items.size() < 2) return NOTHING;

		int removed = 0;
		int into = 0;
		// An item already consumed by an earlier target must not act as one
		// itself in the same pass.
		Set<Item> consumed = new HashSet<>();

		for (int i = 0; i < items.size(); i++) {
			Item target = items.get(i);
			// Validity is checked again because an earlier step may have removed this entity.
			if (consumed.contains(target) || !target.isValid()) continue;
			if (isProtected(target, ownPlugin) || isStackedHeap(target, ownPlugin)) continue;

			// Amounts build up on this copy and are written back with setItemStack after each
			// step.
			ItemStack stack = target.getItemStack().clone();
			int max = stack.getMaxStackSize();
			if (stack.getAmount() >= max) continue; // already full, nothing to grow into

			boolean grew = false;
			// Only later items are donors; earlier ones have already had their turn as target.
			for (int j = i + 1; j < items.size(); j++) {
				Item other = items.get(j);
				if (consumed.contains(other) || !other.isValid() || isProtected(other, ownPlugin) || isStackedHeap(other, ownPlugin)) continue;
				ItemStack otherStack = other.getItemStack().clone();
				if (!stack.isSimilar(otherStack)) continue;

				// With max 64, a target of 40 and a donor of 30: room 24, the target becomes 64,
				// the donor keeps 6, and the next donor hits the break.
				int room = max - stack.getAmount();
				if (room <= 0) break;
				int moved = Math.min(room, otherStack.getAmount());
				if (moved <= 0) continue;

				try {
					// Grow the target first, then shrink or remove the other.
					stack.setAmount(stack.getAmount() + moved);
					target.setItemStack(stack.clone());
					grew = true;
					// Shrinking only after the target is written means a failure in between leaves
					// the amount on both entities, not on neither.
					otherStack.setAmount(otherStack.getAmount() - moved);
					if (otherStack.getAmount() <= 0) {
						consumed.add(other);
						other.remove();
						removed++;
					} else {
						other.setItemStack(otherStack);
					}
				} catch (Throwable ignored) {
					// Stop merging into this target.
					break;
				}
			}
			// Counts targets, not moves: one target absorbing three donors counts once.
			if (grew) into++;
		}
		// Partial moves that removed nothing still return NOTHING, even though amounts changed: 40
		// plus 30 under a max of 64 gives 0, 0.
		return removed > 0 ? new Result(removed, into) : NOTHING;
	}

	/**
	 * Whether this item carries scoreboard tags or another plugin's
	 * persistent data, on the entity or on its item meta.
	 */
	static boolean isCustom(Item item, String ownPlugin) {
		try {
			ItemStack stack = item.getItemStack();
			// Scoreboard tags and foreign persistent data both count.
			if (!item.getScoreboardTags().isEmpty()) return true;
			if (hasForeignKeys(item.getPersistentDataContainer(), ownPlugin)) return true;
			return stack.hasItemMeta()
				&& hasForeignKeys(stack.getItemMeta().getPersistentDataContainer(), ownPlugin);
		} catch (Throwable ignored) {
			// Should the item not be readable, keeping it is the safer choice
		}
		// Reached only when a read threw.
		return true;
	}

	/**
	 * Whether this item must not be merged: it has a display name, scoreboard
	 * tags, or another plugin's keys on the entity or on its item meta. An
	 * unreadable item counts as protected.
	 */
	static boolean isProtected(Item item, String ownPlugin) {
		try {
			ItemStack stack = item.getItemStack();
			// A display name protects here; isCustom does not look at it.
			if (stack.hasItemMeta() && stack.getItemMeta().hasDisplayName()) return true;
			if (!item.getScoreboardTags().isEmpty()) return true;
			if (hasForeignKeys(item.getPersistentDataContainer(), ownPlugin)) return true;
			if (stack.hasItemMeta() && hasForeignKeys(stack.getItemMeta().getPersistentDataContainer(), ownPlugin)) return true;
		} catch (Throwable ignored) {
			return true;
		}
		return false;
	}

	/**
	 * Whether the item carries this plugin's {@code item_amount} key, i.e. is
	 * already a stacked heap. An unreadable item counts as one.
	 */
	static boolean isStackedHeap(Item item, String ownPlugin) {
		try {
			for (NamespacedKey key : item.getPersistentDataContainer().getKeys()) {
				// Namespace matched ignoring case, key exactly.
				if (key.getNamespace().equalsIgnoreCase(ownPlugin) && key.getKey().equals("item_amount")) return true;
			}
		} catch (Throwable ignored) {
			return true;
		}
		return false;
	}

	private static boolean hasForeignKeys(PersistentDataContainer data, String ownPlugin) {
		for (NamespacedKey key : data.getKeys()) {
			String namespace = key.getNamespace();
			// Keys in the minecraft namespace or this plugin's own, ignoring case, are skipped;
			// any other key counts.
			if (namespace.equals("minecraft") || namespace.equalsIgnoreCase(ownPlugin)) continue;
			return true;
		}
		return false;
	}
}
