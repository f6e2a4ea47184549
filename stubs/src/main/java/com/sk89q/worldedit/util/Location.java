// Stand-in for WorldEdit's Location, as RegionBridge walks it by reflection: a point in a named world.
package com.sk89q.worldedit.util;

public record Location(String world, double x, double y, double z) {
}
