// Stand-in for the games plugin's service, as GamesBridge calls it by reflection. Not the games plugin.
package net.lorletix.games.api;

import java.util.List;
import java.util.UUID;

public interface ShadowGamesAPI {

    List<Match> matches();

    /** One match: the world it is played in and who takes part. */
    record Match(String id, String world, List<UUID> participants, boolean inProgress) {
    }
}
