// Stand-in for the Facebook SDK's LoginManager: signs in the one local player
// (stubs/data/facebook-account.json) without any dialog and reports it to the registered callback;
// nothing leaves the machine.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.LocalFacebookAccount;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The player grants every permission asked. The outcome goes, on the main thread, to the callback
 * registered when the login completes, so a callback registered just after the login call gets it.
 */
public class LoginManager {
    private static final long TOKEN_LIFETIME_MS = TimeUnit.DAYS.toMillis(60);

    private static LoginManager instance;

    private volatile FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        if (callbackManager == null) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final Set<String> asked = new LinkedHashSet<>();
        if (permissions != null) {
            asked.addAll(permissions);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                complete(asked);
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void complete(Set<String> asked) {
        FacebookCallback<LoginResult> target = callback;
        LocalFacebookAccount account = LocalFacebookAccount.get();
        if (account == null) {
            if (target != null) {
                target.onError(new FacebookException("No local Facebook player: stubs/data/facebook-account.json is missing."));
            }
            return;
        }
        Set<String> granted = new LinkedHashSet<>(account.getPermissions());
        granted.addAll(asked);
        AccessToken token = new AccessToken(account.getToken(), FacebookSdk.getApplicationId(), account.getId(),
                granted, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        AccessToken.setCurrentAccessToken(token);
        if (target != null) {
            target.onSuccess(new LoginResult(token));
        }
    }
}
