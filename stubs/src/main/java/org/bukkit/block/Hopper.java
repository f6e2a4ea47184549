// Stand-in for Paper's org.bukkit.block.Hopper: a five-slot container.
package org.bukkit.block;

public interface Hopper extends Container {
}
