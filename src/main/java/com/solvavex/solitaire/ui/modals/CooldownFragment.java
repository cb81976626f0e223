/*
 * Shows the wait before the next tourney, then a button to start one, along with bottom menu
 * navigation and a shared area that holds either a banner ad or a sale promotion. On resume, if a
 * countdown applies, setupCountdown waits for a network connection and an updated NTP time,
 * retrying once a second through a posted runnable. It then starts the helper's wait if needed and
 * runs a CountDownTimer whose end hides the countdown and shows the start button. onPause removes
 * the pending retry and cancels the timer. The fragment registers itself as BannerContainer, so
 * onShowAds and onSaleAvailable fill the ad area.
 */
package com.solvavex.solitaire.ui.modals;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.TimeUtil;
import com.solvavex.android.util.Utils;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.ads.inter.IAdManager;
import com.solvavex.solitaire.ads.inter.IAdProvider;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.modules.AvatarPackageHandler;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.navigation.event.NavEvent;
import com.solvavex.solitaire.sales.cdn.SaleInfo;
import com.solvavex.solitaire.tourney.TourneyHelper;
import com.solvavex.solitaire.ui.BannerContainer;
import com.solvavex.solitaire.ui.views.CustomWebView;
import com.solvavex.solitaire.ui.views.FontButton;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.ConnectivityUtils;

public class CooldownFragment extends BasicSharingFragment implements BannerContainer {
    /**
     * Defaults to true and is overwritten only when the arguments carry "show_sale".
     */
    private boolean firstShowSale = true;

    private RelativeLayout adContainer;
    private RelativeLayout adContainerParent;

    private View adPlaceholder;
    protected CustomWebView mButtonWebView;
    private SaleInfo availableSale;
    private View btnSaleContainer;

    protected View btnStartTourneyCountdown;
    protected TextView txtCountdown;
    protected CountDownTimer countDownTimer;
    protected String mSkipLabel;
    protected long tsMagicUsed = 0;


    /**
     * Retry posted by setupCountdown while time is unavailable; it runs a second later, so it
     * first checks the fragment still has a view.
     */
    private Runnable setupCountdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isDetached() && getView() != null) {
                setupCountdown();
            }
        }
    };

    private boolean adsTimeoutPaused;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_new_tourney;
    }

    @Override
    protected void setParams(Bundle args) {
        super.setParams(args);
        // Without the key the default of true is kept.
        if (args.containsKey("show_sale"))
            firstShowSale = args.getBoolean("show_sale");
    }

    /**
     * False when the nav manager or tourney helper is missing; otherwise true only while the
     * helper reports a wait above zero.
     */
    public boolean isCooldownRunning() {
        return getNavManager() != null &&
                getNavManager().getTourneyHelper() != null &&
                getNavManager().getTourneyHelper().getTourneyWaitTime() > 0;
    }

    public static CooldownFragment get(boolean showSale) {
        Bundle b = new Bundle();
        b.putBoolean("show_sale", showSale);

        CooldownFragment f = new CooldownFragment();

        f.setArguments(b);

        return f;
    }

    /**
     * Stores the method as the skip label unless trackSource is set, in which case the label is
     * cleared; the result is always false. onCounterFinished passes ("timer", true), so the label
     * becomes null.
     */
    protected boolean trackSkipCooldown(String method, boolean trackSource) {
        if (trackSource)
            mSkipLabel = null;
        else
            mSkipLabel = method;
        return false;
    }


    /**
     * Share events are not tracked on this screen.
     */
    @Override
    protected void trackEvent(EventDefinitions.ActionShare action, EventDefinitions.LabelShare label) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        btnStartTourneyCountdown = getView().findViewById(R.id.btnStartTourneyCountdown);
        // The start button may be absent from the layout.
        if (btnStartTourneyCountdown != null) {
            btnStartTourneyCountdown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startNewTourney();
                }
            });
        }

        adContainer = findViewById(R.id.adContainer);
        adPlaceholder = findViewById(R.id.adPlaceholder);

        // Looked up only with the native sale button feature on; onSaleAvailable inflates the sale
        // button into it.
        if (Config.enabled(FeatureDef.FT_ENABLE_NATIVE_SALE_BUTTON))
            adContainerParent = findViewById(R.id.adContainerParent);

        // Comes after adContainer and adPlaceholder are found, since the BannerContainer callbacks
        // use them.
        getNavManager().setupAdContainer(this);

        setupBottomMenu();
        View btnClose = findViewById(R.id.btnClose);
        if (btnClose != null) {
            // With the feature on, the close button acts like the back key; otherwise it is
            // hidden.
            if (Config.enabled(FeatureDef.FT_BTN_CLOSE_COOLDOWN)) {
                btnClose.setVisibility(View.VISIBLE);
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
            } else {
                btnClose.setVisibility(View.GONE);
            }
        }
    }

    private void setupBottomMenu() {
        if(getView() == null)
            return;
        View b = getView().findViewById(R.id.btnLeaderboards);
        if(b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the feature is off, a toast is shown instead of navigating; the stats
                    // button below follows the same pattern.
                    if (Config.enabled(FeatureDef.FT_LEADERBOAR_API)){
                        navigationEvent(NavDef.Event.leaderboard);
                    } else {
                        Toast.makeText(getNavManager(), getString(R.string.leaderboard_not_available), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        b = getView().findViewById(R.id.btnSettings);
        if(b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigationEvent(NavDef.Event.settings);
                }
            });
        }

        b = getView().findViewById(R.id.btnStats);
        if(b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Config.enabled(FeatureDef.FT_STATISTICS)){
                        navigationEvent(NavDef.Event.stats);
                    }else{
                        Toast.makeText(getNavManager(),getString(R.string.stats_not_available),Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // The timer and any pending retry are stopped while paused. onResume builds a new one from
        // the helper's current wait time, so no time is lost.
        handler.removeCallbacks(setupCountdownRunnable);
        cancelTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // No countdown once the tourney is won, during FTUE, or when the helper is missing.
        if (hasCountdownOption()) {
            setupCountdown();
        }
        if (getNavManager()!= null) {
            AvatarPackageHandler avatarPackageHandler = getNavManager().getAvatarPackageHandler();
            if (avatarPackageHandler!= null)
                avatarPackageHandler.checkQueue();
        }
    }

    protected boolean hasCountdownOption() {
        return getNavManager() != null &&
                getNavManager().getTourneyHelper() != null &&
                !getNavManager().getTourneyHelper().isTourneyWon() &&
                !getNavManager().isFTUE();
    }

    protected String getSharingMessage(final String actionSelected) {
        return "";
    }

    private void setupCountdown() {
        txtCountdown = (TextView) getView().findViewById(R.id.txtCountdown);
        handler.removeCallbacks(setupCountdownRunnable);

        // Needs both a network connection and an updated NTP time; otherwise a waiting message is
        // shown and the check is retried in one second.
        if (ConnectivityUtils.hasNetworkConnection(getNavManager()) && TimeUtil.getNtpTimeUpdated()) {
            // The wait is started only once, so resuming does not restart it.
            if (!getNavManager().getTourneyHelper().waitingStarted()) {
                getNavManager().getTourneyHelper().startTourneyWait();
            }

            // A wait already over skips the timer and goes straight to the finished state.
            if (getNavManager().getTourneyHelper().getTourneyWaitTime() <= 0) {
                onCounterFinished();
                return;
            }

            // make sure the text view is visible
            txtCountdown.setVisibility(View.VISIBLE);
            btnStartTourneyCountdown.setVisibility(View.GONE);
            // One extra second is added, then the total is capped at
            // TourneyHelper.TOURNEY_WAIT_MS. For a wait of 59,500 ms this gives 60,500 ms,
            // displayed first as "01:00".
            long cooldownMillis = getNavManager().getTourneyHelper().getTourneyWaitTime() + 1000;
            if (cooldownMillis > TourneyHelper.TOURNEY_WAIT_MS)
                cooldownMillis = TourneyHelper.TOURNEY_WAIT_MS;

            setCountdownText(cooldownMillis);

            // A new timer is built on each call; the previous one is cancelled in onPause.
            countDownTimer = new CountDownTimer(cooldownMillis, 1000) {

                public void onTick(long millisUntilFinished) {
                    setCountdownText(millisUntilFinished);
                }

                public void onFinish() {
                    onCounterFinished();
                }
            }.start();
        } else {
            txtCountdown.setText("Connecting to Time Server...");
            handler.postDelayed(setupCountdownRunnable, 1000);
        }
    }

    protected void onCounterFinished() {
        // Clears the skip label, since finishing by timer passes trackSource as true.
        trackSkipCooldown("timer", true);
        txtCountdown.setVisibility(View.GONE);
        btnStartTourneyCountdown.setVisibility(View.VISIBLE);
        // Marks the cooldown as skippable in the helper once the wait is over.
        getNavManager().getTourneyHelper().setCooldownSkip(true);
    }

    protected void cancelTimer() {
        // The reference is kept after cancel; onResume replaces it.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    protected void setAdsTimeoutPaused(boolean paused) {
        adsTimeoutPaused = paused;
    }


    protected void setCountdownText(long ms) {
        // Ticks can arrive after the fragment is detached, so the text is skipped then.
        if (!isAdded()) return;
        // Minutes, then the seconds left over. For 125,400 ms: 2 minutes, 125 − 120 = 5 seconds,
        // giving "02:05". Minutes are not wrapped at 60.
        txtCountdown.setText(String.format(Locale.getDefault(), "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(ms),
                TimeUnit.MILLISECONDS.toSeconds(ms) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms))
        ));
    }

    protected void startNewTourney() {
        // Starting goes through the global event bus, not through a direct call.
        GlobalEventBus.get().post(new NavEvent(this, NavDef.Event.tourney_start));
    }


    protected void winTourney() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Only stored and read through the accessors below; nothing in this class sets it.
     */
    boolean hasOpenedSale = false;

    public boolean hasOpenedSale(){
        return hasOpenedSale;
    }
    public void setHasOpenedSale(boolean value){
        hasOpenedSale = value;
    }
    @Override
    public boolean bannerActiveOnce() {
        return false;
    }
    /**
     * The banner becomes INVISIBLE, not GONE, so it keeps its space, while the placeholder swaps
     * in and out of the layout.
     */
    public void showBannerContainer(boolean show) {
        adContainer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (adPlaceholder != null) {
            adPlaceholder.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onSaleAvailable(SaleInfo sale) {

        // Kept so the latest sale is on hand.
        availableSale = sale;
        showBannerContainer(true);

        // Native path: hides the web view and inflates the sale button into adContainerParent.
        // With attachToRoot true, inflate returns that parent, so btnSaleContainer refers to it.
        if (Config.enabled(FeatureDef.FT_ENABLE_NATIVE_SALE_BUTTON)) {
            CustomWebView mCooldownWebView = findViewById(R.id.webview);
            mCooldownWebView.setVisibility(View.GONE);
            LayoutInflater inflater = (LayoutInflater) getNavManager()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            btnSaleContainer = inflater.inflate(R.layout.btn_sale, adContainerParent, true);
            btnSaleContainer.setVisibility(View.VISIBLE);

            FontButton button = btnSaleContainer.findViewById(R.id.btnSale);
            button.setText(getNavManager().getSalesHelper().getSaleTitle(sale));
            if (button != null)
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // After navigating to the store, the button area and banner are hidden.
                        navigationEvent(NavDef.Event.store_sale);
                        btnSaleContainer.setVisibility(View.GONE);
                        showBannerContainer(false);
                    }
                });
        } else {

            showBannerContainer(true);
            // Uses the layout's web view if present, else attaches one to adContainer, and gives
            // up if that fails.
            mButtonWebView = findViewById(R.id.webview);
            if (mButtonWebView == null) {
                mButtonWebView = CustomWebView.attachBanner(adContainer);
                if (mButtonWebView == null) return;
            }
            mButtonWebView.setup(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // View.post runs the navigation on the UI thread through the view's message
                    // queue.
                    mButtonWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            navigationEvent(NavDef.Event.store_sale);
                        }
                    });
                }
            }, new CustomWebView.IOnFinish() {
                @Override
                public void onSuccess() {
                    mButtonWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Load handling is skipped if the fragment was removed before the page
                            // finished.
                            if(isAdded())
                                mButtonWebView.onLoad();
                        }
                    });
                }
            }
                    , true);
            // The sale page URL comes from the sales helper for this sale.
            mButtonWebView.loadUrl(getNavManager().getSalesHelper().getWebViewUrl(sale, false));
        }
    }

    @Override
    public void onShowAds(IAdManager adsManager) {
        // Banners load only in portrait; in landscape the container is left as it is.
        if (!Utils.isLandscape(getNavManager())) {
            showBannerContainer(true);
            adsManager.loadBannerAd(adContainer, getAdUnit());
        }
    }

    @Override
    public IAdProvider.AdUnitType getAdUnit() {
        // Passes isTourneyWon(), which is false here, so the cooldown unit for a tourney not won
        // is used.
        return IAdProvider.AdUnitType.getCooldown(isTourneyWon());
    }

    public boolean isTourneyWon() {
        return false;
    }

    @Override
    public String getScreenName() {
        return "Cooldown";
    }
}
