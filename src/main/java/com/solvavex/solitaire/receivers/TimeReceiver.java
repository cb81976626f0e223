/*
 * Logs a date_change analytics event for each broadcast received, flagging whether the stored next
 * tourney time is more than 15 minutes away.
 */
package com.solvavex.solitaire.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.solvavex.solitaire.analytics.AnalyticsHelper;

import net.zenvevik.android.utils.Logger;

public class TimeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d("onReceive " + intent);
		final long tourneyWait = getTourneyWait(context);
		// 0xF minutes is 15 minutes; with nothing stored, the default 0 makes the wait negative,
		// so the flag is false.
		AnalyticsHelper.logEvent("date_change", AnalyticsHelper.getTimeChange(tourneyWait > 0xF * DateUtils.MINUTE_IN_MILLIS));
	}

	private long getTourneyWait(Context context) {
		return getSharedPreferences(context).getLong("next_tourney", 0) - System.currentTimeMillis();
	}

	/**
	 * Stores an absolute time, now plus timeMs, which getTourneyWait turns back into a remaining
	 * wait.
	 */
	private void setTourneyWait(Context context, long timeMs) {
		getSharedPreferences(context).edit().putLong("next_tourney", System.currentTimeMillis() + timeMs).commit();
	}

	private SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences("tourney", 0);
	}
}
