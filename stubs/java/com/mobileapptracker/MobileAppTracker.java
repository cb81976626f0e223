// Stand-in for Tune's MobileAppTracker: keeps the measured sessions and events, and the ids it is
// given, in memory; sends nothing.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobileAppTracker {
    private static final int KEEP = 1000;

    private static MobileAppTracker instance;

    private final String advertiserId;
    private final List<MATEvent> events = new ArrayList<>();
    private boolean existingUser;
    private String googleAdvertisingId;
    private boolean limitAdTracking;
    private String androidId;
    private String deviceId;
    private String referrer;

    private MobileAppTracker(String advertiserId) {
        this.advertiserId = advertiserId;
    }

    /** The tracker of the app; later calls answer the same one. */
    public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        if (instance == null) {
            instance = new MobileAppTracker(advertiserId);
        }
        return instance;
    }

    public synchronized void setExistingUser(boolean existingUser) {
        this.existingUser = existingUser;
    }

    public synchronized void setGoogleAdvertisingId(String adId, boolean isLimitAdTrackingEnabled) {
        this.googleAdvertisingId = adId;
        this.limitAdTracking = isLimitAdTrackingEnabled;
    }

    public synchronized void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public synchronized void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /** Notes which app, if any, opened the activity. */
    public synchronized void setReferralSources(Activity activity) {
        this.referrer = activity.getCallingPackage();
    }

    public void measureSession() {
        measureEvent(new MATEvent("session"));
    }

    public void measureEvent(String eventName) {
        measureEvent(new MATEvent(eventName));
    }

    public synchronized void measureEvent(MATEvent event) {
        if (events.size() == KEEP) {
            events.remove(0);
        }
        events.add(event);
    }

    /** Stand-in only, for tests: the sessions and events measured so far, oldest first. */
    public synchronized List<MATEvent> getMeasuredEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }
}
