/*
 * Static accessors over one private "stats" preferences file, which record app launch times, the
 * first-launch version code, terms and rating state, and the last exit time. setAppLaunch keeps
 * the first-launch time once set and overwrites the last-launch time. shouldShowFeedbackFlow and
 * shouldShowRateDialog share a single countdown key, so each call to either one advances the same
 * counter. Most writes use commit, but the countdown, the prompt timestamp and the exit time use
 * apply.
 */
package com.solvavex.solitaire.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvavex.android.util.TimeUtil;

import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.PlatformUtils;

public class StatsHelper {
    private static final String PREFS_STATS = "stats";
    private static final String PREF_FIRST_LAUNCHED_VERSION = "last_launch_version";
    private static final String PREF_IS_SHOWN_TERMS = "is_shown_terms_to_player";
    private static final String PREF_LAST_RATE_PROMPT = "last_rate_prompt";
    private static final String PREF_NEXT_RATE_PROMPT = "next_rate_prompt";
    private static final String PREF_LAST_EXIT_TS = "last_exit_ts";
    private static final String PREF_APP_RATED = "app_rated";

    private static final String PREF_MILIS_FIRST_APP_LAUNCH = "first_app_launch_milis_sales";
    private static final String PREF_MILIS_LAST_APP_LAUNCH = "last_app_launch_milis_sales";

    private static final long RATE_COOLDOWN_MS = TimeUnit.DAYS.toMillis(1L);

    /**
     * -1 means either a null context or a first launch never recorded. Callers below test for it.
     */
    public static long getPrefMilisFirstAppLaunch(Context context) {
        if (context == null)
            return -1;
        return getSharedPrefs(context).getLong(PREF_MILIS_FIRST_APP_LAUNCH, -1);
    }

    /**
     * An unrecorded install yields 0 rather than a negative time.
     */
    public static long getAppInstallUtcTimeSeconds(Context context) {
        long milis = getPrefMilisFirstAppLaunch(context);
        if (milis < 0)
            return 0;
        return TimeUtil.msToSeconds(milis);
    }


    public static void setPrefMiliFirstAppLaunch(long milis, Context context) {
        if (context == null)
            return;
        getSharedPrefs(context).edit().putLong(PREF_MILIS_FIRST_APP_LAUNCH, milis).commit();
    }

    private static void setPrefMiliLastAppLaunch(long milis, Context context) {
        if (context == null)
            return;
        getSharedPrefs(context).edit().putLong(PREF_MILIS_LAST_APP_LAUNCH, milis).commit();
    }

    public static long getPrefMilisLastAppLaunch(Context context) {
        if (context == null)
            return -1;
        return getSharedPrefs(context).getLong(PREF_MILIS_LAST_APP_LAUNCH, -1);
    }

    /**
     * The first-launch time is written only while the stored value is still the -1 default. The
     * last-launch time is overwritten on every call.
     */
    public static void setAppLaunch(long milis, Context context) {
        if (context == null)
            return;
        getSharedPrefs(context);

        if (getPrefMilisFirstAppLaunch(context) < 0) {
            setPrefMiliFirstAppLaunch(milis, context);
        }
        setPrefMiliLastAppLaunch(milis, context);
    }

    /**
     * Computes the current time minus the stored first-launch value, both in milliseconds, and
     * floors the result at 0. When nothing is stored, the -1 default makes the result the current
     * time plus one.
     */
    public static long getSecondsSinceInstall(Context context) {
        long firstLaunch = getPrefMilisFirstAppLaunch(context);
        long result = System.currentTimeMillis() - firstLaunch;
        return result < 0 ? 0 : result;
    }

    private static SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences(PREFS_STATS, 0);
    }

    /**
     * A version code of 0 is the default, so this stays true until setFirstLaunchVersion or
     * setWorldTourTutorialSeen stores a code.
     */
    public static boolean isFirstRun(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_STATS, 0);
        return prefs.getInt(PREF_FIRST_LAUNCHED_VERSION, 0) == 0;
    }

    public static void setFirstLaunchVersion(Context context) {
        final int currentVersion = PlatformUtils.getApplicationVersionCode(context);
        context.getSharedPreferences(PREFS_STATS, 0).edit().putInt(PREF_FIRST_LAUNCHED_VERSION, currentVersion).commit();
    }

    public static boolean isTermsShownToPlayer(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_STATS, 0);
        return prefs.getBoolean(PREF_IS_SHOWN_TERMS, false);
    }

    public static void setTermsShownToPlayer(Context context) {
        context.getSharedPreferences(PREFS_STATS, 0).edit().putBoolean(PREF_IS_SHOWN_TERMS, true).commit();
    }

    /**
     * Reads the same key as isFirstRun, so both checks flip together, whichever setter writes it.
     */
    public static boolean isWorldTourFirstRun(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_STATS, 0);
        return prefs.getInt(PREF_FIRST_LAUNCHED_VERSION, 0) == 0;
    }

    public static void setWorldTourTutorialSeen(Context context) {
        final int currentVersion = PlatformUtils.getApplicationVersionCode(context);
        context.getSharedPreferences(PREFS_STATS, 0).edit().putInt(PREF_FIRST_LAUNCHED_VERSION, currentVersion).commit();
    }

    public static int getFirstLaunchVersionCode(Context context) {
        return context.getSharedPreferences(PREFS_STATS, 0).getInt(PREF_FIRST_LAUNCHED_VERSION, 0);
    }

    /**
     * The countdown is decremented on each call. At zero, a prompt within the last day parks it at
     * 0 so the next call tries again, otherwise it resets to 5 and the prompt is shown and
     * timestamped. Example: the default 1 becomes 0, the 0 timestamp is far in the past, so r
     * becomes 5 and it shows. The next four calls store 4, 3, 2 and 1 without showing.
     */
    public static boolean shouldShowFeedbackFlow(Context ctx) {
        if (!canShowFeedbackFlow(ctx)) {
            return false;
        } else {
            boolean isRatedRecently = System.currentTimeMillis() - getSharedPrefs(ctx).getLong(PREF_LAST_RATE_PROMPT, 0L) < RATE_COOLDOWN_MS;
            int r = getSharedPrefs(ctx).getInt(PREF_NEXT_RATE_PROMPT, 1);
            --r;
            if (r <= 0) {
                if (isRatedRecently) {
                    r = 0;
                } else {
                    r = 5;
                }
            }
            getSharedPrefs(ctx).edit().putInt(PREF_NEXT_RATE_PROMPT, r).apply();
            boolean shouldShow = r == 5;
            if (shouldShow) {
                getSharedPrefs(ctx).edit().putLong(PREF_LAST_RATE_PROMPT, System.currentTimeMillis()).apply();
            }
            return shouldShow;
        }
    }

    /**
     * Uses the same countdown as shouldShowFeedbackFlow but has no one-day cooldown, so with the
     * default value the first call shows and then every fifth call does.
     */
    public static boolean shouldShowRateDialog(Context ctx) {
        if (ctx == null) {
            return false;
        } else {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_STATS, 0);
            if (prefs.getBoolean(PREF_APP_RATED, false)) {
                return false;
            } else {
                int r = prefs.getInt(PREF_NEXT_RATE_PROMPT, 1);
                --r;
                if (r <= 0) {
                    r = 5;
                }

                prefs.edit().putInt(PREF_NEXT_RATE_PROMPT, r).apply();
                boolean shouldShow = r == 5;
                return shouldShow;
            }
        }
    }

    public static void setAppRated(Context ctx, boolean isRated) {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_STATS, 0);
        prefs.edit().putBoolean(PREF_APP_RATED, isRated).commit();
    }

    public static boolean canShowFeedbackFlow(Context ctx) {
        if (ctx == null) {
            return false;
        } else {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_STATS, 0);
            return !prefs.getBoolean(PREF_APP_RATED, false);
        }
    }

    public static long getLastPlayTs(Context ctx) {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_STATS, 0);
        return prefs.getLong(PREF_LAST_EXIT_TS, 0L);
    }

    /**
     * With no saved exit time the stored 0 is used, so the gap from the epoch is compared with dt.
     */
    public static boolean hasPlayedIn(Context ctx, long dt) {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_STATS, 0);
        long exitTs = prefs.getLong(PREF_LAST_EXIT_TS, 0L);
        return System.currentTimeMillis() - exitTs < dt;
    }

    public static void saveLastPlayTime(Context ctx) {
        ctx.getSharedPreferences(PREFS_STATS, 0).edit().putLong(PREF_LAST_EXIT_TS, System.currentTimeMillis()).apply();
    }

}
