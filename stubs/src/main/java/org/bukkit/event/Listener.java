// Stand-in for Paper's org.bukkit.event.Listener (marker).
package org.bukkit.event;

public interface Listener {
}
