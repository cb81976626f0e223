// Stand-in for Play Games v2's Player: the one local player (stubs/data/play-games.properties).
package com.google.android.gms.games;

public class Player {
    private final String playerId;

    Player(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerId() {
        return playerId;
    }
}
