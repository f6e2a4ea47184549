// Stand-in store of cuboid regions, shared by the region plugin and WorldGuard stand-ins: regions are
// defined from the console (":region add ...") and a point is inside when it lies within a box.
package io.papermc.standin.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Cuboids {

    private record Box(String world, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        boolean contains(String name, double x, double y, double z) {
            return world.equals(name) && x >= minX && x < maxX + 1 && y >= minY && y < maxY + 1 && z >= minZ && z < maxZ + 1;
        }
    }

    private static final Map<String, Box> BOXES = new ConcurrentHashMap<>();

    private Cuboids() {
    }

    public static void define(String id, String world, double x1, double y1, double z1, double x2, double y2, double z2) {
        BOXES.put(id.toLowerCase(Locale.ROOT), new Box(world, Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2)));
    }

    public static boolean remove(String id) {
        return BOXES.remove(id.toLowerCase(Locale.ROOT)) != null;
    }

    public static List<String> containing(String world, double x, double y, double z) {
        List<String> ids = new ArrayList<>();
        BOXES.forEach((id, box) -> {
            if (box.contains(world, x, y, z)) ids.add(id);
        });
        return ids;
    }
}
