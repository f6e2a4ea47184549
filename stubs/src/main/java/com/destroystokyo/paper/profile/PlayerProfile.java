// Stand-in for Paper's com.destroystokyo.paper.profile.PlayerProfile: only the members the plugin calls.
package com.destroystokyo.paper.profile;

import org.bukkit.profile.PlayerTextures;

/** A player's id, name and textures, as heads carry them. */
public interface PlayerProfile {

    PlayerTextures getTextures();

    void setTextures(PlayerTextures textures);
}
