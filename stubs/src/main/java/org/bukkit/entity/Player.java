// Stand-in for Paper's org.bukkit.entity.Player: only the members the plugin calls.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

/** A connected player. Messages, the action bar and sounds come through the Audience methods. */
public interface Player extends HumanEntity, CommandSender {

    Locale locale();

    boolean isOnline();

    void updateInventory();

    void playSound(Location location, Sound sound, float volume, float pitch);
}
