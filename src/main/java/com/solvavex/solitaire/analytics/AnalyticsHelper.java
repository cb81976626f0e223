/*
 * One AnalyticsHelper must be constructed before any event is logged, because it supplies the
 * application context that the static logEvent needs. Each new instance replaces the stored
 * context. Every get…Params method returns a new HashMap of string values for a caller to pass to
 * logEvent. logEvent copies that map into a Firebase bundle and, unless told otherwise, forwards
 * the same map to TwiggyHelper. The appStarted flag lives per instance: callers set it and
 * onDestroy clears it.
 */
package com.solvavex.solitaire.analytics;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solvavex.android.util.Utils;
import com.solvavex.solitaire.helpers.StatsHelper;
import com.solvavex.solitaire.models.MagicStoreItem;
import com.solvavex.solitaire.sales.cdn.SaleInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.Logger;

/**
 * Logs the app's events to Firebase Analytics and its caught exceptions to Crashlytics, and
 * builds the parameter maps of those events.
 */
public class AnalyticsHelper {

    /**
     * Static so the static logEvent can reach it; it holds the application context rather than the
     * one passed in, so this field keeps no Activity alive.
     */
    private static Context sContext;

    /**
     * False on a new instance and after onDestroy; only setAppStarted makes it true.
     */
    private boolean appStarted = false;

    public AnalyticsHelper(Context context) {
        sContext = context.getApplicationContext();
    }

    public void setAppStarted(boolean appStarted) {
        this.appStarted = appStarted;
    }

    public boolean hasAppStarted() {
        return appStarted;
    }

    public void onDestroy() {
        appStarted = false;
    }

    public static void logCrashlyticsException(Throwable e) {
        // The short form always writes the stack trace to the log before recording.
        logCrashlyticsException(e, true);
    }

    /**
     * Records the exception as a non-fatal in Crashlytics; printStackTrace also writes it to the log.
     */
    public static void logCrashlyticsException(Throwable e, boolean printStackTrace) {
        // A null throwable records nothing and logs nothing.
        if (e == null) {
            return;
        }
        if (printStackTrace) {
            Logger.e(e);
        }
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public static void logEvent(String event, Map<String, String> params) {
        // The short form always forwards the event to TwiggyHelper as well.
        logEvent(event, params, true);
    }

    /**
     * Logs the event to Firebase Analytics; trackGameAction also sends it as a TwiggyHelper game
     * action (callers that track the event themselves pass false).
     */
    public static void logEvent(String event, Map<String, String> params, boolean trackGameAction) {
        Bundle bundle = new Bundle();
        // A null map logs the event with an empty bundle; every value goes in as a string.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        // sContext is set only by the constructor, so this needs an AnalyticsHelper built earlier.
        FirebaseAnalytics.getInstance(sContext).logEvent(event, bundle);
        if (trackGameAction) {
            // TwiggyHelper gets the caller's map itself, null included, not the bundle.
            TwiggyHelper.TrackGameActionEvent(event, params);
        }
    }

    public static Map<String, String> getAppStartParams(Context context) {
        Map<String, String> params = new HashMap<String, String>();
        // os_version is the SDK level as text, such as "30" for level 30; device joins
        // manufacturer and model with one space.
        params.put("app_version", Utils.getAppVersionName(context));
        params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        params.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        // Locale.toString gives forms like "en_US".
        params.put("locale", Locale.getDefault().toString());
        params.put("first_run", String.valueOf(StatsHelper.isFirstRun(context)));
        return params;
    }

    /**
     * Each builder makes a fresh map, so a caller may add keys to it before logging.
     */
    public static Map<String, String> getRoundParams(int round) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("round", String.valueOf(round));
        return params;
    }

    public static Map<String, String> getNotificationParam(String notification) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("notification", notification);
        return params;
    }

    public static Map<String, String> getMagicClaimedParams(int quantity) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("quantity", String.valueOf(quantity));
        return params;
    }

    public static Map<String, String> getMagicPurchaseParams(MagicStoreItem item) {
        Map<String, String> params = new HashMap<String, String>();
        // A null item gives an empty map, so the event is logged without purchase details.
        if (item != null) {
            params.put("sku", item.getId());
            params.put("quantity", String.valueOf(item.getQuantity()));
            params.put("price", String.valueOf(item.getPriceValue()));
            params.put("currency", item.getCurrency());
        }
        return params;
    }

    public static Map<String, String> getMagicStoreNavigationParam(boolean open, int availableMagic,
                                                                   boolean inGameMagicStore, boolean inGameMagicAiStuck) {
        Map<String, String> params = new HashMap<String, String>();
        // Booleans arrive as "true" or "false"; action is "open" or "close".
        params.put("action", open ? "open" : "close");
        params.put("magic", String.valueOf(availableMagic));
        params.put("in_game", String.valueOf(inGameMagicStore));
        params.put("ai_stuck", String.valueOf(inGameMagicAiStuck));
        return params;
    }

    public static Map<String, String> getSaleParams(boolean buy, SaleInfo saleInfo) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", buy ? "buy" : "close");
        // Without a SaleInfo only the action is sent.
        if (saleInfo != null) {
            params.put("sku", saleInfo.getSku());
            params.put("sale_id", String.valueOf(saleInfo.getId()));
        }
        return params;
    }

    public static Map<String, String> getSharingParams(int round, boolean win, String label) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("round", String.valueOf(round));
        params.put("win", String.valueOf(win));
        // String arguments go in unchanged, null included, since HashMap accepts null values.
        params.put("label", label);
        return params;
    }

    public static Map<String, String> getTimeChange(boolean tourneyWaitOver15Minutes) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("tourney_wait_over_15_min", String.valueOf(tourneyWaitOver15Minutes));
        return params;
    }

    public static Map<String, String> getTutorialParamsOnPageClosed(boolean firstRun, int page, long timeMs) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("first_run", String.valueOf(firstRun));
        params.put("page", String.valueOf(page));
        // toSeconds truncates: 1999 ms is sent as "1", 500 ms as "0".
        params.put("time_sec", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(timeMs)));
        return params;
    }

    public static Map<String, String> getVideoFinished(String placement, boolean fullyWatched) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("placement", placement);
        params.put("fully_watched", String.valueOf(fullyWatched));
        return params;
    }

    public static Map<String, String> getNoCooldownOptionsParams(String skipSource, boolean success) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("source", skipSource);
        params.put("success", String.valueOf(success));
        return params;
    }
}
