/*
 * Checks when the app uploads sync data and how the uploaded counters change from one call to the
 * next. Before each test a new sync queue is made and a Facebook id and token are saved for the
 * user. Each test then launches the app, posts UserDetailsChangedEvents on the global bus and
 * counts the requests the server received on the sync and prefs paths. The queue and sync helper
 * come from MobileSyncTest's static helpers.
 */
package com.solvavex.solitaire.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.events.UserDetailsChangedEvent;
import com.solvavex.solitaire.helpers.MobileSyncHelper;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.social.facebook.FacebookHelper;
import com.solvavex.solitaire.tourney.TourneyHelper;

import org.junit.Before;
import org.junit.Test;


public class MobileSyncRulesTest extends AppTestBase {
    static final String FB_ID = "100000000000052";

    @Before
    public void aConnectedPlayer() throws Exception {
        MobileSyncTest.newSyncQueue();
        User user = new User(context());
        user.setFacebookId(FB_ID);
        user.setFacebookToken("EAAsyncTOKEN");
    }

    /** The app started to its main menu, and its sync helper. */
    MobileSyncHelper launch() throws Exception {
        return MobileSyncTest.syncHelper(startApp());
    }

    /**
     * The event's source is a FacebookHelper. The first test also posts one with another source,
     * to show that only this kind leads to a sync.
     */
    static void facebookDetailsChanged() {
        GlobalEventBus.get().post(new UserDetailsChangedEvent(new FacebookHelper()));
    }

    /**
     * Tests compare against a count taken before acting rather than against zero, since the
     * server's log already holds earlier requests.
     */
    static int requests(String path) {
        return server.getRequests(path).size();
    }

    @Test
    public void nothingIsSyncedWithoutTheFeatureARegisteredPlayerAndAFacebookSender() throws Exception {
        launch();
        int syncs = requests("/api/v2/MobileSync");
        int prefs = requests("/api/v2/MobilePrefsUpload");
        // With the upload feature still off, a details change for a registered player sends the
        // prefs upload but no sync.
        MobileSyncHelper.setUserRegistered(context(), true, FB_ID);
        facebookDetailsChanged();
        assertTrue(settleUntil(() -> requests("/api/v2/MobilePrefsUpload") > prefs, 3000));

        // Two cases must post no sync, shown by the unchanged count after settling: the feature is
        // on but the player is unregistered, then the player is registered but the event does not
        // come from Facebook.
        flag(FeatureDef.FT_FACEBOOK_DATA_SYNC_UPLOAD, true);
        MobileSyncHelper.setUserRegistered(context(), false, FB_ID);
        facebookDetailsChanged();
        MobileSyncHelper.setUserRegistered(context(), true, FB_ID);
        GlobalEventBus.get().post(new UserDetailsChangedEvent(new Object()));
        settle(500);
        assertEquals(syncs, requests("/api/v2/MobileSync"));

        // Only with the feature on, a registered player and a Facebook source does the sync go
        // out.
        facebookDetailsChanged();
        assertTrue(settleUntil(() -> requests("/api/v2/MobileSync") > syncs, 3000));
    }

    @Test
    public void theFirstUploadSendsDeviceTotalsThenOnlyNewCountersOncePerThreeSeconds() throws Exception {
        // A Facebook id that has not been synced before, so its first upload carries the device
        // totals.
        String newToSync = "100000000000053";
        new User(context()).setFacebookId(newToSync);
        flag(FeatureDef.FT_FACEBOOK_DATA_SYNC_UPLOAD, true);
        MobileSyncHelper.setUserRegistered(context(), true, newToSync);
        new TourneyHelper(context()).setGamesPlayed(7);
        MobileSyncHelper helper = launch();
        MobileSyncHistory queue = MobileSyncHistory.getInstance(context());
        queue.sendEvent(MobileSyncHistory.GAMES_PLAYED, 1);

        int before = requests("/api/v2/MobileSync");
        facebookDetailsChanged();
        // The first sync makes two posts, a query and then the upload. The upload carries
        // games_played 7 from the tourney helper's total, not the 1 that was queued.
        assertTrue(settleUntil(() -> requests("/api/v2/MobileSync") == before + 2, 3000));
        assertEquals(7, MobileSyncTest.data(server.getRequests("/api/v2/MobileSync").get(before + 1)).get("games_played").getAsInt());

        // Within the three-second throttle, a further change sends nothing.
        queue.sendEvent(MobileSyncHistory.GAMES_PLAYED, 1);
        facebookDetailsChanged();
        settle(200);
        assertEquals(before + 2, requests("/api/v2/MobileSync"));

        // When canMakeRequest turns true, the throttle is over. Only then does a further change
        // post, and this time it is a single request.
        assertTrue(settleUntil(() -> helper.canMakeRequest, 5000));
        facebookDetailsChanged();
        assertTrue(settleUntil(() -> requests("/api/v2/MobileSync") == before + 3, 3000));
        // the counter queued before the first upload went up in the device totals
        assertEquals(1, MobileSyncTest.data(server.getRequests("/api/v2/MobileSync").get(before + 2)).get("games_played").getAsInt());

        // A third upload with nothing queued sends games_played 0, so each later upload carries
        // only counters added since the one before.
        assertTrue(settleUntil(() -> helper.canMakeRequest, 5000));
        facebookDetailsChanged();
        assertTrue(settleUntil(() -> requests("/api/v2/MobileSync") == before + 4, 3000));
        assertEquals(0, MobileSyncTest.data(server.getRequests("/api/v2/MobileSync").get(before + 3)).get("games_played").getAsInt());
    }

    @Test
    public void magicCountsTakenFromTheServerAreTheOnesThePlayerHas() throws Exception {
        // The server's counts replace the local ones: 9 free plus 4 purchased gives 13 available.
        MagicHelper magic = startApp().getMagicHelper();
        // Once read, the counts are held in the secure prefs.
        magic.getAvailableMagic();
        magic.setMagicFreeFromServer(9);
        magic.setMagicPurchasedFromServer(4);
        assertEquals(9, MagicHelper.getAvailableFreeMagic(context()));
        assertEquals(13, magic.getAvailableMagic());
    }
}
