/*
 * Keeps tourney state in the private "tourney" SharedPreferences file. It stores a cooldown end
 * time measured on server time, play and win counters, weekly wins, video and cooldown-skip flags,
 * and first-time-user checks. Several keys switch between a regular and a world-tour variant
 * depending on whether a selected city above 0 is stored, so setSelectedCity changes which values
 * later calls read and write. startTourneyWait and clearWait set and reset the cooldown, and an
 * AlarmManager alarm to TourneyReadyReceiver can be scheduled for when it ends.
 */
package com.solvavex.solitaire.tourney;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.solvavex.android.util.TimeUtil;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.IntegerDimension;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.receivers.BaseBroadcastReceiver;
import com.solvavex.solitaire.receivers.TourneyReadyReceiver;

import java.util.Calendar;

import net.zenvevik.android.utils.Logger;

public class TourneyHelper {
    
    /**
     * Thresholds compared against the stored win counts in isFTUE.
     */
    public static final IntegerDimension MIN_TOURNEYS_WON_FTUE_DURATION = new IntegerDimension(DimensionDef.DimensionId.ftueTourney, DimensionDef.IntegerKey.minTourneysWon);
    public static final IntegerDimension MIN_GAMES_WON_FTUE_DURATION = new IntegerDimension(DimensionDef.DimensionId.ftueGame, DimensionDef.IntegerKey.minGamesWon);
    
    
    private static final String PREF_WT_FTUE = "world_tour_ftue";
    public static final String STARTED_CITY = "wt_started_city";
    private static final String PREF_USER_HAS_WATCHED_VIDEO_WT = "hasWatchedVideoWT";
    private static final String PREF_USER_HAS_WATCHED_VIDEO = "hasWatchedVideo";
    private static final String PREF_SKIP_COOLDOWN_WT = "skipCooldownWT";
    private static final String PREF_SKIP_COOLDOWN = "skipCooldown";
    private static final String PREF_TOURNEY_PLAYED = "tourneys_played";
    private static final String PREF_TOURNEY_WINS = "tourney_wins";
    private static final String PREF_TOURNEY_WON = "tourney_won";
    private static final String PREF_WT_WON = "wt_won";
    private static final String PREF_TOURNEY_STARTED = "tourney_started";
    private static final String PREF_TOURNEY_WIN_WEEK = "tourney_won_week";
    
    
    public static final String GAMES_WON = "games_won";
    public static final String GAMES_PLAYED = "games_played";
    public static final String GAMES_PLAYED_FTUE = "games_played_ftue";
    
    /**
     * 15 minutes in milliseconds, 900000; startTourneyWait and getTourneyWaitTime use this value.
     */
    private static final int TOURNEY_WAIT_MS_DEFAULT = 15 * 60 * 1000;
    
    /**
     * Can be replaced through setTourneyDecorator to change the next-tourney key names.
     */
    TourneyDecorator tourneyDecorator = new TourneyDecorator();
    
    public static final int TOURNEY_WAIT_MS = 15 * 60 * 1000;
    private static final int TOURNEY_WAIT_MS_DEBUG = 20 * 1000;
    public static final String PREFS_TOURNEY = "tourney";
    private Context context;
    
    public TourneyHelper(Context context) {
        this.context = context;
    }
    
    public void setTourneyDecorator(TourneyDecorator tourneyDecorator) {
        // A null argument is ignored and the current decorator is kept.
        if (tourneyDecorator == null) return;
        this.tourneyDecorator = tourneyDecorator;
    }
    
    protected String getNextTourneyPref() {
        // A stored city above 0 selects the world-tour key; the default 0 or a negative value
        // selects the regular one. The three getters below use the same rule.
        return getSelectedCity() > 0 ? tourneyDecorator.getNextWorldTourPref() : tourneyDecorator.getNextTourneyPref();
    }
    
    protected String getWatchedVideoPref() {
        return getSelectedCity() > 0 ? PREF_USER_HAS_WATCHED_VIDEO_WT : PREF_USER_HAS_WATCHED_VIDEO;
    }
    
    protected String getCooldownSkipPref() {
        return getSelectedCity() > 0 ? PREF_SKIP_COOLDOWN_WT : PREF_SKIP_COOLDOWN;
    }
    
    private String getWonPref() {
        return getSelectedCity() > 0 ? PREF_WT_WON : PREF_TOURNEY_WON;
    }
    
    
    protected SharedPreferences getSharedPrefs() {
        return context.getSharedPreferences(PREFS_TOURNEY, Context.MODE_PRIVATE);
    }
    
    public boolean isTourneyAvailable() {
        // False until server time is known. With no stored end time (0), a tourney is available
        // only if the last one counts as won, which defaults to true when nothing is stored.
        // Otherwise it opens once server time passes the end, e.g. an end 600000 ms after the
        // current server time gives false.
        if (!TimeUtil.getNtpTimeUpdated()) return false;
        SharedPreferences prefs = getSharedPrefs();
        long nextTourney = prefs.getLong(getNextTourneyPref(), 0);
        boolean tourneyAvailable = true;
        if (!isTourneyWon() && nextTourney == 0) {
            tourneyAvailable = false;
        } else if (nextTourney >= TimeUtil.getServerTime()) {
            tourneyAvailable = false;
        } 
        return tourneyAvailable;
    }
    
    public void setTourneyWon(boolean isWon) {
        getSharedPrefs().edit().putBoolean(getWonPref(), isWon).commit();
    }
    
    public boolean isTourneyWon() {
        // Defaults to true, so a user with nothing stored counts as having won.
        return getSharedPrefs().getBoolean(getWonPref(), true);
    }
    
    public void startTourneyWait() {
        // Nothing is written without server time; otherwise the end becomes server time plus
        // 900000 ms and the skip flag is cleared.
        if (!TimeUtil.getNtpTimeUpdated()) return;
        getSharedPrefs().edit().putLong(getNextTourneyPref(), TimeUtil.getServerTime() + TOURNEY_WAIT_MS_DEFAULT).commit();
        setCooldownSkip(false);
    }

    public void setTourneyStarted(boolean val) {
        getSharedPrefs().edit().putBoolean(PREF_TOURNEY_STARTED, val).apply();
        setUserHasWatchedVideo(false); //always set video watched to false when game starts
    }
    
    public boolean isTourneyStarted() {
        return getSharedPrefs().getBoolean(PREF_TOURNEY_STARTED, false);
    }
    
    public void clearWait() {
        // Writing 0 means no cooldown; the pending alarm is cancelled and any shown ready
        // notification is removed.
        getSharedPrefs().edit().putLong(getNextTourneyPref(), 0).commit();
        setCooldownSkip(true);
        clearNotification();
        cancelNotification();
    }
    
    public boolean waitingStarted() {
        // Only the stored value is checked, so this stays true after the end time has passed,
        // until clearWait writes 0.
        return getSharedPrefs().getLong(getNextTourneyPref(), 0) > 0;
    }
    
    /**
     * gets time left on cooldown
     */
    public long getTourneyWaitTime() {
        // Without server time it reports the full 15 minutes; otherwise remaining ms clamped at 0,
        // e.g. an end 300000 ms ahead gives 300000.
        if (!TimeUtil.getNtpTimeUpdated()) return TOURNEY_WAIT_MS_DEFAULT;
        long timeDistance = getSharedPrefs().getLong(getNextTourneyPref(), 0) - TimeUtil.getServerTime();
        return Math.max(timeDistance, 0);
    }
    
    /**
     * tourneys user won
     */
    public int getTotalTourneyWins() {
        return getSharedPrefs().getInt(PREF_TOURNEY_WINS, 0);
    }
    
    /**
     * total tourneys user played
     */
    public int getTotalTourneyPlayed() {
        return getSharedPrefs().getInt(PREF_TOURNEY_PLAYED, 0);
    }
    
    public void setTotalTourneyPlayed(int totalPlayed) {
        getSharedPrefs().edit().putInt(PREF_TOURNEY_PLAYED, totalPlayed).commit();
    }
    
    public String getTotalTourneyWinsWeekData() {
        return getSharedPrefs().getString(PREF_TOURNEY_WIN_WEEK, "");
    }
    
    /**
     * stores tourney wins for the current week, restarting the count at 1 when the week changed
     */
    public void incrementWinsPerWeek(int totalWins, int totalWinsWeek) {
        // The week comes from the device calendar and is compared with totalWinsWeek. For example,
        // totalWins 5 with totalWinsWeek 22 stores "5_22" in week 22 but "1_23" in week 23.
        Calendar calendar = Calendar.getInstance();
        int currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        totalWins = totalWinsWeek != currentWeek ? 1 : totalWins;
        String winsPerWeek = String.format("%d_%d", totalWins, currentWeek);
        getSharedPrefs().edit().putString(PREF_TOURNEY_WIN_WEEK, winsPerWeek).apply();
    }
    
    /**
     * tourneys user won
     */
    public void setTotalTourneyWins(int totalWins) {
        getSharedPrefs().edit().putInt(PREF_TOURNEY_WINS, totalWins).commit();
    }
    
    public void setUserHasWatchedVideo(boolean hasWatchedVideo) {
        getSharedPrefs().edit().putBoolean(getWatchedVideoPref(), hasWatchedVideo).commit();
    }
    
    public boolean getUserHasWatchedVideo() {
        return getSharedPrefs().getBoolean(getWatchedVideoPref(), false);
    }
    
    public void setCooldownSkip(boolean cooldownSkip) {
        getSharedPrefs().edit().putBoolean(getCooldownSkipPref(), cooldownSkip).commit();
    }
    
    public boolean getCooldownSkip() {
        return getSharedPrefs().getBoolean(getCooldownSkipPref(), true);
    }
    
    //////////////////////////////////////////////////////////////////////////////////
    // notification
    //////////////////////////////////////////////////////////////////////////////////
    
    private PendingIntent getAlarmPendingIntent() {
        // Request code 0 and the same explicit intent let every call resolve to one PendingIntent,
        // so cancelNotification can cancel the alarm setupNotification set.
        Intent intent = new Intent(context, TourneyReadyReceiver.class);
        
        PendingIntent alarmIntent = null;
        // API 23 and newer get FLAG_IMMUTABLE; older versions use FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }
        
        return alarmIntent;
    }

    public void setupNotification() {
        long waitTimeMs = getTourneyWaitTime();
        if (waitTimeMs < 0) return;
        Logger.i("Setting up notification", waitTimeMs);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The remaining server-time wait is added to the device clock, so a 300000 ms wait fires
        // five minutes from now by device time; a wait of 0 fires at once.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, waitTimeMs + System.currentTimeMillis(), getAlarmPendingIntent());
    }
    
    public void cancelNotification() {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getAlarmPendingIntent());
    }

    public void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the tourneyReady id so the ready notification posted under that id is removed.
        notificationManager.cancel(BaseBroadcastReceiver.NotificationId.tourneyReady.get());
    }

    public void setGamesWins(int wins) {
        getSharedPrefs().edit().putInt(GAMES_WON, wins).apply();
    }

    public void setGamesPlayed(int gamesPlayed) {
        getSharedPrefs().edit().putInt(GAMES_PLAYED, gamesPlayed).apply();
    }

    public void setGamesPlayed_FTUE(int gamesPlayed) {
        getSharedPrefs().edit().putInt(GAMES_PLAYED_FTUE, gamesPlayed).apply();
    }

    public int getGamesWins() {
        return getSharedPrefs().getInt(GAMES_WON, 0);
    }

    public int getGamesPlayed() {
        return getSharedPrefs().getInt(GAMES_PLAYED, 0);
    }
    
    public int getGamesPlayed_FTUE() {
        return getSharedPrefs().getInt(GAMES_PLAYED_FTUE, 0);
    }
    
    public boolean isFTUE() {
        // Each check runs only when its feature is on, and either count being below its threshold
        // makes the result true; with both features off it is false.
        boolean isFTUE = false;
        
        if(Config.enabled(FeatureDef.FT_FTUE_TOURNEY_WIN_BASED)) {
            isFTUE |= getTotalTourneyWins() < MIN_TOURNEYS_WON_FTUE_DURATION.get();
        }
        
        if(Config.enabled(FeatureDef.FT_FTUE_GAME_WIN_BASED)) {
            isFTUE |= getGamesWins() < MIN_GAMES_WON_FTUE_DURATION.get();
        }
        
        return isFTUE;
    }
    
    public int getTotalTourneyWinsWeek(String totalTourneyWinsWeekData) {
        // Parses the "count_week" string written by incrementWinsPerWeek and returns only the
        // count, e.g. "7_22" gives 7. Empty data, a string not splitting into two parts, or a
        // non-numeric count give -1; the last is also reported through AnalyticsHelper.
        if (TextUtils.isEmpty(totalTourneyWinsWeekData)){
            Logger.d("no wins counted yet");
            return -1;
        }
        Logger.d("wins per week " + totalTourneyWinsWeekData);
        try {
            int winAmount;
            String winInfo[] = totalTourneyWinsWeekData.split("_"); //7_22
            if (winInfo.length != 2) {
                Logger.d("wrong wins per week format");
                return -1;
            }
            winAmount = Integer.parseInt(winInfo[0]);
            return winAmount;
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
            return -1;
        }
    }
    
    public void setSelectedCity(int selectedCity) {
        // A value above 0 switches the keyed getters to their world-tour variants.
        getSharedPrefs().edit().putInt(STARTED_CITY, selectedCity).apply();
    }
    
    public int getSelectedCity() {
        return getSharedPrefs().getInt(STARTED_CITY, 0);
    }
    
    public boolean isWorldTourFtue() {
        // Stored as an int where 0, the default, means still in the world-tour FTUE;
        // setWorldTourFtue(false) writes 1.
        int resumeWT = getSharedPrefs().getInt(PREF_WT_FTUE, 0);
        return resumeWT == 0;
    }
    
    public void setWorldTourFtue(boolean isFTUE) {
        getSharedPrefs().edit().putInt(PREF_WT_FTUE, isFTUE ? 0 : 1).apply();
    }
}
