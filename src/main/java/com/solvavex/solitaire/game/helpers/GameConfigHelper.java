/*
 * Static access to the private "game_config" SharedPreferences file: game and tournament win/loss
 * counters, the magnet toggle, the menu state and the started round, plus fixed tuning values for
 * timers, deck passes, undo clearing and tap timeout. Every method opens the file from the Context
 * it is given, so no state is kept in memory. The counter setters save with apply, while the
 * magnet, menu and started-round setters save with commit.
 */
package com.solvavex.solitaire.game.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.Logger;

public class GameConfigHelper {

	private static final String PREFS_GAME = "game_config";
	private static final String PREF_TOTAL_GAME_WON = "total_game_won";
	private static final String PREF_TOTAL_GAME_LOST = "total_game_lost";
	private static final String PREF_TOTAL_TOURNAMENT_WON = "total_tournament_won";
	private static final String PREF_TOTAL_TOURNAMENT_LOST = "total_tournament_lost";
	private static final String PREF_MAGNET_ACTIVE = "magnet_active";
	private static final String PREF_MENU_STATE = "menu_state";
	/**
	 * Menu state codes stored under menu_state; MENU_UNSET is returned when nothing has been
	 * stored.
	 */
	public static final int MENU_UNSET = 0;
	public static final int MENU_OPEN = 1;
	public static final int MENU_CLOSED = 2;
	private static final String PREF_GAME_STARTED = "game_started";
	/**
	 * 1000 * 60 * 2 = 120000 ms.
	 */
	private static final int opStuckAheadTimerMils = 1000 * 60 * 2;
	private static final int opStuckBehindTimerMils = 1000 * 60;
	private static final int newGameTimerMils = 1000 * 60 * 2;
    /**
     * Each of these three is the delay returned by getTimerMils for its band of elapsed play:
     * under 2 minutes gives 3 minutes, under 5 gives 2, and from 5 on gives 1.
     */
    private static final int lessThan2MinutesPlayed = 1000 * 60 * 3; // 3 min
    private static final int lessThan5MinutesPlayed = 1000 * 60 * 2; // 2 min
    private static final int moreThan5MinutesPlayed = 1000 * 60; // 1 min
	private static final int minDeckPasses = 2;
	private static final int maxDeckPassesHint = 2;
	private static final boolean clearUndoOnMagic = true;
	private static final boolean clearUndoOnMagnet = true;
	private static final float multiplierTapTimeout = 1.5f;

	public static int GetTotalGameWon(Context context) {
		if (context == null) {
			// A null context reads as 0 games won; the other counter getters behave the same way.
			return 0;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_GAME, Context.MODE_PRIVATE);
		return prefs.getInt(PREF_TOTAL_GAME_WON, 0);
	}

	public static void SetTotalGameWon(Context activity, int value) {
		if (activity == null) {
			return;
		}
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_GAME, Context.MODE_PRIVATE);
		// apply queues the write and returns without waiting for it.
		prefs.edit().putInt(PREF_TOTAL_GAME_WON, value).apply();
	}

	public static int GetTotalGameLost(Context context) {
		if (context == null) {
			return 0;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_GAME, Context.MODE_PRIVATE);
		return prefs.getInt(PREF_TOTAL_GAME_LOST, 0);
	}

	public static void SetTotalGameLost(Context activity, int value) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_GAME, Context.MODE_PRIVATE);
		prefs.edit().putInt(PREF_TOTAL_GAME_LOST, value).apply();
	}

	public static int GetTotalTournamentWon(Context context) {
		if (context == null) {
			return 0;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_GAME, Context.MODE_PRIVATE);
		return prefs.getInt(PREF_TOTAL_TOURNAMENT_WON, 0);
	}

	public static void SetTotalTournamentWon(Context activity, int value) {
		if (activity == null) {
			return;
		}
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_GAME, Context.MODE_PRIVATE);
		prefs.edit().putInt(PREF_TOTAL_TOURNAMENT_WON, value).apply();
	}

	public static int GetTotalTournamentLost (Context context) {
		if (context == null) {
			return 0;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_GAME, Context.MODE_PRIVATE);
		return prefs.getInt(PREF_TOTAL_TOURNAMENT_LOST, 0);
	}

	public static void SetTotalTournamentLost(Context activity, int value) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_GAME, Context.MODE_PRIVATE);
		prefs.edit().putInt(PREF_TOTAL_TOURNAMENT_LOST, value).apply();
	}

	private static SharedPreferences getSharedPrefs(Context context) {
		return context.getSharedPreferences(PREFS_GAME, Context.MODE_PRIVATE);
	}

	public static boolean isMagnetActive(Context context) {
		SharedPreferences prefs = getSharedPrefs(context);
		// The magnet counts as active until a value has been stored.
		boolean def = true;
		return prefs.getBoolean(PREF_MAGNET_ACTIVE, def);
	}

	public static void setMagnetActive(Context context, boolean active) {
		SharedPreferences prefs = getSharedPrefs(context);
		// commit writes synchronously, so a read straight after sees the new value.
		prefs.edit().putBoolean(PREF_MAGNET_ACTIVE, active).commit();
	}

	public static int getMenuState(Context context) {
		SharedPreferences prefs = getSharedPrefs(context);
		return prefs.getInt(PREF_MENU_STATE, MENU_UNSET);
	}

	public static void setMenuState(Context context, int state) {
		SharedPreferences prefs = getSharedPrefs(context);
		prefs.edit().putInt(PREF_MENU_STATE, state).commit();
	}

	public static void setGameStarted(Context context, int round) {
		SharedPreferences prefs = getSharedPrefs(context);
		prefs.edit().putInt(PREF_GAME_STARTED, round).commit();
	}

	public static boolean isGameStarted(Context context) {
		// The stored default is -1, so this is false until a round above 0 is saved; a stored 0
		// also reads as not started.
		return getStartedRound(context) > 0;
	}

	public static int getStartedRound(Context context) {
		SharedPreferences prefs = getSharedPrefs(context);
		return prefs.getInt(PREF_GAME_STARTED, -1);
	}

	public static boolean shouldClearUndoOnMagnet() {
        return clearUndoOnMagnet;
    }

	/**
	 * Example: 90000 ms elapsed returns 180000; 240000 returns 120000; exactly 300000 is not under
	 * 5 minutes and returns 60000.
	 */
	public static int getTimerMils(long elapsedMs) {
		Logger.d("elapsed " + elapsedMs);

		if (elapsedMs < TimeUnit.MINUTES.toMillis(2)) {
			return lessThan2MinutesPlayed;
		} else if (elapsedMs < TimeUnit.MINUTES.toMillis(5)) {
			return lessThan5MinutesPlayed;
		} else {
			return moreThan5MinutesPlayed;
		}
	}

	public static int getOpStuckAheadTimerMils() { return opStuckAheadTimerMils; }

	public static int getOpStuckBehindTimerMils() { return opStuckBehindTimerMils; }

	public static int getNewGameTimerMils() { return newGameTimerMils; }

	/** Number of deck passes after which a new game is hinted */
	public static int getMinDeckPasses() { return minDeckPasses; }

	public static boolean shouldClearUndoOnMagic() { return clearUndoOnMagic; }

	public static int getMaxDeckPassesHint() { return maxDeckPassesHint; }

	public static int getTapTimeout(int base) {
		// Multiplies by 1.5 and truncates toward zero: base 300 gives 450, base 101 gives 151
		// (from 151.5).
		return (int)(base * multiplierTapTimeout);
	}
}
