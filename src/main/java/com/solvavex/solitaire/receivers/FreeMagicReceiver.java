package com.solvavex.solitaire.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.ui.RequestCode;

import java.util.Calendar;

import net.zenvevik.android.utils.Logger;

/**
 * Receiver that notifies a user once a day about a free magic.
 */
public class FreeMagicReceiver extends BaseBroadcastReceiver implements EventDefinitions {

    /**
     * This is 10000, the id doNotify posts under below, so a later day's post replaces the first.
     */
    public static final int NOTIFICATION_ID = BaseBroadcastReceiver.NotificationId.freeMagic.get();

    @Override
    public void onReceive(Context context, Intent intent) {
        // set up a repeating alarm
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            setupAlarm(context);
            return;
        }

        // When no free magic can be claimed, the daily alarm fires silently.
        if (!MagicHelper.isFreeMagicAvailable(context)) {
            return;
        }
        doNotify(context, NOTIFICATION_ID, R.string.notification_free_magic, LabelNotification.claim_daily, RequestCode.freeMagic);
    }

    /**
     * Schedules a daily broadcast to this receiver. The first firing falls at a random time from
     * 10:00 to 19:59 local, moved to tomorrow if that time has passed. Calling it again replaces
     * the schedule with a new random time.
     */
    public static void setupAlarm(Context context) {
        // send repeating notification at a random hour in the morning

        Intent notifyIntent = new Intent(context, FreeMagicReceiver.class);

        final PendingIntent pendingIntent;
        // The cancel below only matches if this intent and request code are the same ones used
        // when the alarm was set.
        if (Build.VERSION.SDK_INT >= 23) {
            pendingIntent = PendingIntent.getBroadcast(context, RequestCode.freeMagic.get(),
                    notifyIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, RequestCode.freeMagic.get(),
                    notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        final Calendar gmt = getRandomDateBetweenHours(LOCAL_NOTIFICATION_HOUR_START, LOCAL_NOTIFICATION_HOUR_END);

        if (System.currentTimeMillis() > gmt.getTimeInMillis()) {
            // start tomorrow if we're already past
            gmt.add(Calendar.DAY_OF_MONTH, 1);
        }
        Logger.d("setupAlarm: " + gmt.toString());

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingIntent);
        // repeat every 24 hours
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                gmt.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                pendingIntent);
    }
}
