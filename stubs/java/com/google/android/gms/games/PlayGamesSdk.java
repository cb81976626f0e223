// Stand-in for Play Games v2's PlayGamesSdk: sets up the local games service; the player is not
// signed in until GamesSignInClient.signIn().
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
        LocalPlayGames.initialize();
    }

    /** Stand-in only, for tests: the local player signed out, with no achievements or scores yet. */
    public static void resetForTests() {
        LocalPlayGames.reset();
    }
}
