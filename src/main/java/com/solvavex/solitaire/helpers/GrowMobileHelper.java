package com.solvavex.solitaire.helpers;

import android.content.Context;

import com.solvavex.solitaire.helpers.sdk.GrowMobileSDK;
import com.solvavex.solitaire.modules.IModule;

/**
 * Module that initialises the GrowMobile attribution SDK, which every GrowMobileSDK.report* call
 * needs. The SDK keeps one instance for the whole process.
 */
public class GrowMobileHelper implements IModule {
    private static final String APP_KEY = "YOUR_GROWMOBILE_APP_KEY";
    private static final String APP_SECRET = "YOUR_GROWMOBILE_APP_SECRET";

    private final Context context;

    public GrowMobileHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        GrowMobileSDK.initialize(context, APP_KEY, APP_SECRET);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean isGlobal() {
        return true;
    }
}
