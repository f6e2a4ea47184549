// Stand-in for Paper's org.bukkit.entity.Ageable: only the members the plugin calls.
package org.bukkit.entity;

/** A mob that is born a baby and grows up. */
public interface Ageable extends Creature {

    boolean isAdult();

    void setBaby();
}
