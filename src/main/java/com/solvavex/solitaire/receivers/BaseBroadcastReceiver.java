/*
 * Shared scheduling and posting helpers for the app's local notifications. Subclass receivers pick
 * a random time of day with getRandomDateBetweenHours or getRandomDelayWithinLocalInterval to time
 * their alarms. When an alarm fires, they post through one of the doNotify overloads. Each
 * overload funnels into the full one, which builds a tap intent to MainActivity, makes sure the
 * notification channel exists, posts under a fixed id and logs a display event. Ids come from
 * NotificationId, so cancelAllNotifications clears them by walking that enum.
 */
package com.solvavex.solitaire.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.ui.RequestCode;

import java.util.Calendar;
import java.util.Random;

import net.zenvevik.android.utils.Logger;

/**
 * Base class all in app notifications
 */

public class BaseBroadcastReceiver extends BroadcastReceiver {
    /**
     * Intent extra key under which doNotify puts the notification label's enum name, carried to
     * MainActivity.
     */
    public static final String EXTRA_NOTIFICATION_TYPE = "notification";
    /**
     * Hour window used by the random schedulers. Because nextInt draws below the span, the chosen
     * hour runs from 10 to 19, and 20 itself is never picked.
     */
    public static final int LOCAL_NOTIFICATION_HOUR_START = 10;
    public static final int LOCAL_NOTIFICATION_HOUR_END = 20;

    public static final int NOTIFICATION_START_HOUR = 10; // restrict in app notifications from being sent before this hour
    public static final int NOTIFICATION_END_HOUR = 20; // restrict in app notifications from being sent after this hour
    /**
     * Base of the id range. NotificationId.get adds the enum ordinal to it, giving 10000 for
     * freeMagic up to 10008 for sale.
     */
    public static final int BASE_NOTIFICATION_ID = 10000;
    public static final String NOTIFICATION_CHANNEL_ID = "game_notifications";

    /**
     * Each constant's id comes from its position, so reordering constants or inserting one changes
     * the ids of every constant after it.
     */
    public enum NotificationId {
        freeMagic,
        tourneyReady,
        sevenDays,
        leaderboardWeekReset,
        leaderboardPass,
        inviteFriend,
        gcmDebug,
        inactiveUser,
        sale;

        public int get() {
            return BASE_NOTIFICATION_ID + this.ordinal();
        }
    }

    /**
     * Does nothing; each subclass supplies its own handling.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

    }

    /**
     * Gives the milliseconds from currentMillis to a random second between 10:00:00 and 19:59:59
     * local time. That moment is today if it is still ahead, otherwise tomorrow. The millisecond
     * field is kept from currentMillis.
     */
    public long getRandomDelayWithinLocalInterval(long currentMillis) {
        Calendar gmt = Calendar.getInstance();
        gmt.setTimeInMillis(currentMillis);

        // nextInt(10) + 10 yields 10 to 19, so the min and max clamps never change it.
        final int randomHour = Math.min(LOCAL_NOTIFICATION_HOUR_END, Math.max(new Random().nextInt(LOCAL_NOTIFICATION_HOUR_START) + LOCAL_NOTIFICATION_HOUR_START, LOCAL_NOTIFICATION_HOUR_START));
        final int randomMinute = Math.min(59, Math.max(0, new Random().nextInt(60)));
        final int randomSecond = Math.min(59, Math.max(0, new Random().nextInt(60)));

        gmt.set(Calendar.HOUR_OF_DAY, randomHour);
        gmt.set(Calendar.MINUTE, randomMinute);
        gmt.set(Calendar.SECOND, randomSecond);

        long delay = gmt.getTimeInMillis() - currentMillis;
        // Example: at 21:00, a drawn 14:30:05 gives a negative delay, so the date moves one day
        // ahead and the delay becomes about 17.5 hours.
        if (delay < 0) {
            // add 24 hours if in past
            Logger.d("next day");
            gmt.add(Calendar.DAY_OF_MONTH, 1);
            delay = gmt.getTimeInMillis() - currentMillis;
        }
        Logger.d("delay " + delay);
        return delay;
    }

    /**
     * Returns today's date in the default time zone with a random minute and second and a random
     * hour from startHour up to endHour - 1, or exactly startHour when the range is empty. The
     * result may lie in the past, so callers roll it forward a day themselves.
     */
    public static Calendar getRandomDateBetweenHours(int startHour, int endHour) {
        if (endHour < startHour) {
            endHour = startHour;
        }
        Calendar gmt = Calendar.getInstance();
        // Random.nextInt needs a positive bound, so an empty range keeps the start hour
        final int hourRange = endHour - startHour;
        // With 10 and 20 the hour is 10 + nextInt(10), so 10 to 19; with 15 and 15 it is 15.
        final int randomHour = Math.min(endHour, Math.max((hourRange > 0 ? new Random().nextInt(hourRange) : 0) + startHour, startHour));
        final int randomMinute = Math.min(59, Math.max(0, new Random().nextInt(60)));
        final int randomSecond = Math.min(59, Math.max(0, new Random().nextInt(60)));

        gmt.set(Calendar.HOUR_OF_DAY, randomHour);
        gmt.set(Calendar.MINUTE, randomMinute);
        gmt.set(Calendar.SECOND, randomSecond);

        return gmt;
    }

    /**
     * These convenience overloads resolve string resources and fill in the launcher icon and app
     * name as defaults, then delegate to the full doNotify.
     */
    public static void doNotify(Context context, int notificationId, int stringId, EventDefinitions.LabelNotification label, RequestCode requestCode) {
        doNotify(context, notificationId, R.mipmap.ic_launcher, R.string.app_name, context.getString(stringId), label, requestCode);
    }

    public static void doNotify(Context context, int notificationId, String text, EventDefinitions.LabelNotification label, RequestCode requestCode) {
        doNotify(context, notificationId, R.mipmap.ic_launcher, R.string.app_name, text, label, requestCode);
    }

    public static void doNotify(Context context, int notificationId, int smallIconRes, int titleRes, int textRes, EventDefinitions.LabelNotification label, RequestCode requestCode) {
        doNotify(context, notificationId, smallIconRes, titleRes, context.getString(textRes), label, requestCode);
    }

    public static void doNotify(Context context, int notificationId, int smallIconRes, int titleRes, String text, EventDefinitions.LabelNotification label, RequestCode requestCode) {
        // Tapping reopens MainActivity. CLEAR_TOP together with SINGLE_TOP brings an existing
        // instance to the front and hands it this intent, instead of stacking a new one.
        Intent notificationIntent = new Intent(context, MainActivity.class);

        notificationIntent
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        notificationIntent.putExtra(EXTRA_NOTIFICATION_TYPE, label.name());

        final PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= 23) {
            // The request code keeps PendingIntents of different callers apart, since intents that
            // differ only in extras would otherwise match.
            contentIntent = PendingIntent.getActivity(context, requestCode.get(),
                    notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(context, requestCode.get(),
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // getNotificationChannel runs before the build, so on Android 8+ the channel exists before
        // anything is posted to it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getNotificationChannel(context)).setContentIntent(contentIntent)
                // notification icon
                .setSmallIcon(smallIconRes)
                        // title for notification
                .setContentTitle(context.getString(titleRes))
                        // message for notification
                .setContentText(text)
                .setAutoCancel(true);
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under a fixed id replaces any earlier notification with that id rather than
        // adding a second one.
        notificationManager.notify(notificationId, builder.build());

        // Each post is logged to both analytics paths under the label name.
        AnalyticsHelper.logEvent("notification_display", AnalyticsHelper.getNotificationParam(label.name()));
        GoogleAnalyticsHandler.trackNotification(EventDefinitions.ActionNotification.display, label);
    }

    /**
     * Creates the app's notification channel, which Android 8+ needs to show a notification, and
     * gives its id.
     */
    public static String getNotificationChannel(Context context) {
        // Creating a channel whose id already exists keeps that channel, so this can run on every
        // post.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return NOTIFICATION_CHANNEL_ID;
    }

    /**
     * Cancels ids 10000 to 10008, one per NotificationId constant. Any failure is reported rather
     * than thrown, and notifications posted under other ids stay.
     */
    public static void cancelAllNotifications(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (NotificationId notificationId : BaseBroadcastReceiver.NotificationId.values()) {
                notificationManager.cancel(notificationId.get());
            }
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    public static boolean isWithinBusinessHours(long startTimeMillis) {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startTimeMillis);

        // Both hour bounds are exclusive: 10:59 and 20:00 give false, while 11:00 through 19:59
        // give true.
        return c.get(Calendar.HOUR_OF_DAY) > NOTIFICATION_START_HOUR && c.get(Calendar.HOUR_OF_DAY) < NOTIFICATION_END_HOUR;
    }

}
