// Stand-in for the Facebook SDK's FacebookSdk: holds the app id and client token it is given;
// connects to nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile String applicationId;
    private static volatile String clientToken;
    private static volatile boolean legacyTokenUpgradeSupported;
    private static volatile boolean initialized;

    private FacebookSdk() {
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void setClientToken(String token) {
        clientToken = token;
    }

    public static void setLegacyTokenUpgradeSupported(boolean supported) {
        legacyTokenUpgradeSupported = supported;
    }

    public static void sdkInitialize(Context context) {
        initialized = true;
    }
}
