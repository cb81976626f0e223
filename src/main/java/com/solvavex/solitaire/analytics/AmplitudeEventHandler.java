package com.solvavex.solitaire.analytics;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Revenue;

import org.json.JSONObject;

import java.util.Map;

import net.zenvevik.android.utils.Logger;

/**
 * Passes TwiggyHelper's messages on to Amplitude. The maps are those TwiggyHelper builds:
 * "user_id" and "user_properties" for the user, "event_type" and "event_properties" for an event.
 */
public class AmplitudeEventHandler {

    /**
     * Sets the Amplitude user id and user properties.
     */
    @SuppressWarnings("unchecked")
    public static void setUserAndProperties(Map<String, Object> userMap) {
        try {
            Object userId = userMap.get("user_id");
            if (userId != null) {
                Amplitude.getInstance().setUserId(userId.toString());
            }
            Object properties = userMap.get("user_properties");
            if (properties instanceof Map) {
                Amplitude.getInstance().setUserProperties(new JSONObject((Map<String, Object>) properties));
            }
        } catch (Exception e) {
            Logger.e("Amplitude user not set: " + e.getMessage());
        }
    }

    /**
     * Logs the event; a revenue above 0 is logged as well, with the event's properties.
     */
    @SuppressWarnings("unchecked")
    public static void sendToAmplitude(Map<String, Object> eventMap, double revenue) {
        try {
            Object eventType = eventMap.get("event_type");
            if (eventType == null) {
                return;
            }
            Object properties = eventMap.get("event_properties");
            JSONObject eventProperties = properties instanceof Map
                    ? new JSONObject((Map<String, Object>) properties) : new JSONObject();
            Amplitude.getInstance().logEvent(eventType.toString(), eventProperties);
            if (revenue > 0) {
                Amplitude.getInstance().logRevenueV2(new Revenue()
                        .setPrice(revenue)
                        .setQuantity(1)
                        .setEventProperties(eventProperties));
            }
        } catch (Exception e) {
            Logger.e("Amplitude event not sent: " + e.getMessage());
        }
    }
}
