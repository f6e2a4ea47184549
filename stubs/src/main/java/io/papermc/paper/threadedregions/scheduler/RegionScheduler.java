// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.RegionScheduler.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Paper's RegionScheduler also has execute, runDelayed and runAtFixedRate; this stub declares only
 * run.
 */
public interface RegionScheduler {

    ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task);

    ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task);
}
