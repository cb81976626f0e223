// Stand-in for the Google Play game-services sample's BaseGameActivity (basegameutils), on top of
// androidx FragmentActivity and the Play Games v2 stand-in: a plain local sign-in of the one
// local player. Nothing leaves the machine.
package com.google.example.games.basegameutils;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * On every start it checks whether the player is signed in and reports it through
 * onSignInSucceeded or onSignInFailed; beginUserInitiatedSignIn signs the player in. The
 * reports arrive on the main thread.
 */
public abstract class BaseGameActivity extends FragmentActivity {
    private GameHelper gameHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getGameHelper();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getApiClient().isAuthenticated().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> task) {
                report(task.isSuccessful() && task.getResult().isAuthenticated(), false);
            }
        });
    }

    public GameHelper getGameHelper() {
        if (gameHelper == null) {
            gameHelper = new GameHelper(this);
        }
        return gameHelper;
    }

    /**
     * Returns the Play Games v2 GamesSignInClient. The basegameutils sample's getApiClient gives a
     * GoogleApiClient instead, so callers get a different type here.
     */
    public GamesSignInClient getApiClient() {
        return PlayGames.getGamesSignInClient(this);
    }

    public boolean isSignedIn() {
        return getGameHelper().isSignedIn();
    }

    public boolean hasSignInError() {
        return getGameHelper().hasSignInError();
    }

    public void beginUserInitiatedSignIn() {
        getApiClient().signIn().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> task) {
                report(task.isSuccessful() && task.getResult().isAuthenticated(), true);
            }
        });
    }

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();

    private void report(boolean authenticated, final boolean userInitiated) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (!authenticated) {
            getGameHelper().setSignedIn(false);
            if (userInitiated) {
                getGameHelper().setSignInError(true);
            }
            onSignInFailed();
            return;
        }
        PlayGames.getPlayersClient(this).getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(Task<Player> task) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (task.isSuccessful()) {
                    getGameHelper().setSignedIn(true);
                    getGameHelper().setPlayGamesPlayerId(task.getResult().getPlayerId());
                    onSignInSucceeded();
                } else {
                    getGameHelper().setSignedIn(false);
                    if (userInitiated) {
                        getGameHelper().setSignInError(true);
                    }
                    onSignInFailed();
                }
            }
        });
    }
}
