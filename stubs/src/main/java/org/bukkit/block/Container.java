// Stand-in for Paper's org.bukkit.block.Container: a tile entity holding an inventory.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface Container extends TileState, InventoryHolder {
}
