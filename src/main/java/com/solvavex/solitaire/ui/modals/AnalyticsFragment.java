package com.solvavex.solitaire.ui.modals;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.ui.BaseFragment;

import net.zenvevik.android.utils.Logger;

import java.util.Collections;

/**
 * A screen that tracks its view when shown, under its screen name and category, and that gets
 * the global bus's events while shown.
 */
public abstract class AnalyticsFragment extends BaseFragment {

    /**
     * True while this fragment's own bus registration (made in onResume) holds.
     */
    private boolean registeredOnBus = false;

    public abstract String getScreenName();

    protected EventDefinitions.Category getCategory() {
        return EventDefinitions.Category.default_category;
    }

    /**
     * Whether the screen view is tracked when the screen is shown.
     */
    protected boolean trackScreenView() {
        return true;
    }

    protected void trackShareIntention() {
        GoogleAnalyticsHandler.track(getCategory(), "share_intention", getScreenName(), 0);
    }

    /**
     * The screen view is tracked here, once per show: screens call onResume again themselves (on
     * window focus, after a modal), which is no new view. GoogleAnalyticsHandler keeps no screen
     * views, so the view is also logged as a Firebase screen_view event.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (trackScreenView()) {
            GoogleAnalyticsHandler.trackScreenView(getScreenName());
            AnalyticsHelper.logEvent("screen_view", Collections.singletonMap("screen_name", getScreenName()), false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screens that register themselves (in onCreate or onActivityCreated) are already on the
        // bus: Otto then refuses this second registration, and the screen keeps its own.
        try {
            GlobalEventBus.get().register(this);
            registeredOnBus = true;
        } catch (IllegalArgumentException e) {
            Logger.d("already registered " + getScreenName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (registeredOnBus) {
            registeredOnBus = false;
            try {
                GlobalEventBus.get().unregister(this);
            } catch (IllegalArgumentException e) {
                // The bus was made anew (GlobalEventBus.onDestroy) since the registration.
                Logger.d("not registered " + getScreenName());
            }
        }
    }
}
