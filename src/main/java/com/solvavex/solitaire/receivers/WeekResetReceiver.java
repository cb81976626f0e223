/*
 * Warns players before the weekly leaderboard reset and starts GPService once the reset has
 * passed. The reset moment is stored as an absolute time in shared preferences. setupAlarm picks a
 * single alarm one day before it, three hours before it, or at it. Each firing of onReceive checks
 * the remaining time, posts the matching warning and schedules the next stage, so the chain runs
 * from the day warning to the hours warning to the reset. A boot broadcast only restores the
 * alarm.
 */
package com.solvavex.solitaire.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;

import com.solvavex.android.util.Utils;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.service.GPService;
import com.solvavex.solitaire.ui.RequestCode;
import com.solvavex.solitaire.ui.SolitaireApplication;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.Logger;

public class WeekResetReceiver extends BaseBroadcastReceiver {

	/**
	 * Stage thresholds: one day and three hours before the reset.
	 */
	public static final long DELAY_MS_DAY = DateUtils.DAY_IN_MILLIS;
	public static final long DELAY_MS_HOURS = TimeUnit.HOURS.toMillis(3);

	public static final int NOTIFICATION_HOURS = 3;

	public static final String PREF_FILE = "WeekReset";
	public static final String PREF_WEEK_NUMBER = "week_number";
	public static final String PREF_RESET_TIME = "reset_time";

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction() != null && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			setupAlarm(context);
			return;
		};

		// Negative once the reset time has passed, and also when no reset time was ever stored,
		// since getResetTime then returns 0.
		long remainingMs = getRemainingMs(context);
		Logger.d("remaining " + Utils.formatRemainingTime(context, remainingMs / 1000));

		// Truncates, so 2 h 30 min gives 2.
		long remainingHours = TimeUnit.MILLISECONDS.toHours(remainingMs);

        if (!Config.enabled(FeatureDef.FT_LEADERBOARD_WEEK_RESET, context)) {
			Logger.d("feature disabled, returning");
			return;
        }

		// Between three hours and one day left: send the day warning, then arm the three-hour
		// stage.
		if (isRemainingDay(remainingMs)) {
            if (Config.enabled(FeatureDef.FT_LEADERBOARD_WEEK_PRE_RESET_NOTIFICATIONS))
			    doNotify(context, context.getString(R.string.leaderboard_notification_remaining_day), EventDefinitions.LabelNotification.leaderboard_reset_1_day);

			scheduleAlarm(context, System.currentTimeMillis() + remainingMs - DELAY_MS_HOURS);
		} else if (isRemainingHours(remainingMs, NOTIFICATION_HOURS)) {
            // Under three hours left, the message rounds the truncated hours up, so 2 h 30 min
            // shows 3, and anything below one hour uses the single-hour text and label.
            if (Config.enabled(FeatureDef.FT_LEADERBOARD_WEEK_PRE_RESET_NOTIFICATIONS))
			    doNotify(context, remainingHours < 1 ?
					context.getString(R.string.leaderboard_notification_remaining_hour) :
					context.getString(R.string.leaderboard_notification_remaining_hours, remainingHours+1),
			    remainingHours < 1? EventDefinitions.LabelNotification.leaderboard_reset_1_hours : EventDefinitions.LabelNotification.leaderboard_reset_3_hours);

			// The next alarm is the reset moment plus a random delay, so the following firing
			// lands in the final branch.
			scheduleAlarm(context, System.currentTimeMillis() + remainingMs + getRandomDelayWithinLocalInterval(System.currentTimeMillis() + remainingMs));
		} else {
            // Reached at or after the reset, and also at exactly three hours or at one day or
            // more, since both tests above use strict bounds; API 26 and later use
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(GPService.getIntent(context, 2));
            } else {
                context.startService(GPService.getIntent(context, 2));
            }
        }
	}

	public static void doNotify(Context context, String message, EventDefinitions.LabelNotification pushLabel) {
        // Checks its own flag, separate from the pre-reset flag tested in onReceive, and stays
        // silent while the app is in the foreground.
        if (!Config.enabled(FeatureDef.FT_LEADERBOARD_WEEK_RESET_NOTIFICATION)) return;

		boolean appIsInForeground = ((SolitaireApplication)(context.getApplicationContext())).isForeground();
		if (appIsInForeground) {
			Logger.d(" app is in foreground , returning");
			return;
		}

		doNotify(context, NotificationId.leaderboardWeekReset.get(), message, pushLabel, RequestCode.leaderboardReset);
	}

	/**
	 * Does nothing when remaining is negative; 30 hours left schedules the alarm 6 hours from now,
	 * 5 hours left schedules it 2 hours from now, and 1 hour left schedules it at the reset.
	 */
	public static void setupAlarm(Context context, long remaining) {
		if (remaining < 0) {
			Logger.d("resetDate is behind " + remaining);
			return;
		}

		Logger.d("remaining " + Utils.formatRemainingTime(context, remaining / 1000));

		if (remaining > DELAY_MS_DAY) {
			scheduleAlarm(context, System.currentTimeMillis() + remaining - DELAY_MS_DAY);
		} else if (remaining > DELAY_MS_HOURS) {
			scheduleAlarm(context, System.currentTimeMillis() + remaining - DELAY_MS_HOURS);
		} else {
			scheduleAlarm(context, System.currentTimeMillis() + remaining);
		}
	}

	public static void setupAlarm(Context context) {
		setupAlarm(context, getRemainingMs(context));
	}

	public static void setWeekNumber(Context context, long weekNumber) {
		context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit()
				.putLong(PREF_WEEK_NUMBER, weekNumber)
				.apply();
	}

	public static long getWeekNumber(Context context) {
		// Returns -1 when no week number has been stored.
		return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getLong(PREF_WEEK_NUMBER, -1);
	}

	public static long getResetTime(Context context) {
		return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getLong(PREF_RESET_TIME, 0);
	}

    // the remaining seconds are turned into an absolute reset time at the moment of the call
	public static void setResetTime(Context context, long remainingSeconds) {
		Logger.d("remaining " + Utils.formatRemainingTime(context, remainingSeconds));
        long now = System.currentTimeMillis();
        // Example: 7,200 seconds stored at now = 1,000,000 ms gives a reset time of 8,200,000 ms.
        long time = now + remainingSeconds*1000;
		context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit()
				.putLong(PREF_RESET_TIME, time)
				.apply();
	}

	public static long getRemainingMs(Context context) {
		return getResetTime(context) - System.currentTimeMillis();
	}

	/**
	 * Sets one exact wakeup alarm and replaces any earlier one, because every call uses the same
	 * intent and request code 0; does nothing when the feature is disabled.
	 */
	public static void scheduleAlarm(Context context, long time) {
        if (!Config.enabled(FeatureDef.FT_LEADERBOARD_WEEK_RESET, context)) {
            Logger.d("feature disabled");
            return;
        }

		Intent alarmIntent = new Intent(context, WeekResetReceiver.class);
		PendingIntent pendingIntent = (Build.VERSION.SDK_INT >= 23)
				? PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE)
				: PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);

		Logger.d("setupAlarm: " + calendar.toString());
		Logger.d("alarm in " + Utils.formatRemainingTime(context, (time - System.currentTimeMillis()) / 1000));

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
	}

	private boolean isRemainingDay(long remainingMs) {
		return remainingMs > 0 && remainingMs < DELAY_MS_DAY && remainingMs > DELAY_MS_HOURS;
	}

	/**
	 * True only when strictly between zero and three hours remain.
	 */
	private boolean isRemainingHours(long remainingMs, int hours) {
		return remainingMs > 0 && remainingMs < DELAY_MS_HOURS;
	}
}
