// Stand-in for the Facebook SDK's bolts AppLinks: reads the App Link data that an intent carries.
package com.facebook.bolts;

import android.content.Intent;
import android.os.Bundle;

public final class AppLinks {
    /** The intent extra in which an App Link brings its data. */
    public static final String KEY_NAME_APPLINK_DATA = "al_applink_data";

    private AppLinks() {
    }

    /** The App Link data of the intent, or null when it came from no App Link. */
    public static Bundle getAppLinkData(Intent intent) {
        return intent == null ? null : intent.getBundleExtra(KEY_NAME_APPLINK_DATA);
    }
}
