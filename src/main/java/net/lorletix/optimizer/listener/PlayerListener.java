/*
 * On logout, passes the quitting player's UUID to the prompt and message services' forget methods,
 * so their per-player state does not outlive the session.
 */
package net.lorletix.optimizer.listener;

import net.lorletix.optimizer.OptimizerCore;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/** Releases the per-player state (prompts, messages) on logout. */
public final class PlayerListener implements Listener {

    private final OptimizerCore core;

    public PlayerListener(OptimizerCore core) {
        this.core = core;
    }

    /**
     * MONITOR runs last, so handlers at other priorities still see this player's state during the
     * quit event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        core.prompt().forget(event.getPlayer().getUniqueId());
        core.messages().forget(event.getPlayer().getUniqueId());
    }
}
