/*
 * Drives the invite-friends flow against the server and the local Facebook account: connecting,
 * choosing friends, sending an app request, and claiming magic for invitations the friends
 * accepted. It also covers the offer shown to a player who is not connected. Each test first drops
 * the invite cooldown cache held in a static field, then marks a tourney as won and starts the app
 * to its main menu. Screens are reached by posting navigation events on the global event bus, and
 * each step is awaited with settleUntil.
 */
package com.solvavex.solitaire.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.facebook.GraphRequest;
import com.facebook.LocalFacebookAccount;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.navigation.event.NavEvent;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.social.facebook.FacebookHelper;
import com.solvavex.solitaire.social.facebook.FacebookInviteFriends;
import com.solvavex.solitaire.tourney.TourneyHelper;
import com.solvavex.solitaire.social.facebook.InviteFriendsCache;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.ui.modals.FacebookConnectFragment;
import com.solvavex.solitaire.ui.modals.InviteFriendsDisconnectedFragment;
import com.solvavex.solitaire.ui.modals.InviteFriendsFragment;
import com.solvavex.solitaire.ui.modals.InviteRewardFragment;

import org.junit.Before;
import org.junit.Test;

public class InviteFriendsTest extends AppTestBase {

    /** Friends invited by earlier tests of the run are not on cooldown here: a new cooldown cache. */
    @Before
    public void noRecentInvites() throws Exception {
        clearStatic(InviteFriendsCache.class, "instance");
    }

    /** A player who just won a tourney, after which the game offers invites; the main menu shown. */
    MainActivity launchAfterATourneyWin() throws Exception {
        new TourneyHelper(context()).setTourneyWon(true);
        return startApp();
    }

    @Test
    public void selectedFriendsAreInvitedAndAcceptedInvitationsAreRewarded() throws Exception {
        MainActivity activity = launchAfterATourneyWin();
        activity.findViewById(R.id.btnFacebook).performClick();
        // The click logs in. A user id is set only once the login has gone through, so waiting for
        // it proves the login finished.
        assertTrue(settleUntil(() -> new User(activity).getUserId() != null, 5000));
        // The connect modal that follows the login is closed so it doesn't cover the invite
        // screen.
        click(shown(activity, FacebookConnectFragment.class), R.id.btnClose);
        settle(300);

        GlobalEventBus.get().post(new NavEvent(activity, NavDef.Event.invite_facebook_friends));
        assertTrue(settleUntil(() -> shown(activity, InviteFriendsFragment.class) != null
                && activity.findViewById(R.id.pager).getVisibility() == View.VISIBLE, 5000));
        View screen = shown(activity, InviteFriendsFragment.class).getView();
        ViewPager pager = screen.findViewById(R.id.pager);
        // One page holds all eight friends of the local account. All of them start selected, and
        // the text begins with the selected count over the total.
        assertEquals(1, pager.getAdapter().getCount());
        TextView selected = screen.findViewById(R.id.txtSelected);
        assertTrue(selected.getText().toString(), selected.getText().toString().startsWith("8/8 "));
        // Select-all toggles, so with all eight chosen it clears the selection to 0/8.
        screen.findViewById(R.id.checkSelectAll).performClick();
        settle(200);
        assertTrue(selected.getText().toString(), selected.getText().toString().startsWith("0/8 "));

        ListView list = pager.findViewById(R.id.list);
        // The first and third rows give two selected friends, whose ids are looked for in the
        // request's to field below.
        list.getChildAt(0).performClick();
        list.getChildAt(2).performClick();
        settle(200);
        assertTrue(selected.getText().toString().startsWith("2/8 "));
        screenshot(activity, "target/screens/social-invite-friends.png");

        // The count of app requests so far lets the wait below single out exactly the one this
        // click sends.
        int sent = GraphRequest.getAppRequests().size();
        screen.findViewById(R.id.btnGet).performClick();
        // After sending, the two invited friends leave the list, leaving 8 - 2 = 6 rows with none
        // selected.
        assertTrue(settleUntil(() -> GraphRequest.getAppRequests().size() == sent + 1
                && selected.getText().toString().startsWith("0/6 ") && ((ListView) pager.findViewById(R.id.list)).getCount() == 6, 3000));
        Bundle request = GraphRequest.getAppRequests().get(sent);
        String to = request.getString("to");
        assertTrue(to, to.contains("100000000000002") && to.contains("100000000000004"));

        String fbId = LocalFacebookAccount.get().getId();
        // The server marks both invitations as accepted. A new login then fetches them, so the app
        // counts 2 pending rewards.
        server.getStore().acceptInvitation(fbId, "100000000000002");
        server.getStore().acceptInvitation(fbId, "100000000000004");
        FacebookHelper.performFacebookLogin(activity, null);
        assertTrue(settleUntil(() -> MagicHelper.getPendingRewardInvite(activity) == 2, 5000));

        // Claiming grants one magic for each accepted invitation: with 2 pending, magic rises by 2
        // and the pending count returns to 0.
        int magic = activity.getMagicHelper().getAvailableMagic();
        GlobalEventBus.get().post(new NavEvent(activity, NavDef.Event.free_magic_invite));
        assertTrue(settleUntil(() -> shown(activity, InviteRewardFragment.class) != null, 3000));
        screenshot(activity, "target/screens/social-invite-reward.png");
        click(shown(activity, InviteRewardFragment.class), R.id.btnClaim);
        settle(300);
        assertEquals(magic + 2, activity.getMagicHelper().getAvailableMagic());
        assertEquals(0, MagicHelper.getPendingRewardInvite(activity));
    }

    @Test
    public void aDisconnectedPlayerConnectsFromTheInviteOfferWhichThenCloses() throws Exception {
        MainActivity activity = launchAfterATourneyWin();
        // With the player not connected, the disconnected offer is shown. Its connect button logs
        // in, after which the offer closes itself and the user id is set.
        GlobalEventBus.get().post(new NavEvent(activity, NavDef.Event.invite_disconnect));
        assertTrue(settleUntil(() -> shown(activity, InviteFriendsDisconnectedFragment.class) != null, 3000));
        click(shown(activity, InviteFriendsDisconnectedFragment.class), R.id.btnFbConnect);

        User user = new User(activity);
        assertTrue(settleUntil(() -> user.getUserId() != null
                && shown(activity, InviteFriendsDisconnectedFragment.class) == null, 5000));
        // The login made from the offer also leaves the permissions in place that the invite flow
        // checks.
        assertTrue(FacebookInviteFriends.hasPermissions(activity));
    }
}
