// Stand-in for the suite's region plugin (loaded as "ShadowRegions"): registers the RegionProvider
// service, answered from the console-defined cuboids. Not the region plugin.
package io.papermc.standin.plugins;

import java.util.List;

import net.lorletix.regions.api.RegionProvider;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class RegionsStandIn extends JavaPlugin implements RegionProvider {

    @Override
    public void onEnable() {
        Bukkit.getServicesManager().register(RegionProvider.class, this, this, ServicePriority.Normal);
    }

    @Override
    public List<String> regionsAt(Location location) {
        return Cuboids.containing(location.getWorld().getName(), location.getX(), location.getY(), location.getZ());
    }
}
