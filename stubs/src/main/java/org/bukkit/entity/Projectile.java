// Stand-in for Paper's org.bukkit.entity.Projectile: only the members the plugin calls.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/** Something shot or thrown. */
public interface Projectile extends Entity {

    ProjectileSource getShooter();
}
