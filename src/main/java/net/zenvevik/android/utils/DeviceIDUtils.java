package net.zenvevik.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class DeviceIDUtils {

    private static final String PREFS_NAME = "device_id_utils";
    private static final String PREF_SALT = "default_salt";

    /**
     * A random salt made on first use and kept in the app's own preferences, so it stays the same
     * for the life of the install and changes only when the app data is cleared.
     */
    public static synchronized String getDefaultSalt(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String salt = prefs.getString(PREF_SALT, null);
        if (salt == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            salt = sb.toString();
            prefs.edit().putString(PREF_SALT, salt).commit();
        }
        return salt;
    }
}
