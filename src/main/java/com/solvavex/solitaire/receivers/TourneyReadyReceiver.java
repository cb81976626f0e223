package com.solvavex.solitaire.receivers;

import android.content.Context;
import android.content.Intent;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.ui.RequestCode;

import net.zenvevik.android.utils.Logger;

/**
 * Fired by the alarm TourneyHelper.setupNotification sets when the tourney wait ends: tells the
 * player the next tourney is ready.
 */
public class TourneyReadyReceiver extends BaseBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d(" intent " + intent.getAction());
		doNotify(context, NotificationId.tourneyReady.get(), R.string.notification_tourney_ready, EventDefinitions.LabelNotification.tourney_ready, RequestCode.tourneyReady);
	}
}
