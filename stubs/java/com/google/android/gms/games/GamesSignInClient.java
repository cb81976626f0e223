// Stand-in for Play Games v2's GamesSignInClient: a plain local sign-in of the one local player,
// answered with play-services Tasks (their listeners run on the main thread).
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(LocalPlayGames.isSignedIn()));
    }

    /** Signs the local player in, unless PlayGamesSdk.initialize was never called. */
    public Task<AuthenticationResult> signIn() {
        return Tasks.forResult(new AuthenticationResult(LocalPlayGames.signIn()));
    }
}
