/*
 * Application object that installs MultiDex and turns on Firebase analytics and crash collection
 * at startup. It owns a lazily created ModuleManager, plus foreground and app-started flags that
 * activities update. getModuleManager builds the manager on first use, and releaseModuleManager
 * tears it down so that the next call rebuilds it.
 */
package com.solvavex.solitaire.ui;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.modules.ModuleManager;

import net.zenvevik.android.utils.Logger;

/**
 * This is a subclass of {@link Application} used to provide shared objects for this app, such as
 * the {@link ModuleManager}.
 */
public class SolitaireApplication extends Application {

    /**
     * Enum used to identify a tracker.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Set by BaseActivity: true in onResume, false in onPause.
     */
    private boolean foreground;

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so secondary dex files are available before onCreate or
        // any other app code runs.
        MultiDex.install(this);
    }

    public void releaseModuleManager() {
        if(mManager != null) {
            // onDestroy(true) runs before the field is cleared; calling again while it is null
            // does nothing.
            mManager.onDestroy(true);
            mManager = null;
        }
    }

    public void initModuleManager() {
        mManager = new ModuleManager();
        mManager.init(this);
    }

    public void setForeground(boolean isForeground){
        foreground=isForeground;
    }
    public boolean isForeground(){
        return this.foreground;
    }

    private ModuleManager mManager;


    public ModuleManager getModuleManager() {
        if (mManager == null) {
            initModuleManager();
        }
        return mManager;
    }

    boolean appStarted=false;

    public boolean isAppStarted() {
        return appStarted;
    }

    public void setAppStarted(final boolean appStarted) {
        this.appStarted = appStarted;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase is initialized before its analytics and crash-reporting instances are fetched.
        FirebaseApp.initializeApp(this);

        final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setCustomKey("build_flavor", "googleplay");
        Logger.d(" onCreate");
        // init AnalyticsHandler
        try {
            // Analytics setup errors are reported to Crashlytics instead of stopping startup.
            GoogleAnalyticsHandler.init(this);
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }

    }

    @Override
    public void onTerminate() {
        net.zenvevik.core.utils.Logger.d("onTerminate()");
        super.onTerminate();
        GoogleAnalyticsHandler.onTerminate();
    }
}
