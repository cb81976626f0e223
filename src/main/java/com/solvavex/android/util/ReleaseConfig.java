/*
 * Fixes the target store in the APP_STORE constant and derives every store query from it; as set
 * to GooglePlay, isPlay is true and getPlatform returns googlePlay.
 */
package com.solvavex.android.util;

public class ReleaseConfig {

    public enum AppStore {
        GooglePlay,
        Amazon
    }

    private static final AppStore APP_STORE = AppStore.GooglePlay;

    public static String getAppStore() {
        return APP_STORE.toString();
    }

    public static boolean isAmazon() {
        return APP_STORE == AppStore.Amazon;
    }

    public static boolean isPlay() {
        return APP_STORE == AppStore.GooglePlay;
    }

    public static String getPlatform() {
        if (isAmazon()) return "amazon";
        if (isPlay()) return "googlePlay";
        return "android";
    }

}
