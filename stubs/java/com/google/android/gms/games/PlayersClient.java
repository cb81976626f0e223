// Stand-in for Play Games v2's PlayersClient: answers the local player while signed in.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    PlayersClient() {
    }

    public Task<Player> getCurrentPlayer() {
        if (!LocalPlayGames.isSignedIn()) {
            return Tasks.forException(LocalPlayGames.signInRequired());
        }
        return Tasks.forResult(LocalPlayGames.player());
    }
}
