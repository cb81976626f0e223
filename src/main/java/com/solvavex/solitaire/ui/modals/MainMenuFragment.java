/*
 * Runs the main menu screen. It wires the tournament and world tour play buttons, a slide-out
 * bottom menu (sound, settings, help, store), the Facebook and Play Games connect prompts, and a
 * banner area that shows either ads or a sale button. Views are looked up in onCreateView and
 * onViewCreated. onActivityCreated then sets up the banner and sound icon and registers for
 * event-bus delivery. onResume refreshes the free magic, sale and deck state, and each of these
 * can re-post itself on the handler while its data is not ready, spending the shared retry count.
 * The @Subscribe methods react to user, purchase, sound and confirm-dialog events until onDetach
 * cancels the timers and unregisters. The static pendingWTClick decides whether a deferred "play"
 * ends on the world tour map or in the ordinary tourney flow.
 */
package com.solvavex.solitaire.ui.modals;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.ReleaseConfig;
import com.solvavex.android.util.TimeUtil;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.ads.inter.IAdManager;
import com.solvavex.solitaire.ads.inter.IAdProvider;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.behaviour.update.Nagging;
import com.solvavex.solitaire.events.BuySuccessfulEvent;
import com.solvavex.solitaire.events.SoundChangedEvent;
import com.solvavex.solitaire.events.UserDetailsChangedEvent;
import com.solvavex.solitaire.game.events.ConfirmDialogEvent;
import com.solvavex.solitaire.game.helpers.GameConfigHelper;
import com.solvavex.solitaire.helpers.PlayGamesHelper;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.sales.cdn.SaleInfo;
import com.solvavex.solitaire.social.facebook.FacebookHelper;
import com.solvavex.solitaire.sounds.SoundPoolManager;
import com.solvavex.solitaire.ui.BannerContainer;
import com.solvavex.solitaire.ui.IOnFocusListenable;
import com.solvavex.solitaire.ui.anim.MainMenuAnimationHelper;
import com.solvavex.solitaire.ui.anim.ViewAnimator;
import com.solvavex.solitaire.ui.views.CustomWebView;
import com.solvavex.solitaire.ui.views.FontButton;
import com.solvavex.solitaire.ui.views.MainMenuIconsImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.ConnectivityUtils;
import net.zenvevik.android.utils.Logger;

public class MainMenuFragment extends AnalyticsFragment implements BannerContainer, IOnFocusListenable {
    /**
     * Ten seconds. openMenu passes this to startAutoCloseTimer on every open, so a menu left
     * untouched closes itself.
     */
    public static final long DELAY_AUTO_CLOSE_MENU_MS = 10000L;

    /**
     * Bundle key for pendingWTClick, written in onSaveInstanceState and read back in setParams.
     */
    public static final String PENDING_WT_CLICK = "pending_wt";

    /**
     * Parallel to bottomMenuTextResIds: index i in both arrays is the same bottom-menu entry.
     * setupMenuBar walks both arrays by this array's length, so the two arrays must keep the same
     * length and order.
     */
    public static final int[] bottomMenuIconsResIds = new int[]{R.id.iconMainMenuBottomSettings, R.id.iconMainMenuBottomStore, R.id.iconMainMenuBottomSound, R.id.iconMainMenuBottomHelp};
    public static final int[] bottomMenuTextResIds = new int[]{R.id.textViewBottomMenuSettings, R.id.textViewBottomMenuStore, R.id.textViewBottomMenuSound, R.id.textViewBottomMenuHelp};

    /**
     * Filled in onCreateView from the id arrays and handed as a whole to menuAnimationHelper on
     * every open and close.
     */
    public final MainMenuIconsImageView[] bottomMenuIconsViews = new MainMenuIconsImageView[bottomMenuIconsResIds.length];
    public final TextView[] bottomMenuTextViews = new TextView[bottomMenuTextResIds.length];

    /**
     * Static, so every instance of this fragment in the process shares it. When true, a
     * play_tournament confirmation goes to goToMap instead of the ordinary tourney flow. The world
     * tour paths set it and startTourneyFlow clears it.
     */
    private static boolean pendingWTClick = false;

    private ArrayAdapter<String> mAdapter;
    /**
     * Null whenever no auto-close is pending; cancelAutoCloseTimer resets it to null after
     * cancelling.
     */
    private CountDownTimer menuAutoCloseTimer;
    private SoundPoolManager mSoundPoolManager;

    private ViewAnimator animationHelper;

    /**
     * Replaced each time reloadSaleState finds an active sale; the old timer is cancelled first,
     * so only one countdown writes to btnMegaSale.
     */
    private CountDownTimer saleCountDownTimer;
    private TextView txtMegaSaleCountdown;
    private Button btnMegaSale;

    private Button btnFacebook;
    private Button btnFacebookFreeMagic;
    private Button btnPlayGames;

    private TextView txtMagicAmount;

    private FrameLayout animationOverlay;

    private View iconSettings;
    private View btnExit;
    private View btnSettings;
    private View btnHelp;
    private View btnStore;
    private View btnSaleContainer;
    private RelativeLayout adContainer;
    private RelativeLayout adContainerParent;

    View menuContainer;
    private CustomWebView mButtonWebView;

    View animationScreenContainer;
    MainMenuAnimationHelper menuAnimationHelper;

    View btnDeckCollection;
    View btnOpenMagicStore;

    View btnPlayWorldTour;
    View btnPlayTournament;
    View worldTourContainer;
    View btnStartTournament;

    View btnOpenMenu;
    private View btnSound;

    int leftMargin;
    int topMargin;
    int iconSize;

    /**
     * Backs the BannerContainer hasOpenedSale/setHasOpenedSale pair; this class only stores and
     * returns it.
     */
    boolean hasOpenedSale = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main_menu;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the static world tour flag with the instance state so it can be read back under
        // PENDING_WT_CLICK.
        if (outState != null) {
            outState.putBoolean(PENDING_WT_CLICK, pendingWTClick);
        }
    }

    @Override
    protected void setParams(Bundle params) {
        super.setParams(params);

        if (params == null) {
            return;
        }

        // Writes the flag only when the key is present. Params without it leave the current static
        // value alone rather than resetting it to false.
        if (params.containsKey(PENDING_WT_CLICK)) {
            pendingWTClick = params.getBoolean(PENDING_WT_CLICK, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        menuContainer = view.findViewById(R.id.bottomMenuPlaceholder);
        animationScreenContainer = view.findViewById(R.id.animationScreenContainer);

        // adContainerParent is only looked up when the native sale button feature is on, and
        // onSaleAvailable only uses it under the same flag.
        if (Config.enabled(FeatureDef.FT_ENABLE_NATIVE_SALE_BUTTON)) {
            adContainerParent = (RelativeLayout) view.findViewById(R.id.adContainerParent);
        }

        animationOverlay = (FrameLayout) view.findViewById(R.id.mainMenuAnimationOverlay);
        animationHelper = new ViewAnimator(animationOverlay);

        btnStartTournament = view.findViewById(R.id.btnMainMenuStartTourney);
        // This is the starting listener. setupWorldTour, a few lines down, may replace it with one
        // that expands the world tour choice.
        btnStartTournament.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startTourneyFlow();
            }

        });

        btnDeckCollection = view.findViewById(R.id.btnMainMenuDeck);
        btnDeckCollection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getNavManager().reloadDeckCollectionData();
                getNavManager().showDeckCollection();
            }
        });
        // With the deck collection feature off, the button is removed from layout entirely, and
        // reloadDeckState returns early for the same flag.
        btnDeckCollection.setVisibility(Config.enabled(FeatureDef.FT_DECK_COLLECTION) ? View.VISIBLE : View.GONE);

        btnOpenMagicStore = view.findViewById(R.id.btnOpenMagicStore);
        btnOpenMagicStore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getNavManager().showMagicStore(false);
            }
        });

        btnPlayTournament = view.findViewById(R.id.btnMainMenuPlayTournament);
        btnPlayTournament.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startTourneyFlow();
            }
        });

        btnPlayWorldTour = view.findViewById(R.id.btnMainMenuPlayWorldTour);
        worldTourContainer = view.findViewById(R.id.expandedMenuStartTourney);
        // Must come after btnStartTournament, btnPlayWorldTour and worldTourContainer are
        // assigned, because it sets listeners and visibility on all three.
        setupWorldTour();

        btnOpenMenu = view.findViewById(R.id.btnMainMenuOpenBottomMenu);
        // A hardware layer caches the button's rendering, which suits the move-and-rotate
        // animation menuAnimationHelper applies to it.
        btnOpenMenu.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        iconSettings = view.findViewById(R.id.iconMainMenuSettingsBig);

        for (int i = 0; i < bottomMenuIconsViews.length; i++) {
            bottomMenuIconsViews[i] = (MainMenuIconsImageView) view.findViewById(bottomMenuIconsResIds[i]);
        }

        for (int i = 0; i < bottomMenuTextViews.length; i++) {
            bottomMenuTextViews[i] = (TextView) view.findViewById(bottomMenuTextResIds[i]);
        }

        return view;
    }

    /**
     * Re-evaluated on each Facebook UserDetailsChangedEvent, so the buttons follow the connection
     * state. It collapses the world tour container every time. When the world tour is available,
     * the start button toggles the expanded choice; otherwise it starts the tourney flow directly.
     * If Facebook login is mandatory and the user is not connected, btnPlayWorldTour gets a
     * connect listener only when auto-login is also on; otherwise this call leaves its listener
     * unchanged.
     */
    private void setupWorldTour() {
        if (getNavManager() == null) {
            return;
        }

        worldTourContainer.setVisibility(View.GONE);
        if (getNavManager().getWorldTour().isAvailable(getNavManager())) {
            if (Config.enabled(FeatureDef.FT_WORLD_TOUR_FACEBOOK_LOGIN_MANDATORY) && !getNavManager().getUser_2().isFacebookConnected()) {
                if (Config.enabled(FeatureDef.FT_WORLD_TOUR_AUTO_LOGIN)) {
                    btnPlayWorldTour.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            GoogleAnalyticsHandler.track(getCategory(), "click", "facebook_disc", 0);
                            GoogleAnalyticsHandler.trackButtonClick(getCategory(), "world_tour");

                            performFacebookConnect(ConfirmDialogEvent.Action.start_wt_flow, null);
                            // Setting the flag here means that when the connect flow later
                            // confirms, onConfirmDialogResult routes to the world tour.
                            pendingWTClick = true;
                        }
                    });
                }
            } else {
                btnPlayWorldTour.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        GoogleAnalyticsHandler.track(getCategory(), "click", "facebook_logged", 0);
                        GoogleAnalyticsHandler.trackButtonClick(getCategory(), "world_tour");

                        startWorldTourFlow();
                    }
                });
            }

            btnStartTournament.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    toggleExpandMenu();
                }
            });
        } else {
            btnStartTournament.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    startTourneyFlow();
                }
            });
        }
    }


    /**
     * Puts -1 for all three placement arguments. setArgs is called on an enum constant, which is a
     * single shared instance, so these args stay attached to tourney_flow_wt for whoever reads
     * them next.
     */
    private void goToMap() {
        Bundle bundle = new Bundle();
        bundle.putInt("topMargin", -1);
        bundle.putInt("leftMargin", -1);
        bundle.putInt("iconSize", -1);

        NavDef.Event.tourney_flow_wt.setArgs(bundle);
        navigationEvent(NavDef.Event.tourney_flow_wt);
    }

    @Subscribe
    public void onFacebook(UserDetailsChangedEvent e) {
        // Otto calls every @Subscribe method whose parameter type matches, so a Facebook update
        // runs both this and onUserDetailsChanged.
        if (e.sender instanceof FacebookHelper) {
            setupWorldTour();
        }
    }

    @Override
    public String getScreenName() {
        return "Main Menu";
    }

    @Override
    protected EventDefinitions.Category getCategory() {
        return EventDefinitions.Category.main_menu;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The debug drawer is offered only with debug tools enabled and no modal or dialog on
        // screen. The switch positions below map to the items array order, so change both
        // together.
        boolean enableDrawerItems = Config.enabled(FeatureDef.FT_DEBUG_TOOLS) && !getNavManager().hasModalOrDialog();
        if (enableDrawerItems) {
            String[] items = {"Add Magic", "Make Payer", "Make Dolphin", "Make Non-Payer", "Reset Daily Magic", "Last purchase", "Purchase Validation"};
            getNavManager().initDrawerItems(items, new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0:
                            getNavManager().addMagic();
                            // Refreshes right away so the magic counter shows the added amount.
                            reloadFreeMagicState();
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
                        // Reloads after the reset so the free-magic button can reappear.
                        case 4:
                            getNavManager().resetClaimDailyMagic();
                            reloadFreeMagicState();
                            break;
                        case 5:
                            getNavManager().showLastPurchase();
                            break;
                        case 6:
                            getNavManager().toggleValidationMethod();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        // Must exist before any openMenu or closeMenu call, since both delegate all movement to
        // it.
        menuAnimationHelper = new MainMenuAnimationHelper(getNavManager());
        renderFacebookButton();
        renderPlayGamesButton();

        // add the banner
        getNavManager().setupAdContainer(this);

        // Fetched before setupSoundButton, which disables the sound button and shows the off icon
        // when this is null.
        mSoundPoolManager = getNavManager().getSoundManager();
        setupSoundButton();

        // From here until the unregister in onDetach, every @Subscribe method in this class
        // receives bus events.
        GlobalEventBus.get().register(this);
        checkChurning();
    }

    /**
     * Asks the navigation manager, given the buyer status, whether the churning offer applies, and
     * navigates to it if so.
     */
    protected void checkChurning() {
        boolean isBuyer = MagicHelper.isUserBuyer(getNavManager());
        if (getNavManager() != null && getNavManager().checkChurningOffer(isBuyer)) {
            navigationEvent(NavDef.Event.churning_offer);
        }
    }

    @Subscribe
    public void onUserDetailsChanged(UserDetailsChangedEvent e) {
        if (e.sender instanceof FacebookHelper) {
            renderFacebookButton();
        }
        if (e.sender instanceof PlayGamesHelper) {
            renderPlayGamesButton();
        }
    }

    @Subscribe
    public void onBuyOccured(BuySuccessfulEvent e) {
        if (getNavManager() != null) {
            // Repeats the banner setup from onActivityCreated so the ad area is decided again
            // after a purchase.
            getNavManager().setupAdContainer(this);
        }
    }

    private void renderFacebookButton() {
        if (getNavManager() == null) {
            return;
        }

        View facebookContainer = findViewById(R.id.facebookConnectContainer);
        // The connect prompt is hidden once the user is connected and shown otherwise.
        facebookContainer.setVisibility(getNavManager().getUser_2().isFacebookConnected() ? View.GONE : View.VISIBLE);
    }

    private void renderPlayGamesButton() {
        if (getNavManager() == null) {
            return;
        }

        View container = findViewById(R.id.btnPlayGamesConnectContainer);
        container.setVisibility(getNavManager().getUser_2().isPlayGamesConnected() ? View.GONE : View.VISIBLE);
    }

    /**
     * Checks isDetached and getView before running, so a delayed post that lands after the view is
     * gone does not touch missing views.
     */
    private Runnable reloadFreeMagicStateRunnable = new Runnable() {

        @Override
        public void run() {
            if (!isDetached() && getView() != null) {
                reloadFreeMagicState();
            }
        }
    };

    /**
     * Exactly one of the two Facebook buttons is visible: the free-magic one when a free-magic
     * prompt is due, the plain one otherwise. While NTP time is not yet updated, it rechecks every
     * second, spending one unit of the retry count it shares with the deck and sale reloads.
     * Removing pending callbacks first keeps at most one post queued, even when onResume runs
     * repeatedly.
     */
    private void reloadFreeMagicState() {
        if (getActivity() == null) {
            return;
        }

        boolean enablefbFreeMagic = MagicHelper.shouldPromptFreeMagic(getActivity());
        btnFacebook.setVisibility(enablefbFreeMagic ? View.GONE : View.VISIBLE);
        btnFacebookFreeMagic.setVisibility(enablefbFreeMagic ? View.VISIBLE : View.GONE);
        // Concatenating with an empty string passes a CharSequence; an int passed to setText would
        // be looked up as a string resource id.
        txtMagicAmount.setText(getNavManager().getMagicHelper().getAvailableMagic() + "");

        handler.removeCallbacks(reloadFreeMagicStateRunnable);
        if (!TimeUtil.getNtpTimeUpdated() && hasRetryCountRemaining()) {
            decrementRetryCount();
            handler.postDelayed(reloadFreeMagicStateRunnable, 1000);
        }
    }

    private Runnable reloadDeckStateRunnable = new Runnable() {

        @Override
        public void run() {
            if (!isDetached() && getView() != null) {
                reloadDeckState();
            }
        }
    };

    /**
     * The promo cover shows only with a network connection, an active promo and a cover URL;
     * Picasso loads the image asynchronously. The selected deck image loads when its card URL is
     * set. Polling then has two speeds: every 500 ms while deck data is being read, without
     * spending retries, or one fresh read plus a check after a second when data is stale and
     * retries remain.
     */
    private void reloadDeckState() {
        if (getActivity() == null || !Config.enabled(FeatureDef.FT_DECK_COLLECTION)) {
            return;
        }

        ImageView img = (ImageView) findViewById(R.id.deckPromoCover);

        if (ConnectivityUtils.hasNetworkConnection(getNavManager()) && getNavManager().getDeckCollectionHelper().hasPromo()) {
            if (getNavManager().getDeckCollectionHelper().getImgPromoButtonCoverUrl() != null) {
                img.setVisibility(View.VISIBLE);
                Picasso.with(getActivity()).load(Uri.parse(getNavManager().getDeckCollectionHelper().getImgPromoButtonCoverUrl())).into(img);
            } else {
                img.setVisibility(View.GONE);
            }
        } else {
            img.setVisibility(View.GONE);
        }

        if (getNavManager().getDeckCollectionHelper().getSelectedDeck() != null && getNavManager().getDeckCollectionHelper().getSelectedDeck().getCardImageUrl() != null) {
            getNavManager().loadSelectedDeckImage(getNavManager().getDeckCollectionHelper().getSelectedDeck());
        }
        handler.removeCallbacks(reloadDeckStateRunnable);
        if (getNavManager().getDeckCollectionHelper().isReadingDeckData()) {
            handler.postDelayed(reloadDeckStateRunnable, 500);
        } else if (!getNavManager().getDeckCollectionHelper().isDeckDataUpdated() && hasRetryCountRemaining()) {
            decrementRetryCount();
            getNavManager().getDeckCollectionHelper().readDeckCollectionData();
            handler.postDelayed(reloadDeckStateRunnable, 1000);
        }
    }

    private Runnable reloadSaleStateRunnable = new Runnable() {

        @Override
        public void run() {
            if (!isDetached() && getView() != null) {
                reloadSaleState();
            }
        }
    };

    /**
     * With an active sale, it counts down from sale end minus server time. When the sale ends, it
     * hides the container and re-checks 500 ms later. Without an active sale, it activates one
     * once the cooldown is over and hides the container. A re-check a second later, if retries
     * remain, can then find the new sale active and start the countdown.
     */
    private void reloadSaleState() {
        if (getNavManager().getMagicHelper().isSaleActive()) {
            long timeRemaining = getNavManager().getMagicHelper().getSaleEnd() - TimeUtil.getServerTime();
            findViewById(R.id.megaSaleContainer).setVisibility(View.VISIBLE);
            if (saleCountDownTimer != null) {
                saleCountDownTimer.cancel();
            }
            // One tick per second refreshes the button text. If timeRemaining is already zero or
            // negative, CountDownTimer goes straight to onFinish.
            saleCountDownTimer = new CountDownTimer(timeRemaining, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    if (!isAdded()) {
                        return;
                    }
                    // Minutes are total minutes, not capped at 59. For example, 125000 ms gives 2
                    // minutes and 125 - 120 = 5 seconds, shown as "02:05"; 3700000 ms gives
                    // "61:40".
                    btnMegaSale.setText(getString(R.string.text_sale_ends) + "\n" + String.format(Locale.US, "%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                }

                @Override
                public void onFinish() {
                    if (!isAdded()) {
                        return;
                    }
                    findViewById(R.id.megaSaleContainer).setVisibility(View.GONE);
                    // re-check the sale state shortly after it ends
                    handler.postDelayed(reloadSaleStateRunnable, 500);
                }
            };
            saleCountDownTimer.start();
        } else {
            if (getNavManager().getMagicHelper().isSaleCooldownFinished()) {
                getNavManager().getMagicHelper().activateSale();
            }
            findViewById(R.id.megaSaleContainer).setVisibility(View.GONE);

            handler.removeCallbacks(reloadSaleStateRunnable);
            if (hasRetryCountRemaining()) {
                decrementRetryCount();
                handler.postDelayed(reloadSaleStateRunnable, 1000);
            }
        }
    }

    private Runnable reloadUpdateStateRunnable = new Runnable() {

        @Override
        public void run() {
            if (!isDetached() && getView() != null) {
                reloadUpdateState();
            }
        }
    };

    /**
     * Polls every 500 ms while update data is still being read. Once reading is done, it either
     * navigates to the nagging screen if one may be shown, or asks for the nagging data to be
     * checked.
     */
    private void reloadUpdateState() {
        if (getActivity() == null) {
            return;
        }
        Nagging nagging = Nagging.get(getNavManager());
        handler.removeCallbacks(reloadUpdateStateRunnable);
        if (nagging.isReadingUpdateData()) {
            handler.postDelayed(reloadUpdateStateRunnable, 500);
        } else if (nagging.canShowNagging(false)) {
            navigationEvent(NavDef.Event.nagging);
        } else {
            nagging.checkNaggingData(false);
        }
    }

    /**
     * The popup's two actions, show_deck_store and play_tournament, come back through
     * onConfirmDialogResult. The timestamp is written only when NTP time is known, so an unsynced
     * clock never records a wrong showing time.
     */
    public void showDeckPromoPopup() {
        // mark as showed to avoid displaying it again
        if (TimeUtil.getNtpTimeUpdated()) {
            getNavManager().getDeckCollectionHelper().setLastPopupTimestamp(TimeUtil.getServerTime());
        }

        // clicking gets you straight to deck collection, escape to start a game
        DeckDialogFragment popup = DeckDialogFragment.get(0,
                null, null, null, 0,
                getString(R.string.deck_promo_popup_go_to_store), null, 0, 0, 0, 0,
                null, DeckDialogFragment.IMG_TYPE_ENUM.newDeckPromoPopup.ordinal(), false,
                ConfirmDialogEvent.Action.show_deck_store, null, ConfirmDialogEvent.Action.play_tournament
        );

        getNavManager().showDialogFragmentPopup(popup);
        // Counts one display of the promotion popup.
        GoogleAnalyticsHandler.track(EventDefinitions.Category.promotion_popup, "display", null, 0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // btnMegaSale must be assigned here, before onResume starts reloadSaleState, whose
        // countdown ticks write to it.
        btnMegaSale = (Button) findViewById(R.id.btnMegaSale);
        btnMegaSale.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getNavManager().showMagicStore(false);
            }
        });

        btnOpenMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Posting defers the toggle until the current click dispatch has finished.
                btnOpenMenu.post(new Runnable() {
                    @Override
                    public void run() {
                        toggleMenu();
                    }
                });
            }
        });

        // get ad container
        adContainer = (RelativeLayout) findViewById(R.id.adContainer);

        // Fragment lifecycle runs onViewCreated before onActivityCreated, so btnSound exists by
        // the time setupSoundButton uses it there.
        setupMenuBar();

        btnFacebookFreeMagic = (Button) findViewById(R.id.btnFacebookFreeMagic);
        btnFacebook = (Button) findViewById(R.id.btnFacebook);
        // Each listener is attached only if the layout actually contains that button.
        if (btnFacebookFreeMagic != null) {
            btnFacebookFreeMagic.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Unlike the plain button, this connect request names the magic store as the
                    // follow-up action.
                    performFacebookConnect(ConfirmDialogEvent.Action.show_magic_store, null);
                }
            });
        }
        if (btnFacebook != null) {
            btnFacebook.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    performFacebookConnect();
                }
            });
        }
        txtMagicAmount = (TextView) findViewById(R.id.textMagicAmount);

        btnPlayGames = (Button) findViewById(R.id.btnPlayGamesConnect);
        if (btnPlayGames != null) {
            btnPlayGames.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Play Games sign-in is started only for Play release builds; in other builds
                    // the click does nothing.
                    if (ReleaseConfig.isPlay()) {
                        getNavManager().onUserInitiatedSignInConnectPlayGames();
                    }
                }
            });
        }
    }

    /**
     * Starts with the container and every icon and label invisible. After the first layout pass,
     * initMenuState puts the menu into its closed position without animation; this is delayed by
     * 500 ms when initOrientation is set.
     */
    public void setupMenuBar() {
        // menu container
        menuContainer = findViewById(R.id.bottomMenuPlaceholder);
        menuContainer.setVisibility(View.INVISIBLE);

        btnSound = findViewById(R.id.btnSound);
        btnExit = findViewById(R.id.btnExit);
        btnSettings = findViewById(R.id.btnSettings);
        btnHelp = findViewById(R.id.btnHelp);
        btnStore = findViewById(R.id.btnStore);

        if (btnExit != null) {
            btnExit.setVisibility(View.GONE);
        }

        View.OnClickListener closeMenuListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                toggleMenu();
            }
        };

        // Tapping the backdrop of the open menu closes it.
        menuContainer.setOnClickListener(closeMenuListener);

        // setup sound

        btnSound.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Toggles between volume 1 and 0 and then redraws the icon. Nothing happens
                // without a sound manager or with sounds disabled.
                if (mSoundPoolManager == null || !Config.enabled(FeatureDef.FT_SOUNDS)) { return; }

                if (mSoundPoolManager.isMinVolume()) {
                    mSoundPoolManager.setVolume(1);
                } else {
                    mSoundPoolManager.setVolume(0);
                }

                setupSoundButton();
            }
        });

        btnSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Closes the menu before navigating, so it is not left open behind the settings
                // screen.
                toggleMenu();
                navigationEvent(NavDef.Event.settings);
            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                toggleMenu();
                navigationEvent(NavDef.Event.tutorial);
            }
        });

        if (btnStore != null) {
            btnStore.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    toggleMenu();
                    getNavManager().showMagicStore(false);
                }
            });
        }

        for (int i = 0; i < bottomMenuIconsResIds.length; i++) {
            findViewById(bottomMenuIconsResIds[i]).setVisibility(View.INVISIBLE);
            findViewById(bottomMenuTextResIds[i]).setVisibility(View.INVISIBLE);
        }

        // A global layout listener fires once the container has been measured and positioned.
        // Removing it on first call makes the setup run only once.
        menuContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                menuContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (initOrientation) {
                    menuContainer.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            initMenuState();
                        }
                    }, 500);
                } else {
                    initMenuState();
                }
            }
        });
    }

    /**
     * Makes the container visible, then, if still attached to an activity, lets closeMenu(false)
     * move the menu to its closed position.
     */
    private void initMenuState() {
        menuContainer.setVisibility(View.VISIBLE);
        if (getActivity() == null) {
            return;
        }

        closeMenu(false);
    }

    /**
     * Starts true even though nothing is shown; the closeMenu(false) in initMenuState brings it to
     * false after the first layout.
     */
    private boolean menuVisible = true;

    private void toggleMenu() {
        if (menuVisible) {
            closeMenu(true);
        } else {
            openMenu(true);
        }
    }

    /**
     * Animates the menu open, starts the ten-second auto-close, and enables the menu buttons.
     */
    private void openMenu(boolean animated) {
        menuAnimationHelper.registerOnOpen(new Runnable() {
            @Override
            public void run() {
                getActivity();
            }
        });
        menuAnimationHelper.moveAndRotate(animated, btnOpenMenu, iconSettings, menuContainer, bottomMenuIconsViews, bottomMenuTextViews, animationScreenContainer);
        startAutoCloseTimer(DELAY_AUTO_CLOSE_MENU_MS);
        menuVisible = true;
        setMenuButtonsEnabled(true);
    }

    private void closeMenu(boolean animated) {
        // Cancels the timer first so a pending auto-close cannot fire on an already closed menu.
        cancelAutoCloseTimer();
        if (!animated) {
            menuContainer.setVisibility(View.INVISIBLE);
        }
        menuAnimationHelper.closeMenu(animated, true, btnOpenMenu, iconSettings, menuContainer, bottomMenuIconsViews, bottomMenuTextViews, animationScreenContainer);
        menuVisible = false;
        // Disabling the buttons keeps the hidden menu entries from taking clicks.
        setMenuButtonsEnabled(false);
    }

    private void setMenuButtonsEnabled(boolean enabled) {
        btnSound.setEnabled(enabled);
        btnExit.setEnabled(enabled);
        btnSettings.setEnabled(enabled);
        btnHelp.setEnabled(enabled);
        btnStore.setEnabled(enabled);
    }

    /**
     * Shows the off icon at minimum volume and the on icon otherwise. With no sound manager or
     * with sounds disabled, it disables the button and shows the off icon. The same drawable is
     * passed for both icon arguments.
     */
    private void setupSoundButton() {
        MainMenuIconsImageView imgSound = (MainMenuIconsImageView) btnSound.findViewById(R.id.iconMainMenuBottomSound);
        if (mSoundPoolManager != null && Config.enabled(FeatureDef.FT_SOUNDS)) {
            if (mSoundPoolManager.isMinVolume()) {
                imgSound.setIconResource(getResources().getDrawable(R.drawable.sound_off_icon), getResources().getDrawable(R.drawable.sound_off_icon));
            } else {
                imgSound.setIconResource(getResources().getDrawable(R.drawable.sound_on_icon), getResources().getDrawable(R.drawable.sound_on_icon));
            }
        } else {
            btnSound.setEnabled(false);
            imgSound.setIconResource(getResources().getDrawable(R.drawable.sound_off_icon), getResources().getDrawable(R.drawable.sound_off_icon));
        }
    }

    @Subscribe
    public void onSoundChanged(SoundChangedEvent event) {
        // Exceptions are logged here instead of propagating back through the bus to the poster.
        try {
            setupSoundButton();
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    public void cancelAutoCloseTimer() {
        if (menuAutoCloseTimer != null) {
            menuAutoCloseTimer.cancel();
            menuAutoCloseTimer = null;
        }
    }

    public void startAutoCloseTimer(long millisTillClose) {
        cancelAutoCloseTimer();

        // Ticks every 5 s but onTick does nothing; only onFinish matters.
        menuAutoCloseTimer = new CountDownTimer(millisTillClose, 5000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // The timer can outlive the fragment, so nothing is touched once it is no longer
                // added.
                if (!isAdded() || getNavManager() == null) {
                    return;
                }

                if (menuVisible) {
                    closeMenu(true);
                }

            }
        }.start();
    }

    @Override
    public boolean onBackPressed() {
        // Records the menu as closed before the base class handles the back press.
        GameConfigHelper.setMenuState(getNavManager(), GameConfigHelper.MENU_CLOSED);
        return super.onBackPressed();

    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("onResume ");
        if (getNavManager() == null) {
            return;
        }
        // Each resume resets the stored menu state and drops any pending auto-close before
        // reloading the three states.
        GameConfigHelper.setMenuState(getNavManager(), GameConfigHelper.MENU_CLOSED);
        cancelAutoCloseTimer();

        reloadFreeMagicState();
        reloadSaleState();
        reloadDeckState();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Regaining focus while not paused reruns the onResume refresh. Each reload removes its
        // pending callback first, so these repeats do not stack posts.
        if (hasFocus && !paused) {
            onResume();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // disable items if no modal or dialog is active
        if (!getNavManager().hasModalOrDialog()) {
            getNavManager().disableDrawerItems();
        }

        // Cancelled here so no more ticks try to update a detached fragment.
        if (saleCountDownTimer != null) {
            saleCountDownTimer.cancel();
            saleCountDownTimer = null;
        }

        GameConfigHelper.setMenuState(getNavManager(), GameConfigHelper.MENU_CLOSED);
        cancelAutoCloseTimer();

        // Otto throws IllegalArgumentException when unregistering an object that is not
        // registered; that case is reported instead of crashing the detach.
        try {
            GlobalEventBus.get().unregister(this);
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    @Override
    public boolean bannerActiveOnce() {
        return false;
    }

    @Override
    public boolean hasOpenedSale() {
        return hasOpenedSale;
    }

    @Override
    public void setHasOpenedSale(boolean opened) {
        hasOpenedSale = opened;
    }

    @Override
    public void showBannerContainer(boolean show) {
        // INVISIBLE keeps the container's layout space, unlike GONE, so hiding the banner does not
        // shift the rest of the screen.
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        adContainer.setVisibility(visibility);

    }

    @Override
    public void onSaleAvailable(SaleInfo saleInfo) {
        showBannerContainer(true);
        // Native path: hides the web view and inflates a sale button. Otherwise, a web view banner
        // is set up and loads the sale URL.
        if (Config.enabled(FeatureDef.FT_ENABLE_NATIVE_SALE_BUTTON)) {
            ((CustomWebView) findViewById(R.id.webview)).setVisibility(View.GONE);

            LayoutInflater inflater = (LayoutInflater) getNavManager().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With attachToRoot true, inflate returns adContainerParent itself, so
            // btnSaleContainer refers to that parent, and hiding it hides everything inside it.
            btnSaleContainer = inflater.inflate(R.layout.btn_sale, adContainerParent, true);
            btnSaleContainer.setVisibility(View.VISIBLE);
            FontButton btnSale = (FontButton) btnSaleContainer.findViewById(R.id.btnSale);
            btnSale.setText(getNavManager().getSalesHelper().getSaleTitle(saleInfo));
            if (btnSale != null) {
                btnSale.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        navigationEvent(NavDef.Event.store_sale);
                        // After the user opens the sale, both the sale button and the banner area
                        // are hidden.
                        btnSaleContainer.setVisibility(View.GONE);
                        showBannerContainer(false);
                    }
                });
            }
        } else {
            // Reuses the layout's web view if there is one; otherwise it attaches a new banner to
            // adContainer, and gives up when that also returns null.
            mButtonWebView = (CustomWebView) findViewById(R.id.webview);
            if (mButtonWebView == null) {
                mButtonWebView = CustomWebView.attachBanner(adContainer);
                if (mButtonWebView == null) {
                    return;
                }
            }

            mButtonWebView.setup(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // View.post runs the navigation on the UI thread, whichever thread calls the
                    // listener.
                    mButtonWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            navigationEvent(NavDef.Event.store_sale);
                            showBannerContainer(false);
                        }
                    });
                }
            }, new CustomWebView.IOnFinish() {

                @Override
                public void onSuccess() {
                    mButtonWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skips onLoad if the fragment was removed while the page was loading.
                            if (isAdded()) {
                                mButtonWebView.onLoad();
                            }
                        }
                    });
                }
            }, true);
            mButtonWebView.loadUrl(getNavManager().getSalesHelper().getWebViewUrl(saleInfo, false));
        }
    }

    @Override
    public void onShowAds(IAdManager adManager) {
        // Shows the banner area first so the ad loaded into adContainer is visible.
        showBannerContainer(true);
        adManager.loadBannerAd(adContainer, getAdUnit());
    }

    @Override
    public IAdProvider.AdUnitType getAdUnit() {
        return IAdProvider.AdUnitType.MainMenu;
    }

    /**
     * Clears the world tour flag, so a play_tournament answer from the promo popup leads to the
     * ordinary tourney flow. If the deck promo popup is due, it is shown first.
     */
    public void startTourneyFlow() {
        pendingWTClick = false;
        if (getNavManager().getDeckCollectionHelper() == null || !getNavManager().getDeckCollectionHelper().isPromoPopupAvailable()) {
            navigationEvent(NavDef.Event.tourney_flow);
        } else {
            showDeckPromoPopup();
        }
    }

    public void startWorldTourFlow() {
        // Sets the flag so a play_tournament answer from the promo popup leads to goToMap rather
        // than the tourney flow.
        pendingWTClick = true;
        if (getNavManager().getDeckCollectionHelper() == null || !getNavManager().getDeckCollectionHelper().isPromoPopupAvailable()) {
            goToMap();
        } else {
            showDeckPromoPopup();
        }
    }

    public void toggleExpandMenu() {

        // GONE means collapsed, so this call expands. setupWorldTour also collapses it on every
        // call.
        boolean expanding = worldTourContainer.getVisibility() == View.GONE;

        worldTourContainer.setVisibility(expanding ? View.VISIBLE : View.GONE);

        if (expanding) {
			try {
				// Any exception from the wiggle animation is reported instead of breaking the
				// toggle.
				animationHelper.wiggle(btnPlayWorldTour, 6, 3.0F, 800, null);
			} catch (Exception e) {
                AnalyticsHelper.logCrashlyticsException(e);
			}
        }

        // While the world tour choice is expanded, the deck and magic store buttons are disabled.
        btnDeckCollection.setEnabled(!expanding);
        btnOpenMagicStore.setEnabled(!expanding);

    }

    @Subscribe
    public void onConfirmDialogResult(ConfirmDialogEvent evt) {
        // Handles the deck promo popup's two answers and the follow-up from the Facebook world
        // tour connect. Every other action is ignored. Each handled case hides the current dialog
        // fragment before navigating.
        switch (evt.getAction()) {
            case show_deck_store:
                getNavManager().hideDialogFragment();
                getNavManager().reloadDeckCollectionData();
                getNavManager().showDeckCollection();
                GoogleAnalyticsHandler.track(EventDefinitions.Category.promotion_to_deck, "display", null, 0);
                break;
            case play_tournament:
                getNavManager().hideDialogFragment();
                // The flag set by startWorldTourFlow or the world tour connect listener decides
                // between the tourney flow and the world tour map.
                if (!pendingWTClick) {
                    navigationEvent(NavDef.Event.tourney_flow);
                } else {
                    goToMap();
                }
                break;
            case start_wt_flow:
                getNavManager().hideDialogFragment();
                startWorldTourFlow();
                break;
            default:
                break;
        }
    }

}
