// Stand-in for WorldGuard's plugin (loaded as "WorldGuard"); its classes under com.sk89q answer from
// the same console-defined cuboids. Not WorldGuard.
package io.papermc.standin.plugins;

import org.bukkit.plugin.java.JavaPlugin;

public final class WorldGuardStandIn extends JavaPlugin {
}
