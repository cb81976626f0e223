// Stand-in support for the Facebook SDK (no counterpart in it): the one local Facebook player that
// the login signs in and the Graph stand-in answers about, read from
// stubs/data/facebook-account.json (id, name, token, granted permissions, friends).
package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solvavex.stubs.StubData;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class LocalFacebookAccount {
    static final String FILE = "facebook-account.json";

    private static LocalFacebookAccount loaded;

    private final String id;
    private final String name;
    private final String token;
    private final Set<String> permissions;
    private final JSONArray friends;

    private LocalFacebookAccount(JSONObject json) throws JSONException {
        id = json.getString("id");
        name = json.getString("name");
        token = json.getString("token");
        Set<String> granted = new LinkedHashSet<>();
        JSONArray array = json.optJSONArray("permissions");
        for (int i = 0; array != null && i < array.length(); i++) {
            granted.add(array.getString(i));
        }
        permissions = Collections.unmodifiableSet(granted);
        friends = json.optJSONArray("friends") != null ? json.getJSONArray("friends") : new JSONArray();
    }

    /** The local player, or null when the data file is missing. */
    public static synchronized LocalFacebookAccount get() {
        if (loaded == null) {
            String text = StubData.text(FILE);
            if (text == null) {
                return null;
            }
            try {
                loaded = new LocalFacebookAccount(new JSONObject(text));
            } catch (JSONException e) {
                throw new IllegalStateException("bad stand-in data " + FILE, e);
            }
        }
        return loaded;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    /** The permissions this player has already granted the app. */
    public Set<String> getPermissions() {
        return permissions;
    }

    /** A copy of the friends, each an object with id and name. */
    public JSONArray getFriends() {
        try {
            return new JSONArray(friends.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
