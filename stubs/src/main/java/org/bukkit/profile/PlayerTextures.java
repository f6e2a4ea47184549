// Stand-in for Paper's org.bukkit.profile.PlayerTextures: only the members the plugin calls.
package org.bukkit.profile;

import java.net.URL;

/** The skin of a profile. */
public interface PlayerTextures {

    URL getSkin();

    void setSkin(URL skin);
}
