package com.solvavex.async.volley;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * One Volley request queue for the app, plus a small store of response bodies kept under names
 * of the caller's choosing. Both live in the app's cache directory.
 */
public class VolleyHelper {

    private static final String DIR_BODIES = "volley_bodies";
    private static final int MAX_BODIES_BYTES = 1024 * 1024;

    private static RequestQueue sQueue;
    private static Cache sBodies;

    private static synchronized RequestQueue getQueue(Context context) {
        if (sQueue == null) {
            sQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sQueue;
    }

    private static synchronized Cache getBodies(Context context) {
        if (sBodies == null) {
            sBodies = new DiskBasedCache(new File(context.getApplicationContext().getCacheDir(), DIR_BODIES), MAX_BODIES_BYTES);
            sBodies.initialize();
        }
        return sBodies;
    }

    /**
     * GETs the URL as text. The listeners are called on the main thread.
     *
     * @param refresh true to go to the server even when Volley holds a fresh copy of the response;
     *                false lets Volley answer from its HTTP cache
     */
    public static void getString(Context context, String url, boolean refresh,
                                 Response.Listener<String> listener, Response.ErrorListener errorListener) {
        RequestQueue queue = getQueue(context);
        StringRequest request = new StringRequest(url, listener, errorListener);
        if (refresh) {
            queue.getCache().invalidate(request.getCacheKey(), true);
        }
        queue.add(request);
    }

    /**
     * Keeps the body under the key, replacing what was kept there.
     */
    public static void cache(Context context, String key, String body) {
        Cache.Entry entry = new Cache.Entry();
        entry.data = body.getBytes(StandardCharsets.UTF_8);
        entry.ttl = Long.MAX_VALUE;
        entry.softTtl = Long.MAX_VALUE;
        getBodies(context).put(key, entry);
    }

    /**
     * The body last kept under the key, or null.
     */
    public static String getCached(Context context, String key) {
        Cache.Entry entry = getBodies(context).get(key);
        return entry != null && entry.data != null ? new String(entry.data, StandardCharsets.UTF_8) : null;
    }
}
