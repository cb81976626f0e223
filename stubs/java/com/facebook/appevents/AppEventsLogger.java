// Stand-in for the Facebook SDK's AppEventsLogger: keeps the app events (app activations,
// purchases) in memory and sends nothing.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

/**
 * Each event is a Bundle with "_eventName" and its parameters, as the SDK would queue it.
 */
public class AppEventsLogger {
    private static final int KEEP = 1000;
    private static final List<Bundle> events = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Application application) {
        activateApp(application, FacebookSdk.getApplicationId());
    }

    public static void activateApp(Application application, String applicationId) {
        Bundle event = new Bundle();
        event.putString("_eventName", "fb_mobile_activate_app");
        event.putString("app_id", applicationId);
        keep(event);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        if (purchaseAmount == null || currency == null) {
            throw new IllegalArgumentException("purchaseAmount and currency cannot be null");
        }
        Bundle event = new Bundle();
        event.putString("_eventName", "fb_mobile_purchase");
        event.putDouble("_valueToSum", purchaseAmount.doubleValue());
        event.putString("fb_currency", currency.getCurrencyCode());
        keep(event);
    }

    /** Stand-in only, for tests: the events so far, oldest first. */
    public static List<Bundle> getLoggedEvents() {
        synchronized (events) {
            return Collections.unmodifiableList(new ArrayList<>(events));
        }
    }

    /** Stand-in only, for tests: forgets the events so far. */
    public static void clearLoggedEvents() {
        synchronized (events) {
            events.clear();
        }
    }

    private static void keep(Bundle event) {
        synchronized (events) {
            if (events.size() == KEEP) {
                events.remove(0);
            }
            events.add(event);
        }
    }
}
