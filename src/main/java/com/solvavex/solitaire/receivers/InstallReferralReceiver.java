/*
 * Handles the install-referrer broadcast. First, passIntent forwards the same intent to every
 * receiver class named in this receiver's manifest meta-data. Then, for the referrer action,
 * onReceive URL-decodes the referrer and stores the utm_source and utm_campaign values in the
 * referralReceiver preferences file. Finally it reports the decoded string, with those values,
 * through TwiggyHelper.
 */
package com.solvavex.solitaire.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.TwiggyHelper;
import com.solvavex.solitaire.helpers.persistence.SharedPreferencesHelper;

import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Map;

import net.zenvevik.android.utils.Logger;

public class InstallReferralReceiver extends BaseBroadcastReceiver {

    /**
     * Name of the preferences file that the anonymous helper in onReceive returns from getFile.
     */
    public static final String FILE_NAME = "referralReceiver";
    /**
     * This is the key used for getting a source associated with this campaign, if it exists.
     */
    public static final String PREF_UTM_SOURCE = "utm_source";

    /**
     * This is the key used for getting a name associated with this campaign, if it exists.
     */
    public static final String PREF_UTM_CAMPAIGN = "utm_campaign";
    /**
     * Recreated at the start of every onReceive, before any use.
     */
    private SharedPreferencesHelper helper;

    @Override
    public void onReceive(Context context, Intent intent) {
        helper = new SharedPreferencesHelper(context) {
            @Override
            public String getFile() {
                return FILE_NAME;
            }
        };
        passIntent(context, intent);
        String referrer;
        String utm_source = null, utm_campaign = null;

        try {
            // A missing action or missing extras throws here and lands in the catch below, as does
            // a failed decode.
            if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                // Parse the referrer out of the intent
                referrer = intent.getExtras().getString("referrer");

                // The substring test runs on the raw string, before decoding.
                if (!TextUtils.isEmpty(referrer) && (referrer.contains(PREF_UTM_SOURCE) || referrer.contains(PREF_UTM_CAMPAIGN))) {
                    referrer = URLDecoder.decode(referrer, "UTF-8");

                    String[] params = referrer.split("&");

                    for (String param : params) {
                        // Only exact key=value pairs count. "a=b=c" splits into three parts and is
                        // skipped, as is a bare "a".
                        String[] kv = param.split("=");
                        if (kv.length == 2) {
                            String key = kv[0];
                            String value = kv[1];

                            if (key.equals(PREF_UTM_SOURCE)) {
                                utm_source = value;
                                helper.getSharedPrefs().edit().putString(PREF_UTM_SOURCE, utm_source).apply();
                            } else if (key.endsWith(PREF_UTM_CAMPAIGN)) {
                                utm_campaign = String.format("%s:%s", kv[0], value);
                                helper.getSharedPrefs().edit().putString(PREF_UTM_CAMPAIGN, utm_campaign).apply();
                            }
                        }
                    }
                    Map<String, String> eventParams = new Hashtable<>();
                    eventParams.put("referrerString", referrer);
                    // Hashtable rejects null values, so only values that were parsed are added.
                    if (utm_source != null)
                        eventParams.put(PREF_UTM_SOURCE, utm_source);
                    if (utm_campaign != null)
                        eventParams.put(PREF_UTM_CAMPAIGN, utm_campaign);
                    TwiggyHelper.TrackGameActionEvent("receive-install-referrer", eventParams);
                }
            }
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    public void passIntent(Context context, Intent intent) {
        try {
            Logger.d("onReceive action = " + intent.getAction());

            // The meta-data values are receiver class names; the keys serve only to look them up.
            ActivityInfo receiverInfo = context.getPackageManager().getReceiverInfo(new ComponentName(context, InstallReferralReceiver.class), PackageManager.GET_META_DATA);
            Bundle receiverMetaData = receiverInfo.metaData;
            for (String activityClass : receiverMetaData.keySet()) {
                String broadcastReceiverClassName = receiverMetaData.getString(activityClass);
                // Each class needs a public no-argument constructor. The first failure, or a
                // receiver with no meta-data, ends the loop and is only printed, so later entries
                // are not called.
                BroadcastReceiver broadcastReceiver = (BroadcastReceiver) Class.forName(broadcastReceiverClassName).newInstance();
                broadcastReceiver.onReceive(context, intent);
                Logger.d("PASS REFERRER TO...", broadcastReceiverClassName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
