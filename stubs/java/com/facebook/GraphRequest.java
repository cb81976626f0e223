// Stand-in for the Facebook SDK's GraphRequest: answers Graph paths locally from the local player
// (LocalFacebookAccount): "me" that player, "me/friends" their friends, "me/permissions" the
// permissions granted to the current token, "me/apprequests" keeps the app request (the invite) in
// memory, any other path an empty object. Nothing leaves the machine.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The callback runs on the main thread, posted to its looper. A request needs the current
 * token: without one, or with a token of a player who logged out, it fails with an OAuth error.
 */
public class GraphRequest {
    private static final List<Bundle> appRequests = new ArrayList<>();

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    /**
     * Each request runs on its own here, unlike the SDK, which sends the whole list as one batch
     * call.
     */
    public static void executeBatchAsync(GraphRequest... requests) {
        for (GraphRequest request : requests) {
            request.executeAsync();
        }
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The answer is worked out on the main thread here. The SDK does the network call
                // on a background thread and only hands the callback back to the main thread.
                GraphResponse response = answer();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse answer() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            return failed(104, "An access token is required to request this resource.");
        }
        if (current == null || !current.getToken().equals(accessToken.getToken())) {
            return failed(190, "Error validating access token: The session is invalid because the user logged out.");
        }
        if (accessToken.isExpired()) {
            return failed(190, "Error validating access token: Session has expired.");
        }
        LocalFacebookAccount account = LocalFacebookAccount.get();
        String path = graphPath == null ? "" : graphPath;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        try {
            JSONObject json = new JSONObject();
            if (account != null && (path.equals("me") || path.equals(account.getId()))) {
                json.put("id", account.getId());
                json.put("name", account.getName());
            } else if (account != null && path.equals("me/friends")) {
                JSONArray all = accessToken.getPermissions().contains("user_friends")
                        ? account.getFriends() : new JSONArray();
                int limit = limit(all.length());
                JSONArray data = new JSONArray();
                for (int i = 0; i < Math.min(limit, all.length()); i++) {
                    data.put(all.get(i));
                }
                // Items past the limit are dropped, and no paging object or cursors come back,
                // unlike the Graph API's friends edge.
                json.put("data", data);
                json.put("summary", new JSONObject().put("total_count", all.length()));
            } else if (path.equals("me/apprequests")) {
                synchronized (appRequests) {
                    appRequests.add(new Bundle(parameters));
                    json.put("request", String.valueOf(appRequests.size()));
                }
                json.put("to", parameters.getString("to", ""));
            } else if (path.equals("me/permissions")) {
                JSONArray data = new JSONArray();
                for (String permission : accessToken.getPermissions()) {
                    data.put(new JSONObject().put("permission", permission).put("status", "granted"));
                }
                json.put("data", data);
            }
            return new GraphResponse(this, json, null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stand-in only, for tests: the parameters of the app requests sent so far, oldest first. */
    public static List<Bundle> getAppRequests() {
        synchronized (appRequests) {
            return Collections.unmodifiableList(new ArrayList<>(appRequests));
        }
    }

    /** The "limit" parameter, given as a number or as text; all when there is none. */
    private int limit(int all) {
        int limit = parameters.getInt("limit", -1);
        if (limit >= 0) {
            return limit;
        }
        String text = parameters.getString("limit");
        try {
            return text != null ? Integer.parseInt(text.trim()) : all;
        } catch (NumberFormatException e) {
            return all;
        }
    }

    private GraphResponse failed(int code, String message) {
        return new GraphResponse(this, null, new FacebookRequestError(code, "OAuthException", message));
    }

    @Override
    public String toString() {
        return "{Request: graphPath: " + graphPath + ", httpMethod: " + httpMethod + ", parameters: " + parameters + "}";
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
