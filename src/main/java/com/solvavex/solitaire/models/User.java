package com.solvavex.solitaire.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solvavex.android.util.Utils;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.game.ai.AiLevel;
import com.solvavex.solitaire.game.ai.AiLevelSequence;

import java.util.List;
import java.util.UUID;

import net.zenvevik.android.utils.Logger;

/**
 * Player backed by the "user_data" shared preferences. Each overridden getter reads storage on
 * every call rather than caching.
 */
public class User extends Player {
    public static final int FTUE_CARD_SPEED_GAMES = 12;
    /**
     * The amount of time in milliseconds that the user's permissions
     * will not be asked to be refreshed
     */
    private static final long   PERMISSION_TIME_EXPIRY   = 1000 * 60 * 60; // 1 Hour
    /**
     * These keys name values saved on the device. Renaming one loses whatever was already stored
     * under the old key.
     */
    private static final String USER_PREFS_NAME          = "user_data";
    private static final String PREF_COUNTRY_ID          = "country_id";
    private static final String PREF_FB_TOKEN            = "fb_token";
    private static final String PREF_FB_ID               = "fb_id";
    private static final String PREF_FB_PERMISSIONS      = "permissions";
    private static final String PREF_FB_PERMISSIONS_TIME = "permissionsTime";
    private static final String PREF_PLAY_GAMES_ID       = "pg_id";
    private static final String PREF_NAME                = "name";
    private static final String PREF_SESSION_ID          = "session_id";
    private static final String PREF_LEVEL               = "level";
    private static final String PREF_USER_ID             = "user_id";
    private static final String PREF_NEW_USER            = "new_user";
    private final        Context context;
    private              String  defaultName;
    private              AiLevelSequence aiSequence;

    public User(Context c) {
        this.context = c;
        // context is set before this is handed to AiLevelSequence, because every preference
        // accessor here needs it.
        this.aiSequence = new AiLevelSequence(this);
    }

    /**
     * Gets the shared preferences for the user data persistence storage
     *
     * @return A SharedPreferences object that manages the user's persistent data
     */
    public SharedPreferences getSharedPrefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return this.context.getSharedPreferences(USER_PREFS_NAME, 0);
    }

    /**
     * Gets the index of the country that the user associated with
     *
     * @return The Country index
     */
    public int getCountry() {
        // Returns -1 until a country has been saved. Player's country field is not used.
        int countryIndex = getSharedPrefs().getInt(PREF_COUNTRY_ID, -1);
        Logger.d("returning countryIndex " + countryIndex);
        return countryIndex;
    }


    /**
     * Gets the Server User ID
     *
     * @return The user's Id
     */
    public String getUserId() {
        return getSharedPrefs().getString(PREF_USER_ID, null);
    }

    /**
     * Used set the Server User ID
     *
     * @param id The user's id
     */
    public void setUserId(String id) {
        getSharedPrefs().edit().putString(PREF_USER_ID, id).apply();
    }

    /**
     * Gets the username of the user
     *
     * @return The user's username
     */
    public String getName() {
        // Fallback order is the stored name, then defaultName, then the anonymous string resource.
        // That resource string is cached as defaultName but never written to preferences.
        String name = getSharedPrefs().getString(PREF_NAME, getDefaultName());
        if (name == null) {
            // Default to default name
            name = getDefaultName();
            if (name == null) {
                name = context.getString(R.string.player_name_anonymous);

                setDefaultName(name);
            }
        }

        return name;
    }


    /**
     * Sets the country of the user associated.
     *
     * @param index The country index
     */
    public void setCountry(int index) {
        getSharedPrefs().edit().putInt(PREF_COUNTRY_ID, index).apply();
    }

    /**
     * Used to set the name of the user
     *
     * @param name The user's name
     */
    public void setName(String name) {
        // commit() writes to disk before returning, while apply() elsewhere writes in the
        // background. In both cases a read right after the call already sees the new value.
        getSharedPrefs().edit().putString(PREF_NAME, name).commit();
    }

    /**
     * Resets the Session Id to a random UUID
     */
    public void resetSessionId() {
        setSessionId(UUID.randomUUID().toString());
    }

    /**
     * Gets the session Id from shared prefs, creating a random one if none is stored.
     *
     * @return The user's session id
     */
    public String getSessionId() {
        // A missing or empty id makes a new random UUID and stores it, so the first call fixes the
        // session id.
        String session = getSharedPrefs().getString(PREF_SESSION_ID, "");
        if (TextUtils.isEmpty(session)) {
            session = UUID.randomUUID().toString();
            setSessionId(session);
        }
        return session;
    }

    /**
     * True even when the stored value is empty, which getSessionId treats as missing.
     */
    public boolean hasSessionId() {
        return getSharedPrefs().contains(PREF_SESSION_ID);
    }

    public void setSessionId(String session) {
        getSharedPrefs().edit().putString(PREF_SESSION_ID, session).apply();
        // The preference is written first, and any Crashlytics exception is swallowed, so
        // reporting can never block the session change.
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("sessionId", session);
        } catch (Exception e) {
        }
    }

    /**
     * Gets the user's facebook Id associated with this device
     *
     * @return User's Facebook Id
     */
    public String getFacebookId() {
        return getSharedPrefs().getString(PREF_FB_ID, null);
    }

    /**
     * Sets the user's facebook Id
     *
     * @param facebookId the id of the logged in facebook user
     */
    public void setFacebookId(String facebookId) {
        getSharedPrefs().edit().putString(PREF_FB_ID, facebookId).commit();
    }

    /**
     * Gets the user's Play games Id associated with this device
     *
     * @return User's Play games Id
     */
    public String getPlayGamesId() {
        return getSharedPrefs().getString(PREF_PLAY_GAMES_ID, null);
    }

    /**
     * Sets the user's Play games Id
     *
     * @param playGamesId the id of the logged in Play games user
     */
    public void setPlayGamesId(String playGamesId) {
        getSharedPrefs().edit().putString(PREF_PLAY_GAMES_ID, playGamesId).commit();
    }

    /**
     * Gets the Facebook token that is used for user's data associated with this device
     *
     * @return User's Facebook token
     */
    public String getFacebookToken() {
        return getSharedPrefs().getString(PREF_FB_TOKEN, null);
    }

    /**
     * Sets the user's Facebook token
     *
     * @param accessToken the token of the logged in facebook user
     */
    public void setFacebookToken(String accessToken) {
        getSharedPrefs().edit().putString(PREF_FB_TOKEN, accessToken).commit();
    }

    public boolean isFacebookConnected() {
        // This only checks that an id is stored; the token is not checked.
        return getFacebookId() != null;
    }

    public boolean isPlayGamesConnected() {
        return getPlayGamesId() != null;
    }

    /**
     * Checks if the stored permissions were updated recently and contain the required ones
     *
     * @return True if the stored permissions are recent and include the required ones, false otherwise
     */
    public boolean hasRecentPermissions(List<String> requiredPermissions) {
        //If no string, than no permissions
        String permissions = getPermissionsArray();
        // A missing or empty permissions string counts as no permissions granted.
        if (TextUtils.isEmpty(permissions)) {
            return false;
        }

        // Permissions count as fresh only within one hour of setPermissionArray. A clock set back
        // before the stamp counts as stale. A missing stamp (-1) gives a difference above the
        // limit, so it fails too.
        long difference = System.currentTimeMillis() - getPermissionsTimeStamp();
        if (difference < 0 || difference > PERMISSION_TIME_EXPIRY) {
            return false;
        }
        //Return TRUE if the set of required permission is part of current set of permissions
        return Utils.isSubsetOf(requiredPermissions, Utils.getActivePermissionList(permissions, requiredPermissions));
    }

    /**
     * Gets the time associated with the last permission update
     *
     * @return The time of the last writing of permissions
     */
    public long getPermissionsTimeStamp() {
        return getSharedPrefs().getLong(PREF_FB_PERMISSIONS_TIME, -1);
    }

    /**
     * Sets the time associated with the last permission update
     *
     * @param permissionsTime The time of the permissions update
     */
    public void setPermissionsTimeStamp(long permissionsTime) {
        getSharedPrefs().edit().putLong(PREF_FB_PERMISSIONS_TIME, permissionsTime).commit();
    }

    /**
     * Gets the user's stored permissions string
     *
     * @return A string that contains the permissions of the user
     */
    public String getPermissionsArray() {
        return getSharedPrefs().getString(PREF_FB_PERMISSIONS, "");
    }

    /**
     * Sets the user's permission string and records the time of the update
     *
     * @param permissions The user's permissions
     */
    public void setPermissionArray(String permissions) {
        getSharedPrefs().edit().putString(PREF_FB_PERMISSIONS, permissions).commit();
        // The timestamp is written after the permissions, and both use commit().
        setPermissionsTimeStamp(System.currentTimeMillis());
    }

    public int getLevel() {
        // This default applies until setLevel runs, and values read here are not passed through
        // checkLevel.
        return getSharedPrefs().getInt(PREF_LEVEL, 17);
    }

    public void setLevel(int level) {
        // Both the stored level and the analytics value are checkLevel's result, not the raw
        // argument.
        int diffLevel = AiLevel.checkLevel(level);
        getSharedPrefs().edit().putInt(PREF_LEVEL, diffLevel).commit();
        GoogleAnalyticsHandler.setUserLevel(diffLevel);
        Logger.i("New level: ", diffLevel);
    }

    public boolean isNewUser() {
        // Counts as a new user until setNewUser(false) has been stored.
        return getSharedPrefs().getBoolean(PREF_NEW_USER, true);
    }

    public void setNewUser(boolean newUser) {
        getSharedPrefs().edit().putBoolean(PREF_NEW_USER, newUser).apply();
    }

    public void updateLevel(int levelDelta) {
        // For example, level 17 with a delta of 2 stores checkLevel(19).
        setLevel(getLevel() + levelDelta);
    }

    public String getDefaultName() {
        return defaultName;
    }

    public void setDefaultName(String defaultName) {
        this.defaultName = defaultName;
    }

    public AiLevelSequence getAiSequence() {
        return aiSequence;
    }
}
