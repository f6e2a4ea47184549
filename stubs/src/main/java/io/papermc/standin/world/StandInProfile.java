// Stand-in for Paper's player profile implementation: an id, a name and a skin URL.
package io.papermc.standin.world;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.net.URL;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.profile.PlayerTextures;

final class StandInProfile implements PlayerProfile {
    private final UUID id;
    private final String name;
    private URL skin;

    StandInProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("A profile needs an id or a name");
        }
        this.id = id;
        this.name = name;
    }

    /** A copy; hand it back with setTextures. */
    @Override
    public PlayerTextures getTextures() {
        return new Textures(skin);
    }

    @Override
    public void setTextures(PlayerTextures textures) {
        // This stub keeps only the skin URL of the textures, where Paper's profile also keeps the
        // cape and the skin model.
        skin = textures == null ? null : textures.getSkin();
    }

    StandInProfile copy() {
        StandInProfile copy = new StandInProfile(id, name);
        copy.skin = skin;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInProfile p && Objects.equals(id, p.id) && Objects.equals(name, p.name)
                && Objects.equals(String.valueOf(skin), String.valueOf(p.skin));
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, String.valueOf(skin));
    }

    private static final class Textures implements PlayerTextures {
        private URL skin;

        Textures(URL skin) {
            this.skin = skin;
        }

        @Override
        public URL getSkin() { return skin; }

        @Override
        public void setSkin(URL skin) { this.skin = skin; }
    }
}
