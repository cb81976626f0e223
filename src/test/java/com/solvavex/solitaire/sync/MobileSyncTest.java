/*
 * Checks that queued play counters reach the server: first the prefs upload sent at launch, then a
 * sync made of a validation query and an upload of the summed counters. Before each test the sync
 * queue singleton is replaced, the upload feature is flagged on and a registered Facebook player
 * is saved. The static helpers here are also used by MobileSyncRulesTest. They read MainActivity's
 * private sync helper by reflection and parse the JSON data form field of a recorded request.
 */
package com.solvavex.solitaire.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.events.UserDetailsChangedEvent;
import com.solvavex.solitaire.helpers.MobileSyncHelper;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.social.facebook.FacebookHelper;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.stubs.server.Request;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;

public class MobileSyncTest extends AppTestBase {
    static final String FB_ID = "100000000000051";

    /** The queue is a process-wide singleton: each test starts with a new one on its own app. */
    static void newSyncQueue() throws Exception {
        // clearStatic returns the old value. That queue gets its onDestroy call before the next
        // getInstance builds a new one.
        MobileSyncHistory old = (MobileSyncHistory) clearStatic(MobileSyncHistory.class, "_instance");
        if (old != null) {
            old.onDestroy();
        }
    }

    @Before
    public void aRegisteredConnectedPlayerWithUploadOn() throws Exception {
        newSyncQueue();
        flag(FeatureDef.FT_FACEBOOK_DATA_SYNC_UPLOAD, true);
        User user = new User(context());
        user.setFacebookId(FB_ID);
        user.setFacebookToken("EAAsyncTOKEN");
        MobileSyncHelper.setUserRegistered(context(), true, FB_ID);
    }

    /** MainActivity's sync helper, whose 3-second throttle a launch may have started. */
    static MobileSyncHelper syncHelper(MainActivity activity) throws Exception {
        // The field is private, so it is read by reflection. If the field is renamed,
        // getDeclaredField throws NoSuchFieldException.
        Field field = MainActivity.class.getDeclaredField("mobileSyncHelper");
        field.setAccessible(true);
        return (MobileSyncHelper) field.get(activity);
    }

    static List<Request> syncPosts() {
        return server.getRequests("/api/v2/MobileSync");
    }

    static JsonObject data(Request r) {
        // The uploaded counters are a JSON object held in the request's data form field.
        return JsonParser.parseString(r.form("data")).getAsJsonObject();
    }

    @Test
    public void queuedCountersAreValidatedThenUploadedAndPrefsGoUpAtLaunch() throws Exception {
        int before = server.getRequests("/api/v2/MobilePrefsUpload").size();
        MobileSyncHelper helper = syncHelper(startApp());
        assertTrue(settleUntil(() -> server.getRequests("/api/v2/MobilePrefsUpload").size() > before, 3000));
        List<Request> prefs = server.getRequests("/api/v2/MobilePrefsUpload");
        Request launch = prefs.get(before);
        // The launch prefs upload names the player twice: as fbID in the query string and as fb_id
        // in the JSON data.
        assertEquals(FB_ID, launch.query("fbID"));
        assertEquals(FB_ID, JsonParser.parseString(launch.form("data")).getAsJsonObject().get("fb_id").getAsString());

        synchronized (server.getStore()) {
            // With the player's server-side sync record emptied, the stored total after the upload
            // comes only from this test's counters.
            server.getStore().player(FB_ID).syncGlobal = new JsonObject();
        }
        MobileSyncHistory queue = MobileSyncHistory.getInstance(context());
        // The two GAMES_PLAYED events of 1 are summed to 2 in one upload, and FREE_MAGIC 2 is sent
        // as magic_free.
        queue.sendEvent(MobileSyncHistory.GAMES_PLAYED, 1);
        queue.sendEvent(MobileSyncHistory.GAMES_PLAYED, 1);
        queue.sendEvent(MobileSyncHistory.FREE_MAGIC, 2);
        queue.sendEvent(MobileSyncHistory.TOURNEY_WINS, 1);
        // Waits out any throttle the launch started, so the details change below is allowed to
        // post.
        assertTrue(settleUntil(() -> helper.canMakeRequest, 5000));
        int sent = syncPosts().size();
        GlobalEventBus.get().post(new UserDetailsChangedEvent(new FacebookHelper()));

        assertTrue(settleUntil(() -> syncPosts().size() >= sent + 2, 5000));
        // The first post is the query-only validation and the second is the upload.
        Request validation = syncPosts().get(sent);
        assertEquals("true", validation.form("queryOnly"));
        assertEquals(FB_ID, validation.form("fbID"));
        JsonObject upload = data(syncPosts().get(sent + 1));
        assertEquals(2, upload.get("games_played").getAsInt());
        assertEquals(2, upload.get("magic_free").getAsInt());
        assertEquals(1, upload.get("tourney_wins").getAsInt());
        synchronized (server.getStore()) {
            // The server's record holds the uploaded 2, so the upload was stored and not only
            // received.
            assertEquals(2, server.getStore().find(FB_ID).syncGlobal.get("games_played").getAsInt());
        }
    }
}
