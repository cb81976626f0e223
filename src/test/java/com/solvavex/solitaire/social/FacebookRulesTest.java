/*
 * Checks the rules around Facebook features without the UI flow. signIn sets a current AccessToken
 * with chosen permissions, and idle drains the main looper so queued callbacks run. The User's
 * stored Facebook id decides whether a player counts as connected. The tests cover invites, the
 * user_friends permission, invitation rewards from the login sync, what a disconnect keeps, and
 * share posts announced on the event bus.
 */
package com.solvavex.solitaire.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.LocalFacebookAccount;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.events.FacebookPostEvent;
import com.solvavex.solitaire.helpers.ApiHelper;
import com.solvavex.solitaire.helpers.StatsHelper;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.social.facebook.FacebookHelper;
import com.solvavex.solitaire.social.facebook.FacebookInviteFriends;
import com.solvavex.solitaire.ui.MainActivity;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

public class FacebookRulesTest extends AppTestBase {
    /**
     * This permission is the one that friend listing requires in the tests below.
     */
    static final String FRIENDS = "user_friends";

    /** The local player's token as the stand-in login gives it, with these permissions. */
    static AccessToken signIn(String... permissions) {
        LocalFacebookAccount account = LocalFacebookAccount.get();
        AccessToken token = new AccessToken(account.getToken(), "app", account.getId(), Arrays.asList(permissions),
                new Date(System.currentTimeMillis() + 3600000));
        AccessToken.setCurrentAccessToken(token);
        return token;
    }

    static void idle() {
        // Runs everything posted to the main looper, such as the invite's result callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anInviteNeedsALiveTokenAndAStoredIdAndReportsWhetherItWentThrough() {
        List<Boolean> outcomes = new ArrayList<>();
        FacebookInviteFriends.IOnFinish callback = outcomes::add;
        LinkedHashSet<String> friends = new LinkedHashSet<>(Arrays.asList("100000000000002", "100000000000003"));
        int sent = GraphRequest.getAppRequests().size();

        // With no token, and then with a token but no stored Facebook id, showDialog returns
        // false. No app request is sent and the callback never runs.
        assertFalse(FacebookInviteFriends.showDialog(context(), "Join me", friends, callback));
        signIn(FRIENDS);
        assertFalse(FacebookInviteFriends.showDialog(context(), "Join me", friends, callback));
        idle();
        assertEquals(sent, GraphRequest.getAppRequests().size());
        assertTrue(outcomes.isEmpty());

        new User(context()).setFacebookId(LocalFacebookAccount.get().getId());
        // With both a token and a stored id, the request goes out, and the callback reports true
        // once the looper runs.
        assertTrue(FacebookInviteFriends.showDialog(context(), "Join me", friends, callback));
        idle();
        assertEquals(Collections.singletonList(true), outcomes);
        // The to field joins the recipient ids in the set's insertion order, each followed by a
        // comma, so the string ends with a trailing comma.
        assertEquals("100000000000002,100000000000003,", GraphRequest.getAppRequests().get(sent).getString("to"));

        assertTrue(FacebookInviteFriends.showDialog(context(), "Join me", friends, callback));
        // Logging out before the looper runs makes the pending invite report false.
        LoginManager.getInstance().logOut();
        idle();
        assertEquals(Arrays.asList(true, false), outcomes);
    }

    @Test
    public void friendsCanBeListedOnlyForAConnectedPlayerWhoGrantedUserFriends() {
        signIn("public_profile");
        new User(context()).setFacebookId(LocalFacebookAccount.get().getId());
        // A stored id without user_friends fails. Both together pass. Clearing the stored id fails
        // again, even with the permission granted.
        assertFalse(FacebookInviteFriends.hasPermissions(context()));
        signIn("public_profile", FRIENDS);
        assertTrue(FacebookInviteFriends.hasPermissions(context()));
        new User(context()).setFacebookId(null);
        assertFalse(FacebookInviteFriends.hasPermissions(context()));
    }

    @Test
    public void theLoginSyncAddsAcceptedInvitationsToThePendingRewardOnce() throws Exception {
        User user = new User(context());
        user.setFacebookId("100000000000071");
        server.getStore().acceptInvitation("100000000000071", "100000000000072");
        server.getStore().acceptInvitation("100000000000071", "100000000000073");
        // Starts from one pending reward; the two invitations accepted on the server raise it to
        // 3.
        MagicHelper.setPendingRewardInvite(context(), 1);
        ApiHelper.makeSyncRequest(context(), user);
        assertTrue(settleUntil(() -> user.getUserId() != null, 3000));
        assertTrue(settleUntil(() -> MagicHelper.getPendingRewardInvite(context()) == 3, 1000));
        String userId = user.getUserId();

        // A second sync keeps the same user id and does not count the same two invitations again.
        ApiHelper.makeSyncRequest(context(), user);
        settle(300);
        assertEquals(userId, user.getUserId());
        assertEquals(3, MagicHelper.getPendingRewardInvite(context()));
    }

    @Test
    public void disconnectingKeepsTheSessionOfAPlayGamesPlayerOnly() {
        User user = new User(context());
        user.setFacebookId("100000000000081");
        user.setUserId("5");
        user.setPlayGamesId("g1");
        String session = user.getSessionId();
        FacebookHelper.disconnectFacebook(context());
        assertNull(user.getFacebookId());
        // With a Play Games id set, a disconnect clears the Facebook id and the user id but keeps
        // the session id.
        assertNull(user.getUserId());
        assertEquals(session, user.getSessionId());

        user.setFacebookId("100000000000081");
        user.setPlayGamesId(null);
        FacebookHelper.disconnectFacebook(context());
        // Without a Play Games id, the same disconnect replaces the session id.
        assertFalse(session.equals(user.getSessionId()));
    }

    @Test
    public void aShareIsPostedAndAnnouncedOnlyForAConnectedPlayer() throws Exception {
        StatsHelper.setFirstLaunchVersion(context());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> gestures = new ArrayList<>();
        Object listener = new Object() {
            @Subscribe
            public void onPost(FacebookPostEvent event) {
                gestures.add(event.getGesture());
            }
        };
        // Registered before posting and unregistered in finally, so the listener does not stay on
        // the global bus after this test.
        GlobalEventBus.get().register(listener);
        try {
            int posts = ShareDialog.getPosts().size();
            FacebookHelper.publishFeedDialog(activity, "t", "d", "c", "https://example.org/s", null);
            idle();
            // Without a token, nothing is posted and no event is announced, as the gesture list
            // checked later confirms.
            assertEquals(posts, ShareDialog.getPosts().size());

            signIn(FRIENDS);
            FacebookHelper.publishFeedDialog(activity, "t", "d", "c", "https://example.org/s", null);
            idle();
            assertEquals(posts + 1, ShareDialog.getPosts().size());
            // Exactly one FacebookPostEvent with gesture post arrives, and it comes from the
            // connected share only.
            assertEquals(Collections.singletonList("post"), gestures);
        } finally {
            GlobalEventBus.get().unregister(listener);
        }
    }
}
