// Stand-in for Paper's org.bukkit.permissions.Permissible: only hasPermission.
package org.bukkit.permissions;

public interface Permissible {
    boolean hasPermission(String name);
}
