// Stand-in for Paper's org.bukkit.event.HandlerList: each event class holds one; the stand-in's bus
// (io.papermc.standin.StandInPluginManager) does the dispatching, so only unregistering is here.
package org.bukkit.event;

import io.papermc.standin.StandInServer;

public class HandlerList {
    public static void unregisterAll(Listener listener) {
        StandInServer.get().plugins().unregister(listener);
    }
}
