/*
 * Reads the Play Store install referrer broadcast and pulls a click id and a request id out of its
 * URL-encoded query string. onReceive does the parsing and saveReferrer writes whichever ids were
 * found to a private SharedPreferences file. Any exception during parsing is logged and dropped.
 */
package com.solvavex.solitaire.helpers.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.URLDecoder;

public class GrowMobileInstallReceiver extends BroadcastReceiver {

    public static final String GROW_MOBILE_INSTALL_RECEIVER = "grow_mobile_install_receiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                String referrer = intent.getExtras().getString("referrer");

                // A substring check on the still-encoded referrer skips unrelated referrers before
                // any decoding or splitting.
                if (referrer != null && !referrer.equals("") && (referrer.contains("click_id") || referrer.contains("_req_id"))) {

                    String[] items = URLDecoder.decode(referrer, "UTF-8").split("&");

                    String transactionId = null;
                    String requestId = null;
                    for (String item : items) {
                        // Only exact key=value pairs count: a value that holds another '=' or has
                        // no value splits to a length other than 2 and is skipped. For
                        // "click_id=abc&net_req_id=42" this gives transactionId "abc" and
                        // requestId "net_req_id:42". A repeated key keeps its last value.
                        String[] keyValue = item.split("=");

                        if (keyValue.length == 2) {
                            if (keyValue[0].equals("click_id")) {
                                transactionId = keyValue[1];
                            } else if (keyValue[0].endsWith("_req_id")) {
                                requestId = String.format("%s:%s", keyValue[0], keyValue[1]);
                            }
                        }
                    }
                    if (transactionId != null || requestId != null) {
                        saveReferrer(context, transactionId, requestId);
                    }
                }
            }
        } catch (Exception e) {
            GrowMobileSDK.GrowMobileLog.e("Error in install receiver: " + e.toString());
        }
    }

    private void saveReferrer(Context context, String id, String originalReferrer) {

        final SharedPreferences.Editor editor = context.getSharedPreferences(GROW_MOBILE_INSTALL_RECEIVER,
                Context.MODE_PRIVATE).edit();

        if (id != null) {
            editor.putString("click_id", id);
        }

        if (originalReferrer != null) {
            // The request id is stored as "key:value" under one fixed key, so its original key
            // prefix is kept in the value.
            editor.putString("partner_req_id", originalReferrer);
        }

        editor.apply();
    }
}
