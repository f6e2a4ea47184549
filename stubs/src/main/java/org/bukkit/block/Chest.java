// Stand-in for Paper's org.bukkit.block.Chest: a 27-slot container.
package org.bukkit.block;

public interface Chest extends Container {
}
