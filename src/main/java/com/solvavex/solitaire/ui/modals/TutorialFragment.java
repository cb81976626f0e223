/*
 * Hosts a four-page tutorial in a ViewPager whose pages are TutorialPageFragment instances. The
 * fragment listens on the global event bus from activity creation until detach. Pages post NEXT
 * events, which it handles by logging per-page analytics and advancing, closing after the last
 * page. The current page is saved through setLogicState when scrolling settles and restored in
 * onViewCreated, clamped to the page range. A ForegroundTimeTracker, restarted for each page,
 * supplies the reported time. firstRun decides whether events are tagged as first-time (ftue) or
 * help.
 */
package com.solvavex.solitaire.ui.modals;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solvavex.android.util.ForegroundTimeTracker;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.analytics.TwiggyHelper;
import com.solvavex.solitaire.events.NavigationEvent;
import com.squareup.otto.Subscribe;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.Logger;


public class TutorialFragment extends AnalyticsFragment {
    private ViewPager viewPager;
    private ForegroundTimeTracker mPageTimeTracker;
    /**
     * Read from the "first_run" argument that get() stores. It stays false when the key is absent.
     */
    private boolean firstRun;


    @Override
    protected void setParams(Bundle params) {
        super.setParams(params);
        if (params.containsKey("first_run"))
            firstRun = params.getBoolean("first_run");
    }

    /**
     * The factory packs the flag into the arguments, and setParams reads it back.
     */
    public static TutorialFragment get(boolean firstRun) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putBoolean("first_run", firstRun);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPageTimeTracker = new ForegroundTimeTracker();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration here pairs with the unregister in onDetach. A failure there is logged
        // rather than thrown.
        GlobalEventBus.get().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            GlobalEventBus.get().unregister(this);
        }
        catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    @Subscribe
    public void onNavigationEvent(NavigationEvent e){
        // Only events from tutorial pages are handled: CLOSE closes the tutorial, and NEXT
        // advances. If advancing throws, the exception is logged and the tutorial closes instead.
        if  (e.sender instanceof TutorialPageFragment)
            switch(e.getType()) {
                case CLOSE:
                    onBackPressed();
                    break;
                case NEXT:
                    try {
                        nextPage();
                    }
                    catch (Exception exc) {
                        AnalyticsHelper.logCrashlyticsException(exc);
                        onBackPressed();
                    }
                    break;
            }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tutorial;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        viewPager = findViewById(R.id.pager, ViewPager.class);

        // The child fragment manager makes the page fragments belong to this fragment.
        viewPager.setAdapter(new TutorialPagerAdapter(getChildFragmentManager()));
        mPageTimeTracker.start();

        // Clamps the saved page into the valid range. With four pages, a saved 7 becomes min(7, 3)
        // = 3, and a negative value becomes 0.
        viewPager.setCurrentItem(Math.max(0, Math.min(getLogicState(), viewPager.getAdapter().getCount()-1)));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Logger.d("position "+position);
            }

            @Override
            public void onPageSelected(int position) {
                Logger.d("position "+position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Logger.d("state "+state);
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Saving only when the pager is idle stores the settled page, not the
                    // positions passed through mid-scroll.
                    setLogicState(viewPager.getCurrentItem());
                }

            }
        });


        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseCrashlytics.getInstance().log("click tutorial close");
                onBackPressed();
            }
        });


    }

    /**
     * Reports the page being left and its elapsed seconds with the final flag true, then closes.
     * Returns false without a nav manager, without delegating.
     */
    @Override
    public boolean onBackPressed() {
        if (viewPager != null && mPageTimeTracker !=null)
            GoogleAnalyticsHandler.trackTutorial((firstRun) ? EventDefinitions.ActionTutorial.ftue : EventDefinitions.ActionTutorial.help, viewPager.getCurrentItem(), (int)TimeUnit.MILLISECONDS.toSeconds(mPageTimeTracker.getElapsedTimeMs()), true);
        if (getNavManager() == null)
            return false;
        return super.onBackPressed();

    }

    /**
     * Logs the page being left to AnalyticsHelper, TwiggyHelper and Google Analytics with the
     * final flag false, then moves to the next index. For example, on index 3 of 4 pages, position
     * is 4, which equals the count, so onBackPressed closes the tutorial and reports index 3 again
     * with the final flag true.
     */
    private void nextPage() {

        int position = viewPager.getCurrentItem()+1;
        Map<String, String> params = AnalyticsHelper.getTutorialParamsOnPageClosed(firstRun,  viewPager.getCurrentItem(), mPageTimeTracker.getElapsedTimeMs());
        AnalyticsHelper.logEvent("tutorial", params, false);
        String category = (firstRun) ? "ftue" : "help";
        // TwiggyHelper gets the target position as a string, whereas the other trackers get the
        // current index.
        TwiggyHelper.TrackTutorialEvent(category, ""+position, params);

        GoogleAnalyticsHandler.trackTutorial((firstRun) ? EventDefinitions.ActionTutorial.ftue : EventDefinitions.ActionTutorial.help, viewPager.getCurrentItem(), (int)TimeUnit.MILLISECONDS.toSeconds(mPageTimeTracker.getElapsedTimeMs()),  false);

        // Restarting here makes the next page's time count from this click, and onBackPressed
        // reads the same tracker.
        mPageTimeTracker.start();

        // past the last page the tutorial closes
        if (position == viewPager.getAdapter().getCount()) {
            onBackPressed();
            return;
        }
        viewPager.setCurrentItem(position, true);
    }

    @Override
    public String getScreenName() {
        return "Tutorial";
    }


    /**
     * Each page gets its layout id both in a field and under the "layout" argument. Only the
     * argument survives when the system recreates the page.
     */
    private class TutorialPagerAdapter extends FragmentPagerAdapter {
        private final int[] layoutIds = {R.layout.tutorial_1, R.layout.tutorial_2, R.layout.tutorial_3, R.layout.tutorial_4};


        private TutorialPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            TutorialPageFragment fragment = new TutorialPageFragment();
            fragment.layoutId = layoutIds[i];
            Bundle bundle = new Bundle();
            bundle.putInt("layout", layoutIds[i]);
            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public int getCount() {
            // The page count is the length of layoutIds, currently four, which also bounds the
            // restore clamp and the close check in nextPage.
            return layoutIds.length;
        }
    }
}
