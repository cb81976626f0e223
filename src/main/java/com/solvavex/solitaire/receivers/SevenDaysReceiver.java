/*
 * Sends a reminder when the player has not played for seven days, checked by a daily repeating
 * alarm. setupAlarm arms the repeat at a random time in a daytime window, and a boot broadcast
 * re-arms it. onReceive skips players who played within the last week. After a notification
 * attempt the alarm is cancelled, so no further reminders come until setupAlarm runs again.
 */
package com.solvavex.solitaire.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;

import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.helpers.StatsHelper;
import com.solvavex.solitaire.ui.RequestCode;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.Logger;

public class SevenDaysReceiver extends BaseBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d(" intent " + intent.getAction());

		// On boot this only re-arms the alarm, with no activity check and no notification.
		if (intent.getAction() != null && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			setupAlarm(context);
			return;
		};

		boolean playedRecently = StatsHelper.hasPlayedIn(context, TimeUnit.DAYS.toMillis(7));

		if (playedRecently) {
			// Returning here keeps the repeating alarm, so the check runs again the next day.
			return;
		}

		// The cancel below runs whether or not the feature flag lets the notification through.
		if (Config.enabled(FeatureDef.FT_NOTIFICATION_SEVEN_DAYS, context)) {
			doNotify(context,NotificationId.sevenDays.get(), R.string.notification_seven_days, EventDefinitions.LabelNotification.seven_days, RequestCode.sevenDays);
		}

		cancelAlarm(context);
	}

	/**
	 * Builds the same component and request code as setupAlarm so that the cancel matches the
	 * repeating alarm.
	 */
	public static void cancelAlarm(Context context) {
		Intent alarmIntent = new Intent(context, SevenDaysReceiver.class);
		PendingIntent pendingIntent = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
				? PendingIntent.getBroadcast(context, RequestCode.sevenDays.get(), alarmIntent, PendingIntent.FLAG_IMMUTABLE)
				: PendingIntent.getBroadcast(context, RequestCode.sevenDays.get(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	// daily alarm at a random time between 10 and 20 o'clock
	public static void setupAlarm(Context context) {
		Intent alarmIntent = new Intent(context, SevenDaysReceiver.class);

		PendingIntent pendingIntent =  (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
				? PendingIntent.getBroadcast(context, RequestCode.sevenDays.get(), alarmIntent, PendingIntent.FLAG_IMMUTABLE)
				: PendingIntent.getBroadcast(context, RequestCode.sevenDays.get(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar firingCal = getRandomDateBetweenHours(10, 20);

        Logger.d("setupAlarm: " + firingCal.toString());

		// A time already passed today moves to the same time tomorrow, so the first firing is
		// never in the past.
		if (System.currentTimeMillis() > firingCal.getTimeInMillis()) {
			firingCal.add(Calendar.DAY_OF_MONTH, 1);
		}

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);

		// Cancelling first keeps a single repeating alarm when this method is called again.
		alarmManager.cancel(pendingIntent);

		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firingCal.getTimeInMillis(), DateUtils.DAY_IN_MILLIS, pendingIntent);
	}
}
