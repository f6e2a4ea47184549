// Stand-in for Paper's org.bukkit.damage.DamageSource: only the members the plugin and the stand-in call.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

/** Who or what caused some damage. */
public interface DamageSource {

    /** The entity ultimately responsible, such as the player who shot an arrow; null if none. */
    Entity getCausingEntity();
}
