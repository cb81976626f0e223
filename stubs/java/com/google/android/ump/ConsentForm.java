// Stand-in for the UMP SDK's ConsentForm: only its dismissal callback type. No form is ever
// needed locally, so none is shown.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** The error is null when the form was shown or was not required. */
        void onConsentFormDismissed(FormError formError);
    }
}
