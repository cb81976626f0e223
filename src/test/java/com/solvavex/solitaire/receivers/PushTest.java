/*
 * Drives push messages through the same route GCM uses. deliver builds a RECEIVE intent from
 * key/value extras and hands it to GcmBroadcastReceiver. It then checks that the receiver started
 * GcmIntentService and runs that service's handleIntent on the test thread. The tests read what
 * the NotificationManager shadow recorded under each notification id, and they check that the
 * latest wake lock is no longer held, whether or not a notification was shown.
 */
package com.solvavex.solitaire.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.solvavex.solitaire.GcmBroadcastReceiver;
import com.solvavex.solitaire.GcmIntentService;
import com.solvavex.solitaire.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static Notification posted(int id) {
        // Looks up, through the Robolectric shadow, the notification that was posted under this
        // id.
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The message as GCM delivers it: through the receiver, which starts the service. */
    static void deliver(String... extras) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come in key/value pairs, so an odd count would throw
        // ArrayIndexOutOfBoundsException on the last key. deliver() with no arguments sends a
        // RECEIVE intent with no extras at all.
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        new GcmBroadcastReceiver().onReceive(context(), message);
        // The receiver only starts the service. The assertion fails the test if the next started
        // service is not GcmIntentService, and handleIntent then does the service's work right
        // away, so its results can be read straight after deliver returns.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
    }

    @Test
    public void anInviteFriendPushBecomesItsNotificationAndReleasesTheWakeLock() {
        deliver("push_type", "invite_friend");
        Notification n = posted(10005);
        assertEquals(context().getString(R.string.notification_invite_friend), shadowOf(n).getContentText().toString());
        // The notification must be posted on the app's own channel, whose id BaseBroadcastReceiver
        // holds.
        assertEquals(BaseBroadcastReceiver.NOTIFICATION_CHANNEL_ID, n.getChannelId());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(lock.isHeld());
    }

    @Test
    public void aLeaderboardPassTellsWhoPassedAndUnknownOrEmptyPushesShowNothing() {
        deliver("push_type", "leaderboard_pass", "message_id", "friend");
        assertEquals(context().getString(R.string.notification_passed_by_friend), shadowOf(posted(10004)).getContentText().toString());
        deliver("push_type", "leaderboard_pass");
        // A second leaderboard_pass without a message_id replaces the notification under the same
        // id, 10004, so posted now reads the newer text.
        assertEquals(context().getString(R.string.notification_passed_by_someone), shadowOf(posted(10004)).getContentText().toString());

        deliver("push_type", "leaderboard_pass", "message_id", "stranger");
        deliver("push_type", "silent");
        deliver("push_type", "no_such_type");
        deliver();
        // Only one notification id is registered. The stranger, silent, unknown-type and empty
        // messages added no notification under any other id.
        assertEquals(1, shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
