/*
 * Collects the data sent in a device sync in one of two ways: as totals of the logged events, or
 * as a snapshot of current values held by the game's helpers. A single instance owns one
 * MobileSyncEventsDataSource, opened when the instance is created. sendEvent appends rows to it,
 * and getDataToSync reads every stored row and marks it queued. Both builders fill the same device
 * fields: device id, paying status ordinal, AI level, app version code and seconds since install.
 */
package com.solvavex.solitaire.sync;

import android.content.Context;

import com.solvavex.android.util.IDManager;
import com.solvavex.solitaire.helpers.StatsHelper;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.sync.db.MobileSyncEventsDataSource;
import com.solvavex.solitaire.sync.db.MobileSyncSQLiteHelper;
import com.solvavex.solitaire.sync.model.MobileSyncData;
import com.solvavex.solitaire.sync.model.MobileSyncEventModel;
import com.solvavex.solitaire.tourney.TourneyHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.Logger;
import net.zenvevik.android.utils.PlatformUtils;

public class MobileSyncHistory {
	private static MobileSyncHistory _instance;

	public static final String TOURNEY_WINS = "tourneyWins";
	public static final String GAMES_PLAYED = "gamesPlayed";
	public static final String PURCHASED_MAGIC = "purchasedMagic";
	public static final String FREE_MAGIC = "freeMagic";

	public static final String PREFS_SYNC_DATA = "sync_data_history";

	public int firstInstallVersion;
	public int aiLevel;
	public int purchasedMagic;
	public int freeMagic;

	public int gamesPlayed;
	public int tourneyWins;

	public long timeSinceInstall;

	public int payingStatus;
	private MobileSyncSQLiteHelper dbHelper;

	public boolean magic_down_enabled = false;
	public boolean isClearData = true;

	/**
	 * The first call creates the instance and opens its event store. Later calls return that
	 * instance and ignore the context passed.
	 */
	public static MobileSyncHistory getInstance(Context appContext) {
		if (_instance == null) {
			_instance = new MobileSyncHistory(appContext);
		}
		return _instance;
	}

	public MobileSyncEventsDataSource eventDataSource;

	private MobileSyncHistory(Context ctx) {
		eventDataSource = new MobileSyncEventsDataSource(ctx);
		eventDataSource.open();
	}

	/**
	 * Sums event values per event name across every stored row. For example, freeMagic 3,
	 * freeMagic 2 and gamesPlayed 1 give magic_free 5 and games_played 1. Unknown event names are
	 * skipped, and getAllEvents marks every row it returns as queued.
	 */
	public MobileSyncData getDataToSync(Context context) {
		MobileSyncData res = new MobileSyncData();

		TourneyHelper tourneyHelper = new TourneyHelper(context);

		List<MobileSyncEventModel> allEvents = eventDataSource.getAllEvents();

		int freeMagicSum = 0;
		int purchasedMagicSum = 0;

		int tourneyWins = 0;
		int gamesPlayed = 0;

		for (MobileSyncEventModel item : allEvents) {
			if (item.event.equals(FREE_MAGIC)) {
				// Values are stored as floats, and the cast truncates toward zero, so 2.9 adds 2.
				freeMagicSum += (int) item.value;
				Logger.d("freeMagicSum is " + freeMagicSum);

			} else if (item.event.equals(PURCHASED_MAGIC)) {
				purchasedMagicSum += (int) item.value;
				Logger.d("purchasedMagicSum is " + purchasedMagicSum);
			} else if (item.event.equals(TOURNEY_WINS)) {
				tourneyWins += (int) item.value;
			} else if (item.event.equals(GAMES_PLAYED)) {
				gamesPlayed += (int) item.value;
			}
		}

		res.magic_free = freeMagicSum;
		res.magic_purchased = purchasedMagicSum;
		res.tourney_wins = tourneyWins;
		res.games_played = gamesPlayed;

		res.device_id = new IDManager(context).getUniqueDeviceID(IDManager.Strategy.FALLBACK);

		res.paying_status = MagicHelper.getStatus(context).ordinal();
		res.ai_level = new User(context).getLevel();

		res.first_install_version = PlatformUtils.getApplicationVersionCode(context);

		long appInstallTime = StatsHelper.getAppInstallUtcTimeSeconds(context);
		long t2 = System.currentTimeMillis();

		long nowTime = TimeUnit.MILLISECONDS.toSeconds(t2);

		// Both times are in seconds. An install time of 1000 s with now at 5,000,000 ms (5000 s)
		// gives 4000.
		res.time_since_install = nowTime - appInstallTime;

		return res;
	}

	/**
	 * Unlike getDataToSync, this reads current totals from MagicHelper, TourneyHelper and User
	 * instead of summing the event log, so no rows are read or queued.
	 */
	public MobileSyncData getAllDeviceData(Context context) {
		MobileSyncData res = new MobileSyncData();

		TourneyHelper tourneyHelper = new TourneyHelper(context);
		User user = new User(context);

		res.device_id = new IDManager(context).getUniqueDeviceID(IDManager.Strategy.FALLBACK);
		res.paying_status = MagicHelper.getStatus(context).ordinal();

		res.magic_purchased = MagicHelper.getAvailablePurchasedMagic(context);
		res.magic_free = MagicHelper.getAvailableFreeMagic(context);
		res.ai_level = user.getLevel();

		res.first_install_version = PlatformUtils.getApplicationVersionCode(context);

		res.games_played = tourneyHelper.getGamesPlayed();

		res.tourney_wins = tourneyHelper.getTotalTourneyWins();
		long appInstallTime = StatsHelper.getAppInstallUtcTimeSeconds(context);
		long t2 = System.currentTimeMillis();

		long nowTime = TimeUnit.MILLISECONDS.toSeconds(t2);

		res.time_since_install = nowTime - appInstallTime;

		return res;
	}

	/**
	 * A null value throws NullPointerException when unboxed. The stored value is its float form.
	 */
	public void sendEvent(String event, Integer value) {
		eventDataSource.insertEvent(new MobileSyncEventModel(event, value.floatValue()));
	}

	/**
	 * Closes the underlying database, so open() must be called on eventDataSource again before
	 * more events are read or written.
	 */
	public void onPause() {
		eventDataSource.close();
	}

	/**
	 * Performs the same close as onPause, but swallows any exception thrown while closing.
	 */
	public void onDestroy() {
		try {
			eventDataSource.close();
		} catch (Exception e) {

		}
	}

}
