// Stand-in for the region plugin's service, as RegionBridge calls it by reflection. Not the region plugin.
package net.lorletix.regions.api;

import java.util.List;

import org.bukkit.Location;

public interface RegionProvider {

    /** Ids of the regions containing the point. */
    List<String> regionsAt(Location location);
}
