// Stand-in for Paper's org.bukkit.inventory.meta.SkullMeta: only the members the plugin calls.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

/** The meta of a player head: whose head it is. */
public interface SkullMeta extends ItemMeta {

    void setPlayerProfile(PlayerProfile profile);

    @Override
    SkullMeta clone();
}
