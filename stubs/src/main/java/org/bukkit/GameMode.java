// Stand-in for Paper's org.bukkit.GameMode: only the constants the plugin and the console use.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
