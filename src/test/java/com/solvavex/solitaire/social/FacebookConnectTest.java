/*
 * Walks the menu's Facebook connect button through the app. The click logs in with the local
 * Facebook account, the sync gives the player a user id that the server's store maps to that
 * Facebook id, and the connect container hides. disconnectFacebook then clears the access token
 * and the stored Facebook id and shows the container again.
 */
package com.solvavex.solitaire.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.facebook.AccessToken;
import com.facebook.LocalFacebookAccount;
import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.ui.MainActivity;

import org.junit.Test;

public class FacebookConnectTest extends AppTestBase {

    @Test
    public void theMenuButtonConnectsThePlayerAndDisconnectSignsOut() throws Exception {
        MainActivity activity = startApp();
        View container = activity.findViewById(R.id.facebookConnectContainer);
        assertEquals(View.VISIBLE, container.getVisibility());

        activity.findViewById(R.id.btnFacebook).performClick();
        User user = new User(activity);
        // Both conditions must hold within 5000 ms: a user id returned by the sync, and the
        // connect container gone.
        assertTrue(settleUntil(() -> user.getUserId() != null && container.getVisibility() == View.GONE, 5000));

        String fbId = LocalFacebookAccount.get().getId();
        assertEquals(fbId, user.getFacebookId());
        // The server keyed the account by the Facebook id, and its user id is the one now stored
        // on the device.
        assertEquals(server.getStore().find(fbId).userId, user.getUserId());
        assertNotNull(AccessToken.getCurrentAccessToken());
        screenshot(activity, "target/screens/social-facebook-connected.png");

        activity.disconnectFacebook();
        // After the disconnect, the access token, the stored Facebook id and the hidden container
        // are all restored to the signed-out state.
        settle(300);
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(user.getFacebookId());
        assertEquals(View.VISIBLE, container.getVisibility());
    }
}
