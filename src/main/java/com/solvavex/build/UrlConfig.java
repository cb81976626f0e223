/*
 * Maps each named service endpoint to a pair of base URLs, a live one and a dev one, plus a build
 * flavor that defaults to Release. Callers read an endpoint through get, which returns the live
 * URL unless the solitaire.server system property sends it to another host over plain HTTP,
 * keeping the path and query.
 */
package com.solvavex.build;

public enum UrlConfig {
    CDN_CONFIG("https://cdn-mobile.gamehost.example/mobile/control/android/", "https://qa.gamehost.example/control/android/"),
    CDN_SALES("https://cdn-mobile.gamehost.example/mobile/sales/android/", "https://qa.gamehost.example/sales/android/"),
    CDN_AVATAR("https://cdn-mobile.gamehost.example/mobile/avatars/android/", "https://qa.gamehost.example/avatars/android/"),
    CDN_WT_ARCHIVE("https://cdn-web.gamehost.example/release-1/static/images/mobile/worldtour/", "https://cdn-web.gamehost.example/release-1/static/images/mobile/worldtour/"),
    CDN_WT_ARCHIVE_QA("https://qa.gamehost.example/static/images/mobile/worldtour/", "https://qa.gamehost.example/static/images/mobile/worldtour/"),
    CDN_SHUFFLE("https://cdn-mobile.gamehost.example/mobile/shuffle/android/", "https://qa.gamehost.example/shuffle/android/"),
    GAME_API("https://api.gamehost.example/", "https://api.gamehost.example/"),
    GAME_API_QA("https://qa.gamehost.example/", "https://qa.gamehost.example/"),
    OG_STORY_FLOW("https://api.gamehost.example/og-story-version/", "https://qa.gamehost.example/og-story-version/"),
    ANALYTICS("https://api.gamehost.example/tracking-sa-android.json", "https://qa.gamehost.example/tracking-sa-android.json"),
    DECK("https://api.gamehost.example/api/v2/MobileDeck", "https://api.gamehost.example/api/v2/MobileDeck"),
    EVENT("https://api.gamehost.example/api/v2/MobileEvent", "https://api.gamehost.example/api/v2/MobileEvent"),
    UPDATE("https://api.gamehost.example/api/v2/MobileUpdate", "https://api.gamehost.example/api/v2/MobileUpdate"),
    DECK_QA("https://qa.gamehost.example/api/v2/MobileDeck", "https://qa.gamehost.example/api/v2/MobileDeck"),
    EVENT_QA("https://qa.gamehost.example/api/v2/MobileEvent", "https://qa.gamehost.example/api/v2/MobileEvent"),
    UPDATE_QA("https://qa.gamehost.example/api/v2/MobileUpdate", "https://qa.gamehost.example/api/v2/MobileUpdate"),
    PLAY_STORE_DETAILS("https://play.google.com/store/apps/details?id=", "https://play.google.com/store/apps/details?id="),
    UPLOAD_PREFS("https://api.gamehost.example/api/v2/MobilePrefsUpload", "https://qa.gamehost.example/api/v2/MobilePrefsUpload", Version.Debug);

    /**
     * This is the only URL that get reads; get never returns the dev value.
     */
    String live;
    String dev;
    /**
     * The field initializer runs before either constructor body, so only the three-argument
     * constructor replaces Release, and UPLOAD_PREFS is the only Debug entry.
     */
    Version version = Version.Release;

    enum Version {
        Release, Debug;

        /**
         * Enum constants are singletons, so this is true only for Debug.
         */
        public boolean isDebug() {
            return equals(Debug);
        }
    }

    UrlConfig(String live, String dev) {
        this.live = live;
        this.dev = dev;
    }

    UrlConfig(String live, String dev, Version version) {
        this.live = live;
        this.dev = dev;
        this.version = version;
    }

    /**
     * Returns the live URL of this endpoint, or, when the system property solitaire.server
     * (host:port) is set, http://host:port plus the live URL's path and query.
     */
    public String get() {
        version.isDebug();
        String server = System.getProperty("solitaire.server");
        // An empty property counts as unset, so the live URL is returned unchanged.
        if (server != null && !server.isEmpty()) {
            // URI.create throws IllegalArgumentException for a malformed string, so every live
            // value must be a valid URI whenever the property is set.
            java.net.URI uri = java.net.URI.create(this.live);
            return "http://" + server + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        }
        return this.live;
    }
}
