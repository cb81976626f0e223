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
}
