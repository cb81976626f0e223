// Stand-in for Play services' GooglePlayServicesUtil (play-services-base): Play services count as
// present, since their stand-ins (Play Games, GCM, advertising id) are. The real ConnectionResult
// and GooglePlayServicesUtilLight come from play-services-basement, on the class path.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return GooglePlayServicesUtilLight.isUserRecoverableError(errorCode);
    }
}
