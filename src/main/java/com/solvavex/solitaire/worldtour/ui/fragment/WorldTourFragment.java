/*
 * Builds the World Tour map screen: it hides the map, starts or skips a web sync, and waits for
 * country data before building the map. When a CountryDataEvent arrives, the fragment caps the
 * player level and builds an even number of map slices paired into columns. It hands those slices
 * to a LayeredMapController, positioned at the player's current slice. Loading banners and
 * prefetch start/end arrive as bus events, so the fragment registers with GlobalEventBus in
 * onActivityCreated and unregisters in onDetach. The map and its buttons become visible only in
 * finishLoadingAnimation, once both the prefetch has ended and the base class allows finishing.
 */
package com.solvavex.solitaire.worldtour.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.async.IOnFinish;
import com.solvavex.bitmap.util.ImageProvider;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.helpers.ApiHelper;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.navigation.event.NavEvent;
import com.solvavex.solitaire.ui.anim.AnimationHelperCompat;
import com.solvavex.solitaire.ui.views.WorldTourAnimationFragment;
import com.solvavex.solitaire.worldtour.WorldTour;
import com.solvavex.solitaire.worldtour.event.CountryDataEvent;
import com.solvavex.solitaire.worldtour.event.EndPrefetch;
import com.solvavex.solitaire.worldtour.event.LoadingMapSlicesEvent;
import com.solvavex.solitaire.worldtour.event.StartPrefetch;
import com.solvavex.solitaire.worldtour.listcontroller.IMapController;
import com.solvavex.solitaire.worldtour.listcontroller.LayeredMapController;
import com.solvavex.solitaire.worldtour.model.CityInfo;
import com.solvavex.solitaire.worldtour.model.FileSlice;
import com.solvavex.solitaire.worldtour.model.ResourceSlice;
import com.solvavex.solitaire.worldtour.model.Slice;
import com.solvavex.solitaire.worldtour.model.WorldTourPlayerInfo;
import com.solvavex.solitaire.worldtour.ui.adapter.CityAdapter;
import com.solvavex.solitaire.worldtour.ui.adapter.SliceAdapter;
import com.solvavex.solitaire.worldtour.ui.view.map.SegmentedListView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.zenvevik.android.utils.ConnectivityUtils;
import net.zenvevik.android.utils.Logger;
import net.zenvevik.android.utils.Notifier;

public class WorldTourFragment extends WorldTourAnimationFragment {

    /**
     * Scales the screen width to get both the width and the height passed to the ImageProvider; at
     * 1 the bitmaps are sized to the full screen width.
     */
    public static final float WIDTH_FACTOR = 1F;
    /**
     * How long to wait before giving a pending sync a second chance to produce a user id.
     */
    public static final long TIMEOUT_WAIT_WEB_SYNC_MS = 8000;
    private AdapterView listView;
    private View btnLeaderboard;
    private View btnClose;
    private Button btnMagic;
    private TextView txtLoading;
    private View containerLoading;
    private IMapController<Slice> controller;
    /**
     * Set once the first EndPrefetch has shown the list, so a later setCanFinishAnimation(true)
     * can still end the loading animation.
     */
    private boolean finishedLoading;
    private ImageProvider imageProvider;
    private View wtPanelContainer;
    private Button totalStarsPanel;

    private WorldTour worldTour;
    private SliceAdapter sliceAdapter;
    private CityAdapter cityAdapter;
    private WorldTourPlayerInfo wtPlayerInfo;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_world_tour;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (AdapterView) findViewById(R.id.listView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registration must happen before the sync below is started, so the subscribers in this
        // class can receive the events it triggers.
        GlobalEventBus.get().register(this);

        btnClose = findViewById(R.id.btnClose);
        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        btnLeaderboard = findViewById(R.id.btnLeaderboard);
        if (btnLeaderboard != null) {
            btnLeaderboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Config.enabled(FeatureDef.FT_LEADERBOAR_API)) {
                        navigationEvent(NavDef.Event.leaderboard);
                    } else {
                        Toast.makeText(getNavManager(), getString(R.string.leaderboard_not_available), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        wtPanelContainer = findViewById(R.id.wtPanelContainer);
        totalStarsPanel = (Button) findViewById(R.id.starsPanelButton);

        btnMagic = (Button) findViewById(R.id.btnMagic);

        containerLoading = findViewById(R.id.container_loading);
        txtLoading = (TextView) findViewById(R.id.txtLoading);

        worldTour = getNavManager().getWorldTour();
        worldTour.refreshProgress();
        wtPlayerInfo = worldTour.getPlayerInfo();
        int width = getResources().getDisplayMetrics().widthPixels;
        imageProvider = new ImageProvider(getActivity(), (int) (width * WIDTH_FACTOR), (int) (width * WIDTH_FACTOR));
        sliceAdapter = new SliceAdapter(getActivity(), worldTour, imageProvider, cityClickListener);
        cityAdapter = new CityAdapter(getActivity(), worldTour, cityClickListener);
        wtPlayerInfo = worldTour.getPlayerInfo();

        // The map and its controls stay hidden until finishLoadingAnimation reveals them; onEnd
        // also uses the list's INVISIBLE state to tell the first load apart from later reloads.
        listView.setVisibility(View.INVISIBLE);
        btnClose.setVisibility(View.INVISIBLE);
        btnLeaderboard.setVisibility(View.INVISIBLE);
        wtPanelContainer.setVisibility(View.INVISIBLE);

        controller = new LayeredMapController((SegmentedListView) listView, sliceAdapter, cityAdapter, wtPanelContainer, getNavManager().getWorldTour());

        setupMagicButton();
        // A connected user syncs with the server first; any other user skips straight to
        // onSyncFinished with local data.
        if (getNavManager().getUser_2().isFacebookConnected()) {

            //sync is still pending without a user id, so retry after a delay
            if (ApiHelper.isMethodPending(ApiHelper.ApiMethod.sync)
                    && TextUtils.isEmpty(getNavManager().getUser_2().getUserId())) {

                // The sync is pending but has no user id yet, so the check is repeated once after
                // the timeout. The runnable bails out if the fragment has since been detached. If
                // there is still no id, it shows an error and leaves the screen; otherwise it
                // starts the sync.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || !isAdded()) {
                            return;
                        }
                        if (TextUtils.isEmpty(getNavManager().getUser_2().getUserId())) {
                            finishWithError(R.string.wt_error_try_again);
                        } else {
                            worldTour.makeSyncRequest(getContext(), null);
                        }
                    }
                }, TIMEOUT_WAIT_WEB_SYNC_MS);
            } else {
                worldTour.makeSyncRequest(getContext(), null);
            }
        } else {
            worldTour.onSyncFinished();
        }

        if (Config.enabled(FeatureDef.FT_DEBUG_TOOLS)) {
            //debug drawer actions
            String[] items = new String[]{"Add Magic", "Make Payer", "Make Dolphin", "Make Non-Payer", "Finish Country", "Finish Country All Stars", "Reset Daily Magic"};
            // Positions in this switch must match the order of the items array above; inserting an
            // item shifts every later case.
            getNavManager().initDrawerItems(items, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0:
                            getNavManager().addMagic();
                            // The button text and click listener capture the magic amount when
                            // they are set up, so they are rebuilt to show the added magic.
                            setupMagicButton();
                            break;
                        case 1:
                            getNavManager().makeBuyer();
                            break;
                        case 2:
                            getNavManager().makeDolphin();
                            break;
                        case 3:
                            getNavManager().makeNonPayer();
                            break;
                        case 4:
                            finishCountry_noStars();
                            break;
                        case 5:
                            finishCountry_3Stars();
                            break;
                        case 6:
                            getNavManager().resetClaimDailyMagic();
                            break;

                    }
                }
            });
        }
    }

    /**
     * Shows the message as a toast and then leaves the screen through the normal back path.
     */
    private void finishWithError(int error) {
        Notifier.toast(getNavManager(), getString(error));
        onBackPressed();
    }

    /**
     * Debug helper that puts the player two levels below the maximum and re-enters the World Tour
     * flow so the map reloads at that level.
     */
    public void setCity_TwoBeforeLast() {
        wtPlayerInfo.setUserLevel(wtPlayerInfo.getMaxLevel() - 2);
        navigationEvent(NavDef.Event.tourney_flow_wt, NavDef.Event.finish);
    }

    public void setCity_id31() {
        wtPlayerInfo.setUserLevel(31);
        navigationEvent(NavDef.Event.tourney_flow_wt, NavDef.Event.finish);
    }

    public void setCity_id999() {
        wtPlayerInfo.setUserLevel(999);
        navigationEvent(NavDef.Event.tourney_flow_wt, NavDef.Event.finish);
    }

    /**
     * Debug helpers that advance the current level by a fixed step, with no upper bound check, and
     * then re-enter the World Tour flow.
     */
    public void finishNext1() {
        wtPlayerInfo.setUserLevel(wtPlayerInfo.getUserLevel() + 1);
        navigationEvent(NavDef.Event.tourney_flow_wt, NavDef.Event.finish);
    }

    public void finishNext7() {
        wtPlayerInfo.setUserLevel(wtPlayerInfo.getUserLevel() + 7);
        navigationEvent(NavDef.Event.tourney_flow_wt, NavDef.Event.finish);
    }

    /**
     * Marks every city of the player's current country as cleared with zero stars, both in the
     * database and in memory. It then moves the level to the first city after that country.
     */
    public void finishCountry_noStars() {
        if (wtPlayerInfo == null || worldTour == null) {
            return;
        }

        int countryId = wtPlayerInfo.getCountryId();
        // City ids are 1-based and grouped by country; for example, with 10 cities per country,
        // country 3 covers ids 21 to 30.
        int firstId = (countryId - 1) * WorldTour.CITY_COUNT_PER_COUNTRY + 1;
        int lastId = countryId * WorldTour.CITY_COUNT_PER_COUNTRY;

        List<CityInfo> cities = new ArrayList<>();

        CityInfo cityInfo = wtPlayerInfo.getCityMap().get(firstId);
        // The first city of the country must already be in the player's city map; otherwise the
        // country is treated as unavailable and nothing is written.
        if (cityInfo == null) {
            Toast.makeText(getNavManager(), "[Debug] Country is not available", Toast.LENGTH_LONG).show();
            return;
        }

        for (int i = firstId; i <= lastId; i++) {
            CityInfo city = new CityInfo(i, 0);
            city.setCleared(true);
            cities.add(city);
        }
        worldTour.getDbHelper().updateProgress(cities, wtPlayerInfo.getFacebookId(), 0);

        // Setting the level to one past the last id places the player at the start of the next
        // country.
        wtPlayerInfo.setUserLevel(lastId + 1);
        wtPlayerInfo.addCityInfos(cities);
        navigationEvent(NavDef.Event.tourney_flow_wt, NavDef.Event.finish);
    }

    /**
     * Same as finishCountry_noStars, except that each city is recorded with 3 stars.
     */
    public void finishCountry_3Stars() {
        if (wtPlayerInfo == null || worldTour == null) {
            return;
        }

        int countryId = wtPlayerInfo.getCountryId();
        int firstId = (countryId - 1) * WorldTour.CITY_COUNT_PER_COUNTRY + 1;
        int lastId = countryId * WorldTour.CITY_COUNT_PER_COUNTRY;

        List<CityInfo> cities = new ArrayList<>();

        CityInfo cityInfo = wtPlayerInfo.getCityMap().get(firstId);
        if (cityInfo == null) {
            Toast.makeText(getNavManager(), "[Debug] Country is not available", Toast.LENGTH_LONG).show();
            return;
        }

        for (int i = firstId; i <= lastId; i++) {
            CityInfo city = new CityInfo(i, 3);
            city.setCleared(true);
            cities.add(city);
        }
        worldTour.getDbHelper().updateProgress(cities, wtPlayerInfo.getFacebookId(), 0);

        wtPlayerInfo.setUserLevel(lastId + 1);
        wtPlayerInfo.addCityInfos(cities);
        navigationEvent(NavDef.Event.tourney_flow_wt, NavDef.Event.finish);
    }

    /**
     * All slices loaded counts as enough. Otherwise the number of countries available in the
     * archive handler must be at least the count the player info needs ahead of its level.
     */
    protected boolean hasEnoughCountries() {
        int availableCountries = worldTour.getArchiveHandler().getAvailableCountries();
        Logger.d("availableCountries " + availableCountries + " user level " + wtPlayerInfo.getUserLevel());
        if (worldTour.loadedAllSlices()) {
            return true;
        }
        return availableCountries >= wtPlayerInfo.getCountryCountAhead();
    }

    @Subscribe
    public void onLoadingMapSlices(final LoadingMapSlicesEvent event) {
        // Bus events may arrive off the UI thread, so both branches switch to it before touching
        // views. Direction 1 slides the banner in from the top; any other value slides it in from
        // the bottom.
        if (event.isLoading()) {
            getNavManager().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int gravity = event.getDirection() == 1 ? Gravity.TOP : Gravity.BOTTOM;
                    animateLoadingFrom(gravity, event.getMessageId());
                }
            });
        } else {
            getNavManager().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoadingView();
                }
            });
        }
    }

    /**
     * Only a visible banner is animated out, so a hide event with no banner shown does nothing.
     */
    private void hideLoadingView() {
        if (containerLoading.getVisibility() == View.VISIBLE) {
            animateLoadingHide();
        }
    }

    private void animateLoadingHide() {

        // Reads the gravity that animateLoadingFrom set, so the banner slides out through the same
        // edge it came in from.
        int gravity = ((FrameLayout.LayoutParams) containerLoading.getLayoutParams()).gravity;
        Animation anim = AnimationUtils.loadAnimation(getActivity(), gravity == Gravity.TOP ? R.anim.slide_out_top : R.anim.slide_out_bottom);
        containerLoading.setAnimation(anim);
        anim.setAnimationListener(new AnimationHelperCompat.AnimationCompleteListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility changes only when the slide-out finishes, so the banner stays drawn
                // during the animation.
                containerLoading.setVisibility(View.INVISIBLE);
            }
        });
        anim.start();
    }

    private void animateLoadingFrom(final int gravity, final int messageId) {
        // The banner is hidden while its gravity and text change. Showing and animating it wait
        // for the next layout pass, so the slide-in starts from the new edge.
        containerLoading.setVisibility(View.INVISIBLE);
        ((FrameLayout.LayoutParams) containerLoading.getLayoutParams()).gravity = gravity;
        txtLoading.setText(messageId);
        containerLoading.invalidate();
        containerLoading.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // The listener removes itself first so the slide-in runs once per call, not on
                // every later layout pass.
                containerLoading.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                containerLoading.setVisibility(View.VISIBLE);

                Animation anim = AnimationUtils.loadAnimation(getActivity(), gravity == Gravity.TOP ? R.anim.slide_in_top : R.anim.slide_in_bottom);
                containerLoading.setAnimation(anim);
                anim.start();
            }
        });
    }

    @Subscribe
    public void onCountryDataFinished(CountryDataEvent event) {
        setCanRotate(false);
        Logger.d("onCountryDataFinished " + event.getMock());
        if (getActivity() == null || !isAdded()) {
            Logger.d("not attached, returning");
        } else {
            // While online and still needing archives, the map is not built now. Instead the
            // archive queue is checked on the handler, and the method returns without touching the
            // controller.
            if (ConnectivityUtils.hasNetworkConnection(getContext()) && worldTour.requireLoadArchives()) {
                Logger.d("not enough countries loaded yet ");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        worldTour.getArchiveHandler().checkQueue();
                    }
                });
                return;
            }
            List<Slice> slices = new ArrayList<>();

            CityInfo maxCity = worldTour.getMaxCity();
            if (maxCity != null) {
                //cap the user level at the max city
                worldTour.getPlayerInfo().setUserLevel(Math.min(maxCity.getId(), worldTour.getPlayerInfo().getUserLevel()));
            }

            worldTour.refreshProgress();
            int sliceCount = worldTour.getArchiveHandler().getAvailableSlices();

            //make slice count even to avoid a half slice
            int batches = sliceCount - (sliceCount % 2);

            // Fewer than one pair means there is no map to show, so the screen reports the need
            // for a connection and closes.
            if (batches < 2) {
                String message = "World Tour requires internet connection to download data";
                Toast.makeText(getNavManager(), message, Toast.LENGTH_LONG).show();
                onBackPressed();
                return;
            }

            initWithFileSlices(slices, batches);

            controller.setData(slices);
            // The list starts at the slice that holds the player's current level.
            controller.initList(worldTour.getSliceIndex(worldTour.getPlayerInfo().getUserLevel()));
        }
    }

    /**
     * Creates slices named slice1 to sliceN and inserts each at the front, so the list ends up
     * ordered from sliceN down to slice1. Zone alternates 1, 2, 1, 2 and col grows after every
     * even i. For example, i = 1..4 yield (zone 1, col 1), (zone 2, col 1), (zone 1, col 2), (zone
     * 2, col 2).
     */
    protected void initWithFileSlices(final List<Slice> slices, final int batches) {
        String[] paths = new String[batches];
        int col = 1;
        for (int i = 1; i <= batches; ++i) {
            String name = "slice" + i;
            FileSlice slice = new FileSlice(name, getActivity());
            List<CityInfo> cities = getNavManager().getWorldTour().getCitiesForZone(2 - (i % 2), col);
            slice.setCities(cities.toArray(new CityInfo[cities.size()]));
            // The level handed to each slice is capped at the player's max level.
            slice.setUserLevel(Math.min(wtPlayerInfo.getUserLevel(), wtPlayerInfo.getMaxLevel()));
            slices.add(0, slice);

            // Indexing from the end keeps paths in the same order as the slices list, which is
            // reversed by the front inserts.
            paths[batches - i] = slice.getPath(getActivity());

            int a = i - 1;
            // For odd i this adds 0 and for even i it adds 1, so each pair of slices shares one
            // column.
            col += (a % 2);
        }
    }

    /**
     * Same pairing and ordering as initWithFileSlices, but each slice is a drawable looked up by
     * name. A missing drawable throws rather than leaving a gap in the map.
     */
    protected void initWithResourceSlices(final List<Slice> slices, final int batches) {
        Integer[] resources = new Integer[batches];
        int col = 1;
        for (int i = 1; i <= batches; ++i) {
            String name = "slice" + i;
            int resId = getResources().getIdentifier(name, "drawable", getActivity().getPackageName());
            if (resId <= 0) {
                throw new RuntimeException("error getting resId for " + name);
            }
            ResourceSlice slice = new ResourceSlice(name, resId);
            List<CityInfo> cities = getNavManager().getWorldTour().getCitiesForZone(2 - (i % 2), col);
            slice.setCities(cities.toArray(new CityInfo[cities.size()]));
            slice.setUserLevel(Math.min(wtPlayerInfo.getUserLevel(), wtPlayerInfo.getMaxLevel()));
            slices.add(0, slice);

            resources[batches - i] = slice.getResId();

            int a = i - 1;
            col += (a % 2);
        }

        // Resource ids are posted in list order. Posting this StartPrefetch also reaches onStart
        // here, because this fragment is registered on the bus.
        GlobalEventBus.get().post(new StartPrefetch(this).setParams(new Object[]{resources}));
    }


    @Subscribe
    public void onStart(StartPrefetch event) {
        setCanRotate(false);
        sliceAdapter.setLoading(true);
    }

    @Subscribe
    public void onEnd(EndPrefetch prefetch) {
        // Rotation is re-enabled one second after the prefetch ends, not right away.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setCanRotate(true);
            }
        }, 1000);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sliceAdapter.setLoading(false);
                // A still-invisible list means this is the first load, so the list is shown and
                // the loading animation may finish. Otherwise the map is already up, so scrolling,
                // which is presumably held during the reload, is just unlocked.
                if (listView.getVisibility() == View.INVISIBLE) {
                    finishedLoading = true;
                    controller.showList();
                    if (canFinishAnimation()) {
                        finishLoadingAnimation();
                    }
                } else {
                    controller.unlockScroll();
                }
            }
        });
    }

    /**
     * Finishing needs both the base class's permission and a completed first prefetch. Whichever
     * condition arrives second triggers finishLoadingAnimation.
     */
    protected void setCanFinishAnimation(boolean can) {
        super.setCanFinishAnimation(can);
        if (can && finishedLoading) {
            finishLoadingAnimation();
        }
    }

    @Override
    public void finishLoadingAnimation() {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        // While the controller's layout is not ready, this retries every 500 ms as long as the
        // base class has retries left. Once they run out, it proceeds even with the layout still
        // not ready.
        if (!controller.isLayoutReady() && hasRetryCountRemaining()) {
            decrementRetryCount();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishLoadingAnimation();
                }
            }, 500);
        } else {
            cityAdapter.setLoadingPeriod(false);
            super.finishLoadingAnimation();
            // On the first World Tour visit, this goes to the tutorial and clears the flag so
            // later visits skip it. In that case the map stays hidden and this method does not
            // reveal it.
            if (getNavManager().getTourneyHelper().isWorldTourFtue()) {
                getNavManager().getTourneyHelper().setWorldTourFtue(false);
                navigationEvent(NavDef.Event.tutorial_world_tour);
            } else {
                listView.setVisibility(View.VISIBLE);
                btnClose.setVisibility(View.VISIBLE);
                btnLeaderboard.setVisibility(View.VISIBLE);
                wtPanelContainer.setVisibility(View.VISIBLE);
                // The views are made visible before scrolling so the controller scrolls a list
                // that is shown.
                controller.scrollToCurrentLevel();
            }
        }
    }

    @Override
    public void onDetach() {
        // Drawer items and rotation are reset before detaching, while the nav manager is still
        // reachable. The image cache and controller are released after super.onDetach.
        getNavManager().disableDrawerItems();
        setCanRotate(true);
        super.onDetach();
        imageProvider.clearCache();
        controller.onDestroy();
        // Unregister failures are swallowed, so detaching still completes when either object is
        // not registered on the bus.
        try {
            GlobalEventBus.get().unregister(this);
            GlobalEventBus.get().unregister(imageProvider);
        } catch (Exception e) {
            //ignore unregister failures
        }
    }

    protected void goToMyCurrentCity() {
        int level = wtPlayerInfo.getUserLevel(); //get current level
        // Uses data[0] as a 1-based pair number counted from the end of the list and data[1] as an
        // offset within it. For example, with 10 items, data[0] = 2 and data[1] = 1 give (5 - 1) *
        // 2 - 1 = 7. The result is then clamped to 0 through count - 1.
        int[] data = getNavManager().getWorldTour().getCountryForUserLevel(level);
        if (data != null) {
            int count = sliceAdapter.getCount();
            int itemsOffset = count / 2;
            int lastPair = data[0];
            int index = Math.max(0, (itemsOffset - (lastPair - 1)) * 2 + 0 - data[1]);
            index = Math.min(count - 1, index); //keep index within the list
            listView.setSelection(index);
        }
    }

    private void setupMagicButton() {
        // Skipped when the fragment is not attached, because the nav manager and views are not
        // usable then.
        if (isAdded() && getActivity() != null) {
            final int magicAmount = getNavManager().getMagicHelper().getAvailableMagic();
            btnMagic.setText(String.format(Locale.US, "%d", magicAmount));
            btnMagic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getNavManager().showMagicStore(false);
                    // Analytics errors are logged and do not stop the magic store from opening.
                    try {
                        GoogleAnalyticsHandler.trackBaseClick(EventDefinitions.Category.click_button, EventDefinitions.ActionButton.magic, btnMagic,
                                magicAmount);
                    } catch (Exception e) {
                        AnalyticsHelper.logCrashlyticsException(e);
                    }
                }
            });
        }
    }

    /**
     * Handles taps from both adapters. Cities that the world tour reports as unavailable are
     * ignored; otherwise the chosen city is stored and the tourney flow is started through a
     * navigation event on the bus.
     */
    IOnFinish<CityInfo> cityClickListener = new IOnFinish<CityInfo>() {
        @Override
        public void onFinish(CityInfo cityInfo) {
            Logger.d("on click city " + cityInfo);
            if (worldTour.isCityAvailable(cityInfo.getId())) {
                getNavManager().setWorldTour(cityInfo.getId());
                GlobalEventBus.get().post(new NavEvent(this, NavDef.Event.tourney_flow));
            }
        }
    };

}
