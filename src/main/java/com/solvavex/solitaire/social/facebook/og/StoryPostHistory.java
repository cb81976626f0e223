package com.solvavex.solitaire.social.facebook.og;

import android.content.Context;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.events.FacebookPostEvent;
import com.solvavex.solitaire.helpers.persistence.SharedPreferencesHelper;
import com.squareup.otto.Subscribe;

/**
 * A persistence class that stores how many times a story was posted
 */
public class StoryPostHistory {

    public static final String FILE_NAME = "og_story";
    String key = "default";
    int postCount;
    SharedPreferencesHelper helper;

    /**
     * Registers on the bus and snapshots the stored count. It stays registered until the first
     * FacebookPostEvent arrives.
     */
    public StoryPostHistory(Context context, String key) {
        helper = new SharedPreferencesHelper(context, FILE_NAME);
        GlobalEventBus.get().register(this);
        this.key = key;
        postCount = getPostCount();
    }

    @Subscribe
    public void onFacebookPost(FacebookPostEvent e) {
        // Any gesture ends the subscription, but only "post" writes. The write is the constructor
        // snapshot plus one.
        GlobalEventBus.get().unregister(this); // We only need once

        if ("post".equals(e.getGesture())) {
            helper.getSharedPrefs().edit().putInt(key, postCount+1).apply();
        }
    }

    public int getPostCount() {
        return helper.getSharedPrefs().getInt(key, 0);
    }

    /**
     * Deletes all stories. does not wait for OttoBus
     * @param context context
     */
    public static void clearAll(Context context) {
        // Clears every key in the file. Instances still registered later write their old snapshot
        // plus one.
        new SharedPreferencesHelper(context, FILE_NAME).getSharedPrefs().edit().clear().apply();
    }
}
