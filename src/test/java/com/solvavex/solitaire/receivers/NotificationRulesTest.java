/*
 * Checks the rules around the notification receivers rather than the normal posting path: which
 * conditions keep each one silent, and which alarms they set. Static helpers read Robolectric's
 * shadow notification and alarm managers, and NotificationsTest supplies more of them
 * (serverTimeKnown, saleRunning, posted). weekResetIn writes the reset time that WeekResetReceiver
 * keeps in its preferences. Receivers are driven by calling onReceive directly with a bare intent
 * or one with an action.
 */
package com.solvavex.solitaire.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.solvavex.android.util.TimeUtil;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.helpers.StatsHelper;
import com.solvavex.solitaire.ui.SolitaireApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class NotificationRulesTest extends AppTestBase {

    static int postedCount() {
        return shadowOf(NotificationsTest.notifications()).size();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm set for this receiver, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        // Matches on the component class of each alarm's saved intent and skips alarms with no
        // PendingIntent; the first match is returned.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (alarm.operation != null
                    && receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    static void assertDailyBetweenTenAndEight(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Repeats daily; the first trigger must fall between 10:00 and 19:59 local time and no
        // more than a day from now.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertTrue(at.get(Calendar.HOUR_OF_DAY) >= 10 && at.get(Calendar.HOUR_OF_DAY) < 20);
        long in = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // A trigger up to a minute before now still passes, covering an alarm set for the current
        // moment.
        assertTrue(in > -60000 && in <= TimeUnit.DAYS.toMillis(1));
    }

    static void weekResetIn(long ms) {
        // Stored as wall-clock now plus ms; for example 10 hours gives now + 36000000.
        context().getSharedPreferences(WeekResetReceiver.PREF_FILE, Context.MODE_PRIVATE).edit()
                .putLong(WeekResetReceiver.PREF_RESET_TIME, System.currentTimeMillis() + ms).commit();
    }

    @Test
    public void aReceiverStaysSilentWhenItsConditionFails() throws Exception {
        // Every call below sets up one failing condition, and the single assertion at the end
        // requires that none of them posted anything.
        TimeUtil.onPause();
        new FreeMagicReceiver().onReceive(context(), new Intent());
        // Server time is known now, but next_claim is an hour away, so free magic is not due.
        NotificationsTest.serverTimeKnown();
        context().getSharedPreferences("magic_prefs", Context.MODE_PRIVATE).edit()
                .putLong("next_claim", TimeUtil.getServerTime() + TimeUnit.HOURS.toMillis(1)).commit();
        new FreeMagicReceiver().onReceive(context(), new Intent());

        // A play time saved as now gives the seven-days receiver recent play.
        StatsHelper.saveLastPlayTime(context());
        new SevenDaysReceiver().onReceive(context(), new Intent());

        // The first sale start comes before the sale notification flag is turned on; the second
        // has the flag on but no sale stored.
        new SaleReceiver().onReceive(context(), new Intent(SaleReceiver.ACTION_SALE_START));
        flag(FeatureDef.FT_NOTIFICATION_SALE, true);
        new SaleReceiver().onReceive(context(), new Intent(SaleReceiver.ACTION_SALE_START));
        NotificationsTest.saleRunning();
        // A sale is running now, but this is a boot broadcast, not a sale start.
        new SaleReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        ((SolitaireApplication) context()).setForeground(true);
        // With the app marked in the foreground, even the sale end stays silent.
        new SaleReceiver().onReceive(context(), new Intent(SaleReceiver.ACTION_SALE_END));
        // Called directly, under the foreground state set above.
        WeekResetReceiver.doNotify(context(), "reset", EventDefinitions.LabelNotification.leaderboard_reset);

        assertEquals(0, postedCount());
    }

    @Test
    public void alarmsAreSetForTheirTimesAndTheWeekResetWarnsBeforeTheReset() {
        // A boot broadcast makes the free-magic receiver schedule its daily alarm.
        new FreeMagicReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertDailyBetweenTenAndEight(alarmFor(FreeMagicReceiver.class));
        SevenDaysReceiver.setupAlarm(context());
        assertDailyBetweenTenAndEight(alarmFor(SevenDaysReceiver.class));
        // Firing the seven-days receiver posts one notification and cancels its own alarm.
        new SevenDaysReceiver().onReceive(context(), new Intent());
        assertNull(alarmFor(SevenDaysReceiver.class));
        assertEquals(1, postedCount());

        // With the reset 50 hours away, the alarm is set for 26 hours from now, which is 24 hours
        // before the reset.
        WeekResetReceiver.setupAlarm(context(), TimeUnit.HOURS.toMillis(50));
        assertAlarmIn(WeekResetReceiver.class, TimeUnit.HOURS.toMillis(26));

        flag(FeatureDef.FT_LEADERBOARD_WEEK_PRE_RESET_NOTIFICATIONS, true);
        // 10 hours left: the notice says one day remains, and the next alarm is set 7 hours ahead,
        // which is 3 hours before the reset.
        weekResetIn(TimeUnit.HOURS.toMillis(10));
        new WeekResetReceiver().onReceive(context(), new Intent());
        assertEquals(context().getString(R.string.leaderboard_notification_remaining_day),
                NotificationsTest.text(NotificationsTest.posted(BaseBroadcastReceiver.NotificationId.leaderboardWeekReset)));
        assertAlarmIn(WeekResetReceiver.class, TimeUnit.HOURS.toMillis(7));

        // 150 minutes is 2.5 hours and the notice says 3, so the remaining hours are rounded up.
        weekResetIn(TimeUnit.MINUTES.toMillis(150));
        new WeekResetReceiver().onReceive(context(), new Intent());
        assertEquals(context().getString(R.string.leaderboard_notification_remaining_hours, 3L),
                NotificationsTest.text(NotificationsTest.posted(BaseBroadcastReceiver.NotificationId.leaderboardWeekReset)));
        // The next alarm is no earlier than the reset itself.
        assertFalse(alarmFor(WeekResetReceiver.class).getTriggerAtMs() < System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(150));
    }

    static void assertAlarmIn(Class<?> receiver, long ms) {
        long in = alarmFor(receiver).getTriggerAtMs() - System.currentTimeMillis();
        // Allows a minute either way for the time between setting the alarm and reading it.
        assertTrue(in + " ms", Math.abs(in - ms) < TimeUnit.MINUTES.toMillis(1));
    }
}
