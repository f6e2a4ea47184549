// Stand-in for Paper's org.bukkit.event.block.BlockExplodeEvent: a block blowing up, such as a bed in the nether.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    /**
     * The exploded state, the blocks list and the yield are dropped, so Paper's
     * getExplodedBlockState, blockList and getYield are missing here.
     */
    public BlockExplodeEvent(Block what, BlockState explodedBlockState, List<Block> blocks, float yield) {
        super(what);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
