/*
 * Hands out a private SharedPreferences file through a weakly held Context and can register itself
 * on the global event bus. getSharedPrefs takes the file name from getFile, so a subclass that
 * overrides getFile chooses the file. It falls back to mFile when that name is null or empty.
 * onDestroy drops the Context and unregisters, after which hasContext returns false and
 * isDestroyed returns true.
 */
package com.solvavex.solitaire.helpers.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.modules.IModule;

import java.lang.ref.WeakReference;

public class SharedPreferencesHelper implements IModule {

    /**
     * Held weakly so this helper does not keep the Context alive. onDestroy also sets it to null,
     * and getContext and hasContext check for that.
     */
    private WeakReference<Context> mContext;
    private String mFile = "default_prefs";

    public SharedPreferencesHelper(Context context) {
        mContext = new WeakReference<>(context);
    }

    public SharedPreferences getSharedPrefs() {
        String file = getFile();
        if (TextUtils.isEmpty(file)) {
            file = mFile;
        }
        return mContext.get().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public SharedPreferencesHelper(Context context, String file) {
        this(context);
        this.mFile = file;
    }

    @Override
    public void onDestroy() {
        mContext.clear();
        mContext = null;
        unregisterFromBus();

    }

    public void unregisterFromBus() {
        try {
            // Any exception from unregistering is sent to Crashlytics and swallowed, so onDestroy
            // still completes.
            GlobalEventBus.get().unregister(this);
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    public void registerOnBus() {
        GlobalEventBus.get().register(this);
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    public String getFile() {
        return mFile;
    }

    protected Context getContext() {
        return mContext != null ? mContext.get() : null;
    }

    protected boolean isDestroyed() {
        return getContext() == null;
    }

    public boolean hasContext() {
        return mContext != null && mContext.get() != null;
    }

    @Override
    public boolean isGlobal() {
        return true;
    }
}
