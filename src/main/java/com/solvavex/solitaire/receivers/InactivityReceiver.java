/*
 * Sends a reminder to players who have stopped playing but have won enough tourneys this week.
 * setupAlarm, also run after boot, schedules a daily alarm at a random hour from 10 to 19. Each
 * time the alarm fires, onReceive records inactive days for analytics, then checks the inactivity
 * and win thresholds when the feature is on. The alarm is cancelled only when a pass finds the
 * feature off or gets past both checks, so a user who fails a check is checked again the next day.
 */
package com.solvavex.solitaire.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.IntegerDimension;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.helpers.StatsHelper;
import com.solvavex.solitaire.tourney.TourneyHelper;
import com.solvavex.solitaire.ui.RequestCode;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.Logger;

/**
 * Pushes a notification to a user who hasn't played for a certain number of days
 * and has enough tourney wins this week.
 */

public class InactivityReceiver extends BaseBroadcastReceiver {

    /**
     * Thresholds read through get() from the engagementInactiveUser dimension: the days without
     * play required and the weekly tourney wins required.
     */
    public final static IntegerDimension MIN_DAYS_INACTIVITY = new IntegerDimension(DimensionDef.DimensionId.engagementInactiveUser, DimensionDef.IntegerKey.minDaysInactive);
    public final static IntegerDimension MIN_TOURNEYS_WON_INACTIVITY = new IntegerDimension(DimensionDef.DimensionId.engagementInactiveUser, DimensionDef.IntegerKey.minTourneysWon);

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.d(" intent action" + intent.getAction());

        // set up a repeating alarm
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            setupAlarm(context);
            return;
        }

        TourneyHelper tourneyHelper = new TourneyHelper(context);
        long lastLoggedInTs = StatsHelper.getLastPlayTs(context);

        int tourneyWinsThisWeek = tourneyHelper.getTotalTourneyWinsWeek(tourneyHelper.getTotalTourneyWinsWeekData());

        // Tracking needs a positive last-play time and runs whether or not the feature below is
        // on.
        if (lastLoggedInTs > 0) {
            // track how many days the user has been inactive
            long diffInterval = System.currentTimeMillis() - lastLoggedInTs;
            // Counts whole days, rounded down: 36 hours since the last play gives 1, while 20
            // hours gives 0 and is not tracked.
            int dayCount = (int) TimeUnit.MILLISECONDS.toDays(diffInterval);

            if (dayCount > 0) {
                GoogleAnalyticsHandler.trackInactiveUser(dayCount, tourneyHelper.getTotalTourneyWins());
            }
        }
        if (Config.enabled(FeatureDef.FT_NOTIFICATION_INACTIVE_USER, context)) {
            /**
             * We broadcast if the user hasn't played the game for certain days and has the required number of wins.
             */

            if (StatsHelper.hasPlayedIn(context, TimeUnit.DAYS.toMillis(MIN_DAYS_INACTIVITY.get()))) {
                // Returning here, or at the win check below, skips cancelAlarm, so the daily alarm
                // stays set and the checks repeat on its next firing.
                Logger.d("not enough inactivity days for notification, need " + MIN_DAYS_INACTIVITY.get());
                return;
            }
            // Example: if the minimum is 3, a player with 2 wins this week gets no notification.
            if (tourneyWinsThisWeek < MIN_TOURNEYS_WON_INACTIVITY.get()) {
                Logger.d(" not enough wins for notification " + tourneyWinsThisWeek);
                return;
            }
            doNotify(context, NotificationId.inactiveUser.get(), R.string.notification_inactive_user, EventDefinitions.LabelNotification.inactive_user, RequestCode.inactiveUser);
        }

        // cancel as we only set this once - after the first time...
        cancelAlarm(context);
    }

    /**
     * Builds the same broadcast PendingIntent as setupAlarm, with the same component, request code
     * and flags, so AlarmManager matches that alarm and removes it.
     */
    public static void cancelAlarm(Context context) {
        Intent notifyIntent = new Intent(context, InactivityReceiver.class);

        final PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= 23) {
            pendingIntent = PendingIntent.getBroadcast(context, RequestCode.inactiveUser.get(),
                    notifyIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, RequestCode.inactiveUser.get(),
                    notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingIntent);
    }

    /**
     * Schedules a repeating daily broadcast to this receiver at a random time between 10:00 and
     * 19:59:59, starting tomorrow if today's pick has already passed.
     */
    public static void setupAlarm(Context context) {
        // send one off notification at a random hour

        Intent notifyIntent = new Intent(context, InactivityReceiver.class);

        final PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= 23) {
            pendingIntent = PendingIntent.getBroadcast(context, RequestCode.inactiveUser.get(),
                    notifyIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, RequestCode.inactiveUser.get(),
                    notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        final Calendar gmt = getRandomDateBetweenHours(LOCAL_NOTIFICATION_HOUR_START, LOCAL_NOTIFICATION_HOUR_END);

        Logger.d("setupAlarm: " + gmt.toString());

        if (System.currentTimeMillis() > gmt.getTimeInMillis()) {
            // start tomorrow if we're already past
            gmt.add(Calendar.DAY_OF_MONTH, 1);
        }
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first leaves only the new schedule under this request code.
        alarmMgr.cancel(pendingIntent);
        // repeat every 24 hours
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                gmt.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                pendingIntent);
    }
}
