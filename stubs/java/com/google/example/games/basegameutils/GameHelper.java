// Stand-in for the Google Play game-services sample's GameHelper (basegameutils), reduced to what
// the app asks of it: the sign-in state of the local Play Games player, kept in memory.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A failed sign-in the user started leaves an error behind; the app then offers a warning
 * popup about it, once.
 */
public class GameHelper {
    private final Activity activity;
    private boolean signedIn;
    private boolean signInError;
    private boolean warningShown;
    private String playGamesPlayerId;

    public GameHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    /** Signing in clears an earlier sign-in error. */
    public void setSignedIn(boolean signedIn) {
        this.signedIn = signedIn;
        if (signedIn) {
            signInError = false;
        } else {
            playGamesPlayerId = null;
        }
    }

    public boolean hasSignInError() {
        return signInError;
    }

    void setSignInError(boolean signInError) {
        this.signInError = signInError;
    }

    public void setPlayGamesPlayerId(String playerId) {
        this.playGamesPlayerId = playerId;
    }

    /** Whether the sign-in warning is due: a sign-in failed and the warning was not shown yet. */
    public boolean showPlayGamesSignIn() {
        return signInError && !warningShown && !signedIn;
    }

    public void showPlayGamesSignInWarningPopup() {
        warningShown = true;
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage("Google Play Games sign-in failed. Sign in again from Settings to keep your achievements.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
