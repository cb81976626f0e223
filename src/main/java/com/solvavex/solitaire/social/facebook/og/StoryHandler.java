package com.solvavex.solitaire.social.facebook.og;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvavex.build.UrlConfig;

import java.util.HashMap;

/**
 * A collection of helper methods for Opengraph Stories
 */
public class StoryHandler {

    public static final String BASE_URL_TEST = "http://test.example/local/og-stories/";
    public static final String BASE_URL_OG_STORY = "https://stories.cardgame.example/og-stories/";
    public static final String BASE_URL_OFFICIAL = "https://stories.cardgame.example/og-stories/";
    /**
     * Evaluated once through UrlConfig when this class is first loaded.
     */
    public static final String BASE_URL_EXPLICIT = UrlConfig.OG_STORY_FLOW.get();

    public static final String STORY_HINT = "hint";
    public static final String STORY_UNDO = "undo";
    public static final String STORY_MAGIC = "magic";

    /**
     * The action used by the game trick stories
     */
    public static final String STORY_ACTION_GAMETRICK = "gametrick";

    public static final long COOLDOWN_60_SECONDS = 60;
    public static final long COOLDOWN_30_SECONDS = 30;

    //** Panel extras **//
    // These values store the timestamp of the time when a checkbox on story panels
    // (hint, magic, undo) should be unchecked
    public static final String PREF_CHECKBOX_COOLDOWN_TS = "sharing_cb_to_uncheck_ts";

    public static final boolean OG_STORIES_ENABLED = true;

    /**
     * Written only in the static block below. Each key maps to one shared Story, so its cooldown
     * state is common to every caller in the process.
     */
    private static final HashMap<String,Story> sStoryMap = new HashMap<>();
    static {
        // All three stories share the gametrick action and a 60 second cooldown. Each URL is the
        // base plus its key, e.g. BASE_URL_OG_STORY + "hint".
        sStoryMap.put(STORY_HINT, new Story()
                        .setAction(STORY_ACTION_GAMETRICK)
                        .setCooldownSeconds(COOLDOWN_60_SECONDS)
                        .setObjectUrl(BASE_URL_OG_STORY + STORY_HINT)
        );

        sStoryMap.put(STORY_MAGIC, new Story()
                        .setAction(STORY_ACTION_GAMETRICK)
                        .setCooldownSeconds(COOLDOWN_60_SECONDS)
                        .setObjectUrl(BASE_URL_OG_STORY + STORY_MAGIC)
        );

        sStoryMap.put(STORY_UNDO, new Story()
                .setAction(STORY_ACTION_GAMETRICK)
                .setCooldownSeconds(COOLDOWN_60_SECONDS)
                .setObjectUrl(BASE_URL_OG_STORY + STORY_UNDO)
        );
    }

    /**
     * Get shared prefs for the panel extras for OG stories
     * @param context
     * @return
     */
    private static SharedPreferences getSharedPrefs(Context context){
        // The file is named after the same constant as the key it holds. Mode 0 is MODE_PRIVATE.
        return context.getSharedPreferences(PREF_CHECKBOX_COOLDOWN_TS, 0);
    }

    /**
     * Sets the timestamp when a `Hint`, `Magic`, `Undo` checkbox on story panels
     * should be unchecked
     * @param context activity reference
     * @param ts timestamp of the checkbox clear that should occur
     */
    public static void setSharingCbUncheckTs(Context context, long ts){
        getSharedPrefs(context).edit().putLong(PREF_CHECKBOX_COOLDOWN_TS, ts).apply();
    }

    /**
     * Gets the timestamp when a `Hint`, `Magic`, `Undo` checkbox on story panels
     * should be unchecked
     * @param context activity reference
     * @return timestamp of the checkbox clear that should occur (0 by default)
     */
    public static long getSharingCbUncheckTs(Context context){
        // Returns 0 until a timestamp has been stored.
        return getSharedPrefs(context).getLong(PREF_CHECKBOX_COOLDOWN_TS, 0);
    }

    public static Story getStory(String str) {
        // Returns null for any key other than hint, magic or undo.
        return sStoryMap.get(str);
    }

}
