package com.solvavex.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Ids that name this device to the game's servers. None of them blocks, so they may be read on
 * the main thread.
 */
public class IDManager {

    private static final String PREFS_NAME = "id_manager";
    private static final String PREF_INSTALLATION_ID = "installation_id";

    public enum Strategy {
        /**
         * The system's Android id; null where the system gives none.
         */
        ANDROID_ID,
        /**
         * A random id made on first use and kept for the life of the install.
         */
        INSTALLATION,
        /**
         * The Android id, or the installation id where there is none.
         */
        FALLBACK
    }

    private final Context context;

    public IDManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public String getUniqueDeviceID(Strategy strategy) {
        switch (strategy) {
            case ANDROID_ID:
                return getAndroidId(context);
            case INSTALLATION:
                return getInstallationId(context);
            case FALLBACK:
            default:
                return getDeviceId(context);
        }
    }

    /**
     * The id the FALLBACK strategy gives.
     */
    public static String getDeviceId(Context context) {
        String id = getAndroidId(context);
        if (TextUtils.isEmpty(id)) {
            id = getInstallationId(context);
        }
        return id;
    }

    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static synchronized String getInstallationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_INSTALLATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_INSTALLATION_ID, id).commit();
        }
        return id;
    }
}
