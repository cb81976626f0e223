/*
 * Hosts the two-page World Tour tutorial in a ViewPager and drives it through the global event
 * bus. Each page posts a NavigationEvent: NEXT moves to the following page and CLOSE ends the
 * tutorial. A TutorialAnimationFinishedEvent unlocks swiping after a page's fade-in. The current
 * page is saved through setLogicState whenever scrolling comes to rest, and restored, clamped,
 * when the view is built. A foreground timer measures time spent on each page for the analytics
 * calls made on each advance and at the end.
 */
package com.solvavex.solitaire.worldtour.ui.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solvavex.android.util.ForegroundTimeTracker;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.events.NavigationEvent;
import com.solvavex.solitaire.ui.anim.ViewAnimator;
import com.solvavex.solitaire.ui.modals.AnalyticsFragment;
import com.solvavex.solitaire.worldtour.event.TutorialAnimationFinishedEvent;
import com.solvavex.solitaire.worldtour.ui.view.WorldTourTutorialPageFragment;
import com.solvavex.solitaire.worldtour.ui.view.ftue.CustomWTViewPager;
import com.squareup.otto.Subscribe;

import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.Logger;

public class WorldTourTutorialFragment extends AnalyticsFragment {

    private CustomWTViewPager viewPager;
    private ViewAnimator animationHelper;
    /**
     * Picks the ftue or help action in each tutorial tracking call.
     */
    private boolean firstRun;
    /**
     * Restarted when the view is created and after every advance, so elapsed time always covers
     * only the page being left.
     */
    private ForegroundTimeTracker mPageTimeTracker;
    /**
     * Set once the last page's animation has finished. After that, selecting a page no longer
     * locks swiping.
     */
    private boolean viewsAlreadyShown = false;

    @Override
    protected void setParams(Bundle bundle) {
        super.setParams(bundle);
        // The flag is only overwritten when the key is present; otherwise it stays false.
        if (bundle.containsKey("first_run")) {
            firstRun = bundle.getBoolean("first_run");
        }
    }

    /**
     * Stores the flag under first_run, the key that setParams reads.
     */
    public static WorldTourTutorialFragment get(boolean firstRun) {
        WorldTourTutorialFragment tutorialFragment = new WorldTourTutorialFragment();
        Bundle args = new Bundle();
        args.putBoolean("first_run", firstRun);
        tutorialFragment.setArguments(args);
        return tutorialFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageTimeTracker = new ForegroundTimeTracker();
        animationHelper = new ViewAnimator(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDetach. Between those two calls, the @Subscribe
        // methods receive events.
        GlobalEventBus.get().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Otto throws if the object was never registered, for example when the fragment
            // detaches before onActivityCreated. That case is logged instead of crashing.
            GlobalEventBus.get().unregister(this);
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    @Subscribe
    public void onNavigationEvent(NavigationEvent event) {
        // The bus is global, so navigation events from any sender other than a tutorial page are
        // ignored.
        if (!(event.sender instanceof WorldTourTutorialPageFragment)) {
            return;
        }
        switch (event.getType()) {
            case CLOSE: {
                onTutorialFinished();
                break;
            }
            case NEXT: {
                // If advancing fails, the error is logged and the tutorial is closed so the user
                // is not left stuck.
                try {
                    nextPage();
                } catch (Exception e) {
                    AnalyticsHelper.logCrashlyticsException(e);
                    onTutorialFinished();
                }
                break;
            }
        }
    }

    @Subscribe
    public void onTutorialAnimtionFinished(TutorialAnimationFinishedEvent event) {
        // Swiping stays off until the page's fade-in reports it is finished. Reaching this point
        // on the last page marks every page as shown.
        if (event.isFinished()) {
            viewPager.setPageSwippingEnabled(true);
            if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) {
                viewsAlreadyShown = true;
            }
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tutorial_world_tour;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewPager = findViewById(R.id.pagerWorldTour, CustomWTViewPager.class);
        viewPager.setAdapter(new TutorialPagerAdapter(getChildFragmentManager()));
        mPageTimeTracker.start();
        viewPager.setPageSwippingEnabled(false);
        // Restores the saved page, clamped to the valid range. With 2 pages, a stored 5 becomes 1
        // and a stored -3 becomes 0.
        viewPager.setCurrentItem(Math.max(0, Math.min(getLogicState(), viewPager.getAdapter().getCount() - 1)));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Logger.d("position " + position);
            }

            @Override
            public void onPageSelected(int position) {
                Logger.d("position " + position);
                // Every newly selected page locks swiping again until its own animation finishes,
                // unless all pages have already been shown.
                if (!viewsAlreadyShown) {
                    viewPager.setPageSwippingEnabled(false);
                }
             }

            @Override
            public void onPageScrollStateChanged(int state) {
                Logger.d("state " + state);
                // The page is saved only once scrolling settles, so positions passed through
                // mid-swipe are never stored.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    setLogicState(viewPager.getCurrentItem());
                }
            }
        });
    }

    /**
     * Reports the page the user ended on with the completion flag set to true, then leaves through
     * back navigation. Back navigation is skipped when no nav manager is available.
     */
    public void onTutorialFinished() {
        if (viewPager != null && mPageTimeTracker != null) {
            GoogleAnalyticsHandler.trackTutorial(firstRun ? EventDefinitions.ActionTutorial.ftue :
                    EventDefinitions.ActionTutorial.help, viewPager.getCurrentItem(), (int) TimeUnit.MILLISECONDS.toSeconds(mPageTimeTracker.getElapsedTimeMs()), true);
        }
        if (getNavManager() == null) {
            return;
        }
        onBackPressed();
    }

    private void nextPage() {
        int next = viewPager.getCurrentItem() + 1;
        // The page being left is logged to two analytics sinks. The first gets milliseconds; the
        // second gets whole seconds, truncated, so 2500 ms becomes 2.
        AnalyticsHelper.logEvent("EV_WORLD_TOUR_TUTORIAL", AnalyticsHelper.getTutorialParamsOnPageClosed(firstRun, viewPager.getCurrentItem(), mPageTimeTracker.getElapsedTimeMs()));
        GoogleAnalyticsHandler.trackTutorial(firstRun ? EventDefinitions.ActionTutorial.ftue :
                EventDefinitions.ActionTutorial.help, viewPager.getCurrentItem(), (int) TimeUnit.MILLISECONDS.toSeconds(mPageTimeTracker.getElapsedTimeMs()), false);
        mPageTimeTracker.start();
        // Moving past the last page finishes the tutorial. With 2 pages, NEXT on page 1 gives next
        // = 2, which equals the count.
        if (next == viewPager.getAdapter().getCount()) {
            onTutorialFinished();
        } else {
            viewPager.setCurrentItem(next, true);
        }
    }

    private class TutorialPagerAdapter extends FragmentPagerAdapter {

        /**
         * Sets the page order; the adapter's page count comes from this array's length.
         */
        private final int[] layoutIds = {R.layout.tutorial_world_tour_1 , R.layout.tutorial_world_tour_2};

        private TutorialPagerAdapter(FragmentManager mFragmentManager) {
            super(mFragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            WorldTourTutorialPageFragment fragment = new WorldTourTutorialPageFragment();
            // The layout is given to the page directly, because its onCreateView inflates from
            // this field. It is also put in the arguments.
            fragment.layoutId = layoutIds[i];
            Bundle args = new Bundle();
            args.putInt("layout", layoutIds[i]);
            args.putInt("currentPage", i);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return layoutIds.length;
        }
    }

    @Override
    public String getScreenName() {
        return "World_Tour_Tutorial";
    }
}
