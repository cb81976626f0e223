/*
 * Drives each notification receiver through its posting path, then opens the app from a posted
 * notification and checks that the click is logged. The static helpers are also used by
 * NotificationRulesTest: they read posted notifications by NotificationId through the shadow
 * manager and set up states that receivers check, such as synced server time, a sale stored in
 * magic_prefs and a tourney won a week ago on the server. The @Before turns the sale notification
 * feature on for every test here.
 */
package com.solvavex.solitaire.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solvavex.android.util.TimeUtil;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.helpers.StatsHelper;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.service.GPService;
import com.solvavex.solitaire.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

public class NotificationsTest extends AppTestBase {
    /**
     * The same id is set on the local user and posted with the tourney win, tying the two
     * together.
     */
    static final String FB_ID = "100000000000061";

    @Before
    public void saleNotificationsOn() {
        flag(FeatureDef.FT_NOTIFICATION_SALE, true);
    }

    static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static Notification posted(BaseBroadcastReceiver.NotificationId id) {
        // Looks a notification up by the enum's numeric id; the result is null while nothing has
        // been posted under it, which the poll further down relies on.
        return shadowOf(notifications()).getNotification(id.get());
    }

    static String text(Notification n) {
        return shadowOf(n).getContentText().toString();
    }

    /** The server clock answered NTP, as the app needs before free magic and sales. */
    static void serverTimeKnown() throws InterruptedException {
        // onStart sends the time request; the poll waits up to three seconds for the answer.
        TimeUtil.onStart();
        assertTrue(settleUntil(TimeUtil::getNtpTimeUpdated, 3000));
    }

    /** A sale that ends in 30 minutes, as MagicHelper.activateSale stores it. */
    static void saleRunning() {
        context().getSharedPreferences("magic_prefs", Context.MODE_PRIVATE).edit()
                .putLong("sale_end", TimeUtil.getServerTime() + TimeUnit.MINUTES.toMillis(30)).commit();
    }

    /** The player won a tourney last week, on the stand-in server's clock. */
    static void tourneyWonLastWeek(String fbId) throws Exception {
        // The win is posted while the server clock is a week back, so it falls in last week; the
        // clock goes back to zero right after.
        server.setTimeOffsetMillis(-TimeUnit.DAYS.toMillis(7));
        post("/api-sync", "facebook_id=" + fbId + "&type=2&is_win=1&tournament_stage=3&tournament_won=1");
        server.setTimeOffsetMillis(0);
    }

    @Test
    public void eachAlarmPostsItsNotificationAndOpeningTheAppFromOneIsTracked() throws Exception {
        serverTimeKnown();
        new FreeMagicReceiver().onReceive(context(), new Intent());
        new SevenDaysReceiver().onReceive(context(), new Intent());
        new TourneyReadyReceiver().onReceive(context(), new Intent());
        saleRunning();
        // saleRunning comes first so the sale start finds a live sale.
        new SaleReceiver().onReceive(context(), new Intent(SaleReceiver.ACTION_SALE_START));

        User user = new User(context());
        user.setFacebookId(FB_ID);
        tourneyWonLastWeek(FB_ID);
        // With the reset time already a minute past, the receiver starts GPService rather than
        // posting itself, and the test then runs that service.
        context().getSharedPreferences(WeekResetReceiver.PREF_FILE, Context.MODE_PRIVATE).edit()
                .putLong(WeekResetReceiver.PREF_RESET_TIME, System.currentTimeMillis() - 60000).commit();
        new WeekResetReceiver().onReceive(context(), new Intent());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GPService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so the test builds it and calls
        // startCommand; the notification then arrives later, hence the poll.
        Robolectric.buildService(GPService.class, service).create().startCommand(0, 1);
        assertTrue(settleUntil(() -> posted(BaseBroadcastReceiver.NotificationId.leaderboardWeekReset) != null, 5000));

        assertEquals(context().getString(R.string.notification_free_magic), text(posted(BaseBroadcastReceiver.NotificationId.freeMagic)));
        assertEquals(context().getString(R.string.notification_seven_days), text(posted(BaseBroadcastReceiver.NotificationId.sevenDays)));
        assertEquals(context().getString(R.string.notification_tourney_ready), text(posted(BaseBroadcastReceiver.NotificationId.tourneyReady)));
        assertEquals(context().getString(R.string.notification_sale_start), text(posted(BaseBroadcastReceiver.NotificationId.sale)));
        // Pins the numeric id of the week-reset notification.
        assertEquals(10003, BaseBroadcastReceiver.NotificationId.leaderboardWeekReset.get());
        for (BaseBroadcastReceiver.NotificationId id : new BaseBroadcastReceiver.NotificationId[] {
                BaseBroadcastReceiver.NotificationId.freeMagic, BaseBroadcastReceiver.NotificationId.sevenDays,
                BaseBroadcastReceiver.NotificationId.tourneyReady, BaseBroadcastReceiver.NotificationId.sale,
                BaseBroadcastReceiver.NotificationId.leaderboardWeekReset}) {
            // Every posted notification must use the one shared channel, and that channel must
            // exist in the manager.
            assertEquals(id.name(), BaseBroadcastReceiver.NOTIFICATION_CHANNEL_ID, posted(id).getChannelId());
        }
        assertNotNull(notifications().getNotificationChannel(BaseBroadcastReceiver.NOTIFICATION_CHANNEL_ID));

        // The tourney-ready notification's content intent becomes the launch intent.
        Intent open = shadowOf(posted(BaseBroadcastReceiver.NotificationId.tourneyReady).contentIntent).getSavedIntent();
        // Sets the first launch version and clears logged events, so only this launch's events are
        // counted.
        StatsHelper.setFirstLaunchVersion(context());
        FirebaseAnalytics.getInstance(context()).clear();
        controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        settle(500);
        boolean tracked = false;
        for (FirebaseAnalytics.Event e : FirebaseAnalytics.getInstance(context()).getLoggedEvents()) {
            // Looks for a notification_click event whose notification parameter is tourney_ready.
            tracked |= e.name.equals("notification_click") && "tourney_ready".equals(e.params.getString("notification"));
        }
        assertTrue(tracked);
    }
}
