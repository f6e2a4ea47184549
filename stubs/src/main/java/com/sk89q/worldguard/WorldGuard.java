// Stand-in for WorldGuard's entry point and the chain RegionBridge walks by reflection
// (getInstance, getPlatform, getRegionContainer, createQuery, getApplicableRegions, getId),
// answering from the stand-in's cuboid regions. Not WorldGuard.
package com.sk89q.worldguard;

import java.util.ArrayList;
import java.util.List;

import com.sk89q.worldedit.util.Location;

import io.papermc.standin.plugins.Cuboids;

public final class WorldGuard {

    private static final WorldGuard INSTANCE = new WorldGuard();

    public static WorldGuard getInstance() {
        return INSTANCE;
    }

    public Platform getPlatform() {
        return new Platform();
    }

    public static final class Platform {
        public RegionContainer getRegionContainer() {
            return new RegionContainer();
        }
    }

    public static final class RegionContainer {
        public RegionQuery createQuery() {
            return new RegionQuery();
        }
    }

    public static final class RegionQuery {
        public List<ProtectedRegion> getApplicableRegions(Location location) {
            List<ProtectedRegion> regions = new ArrayList<>();
            for (String id : Cuboids.containing(location.world(), location.x(), location.y(), location.z())) {
                regions.add(new ProtectedRegion(id));
            }
            return regions;
        }
    }

    public record ProtectedRegion(String getId) {
    }
}
