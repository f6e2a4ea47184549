// Stand-in for Paper's org.bukkit.block.TileState: a block state with a tile entity behind it.
package org.bukkit.block;

public interface TileState extends BlockState {
}
