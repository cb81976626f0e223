/*
 * Extends the sale receiver for the mega sale. onReceive runs the parent's handling first and
 * calls setupAlarm after a reboot. setupAlarm builds the broadcast PendingIntent under the
 * saleMegaPending request code and cancels any alarm set with it, without scheduling a new one.
 * isEnabled reads the FT_NOTIFICATION_SALE flag, and both disabled checks only log.
 */
package com.solvavex.solitaire.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.ui.RequestCode;

import net.zenvevik.android.utils.Logger;

public class MegaSaleReceiver extends SaleReceiver {
    public static final int MIN_TOURNEYS_LEFT = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The parent's onReceive runs for every broadcast, boot included, before this class's own
        // handling.
        super.onReceive(context, intent);
        Logger.d(" intent " + intent.getAction());

        // reset the alarm after boot
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            setupAlarm(context);
            return;
        }

        if (!isEnabled()) {
            Logger.d("disabled, returning");
        }
    }

    public static void setupAlarm(Context context) {
        // cancel any pending alarm
        Intent scheduledIntent = new Intent(context, MegaSaleReceiver.class);

        final PendingIntent pendingScheduledIntent;
        if (Build.VERSION.SDK_INT >= 23) {
            pendingScheduledIntent = PendingIntent.getBroadcast(context, RequestCode.saleMegaPending.get(),
                    scheduledIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingScheduledIntent = PendingIntent.getBroadcast(context, RequestCode.saleMegaPending.get(),
                    scheduledIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingScheduledIntent);

        if (!isEnabled()) {
            Logger.d("disabled, returning");
        }
    }

    /**
     * Reads the sale flag without a Context, so it can be called from the static setupAlarm.
     */
    public static boolean isEnabled() {
        return Config.enabled(FeatureDef.FT_NOTIFICATION_SALE);
    }
}
