// Stand-in for the UMP SDK's UserMessagingPlatform: no consent form or privacy options form is
// required here, so none is shown; the callbacks say so on the main thread.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    /** Error code of a privacy options form asked for while none is required. */
    private static final int NOT_REQUIRED = 1;

    private static final ConsentInformation consentInformation = new ConsentInformation();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    /** Consent is not required, so the form is not shown: dismissed with no error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        final ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormDismissed(null);
            }
        });
    }

    /** Privacy options are not required, so there is no form to show: dismissed with that error. */
    public static void showPrivacyOptionsForm(Activity activity,
                                              final ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormDismissed(new FormError(NOT_REQUIRED, "Privacy options form is not required."));
            }
        });
    }
}
