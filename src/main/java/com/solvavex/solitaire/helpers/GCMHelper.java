/*
 * Handles push messaging through Google Cloud Messaging in two ways: it turns an incoming message
 * bundle into a user-facing notification, and it obtains and caches this install's registration
 * ID. getNotificationMessage is static and reads only the bundle and string resources. init checks
 * for Play Services and reads the cached ID from the private "gcm" preferences. When no usable ID
 * is found, init starts a background registration. A cached ID counts only while the versionCode
 * stored with it equals the running app's, and the gcm and regid fields are shared between init on
 * the calling thread and the registration task on a worker thread.
 */
package com.solvavex.solitaire.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.solvavex.android.util.Utils;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.receivers.BaseBroadcastReceiver;

import net.zenvevik.android.utils.Logger;

public class GCMHelper {

    private static final String FILE_NAME = "gcm";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Sender ID passed to gcm.register when registering this install.
     */
    private String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private GoogleCloudMessaging gcm;
    /**
     * Holds the ID read by init; the worker thread overwrites it after a successful register.
     */
    private String regid;

    /**
     * Builds the notification for an incoming message bundle, with a null message when the bundle
     * has no push_type, has an unrecognized value, or names a type that shows nothing.
     */
    public static UserNotification getNotificationMessage(Context context, Bundle bundle) {
        String message = null;
        // gcmDebug remains the ID whenever no case below assigns one, and that is what
        // UserNotification.isDebug checks for.
        BaseBroadcastReceiver.NotificationId notificationId = BaseBroadcastReceiver.NotificationId.gcmDebug;
        if (bundle.containsKey(Keys.push_type.name())) {
            try {
                PushType pushType = PushType.valueOf(bundle.getString(Keys.push_type.name()));
                // silent and update have no case, so they keep a null message and the gcmDebug ID.
                switch (pushType) {
                    case leaderboard_pass:
                        if (bundle.containsKey(Keys.message_id.name())) {
                            // An unknown message_id throws before notificationId is set, so the
                            // catch below leaves both the null message and gcmDebug in place.
                            MessageId messageId = MessageId.valueOf(bundle.getString(Keys.message_id.name()));
                            message = context.getResources().getString(messageId.getResId());
                        } else {
                            // A leaderboard_pass push without a message_id falls back to the
                            // anonymous text.
                            message = context.getResources().getString(MessageId.anonymous.getResId());
                        }
                        notificationId = BaseBroadcastReceiver.NotificationId.leaderboardPass;
                        break;
                    case invite_friend:
                        message = context.getResources().getString(R.string.notification_invite_friend);
                        notificationId = BaseBroadcastReceiver.NotificationId.inviteFriend;
                        break;
                }
            } catch (IllegalArgumentException e) {
                AnalyticsHelper.logCrashlyticsException(e);
            }
        }

        return new UserNotification(message, notificationId);
    }

    /**
     * Initialize Notifications
     */
    public void init(Context context) {
        if (Utils.checkPlayServices(context)) {
            gcm = GoogleCloudMessaging.getInstance(context);
            regid = getRegistrationId(context);

            // Empty covers both an ID that was never stored and one invalidated by an app update,
            // so either case triggers a fresh registration.
            if (TextUtils.isEmpty(regid)) {
                registerInBackground(context);
            }
        } else {
            Logger.d("No valid Google Play Services APK found.");
        }
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p/>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    public String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Logger.d("Registration not found.");
            return "";
        }
        // Check if app was updated; if so, the stored registration ID is not used.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Logger.d("App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Provides Shared Preferences for the GCM
     *
     * @return Application's Preferences
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // storeRegistrationId writes to the same file that getRegistrationId reads, and
        // MODE_PRIVATE limits it to this app.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gets the current app version
     *
     * @return Current app version
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Rethrown unchecked, so it propagates out of init through getRegistrationId; inside
            // the registration task, the catch there absorbs it.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p/>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground(final Context context) {
        // doInBackground runs on a worker thread because gcm.register makes a blocking network
        // call; the task has no onPostExecute, so results reach the rest of the code only through
        // regid and the preferences.
        new AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(SENDER_ID);
                    Logger.d("Device registered");
                    // The steps run in order and any exception skips the rest, so a failed
                    // register stores nothing and the next init registers again.
                    sendRegistrationIdToBackend(regid);
                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid);
                } catch (Exception ex) {
                    ex.getMessage();
                    AnalyticsHelper.logCrashlyticsException(ex);
                }
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Only logs; the registration ID is not sent anywhere.
     */
    private void sendRegistrationIdToBackend(String regId) {
        // TODO: Send token to the backend
        Logger.d("Sending registration id to backend");
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Logger.d("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        // Saving versionCode beside the ID is what lets getRegistrationId discard the ID after an
        // app update.
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // apply updates the in-memory preferences at once and writes them to disk asynchronously.
        editor.apply();
    }

    /**
     * Result of getNotificationMessage: the text to show, possibly null, and the ID telling which
     * kind of notification it is.
     */
    public static class UserNotification {
        String message;
        BaseBroadcastReceiver.NotificationId notificationId;

        public UserNotification(String message, BaseBroadcastReceiver.NotificationId notificationId) {
            this.message = message;
            this.notificationId = notificationId;
        }

        public String getMessage() {
            return message;
        }

        /**
         * False for pushes that show nothing, such as silent or update.
         */
        public boolean hasMessage() {
            return message != null;
        }

        public boolean isDebug() {
            return notificationId == BaseBroadcastReceiver.NotificationId.gcmDebug;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public BaseBroadcastReceiver.NotificationId getNotificationId() {
            return notificationId;
        }

        public void setNotificationId(BaseBroadcastReceiver.NotificationId notificationId) {
            this.notificationId = notificationId;
        }
    }

    /**
     * Constant names must match the push_type string exactly, since getNotificationMessage looks
     * them up with valueOf.
     */
    public enum PushType {
        silent, leaderboard_pass, update, invite_friend
    }

    /**
     * Each constant carries the string resource shown for a leaderboard_pass push, and incoming
     * message_id values are matched by constant name.
     */
    public enum MessageId {
        anonymous(R.string.notification_passed_by_someone),
        friend(R.string.notification_passed_by_friend);

        int resId;

        MessageId(int resId) {
            this.resId = resId;
        }

        public int getResId() {
            return resId;
        }
    }

    public enum Keys {
        push_type,
        message_id,
        name
    }
}
