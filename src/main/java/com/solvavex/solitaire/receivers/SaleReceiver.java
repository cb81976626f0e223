/*
 * Schedules and delivers sale notifications. setupAlarm gathers upcoming sales and adds a
 * synthetic entry for a running mega sale. It picks the next future start and the next future end
 * (less a pre-end offset), drops either if it falls outside business hours, and sets one
 * AlarmManager alarm for whichever is earlier. When that alarm fires, onReceive first reschedules
 * the next alarm. It then posts a start or end notification only if the feature is enabled, a sale
 * is active and the app is in the background.
 */
package com.solvavex.solitaire.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.solvavex.android.util.Utils;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.sales.SalesHelper;
import com.solvavex.solitaire.sales.cdn.SaleInfo;
import com.solvavex.solitaire.ui.RequestCode;
import com.solvavex.solitaire.ui.SolitaireApplication;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.Logger;

public class SaleReceiver extends BaseBroadcastReceiver {

	/**
	 * Actions carried by the alarm intents; onReceive maps each one to its notification text, and
	 * setupAlarmSale picks one from the request code.
	 */
	public static final String ACTION_SALE_START = "action.sale.start";
	public static final String ACTION_SALE_END = "action.sale.end";
	/**
	 * Marker SKU for the synthetic mega sale entry; getNextSaleEnd uses it to choose the shorter
	 * offset.
	 */
	private static final String SKU_FAKE_MEGA_SALE = "mega_sale";

	/**
	 * Subtracted from a sale's end so the end notification fires before the sale closes: 60
	 * minutes for regular sales, 15 for the mega sale.
	 */
	private static final long OFFSET_BEFORE_END = TimeUnit.MINUTES.toMillis(60);
	private static final long OFFSET_BEFORE_END_MEGA = TimeUnit.MINUTES.toMillis(15);

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		Logger.d(" intent " + intent.getAction());

		SalesHelper sales = new SalesHelper(context);
		// Rescheduling runs before every early return, so each delivery, including boot, a null
		// action or no active sale, arms the following alarm.
		setupAlarm(context, sales);

		if (intent.getAction() == null) {
			Logger.d("no action");
			return;
		}

		EventDefinitions.LabelNotification label = EventDefinitions.LabelNotification.saleEnd;
		RequestCode requestCode = RequestCode.saleEnd;

		if (! isEnabled()) {
			Logger.d("not enabled, returning");
			return;
		}
		boolean isBuyer = MagicHelper.isUserBuyer(context);

		// A boot broadcast only needs the alarm restored, which the call above has already done.
		if (android.content.Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Logger.d("action.boot.completed returning");
			return;
		}

		// Returns only when MagicHelper reports no sale and the helper also finds no current one
		// for this buyer state.
		if (! MagicHelper.isSaleActive(context) && sales.getCurrentSale(isBuyer) == null) {
			Logger.d("no active sale, returning");
			return;
		}

        // Stays 0 for any other action, which suppresses the notification below.
        int textResId = 0;
		if (ACTION_SALE_START.equals(intent.getAction())) {
			textResId = R.string.notification_sale_start;
			requestCode = RequestCode.saleStart;
			label = EventDefinitions.LabelNotification.saleStart;
		} else if (ACTION_SALE_END.equals(intent.getAction())) {
			textResId = R.string.notification_sale_end;
			requestCode = RequestCode.saleEnd;
		}

		boolean appIsInForeground = ((SolitaireApplication)(context.getApplicationContext())).isForeground();
		if (textResId > 0 && ! appIsInForeground) {
			doNotify(context, NotificationId.sale.get(), textResId, label, requestCode);
		}
	}

	/**
	 * Returns the helper's upcoming sales with the mega sale prepended while its end is still in
	 * the future; sale times are in seconds, while the mega sale end and duration are in
	 * milliseconds.
	 */
	private static List<SaleInfo> getUpcomingAndCurrentSales(Context context, SalesHelper helper) {
		List<SaleInfo> list = helper.getUpcomingSales(MagicHelper.isUserBuyer(context));

		long megaSaleEnd = helper.getMegaSaleEnd();
		if (megaSaleEnd > System.currentTimeMillis()) {
			// insert mega sale
			SaleInfo megaSale = new SaleInfo();
			megaSale.setId(null);
			megaSale.setEnd(TimeUnit.MILLISECONDS.toSeconds(megaSaleEnd));
			// Example: a mega sale end of 1,700,000,000,000 ms becomes 1,700,000,000 s, and a
			// duration of 3,600,000 ms puts the start at 1,699,996,400 s.
			megaSale.setStart(megaSale.getEnd() - TimeUnit.MILLISECONDS.toSeconds(MagicHelper.getSaleDuration()));
			megaSale.setSku(SKU_FAKE_MEGA_SALE);
			list.add(0, megaSale);
		}

		return list;
	}

	public static void setupAlarm(Context context, SalesHelper sales) {
		if (! isEnabled()) {
			Logger.d("not enabled");
			return;
		}
		List<SaleInfo> upcoming = getUpcomingAndCurrentSales(context, sales);
		if (upcoming.size() == 0) {
			Logger.d("no sales");
			return;
		}

		Logger.d("upcoming Sales " + Arrays.toString(upcoming.toArray()));

		// Both helpers sort the same list in place, so after these two calls it is ordered by end;
		// each returns 0 when nothing lies in the future.
		long start = getNextSaleStart(upcoming);
		long end = getNextSaleEnd(upcoming);

		// A zero marks a time as absent for the comparison below.
		if (! isWithinBusinessHours(start)) {
			start = 0;
		}
		if (! isWithinBusinessHours(end)) {
			end = 0;
		}

		// only the earlier of start and end gets an alarm
		if (start != 0 &&
				(start < end || end == 0)) {
			// Reached only when start is strictly earlier than end or end is absent; with equal
			// non-zero times neither call runs, so no alarm is set.
			setupAlarmSale(context, RequestCode.saleStart, start);
		}
		if (end != 0  &&
				(end < start || start == 0)) {
			setupAlarmSale(context, RequestCode.saleEnd, end);
		}
	}

	/**
	 * Arms one exact wakeup alarm that redelivers this receiver with the action matching
	 * requestCode; any other code logs and returns without touching alarms.
	 */
	public static void setupAlarmSale(Context context, RequestCode requestCode, long alarmTime) {
		Intent alarmIntent = new Intent(context, SaleReceiver.class);

		if (requestCode == RequestCode.saleStart) {
			alarmIntent.setAction(ACTION_SALE_START);
		} else if (requestCode == RequestCode.saleEnd) {
			alarmIntent.setAction(ACTION_SALE_END);
		} else {
			Logger.d(" invalid request code ");
			return;
		}

		PendingIntent pendingIntent;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The request code value keeps the start and end PendingIntents apart.
			pendingIntent = PendingIntent.getBroadcast(context, requestCode.get(), alarmIntent, PendingIntent.FLAG_IMMUTABLE);
		} else{
			pendingIntent = PendingIntent.getBroadcast(context, requestCode.get(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
		// Cancelling first drops any alarm already set for this request code, so a time already
		// past leaves no alarm for it at all.
		alarmManager.cancel(pendingIntent);

		if (alarmTime > System.currentTimeMillis()) {
			Logger.d("setting alarm " + requestCode + " at " +
					Utils.formatRemainingTime(context, TimeUnit.MILLISECONDS.toSeconds(alarmTime - System.currentTimeMillis())));
			alarmManager.set(AlarmManager.RTC_WAKEUP, getNotificationMillis(alarmTime), pendingIntent);
		} else 	{
			Logger.d("NOT setting alarm " + requestCode + " at " +
					Utils.formatRemainingTime(context, TimeUnit.MILLISECONDS.toSeconds(alarmTime - System.currentTimeMillis())));
		}
	}

	/**
	 * Sorts the given list in place by end. The offset is subtracted before the end is tested
	 * against now, so a sale ending within its offset is skipped. Returns 0 when no such time lies
	 * in the future.
	 */
	public static long getNextSaleEnd(List<SaleInfo> upcoming) {
		// Example: a regular sale ending at 7,200 s gives 7,200,000 − 3,600,000 = 3,600,000 ms; a
		// mega sale with the same end gives 6,300,000 ms.
		if (upcoming.size() > 0) {
			SalesHelper.sortByEnd(upcoming);

			for (SaleInfo saleInfo : upcoming) {
				long saleEnd = TimeUnit.SECONDS.toMillis(saleInfo.getEnd())
						- (SKU_FAKE_MEGA_SALE.equals(saleInfo.getSku()) ? OFFSET_BEFORE_END_MEGA : OFFSET_BEFORE_END);
				if (saleEnd > System.currentTimeMillis()) {
					return saleEnd;
				}
			}
		}
		return 0;
	}

	/**
	 * Sorts the list in place by start and returns the first start strictly after now, in
	 * milliseconds, so a sale that has already begun is skipped; returns 0 if none.
	 */
	public static long getNextSaleStart(List<SaleInfo> upcoming) {
		if (upcoming.size() > 0) {
			SalesHelper.sortByStart(upcoming);

			for (SaleInfo saleInfo : upcoming) {
				long saleStart = TimeUnit.SECONDS.toMillis(saleInfo.getStart());
				if (saleStart > System.currentTimeMillis()) {
					return saleStart;
				}
			}
		}
		return 0;
	}


	public static boolean isEnabled() {
		return Config.enabled(FeatureDef.FT_NOTIFICATION_SALE);
	}

	/**
	 * Returns the alarm time unchanged; setupAlarmSale passes every alarm time through it.
	 */
	public static long getNotificationMillis(long time) {
		return time;
	}
}
