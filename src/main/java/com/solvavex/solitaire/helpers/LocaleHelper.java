/*
 * Tells whether the device's configured language contains the given code; an empty language or
 * argument gives false.
 */
package com.solvavex.solitaire.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

public class LocaleHelper {

    public static boolean isLocale(Context context, String locale) {

        Configuration config = context.getResources().getConfiguration();
        String languageSet = config.locale.getLanguage();
        if (TextUtils.isEmpty(languageSet))
            return false;
        if (TextUtils.isEmpty(locale))
            return false;

        // Substring test, so "e" matches "en".
        return languageSet.contains(locale);
    }

}
