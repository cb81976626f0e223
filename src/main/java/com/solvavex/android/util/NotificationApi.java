/*
 * Thin static wrappers: build a Notification.Builder bound to a channel id, create a
 * NotificationChannel from id, name and importance, and fetch a system service by class through a
 * GPService context.
 */
package com.solvavex.android.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

import com.solvavex.solitaire.service.GPService;

public final class NotificationApi {
    public static Notification.Builder createBuilder(Context context, String channelID) {
        return new Notification.Builder(context, channelID);
    }

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static Object getSystemService(GPService context, Class service) {
        return context.getSystemService(service);
    }

}
