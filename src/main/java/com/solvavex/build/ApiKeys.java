/*
 * Holds fixed keys and app ids as constants, and the two Swrve getters choose the Google or Amazon
 * pair by asking ReleaseConfig.isPlay() on each call.
 */
package com.solvavex.build;

import com.solvavex.android.util.ReleaseConfig;

public class ApiKeys {

    private final static String ApiKey_S1 = "YOUR_WEB_API_KEY";

    private final static String ApiKey_S3 = "YOUR_API_KEY_PART_3";


    /**
     * getWebKey returns this one value whatever the store.
     */
    private final static String WEB_API_KEY = "YOUR_WEB_API_KEY";


    public static final int AMAZON_APP_ID_LIVE = 0;
    public static final String AMAZON_API_KEY_LIVE = "YOUR_AMAZON_SWRVE_API_KEY";

    public static final int GOOGLE_APP_ID_LIVE = 0;
    public static final String GOOGLE_API_KEY_LIVE = "YOUR_GOOGLE_SWRVE_API_KEY";

    public static String getWebKey() {
        return WEB_API_KEY;
    }


    public static int getSwrveAppId() {
        // Any build where isPlay() is false gets the Amazon id.
        if (ReleaseConfig.isPlay())
            return GOOGLE_APP_ID_LIVE;
        else
            return AMAZON_APP_ID_LIVE;
    }

    public static String getSwrveApiKey() {
        // This uses the same test as getSwrveAppId, so the key and id always come from one store.
        if (ReleaseConfig.isPlay())
            return GOOGLE_API_KEY_LIVE;
        else
            return AMAZON_API_KEY_LIVE;
    }


}
