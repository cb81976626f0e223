/*
 * Runs the whole game in one activity. onCreate sets up analytics, consent, Facebook, Play Games
 * and the tourney and world-tour helpers, and the lifecycle callbacks then start, pause and stop
 * them. Screens change by posting NavEvent objects, and @Subscribe methods here receive
 * confirm-dialog, update, user-detail and keyboard events from the global event bus. Ads depend on
 * consent: mAdHelper stays null until consent allows ads, and the lifecycle hooks and ad request
 * methods check it first. A tourney runs from startNewTourney, which builds the Tourney and
 * preloads ads, to tourneyFinished, which records the result, syncs data and shows an
 * interstitial.
 */
package com.solvavex.solitaire.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.amplitude.api.Amplitude;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.bolts.AppLinks;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.IDManager;
import com.solvavex.android.util.ReleaseConfig;
import com.solvavex.android.util.TimeUtil;
import com.solvavex.android.util.Utils;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.ads.AdManager;
import com.solvavex.solitaire.ads.XPromoAdManager;
import com.solvavex.solitaire.ads.inter.IAdManager;
import com.solvavex.solitaire.ads.inter.IAdProvider;
import com.solvavex.solitaire.ads.inter.IVideoAdManager;
import com.solvavex.solitaire.ads.inter.IVideoProvider;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.analytics.TwiggyHelper;
import com.solvavex.solitaire.behaviour.update.Nagging;
import com.solvavex.solitaire.churning_offers.ChurningOfferHelper;
import com.solvavex.solitaire.churning_offers.PurchaseData;
import com.solvavex.solitaire.churning_offers.PurchaseHistory;
import com.solvavex.solitaire.events.HideSoftKeyboardEvent;
import com.solvavex.solitaire.events.UpdateAvailableEvent;
import com.solvavex.solitaire.events.UserDetailsChangedEvent;
import com.solvavex.solitaire.events.UserDetailsPending;
import com.solvavex.solitaire.game.Shuffle;
import com.solvavex.solitaire.game.ShuffleIdHelper;
import com.solvavex.solitaire.game.ShuffleValues;
import com.solvavex.solitaire.game.events.ConfirmDialogEvent;
import com.solvavex.solitaire.game.events.GameResultEvent;
import com.solvavex.solitaire.game.ftue.FtueHelper;
import com.solvavex.solitaire.game.helpers.GameConfigHelper;
import com.solvavex.solitaire.helpers.ApiHelper;
import com.solvavex.solitaire.helpers.GooglePlayStoreHelper;
import com.solvavex.solitaire.helpers.MobileSyncHelper;
import com.solvavex.solitaire.helpers.PlayGamesHelper;
import com.solvavex.solitaire.helpers.StatsHelper;
import com.solvavex.solitaire.helpers.sdk.GrowMobileSDK;
import com.solvavex.solitaire.leaderboard.LeaderboardApiHelper;
import com.solvavex.solitaire.leaderboard.model.LeaderboardPlayer;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.models.MagicStoreItem;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.modules.ConfigHandler;
import com.solvavex.solitaire.modules.CountryHelper;
import com.solvavex.solitaire.modules.PurchaseValidator;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.navigation.NavManager;
import com.solvavex.solitaire.navigation.event.NavEvent;
import com.solvavex.solitaire.receivers.BaseBroadcastReceiver;
import com.solvavex.solitaire.receivers.FreeMagicReceiver;
import com.solvavex.solitaire.receivers.InactivityReceiver;
import com.solvavex.solitaire.receivers.MegaSaleReceiver;
import com.solvavex.solitaire.receivers.SaleReceiver;
import com.solvavex.solitaire.receivers.SevenDaysReceiver;
import com.solvavex.solitaire.receivers.WeekResetReceiver;
import com.solvavex.solitaire.sales.cdn.SaleInfo;
import com.solvavex.solitaire.social.facebook.FacebookHelper;
import com.solvavex.solitaire.sync.MobileSyncHistory;
import com.solvavex.solitaire.tourney.Tourney;
import com.solvavex.solitaire.tourney.TourneyDecorator;
import com.solvavex.solitaire.tourney.TourneyHelper;
import com.solvavex.solitaire.ui.modals.ConfirmDialogFragment;
import com.solvavex.solitaire.ui.modals.LeaderboardResetFragment;
import com.solvavex.solitaire.ui.modals.SoundFragment;
import com.solvavex.solitaire.ui.modals.TosDialogFragment;
import com.solvavex.solitaire.ui.views.DeckButton;
import com.solvavex.solitaire.ui.views.FontTextView;
import com.solvavex.solitaire.ui.views.SpecialFontTextView;
import com.solvavex.solitaire.worldtour.WorldTour;
import com.solvavex.solitaire.worldtour.WorldTourDecorator;
import com.solvavex.solitaire.worldtour.model.CityInfo;
import com.mobileapptracker.MobileAppTracker;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;

import net.zenvevik.android.net.webrequest.WebRequest;
import net.zenvevik.android.utils.ConnectivityUtils;
import net.zenvevik.android.utils.Logger;

/**
 * Fields used here but not declared here, such as user, gameFragment, currentTourney, gameState,
 * modalFragment and mobileAppTracker, come from GameFragmentActivity, as do getMagicHelper,
 * getSalesHelper and the dialog helpers.
 */
public class MainActivity extends GameFragmentActivity {

    /**
     * Runtime permissions checked by checkDangerousPermissionsAllowed. As declared the array has
     * no entries, so that check returns true without querying anything.
     */
    private static final String[] APP_PERMISSIONS = {
    };

    private static final String TAG = MainActivity.class.getCanonicalName();
    /**
     * Matched in onRequestPermissionsResult, which then runs the permission check and either
     * blocks the app or finishes analytics setup.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1;

    private PlayGamesHelper achievementsHelper;
    /**
     * While true, dispatchTouchEvent consumes every touch before any view or intercept listener
     * sees it. Only setDisableTouchEvents changes it.
     */
    private boolean disableTouchEvents = false;
    /**
     * One-shot flag for onSignInFailed: the connect prompt is shown only while it is true, and it
     * is cleared at that moment so the prompt cannot repeat on the next failure.
     */
    private boolean attemptPlayGamesConnect = false;
    private AnalyticsHelper mAnalyticsHelper;
    /**
     * Null until consent allows ads. onCreate creates it either at once from the stored consent
     * state or later from the consent callback, whichever comes first.
     */
    private AdManager mAdHelper;
    private XPromoAdManager mXpromoProvider;
    private FtueHelper mFtueHelper;
    private static final int EVERY_TOURNEYS_FINISHED_TO_SHOW_INTERSTITIAL = 1;
    /**
     * refreshServerTime retries the NTP sync at most this many times, one second apart. onResume
     * resets retryCounts so each resume gets the full budget.
     */
    protected static int MAX_RETRY_COUNT = 10;
    protected int retryCounts = 0;
    /**
     * Created while the activity is constructed, so it posts to the main thread. reloadUpdateState
     * and refreshServerTime both schedule their delayed runnables on it.
     */
    protected Handler handler = new Handler(){

    };

    /**
     * Buy-intention tallies: onBuyIntention counts views and clicks, and onConsumeBuyIntentions
     * reports and zeroes them when a tourney starts or ends.
     */
    private int buyIntentionCountView = 0;
    private int buyIntentionCountClick = 0;

    /**
     * The listener now consulted by dispatchTouchEvent. mTouchStack keeps the listeners it
     * replaced, so setting null restores the previous one.
     */
    private View.OnTouchListener touchInterceptListener;
    private Stack<View.OnTouchListener> mTouchStack = new Stack<>();
    private NavManager mNavManager;
    private  boolean DEBUG_SHARING = false;
    private ShuffleIdHelper shuffleHelper;
    /**
     * Read once at the top of onCreate. showTermsDialog uses it to pick the title for a new player
     * or for a returning one.
     */
    private boolean isFirstRun = true;
    private CallbackManager callbackManager;
    private ConsentInformation consentInformation;
    /**
     * Minimum screen-off timeout, 20000 ms or 20 s, that onStart applies when the device setting
     * is lower. It is also the fallback when the setting is unset.
     */
    private static final int SCREEN_TIMEOUT = 20000;
    private TourneyHelper tourneyHelper;
    private TourneyHelper tourneyHelperWorldTour;
    WorldTour worldTour;
    MobileSyncHelper mobileSyncHelper;
    /**
     * The device screen-off timeout as it was before onStart raised it. 0 means not yet saved, and
     * onStop writes it back when the activity finishes.
     */
    private int prevScreenTimeout;

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    public enum DebugFunction {
        addMagic,
        makeBuyer,
        makeDolphin,
        makeNonPayer,
        finishNUF,
        win, win4K, draw, lose,
        winTourney, winTourney4K,
        finishCountry, finishCountryAllStars
    }

    public NavManager getNavigation() {
        return mNavManager;
    }

    /**
     * Valid only after onCreate has assigned consentInformation. The consent callback uses it to
     * decide whether the terms dialog headers get a privacy settings entry.
     */
    public boolean isPrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus() ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * From API 23 (M) onward WRITE_SETTINGS is a special permission that only
     * Settings.System.canWrite reports. Below that the ordinary permission check applies.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Read before any other setup, so it shows whether this launch started as a first run.
        isFirstRun = StatsHelper.isFirstRun(this);
        Log.d(TAG, "StatsHelper.isFirstRun(context) = " + StatsHelper.isFirstRun(this) + "--\nStatsHelper.isTermsShownToPlayer(this)" + StatsHelper.isTermsShownToPlayer(this));
        // A saved bundle is honoured only when the previous instance handed over a
        // non-configuration object. Otherwise it is dropped, so super.onCreate restores nothing
        // and setAppStarted below is skipped.
        if (getLastCustomNonConfigurationInstance() == null) {
            savedInstanceState = null;
        }
        Amplitude.getInstance().initialize(this, "YOUR_AMPLITUDE_API_KEY").enableForegroundTracking(getApplication());

        // Uploads a JSON snapshot of the synced shared preferences on every creation.
        // tourneyFinished repeats the same upload after each tourney, and the listener only logs
        // the outcome.
        String clientSharedPrefs =
                MobileSyncHelper.getSharedPrefsSyncDataAsJSON(getApplicationContext());
        ApiHelper.makePrefsUploadRequest(getApplicationContext(), clientSharedPrefs, new WebRequest.WebRequestListener(){
            @Override
            public void onRequestSuccessful(WebRequest.Response response) {
                if (response != null && response.isResponseCodeSuccessful()) {
                    Logger.d("prefs upload successful", response);
                }
            }

            @Override
            public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                Logger.e(status, response.getContent());
            }
        });

        // Gated by the same feature flag as the second initialisation in
        // onRequestPermissionsResult, which runs after the permission check passes.
        if(Config.enabled(FeatureDef.FT_RY_ANALYTICS)) {
            TwiggyHelper.Init(getApplicationContext());
        }
        // super.onCreate runs after the analytics setup above and receives the bundle that may
        // have been cleared.
        super.onCreate(savedInstanceState);
        // The window draws behind the system bars. The inset listener below pads the root
        // container by the bar sizes and returns the insets unconsumed, so children still receive
        // them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // The debug layout also contains the drawer and its list, which are looked up only when
        // the same flag is on.
        setContentView(Config.enabled(FeatureDef.FT_DEBUG_TOOLS)? R.layout.activity_main_debug : R.layout.activity_main);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.container), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });

        TimeUtil.onStart();
        modalContainer = (FrameLayout) findViewById(R.id.modalContainer);
        dialogContainer = (FrameLayout) findViewById(R.id.dialogContainer);
        naggingContainer = (FrameLayout) findViewById(R.id.naggingContainer);

        if (Config.enabled(FeatureDef.FT_DEBUG_TOOLS)) {
            drawerLayout = (DrawerLayout) findViewById(R.id.container);
            drawerList = (ListView) findViewById(R.id.navList);
        }
        // Called whether or not the debug drawer was found above.
        disableDrawerItems();
        selectedDeckImage = (DeckButton) findViewById(R.id.tempSelectedDeck);
        tempImage = (ImageView) findViewById(R.id.tempImage);

        // Order matters: WorldTour takes the TourneyHelper built just before it, and
        // MobileSyncHelper takes the magic helper. mAdHelper is left null because ads wait for
        // consent.
        user = new User(this);
        tourneyHelper = new TourneyHelper(this);
        worldTour = new WorldTour(this, user, tourneyHelper);
        mobileSyncHelper = new MobileSyncHelper(getMagicHelper());
        achievementsHelper = new PlayGamesHelper(this);
        mAnalyticsHelper = new AnalyticsHelper(this);
        mAdHelper = null;
        mXpromoProvider = new XPromoAdManager(this);
        mFtueHelper = new FtueHelper(this);
	    mNavManager = new NavManager(this);

        // The Facebook app id and client token switch to QA values under the QA flag. Both are set
        // before sdkInitialize, which reads them.
        FacebookSdk.setApplicationId(
                getResources().getString(Config.enabled(FeatureDef.FT_QA_SETTINGS) ?
                        R.string.fb_app_id_test : R.string.fb_app_id));
        FacebookSdk.setLegacyTokenUpgradeSupported(true);
        FacebookSdk.setClientToken(Config.enabled(FeatureDef.FT_QA_SETTINGS) ? getResources().getString(R.string.fb_app_client_token_qa)
                : getResources().getString(R.string.fb_app_client_token));
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Receives every activity result at the end of onActivityResult so Facebook login flows
        // can finish.
        callbackManager = CallbackManager.Factory.create();
        // App link data in the launch intent is tracked as a click on a Facebook app invite.
        Bundle appLinkTargetUrl = AppLinks.getAppLinkData(getIntent());
        if (appLinkTargetUrl != null) {
            Logger.d("MainActivity", "App Link Target URL: " + appLinkTargetUrl.toString());
            GoogleAnalyticsHandler.track(EventDefinitions.Category.facebook, "app_invites_click", "", 0);
        }
        // GameConfigHelper keeps the round that was started. A value of 0 or more at launch means
        // the last round never cleared it, so it is reported as abandoned, unless an update check
        // was performed.
        boolean checkUpdateWasPerformed = Nagging.get(this).checkUpdateWasPerformed();

        int currentRound = GameConfigHelper.getStartedRound(this);
        if (currentRound >= 0 && !checkUpdateWasPerformed) {
            try {
                // Example: a stored round 2 is reset to -1, logged as game_unfinished and posted
                // as an ABBANDON result for round 2. Failures are reported to Crashlytics rather
                // than thrown.
                GameConfigHelper.setGameStarted(this, -1);
                AnalyticsHelper.logEvent("game_unfinished", AnalyticsHelper.getRoundParams(currentRound));
                GlobalEventBus.get().post(new GameResultEvent(this)
                        .setGameStatus(GameResultEvent.GameStatus.ABBANDON)
                        .setRound(currentRound));
            } catch(Exception e) {
                AnalyticsHelper.logCrashlyticsException(e);
            }
        }

        // The free-magic and week-reset alarms are scheduled again on every creation.
        FreeMagicReceiver.setupAlarm(this);
        WeekResetReceiver.setupAlarm(this);
        // Handles the launch intent. Intents that arrive later come through onNewIntent.
        handleIntent(getIntent());
        StatsHelper.setAppLaunch(System.currentTimeMillis(), this);

        // From here the @Subscribe methods of this class receive bus events. onDestroy
        // unregisters.
        GlobalEventBus.get().register(this);

        mTouchStack.clear();
        shuffleHelper = new ShuffleIdHelper(this);

        // First-run analytics: the install message and the 5 free magic credited at registration.
        if (StatsHelper.isFirstRun(this)) {
            Map<String, String> initialProperties = AnalyticsHelper.getAppStartParams(this);
            TwiggyHelper.TrackInstallMessage(null, Utils.getAppVersionName(this), initialProperties);
            GoogleAnalyticsHandler.trackMagicInFree(EventDefinitions.LabelMagicIn.register, 5);
        }

        if (getMagicHelper() != null && getMagicHelper().isUserNonPayer()) {
            GoogleAnalyticsHandler.setPayingStatus(EventDefinitions.PayingStatus.non_payer);
            GlobalEventBus.get().post(new UserDetailsChangedEvent(this)
                    .setPayingStatus(EventDefinitions.PayingStatus.non_payer));
        }
        // A restored bundle, which survives only the check at the top of onCreate, means the app
        // was already running, so it is marked started.
        if (savedInstanceState != null) {
            mAnalyticsHelper.setAppStarted(true);
        }

        // Navigation is initialised after bus registration and after the helpers it may use exist.
        mNavManager.init();

        Map<String, String> visitMessageProperties = AnalyticsHelper.getAppStartParams(this);
        TwiggyHelper.TrackVisitMessage(Utils.getAppVersionName(this), visitMessageProperties);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Parameters for the gcg_login event. server_time is the device clock formatted as
        // ISO-8601 in UTC with milliseconds and a literal Z, in the US locale so the digits are
        // ASCII.
        Bundle bundle = new Bundle();
        bundle.putString("game_platform", "android");
        bundle.putString("fb_id", user.getFacebookId() != null ? user.getFacebookId() : "");
        bundle.putString("locale", getResources().getConfiguration().locale.toString());
        String deviceId = IDManager.getDeviceId(this);
        bundle.putString("game_user_id", deviceId);
        // new_user goes into the event as an int 1 or 0 and into the user property as the string
        // "1" or "0". The flag is then cleared, so only the first creation reports 1.
        boolean isNewUser = user.isNewUser();
        String newUserValue = isNewUser ? "1" : "0";
        bundle.putInt("new_user", isNewUser ? 1 : 0);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String isoTimestamp = dateFormat.format(new Date());
        bundle.putString("server_time", isoTimestamp);
        mFirebaseAnalytics.setUserProperty("new_user", newUserValue);
        // User id and country properties are set only when a non-empty value exists.
        // getUserCountryIsoCode returns null when any lookup step fails.
        if (deviceId != null && !deviceId.isEmpty()) {
            mFirebaseAnalytics.setUserProperty("userId", deviceId);
        }
        String countryIsoCode = getUserCountryIsoCode();
        if (!TextUtils.isEmpty(countryIsoCode)) {
            mFirebaseAnalytics.setUserProperty("country", countryIsoCode);
        }
        mFirebaseAnalytics.setUserProperty("platform", "android");
        mFirebaseAnalytics.logEvent("gcg_login", bundle);

        if (isNewUser) {
            user.setNewUser(false);
        }
        Logger.d("onCreate() " + mAnalyticsHelper.hasAppStarted());
        FirebaseCrashlytics.getInstance().log("onCreate() " + mAnalyticsHelper.hasAppStarted());

        // Initialised before onStart, where silentPlayGamesSignIn needs it.
        PlayGamesSdk.initialize(getApplicationContext());


        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .build();

        // Consent is refreshed on every creation. The success callback shows the form if required
        // and then decides about ads, and the error callback only logs.
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    // The consent information state was updated; show the form if one is required.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            this,
                            loadAndShowError -> {
                                // A failure to show the form is only logged. Execution continues
                                // to the ad check, which relies on the stored consent state.
                                if (loadAndShowError != null) {
                                    // Consent gathering failed.
                                    Logger.d("MainActivity",
                                            String.format("UMP ConsentRequest failed on loadAndShowConsentFormIfRequired. %s: %s",
                                                    loadAndShowError.getErrorCode(),
                                                    loadAndShowError.getMessage()));
                                }
                                // Gives the cross-promo manager the new ad manager as its default,
                                // which it needs before it can fall back to regular ads.
                                if (consentInformation.canRequestAds() && mAdHelper == null) {
                                    mAdHelper = new AdManager(this);
                                    mXpromoProvider.setDefaultAdManager(mAdHelper);
                                }

                                // Grows the shared static header array by one slot and puts the
                                // privacy settings title last, unless the array already holds it.
                                // For example, 3 headers become 4.
                                if (isPrivacyOptionsRequired() && !Arrays.asList(TosDialogFragment.termsHeader).contains(getString(R.string.privacy_settings_title))) {
                                    String [] updatedTermsHeader = new String[TosDialogFragment.termsHeader.length+1];
                                    for (int i=0; i<TosDialogFragment.termsHeader.length;i++){
                                        updatedTermsHeader[i] = TosDialogFragment.termsHeader[i];
                                    }
                                    updatedTermsHeader[TosDialogFragment.termsHeader.length] = getString(R.string.privacy_settings_title);
                                    TosDialogFragment.termsHeader = updatedTermsHeader;
                                }
                            });
                },
                requestConsentError -> {
                    // Consent gathering failed.
                    Logger.d("MainActivity",
                            String.format("UMP ConsentRequest failed on requestConsentInfoUpdate. %s: %s",
                                    requestConsentError.getErrorCode(),
                                    requestConsentError.getMessage()));

                });


        // This check uses the consent state stored by earlier sessions, so a returning user can
        // get ads before the update above completes. The async callback then keeps the instance
        // created here instead of creating another one.
        if (consentInformation.canRequestAds()) {
            mAdHelper =  new AdManager(this);
            mXpromoProvider.setDefaultAdManager(mAdHelper);
        }

    }

    /**
     * Marks the terms as shown before the dialog opens, so onStart will not show it again even if
     * the dialog is dismissed without Continue. The dialog is fullscreen with a dimmed,
     * half-transparent background.
     */
    private void showTermsDialog(Context context){
        Log.d(TAG, "showTermsDialog");
        StatsHelper.setTermsShownToPlayer(context);
        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        final View overlay = getLayoutInflater().inflate(R.layout.updated_terms_policy, null);
        dialog.setContentView(overlay);
        Window window = dialog.getWindow();
        if(window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#50000000")));
            WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
            windowLayoutParams.dimAmount = 0.5f;
            window.setAttributes(windowLayoutParams);
        }
        dialog.getWindow().getAttributes().windowAnimations = R.style.animation;

        SpecialFontTextView titleText = (SpecialFontTextView)overlay.findViewById(R.id.textTermsHaveChanged);
        // A new player gets a different title than a player whose terms changed.
        titleText.setText(isFirstRun?R.string.tos_changed_title_new_player:R.string.tos_changed_title);
        FontTextView messageText = (FontTextView)overlay.findViewById(R.id.txtMessage);

        setPrivacyPolicyAndTOSBoldAndClickable(messageText, context);
        View continueButton = overlay.findViewById(R.id.btnContinue);

        // Continue only dismisses. Acceptance was already recorded by setTermsShownToPlayer above.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Log.d(TAG, "Terms agreed - continue clicked - "+StatsHelper.isTermsShownToPlayer(context));
            }
        });
        dialog.show();
    }

    /**
     * Finds the first occurrence of each link phrase in the message and puts a bold span and a
     * clickable span over the same range. For example, a phrase starting at index 40 with 14
     * characters gets spans on [40, 54). The message resource must contain both phrases.
     */
    private void setPrivacyPolicyAndTOSBoldAndClickable(FontTextView msg, Context context){
        String stringToBeProcessed = getString(R.string.tos_changed_message);

        SpannableStringBuilder ssb = new SpannableStringBuilder(stringToBeProcessed);

        String privacyPolicyString = getString(R.string.privacypolicy_string_forlink);
        int privacyPolicyTextStart = stringToBeProcessed.indexOf(privacyPolicyString);
        int privacyPolicyTextEnd = privacyPolicyTextStart + privacyPolicyString.length();

        StyleSpan privacyEnd = new StyleSpan (Typeface.BOLD);
        ssb.setSpan(privacyEnd, privacyPolicyTextStart, privacyPolicyTextEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan privacyPolicyButtonClickable = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Utils.launchUrlInGame(getString(R.string.privacy_policy_url), context);
            }
        };
        ssb.setSpan(privacyPolicyButtonClickable, (privacyPolicyTextStart), privacyPolicyTextEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String tosString = getString(R.string.tos_string_forlink);
        int tosTextStart = stringToBeProcessed.indexOf(tosString);
        int tosTextEnd = tosTextStart + tosString.length();

        StyleSpan tosEnd = new StyleSpan (Typeface.BOLD);
        ssb.setSpan(tosEnd, tosTextStart, tosTextEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan tosButtonClickable = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Utils.launchUrlInGame(getString(R.string.terms_of_service_url), context);
            }
        };
        ssb.setSpan(tosButtonClickable, (tosTextStart), tosTextEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        msg.setText(ssb);
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        msg.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * setIntent is not called, so getIntent still returns the launch intent. Only handleIntent
     * sees the new one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Null intents and intents without a notification extra are ignored.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.hasExtra("notification")) {
            String notificationString =intent.getStringExtra("notification");
            if (notificationString != null) {
                AnalyticsHelper.logEvent("notification_click",
                            AnalyticsHelper.getNotificationParam(notificationString));
                try {
                    // Names that are not LabelNotification constants throw
                    // IllegalArgumentException. That is reported to Crashlytics and the click has
                    // already been logged above.
                    EventDefinitions.LabelNotification label = EventDefinitions.LabelNotification.valueOf(notificationString);
                    GoogleAnalyticsHandler.trackNotification(EventDefinitions.ActionNotification.click, label);
                } catch (IllegalArgumentException e) {
                    AnalyticsHelper.logCrashlyticsException(e);
                }
                // Removing the extra stops a later pass over the same Intent object from counting
                // the click again.
                intent.removeExtra("notification");
            }
        }
    }

    private void showGooglePlayGamesConnect() {
        new AlertDialog.Builder(this).setMessage("Connect to Google Play Games?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                beginUserInitiatedSignIn();
            }
        }).setNegativeButton("No", null).show();
    }

    /**
     * Acts only for users marked as Facebook connected. Inside the listener, this is the listener
     * itself, so it becomes the sender of UserDetailsPending.
     */
    private void checkFacebookSession() {
        if (user.isFacebookConnected()) {
            FacebookHelper.performFacebookLogin(this, new FacebookHelper.FacebookConnectListener() {
                @Override
                public void onSuccess() {
                    GlobalEventBus.get().post(new UserDetailsPending(this, true));
                }
            });
        }
    }

    /**
     * Runs from the fb_disconnect confirm action. Deck collection data is reloaded after the
     * disconnect, and then the disconnect is tracked.
     */
    public void disconnectFacebook() {
        FacebookHelper.disconnectFacebook(this);
        reloadDeckCollectionData();
        GoogleAnalyticsHandler.trackFacebook(EventDefinitions.ActionFacebook.disconnect, null, 0);
    }

    /**
     * Prompts only while attemptPlayGamesConnect is set and there is no sign-in error and no
     * active session. The flag is cleared first, so the prompt shows once.
     */
    @Override
    public void onSignInFailed() {
        if (attemptPlayGamesConnect && !hasSignInError() && ! isSignedIn()) {
            attemptPlayGamesConnect = false;
            showGooglePlayGamesConnect();
        }
    }

    @Override
    public void onBackPressed() {
        // The ad manager gets the back press first, for example to close a shown ad. True means it
        // was handled and the activity stays.
        if (mAdHelper != null && mAdHelper.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Touches are filtered in order: the global disable flag, then the current intercept listener,
     * then normal dispatch. Returning true consumes the event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (disableTouchEvents) {
            Logger.d("touchEvents disabled ");
            return true;
        }

        // The listener is called with a null view, so it may only use the MotionEvent.
        if(touchInterceptListener!=null &&
                touchInterceptListener.onTouch(null,ev)){
            Logger.d("touchInterceptListener consumed touch ");
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Magic and deck purchase results are routed only when billing is available. Otherwise
        // they fall through to the final else, where only emailSend has a case.
        if (requestCode == RequestCode.buyMagic.get() && getMagicHelper() != null && getMagicHelper().isIabAvailable()) {
            getMagicHelper().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == RequestCode.buyDeck.get() && getDeckCollectionHelper() != null && getDeckCollectionHelper().isIabAvailable()) {
            getDeckCollectionHelper().onActivityResult(requestCode, resultCode, data);
        } else if(requestCode == RequestCode.REQUEST_CODE_XPROMO_INTERSTITIAL.get()) {
            mXpromoProvider.onInterstitialResult(resultCode);
        } else {
            if (requestCode == RequestCode.emailSend.get()) {
                // After the email app returns, the keyboard is hidden 300 ms later, and only if
                // some view has focus at that point.
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (getCurrentFocus() == null) {
                            return;
                        }
                        InputMethodManager imm = (InputMethodManager)modalFragment.getNavManager().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                };
                handler.postDelayed(r, 300);
            }
        }
        // Runs for every request code, including ones handled above, so Facebook sees all results.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        FirebaseCrashlytics.getInstance().log("onResume ");

        // Pending local notifications are cleared whenever the game comes to the foreground.
        BaseBroadcastReceiver.cancelAllNotifications(this);
        if (mAdHelper != null) {
            mAdHelper.onResume(this);
        }
        if (mXpromoProvider != null) {
            mXpromoProvider.onResume(this);
        }
        if (Config.enabled(FeatureDef.FT_FACEBOOK_APP_EVENTS)) {
            AppEventsLogger.activateApp(getApplication());
        }
        // The retry budget resets before refreshServerTime so this resume gets up to
        // MAX_RETRY_COUNT retries.
        retryCounts = 0;
        refreshServerTime();
        if(getSoundManager()!=null) {
            getSoundManager().setSoundEnabled(true);
        }

        // Both run on every resume: the update nag check, which may poll, and the retry of an
        // unvalidated purchase. super.onResume comes last.
        reloadUpdateState();
        checkPendingPurchase();
        super.onResume();
    }

    @Override
    protected void onPause() {
        FirebaseCrashlytics.getInstance().log("onPause ");

        if (mAdHelper != null) {
            mAdHelper.onPause();
        }
        if (mXpromoProvider != null) {
            mXpromoProvider.onPause();
        }
        if(getSoundManager()!=null) {
            // Sound is muted while paused, and onResume turns it back on.
            getSoundManager().setSoundEnabled(false);
        }
        // A finishing activity keeps its synced time for app_exit (onDestroy), which starts the
        // tourney wait in server time; onDestroy clears it.
        if (!isFinishing()) {
            TimeUtil.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FirebaseCrashlytics.getInstance().log("onStart ");

        if (mAdHelper != null) {
            mAdHelper.onStart(this);
        }
        if (mXpromoProvider != null) {
            mXpromoProvider.onStart(this);
        }
        // The app-level flag makes this block run once per application object, not once per
        // activity start. It tracks the app start, starts sync and reports the open to GrowMobile.
        if (getSolitaireApp() != null && !getSolitaireApp().isAppStarted()) {
            getSolitaireApp().setAppStarted(true);
            GoogleAnalyticsHandler.trackAppStart(this);
            startSync();

            try {
                if (Config.enabled(FeatureDef.FT_GROWMOBILE)) {
                    GrowMobileSDK.reportOpen();
                }
            } catch(Exception e) {
                AnalyticsHelper.logCrashlyticsException(e);
            }
        }
        // Cancels the tourney notification that onStop schedules.
        if (tourneyHelper != null) {
            tourneyHelper.cancelNotification();
        }
        // The system value is in milliseconds and falls back to 20000 when unset. It is saved
        // unless it still holds the raised 20 s from an earlier start, because onStop writes it
        // back when the activity finishes.
        int currentScreenTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, SCREEN_TIMEOUT);
        if (prevScreenTimeout == 0 || currentScreenTimeout != SCREEN_TIMEOUT) {
            prevScreenTimeout = currentScreenTimeout;
        }
        // Example: a saved 15000 is below 20000, so the setting is raised to 20000 if writing is
        // allowed. A saved 30000 is left alone, and -1 is never raised.
        if (prevScreenTimeout != -1 && prevScreenTimeout < SCREEN_TIMEOUT) {
            if (canWriteSettings()) {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, SCREEN_TIMEOUT);
            }
        }
        silentPlayGamesSignIn();

        // The Play Games sign-in warning is shown only when the user has neither Facebook nor Play
        // Games connected.
        if (getGameHelper().showPlayGamesSignIn() && !getUser_2().isFacebookConnected() &&  !getUser_2().isPlayGamesConnected()) {
            getGameHelper().showPlayGamesSignInWarningPopup();
        }

        // Shown on every start until the terms are recorded as shown, which showTermsDialog does
        // right away.
        if (!StatsHelper.isTermsShownToPlayer(this)) {
            showTermsDialog(this);
        }
    }
    @Override
    protected void onStop() {
        Logger.d(" isFinishing " + isFinishing());
        FirebaseCrashlytics.getInstance().log("onStop isFinishing() " + isFinishing());
        // super.onStop runs first here, unlike onPause, where it runs last.
        super.onStop();
        if (mAdHelper != null) {
            mAdHelper.onStop(this);
        }
        if (mXpromoProvider != null) {
            mXpromoProvider.onStop(this);
        }
        // Schedules the tourney notification while the game is in the background. onStart cancels
        // it.
        if (tourneyHelper != null) {
            tourneyHelper.setupNotification();
        }

        // The last play time is saved before the re-engagement and sale alarms are scheduled.
        StatsHelper.saveLastPlayTime(this);
        SevenDaysReceiver.setupAlarm(this);
        InactivityReceiver.setupAlarm(this);
        SaleReceiver.setupAlarm(this, getSalesHelper());
        MegaSaleReceiver.setupAlarm(this);
        // The screen timeout is restored only when the activity is finishing and the settings can
        // be written, which pairs with the raise in onStart.
        if (isFinishing() && canWriteSettings()) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, prevScreenTimeout);
        }
        if (!isFinishing()) {
            TimeUtil.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.d("onDestroy ");
        FirebaseCrashlytics.getInstance().log("onDestroy ");

        // app_exit is posted while this activity is still registered on the bus.
        if (isFinishing()) {
            postEvent(NavDef.Event.app_exit);
        }

        if (mAdHelper != null) {
            mAdHelper.onDestroy(this);
        }
        if (mXpromoProvider != null) {
            mXpromoProvider.onDestroy(this);
        }
        if (mAnalyticsHelper != null) {
            mAnalyticsHelper.onDestroy();
        }
        if (mFtueHelper != null) {
            mFtueHelper.onDestroy();
        }
        if (mNavManager != null) {
            mNavManager.onDestroy();
        }
        if (mobileSyncHelper != null) {
            mobileSyncHelper.onDestroy();
        }

        if (worldTour != null) {
            worldTour.onDestroy();
        }
        if (achievementsHelper != null) {
            achievementsHelper.onDestroy();
        }
        if (getSalesHelper() != null) {
            getSalesHelper().onDestroy();
        }

        // Unregistering is wrapped in a try, so an error there cannot stop the rest of teardown.
        try {
            GlobalEventBus.get().unregister(this);
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
        // Clears the synced time that onPause and onStop kept for app_exit.
        TimeUtil.onPause();
        Logger.d("onDestroy");
        super.onDestroy();
        // The global bus is torn down after super.onDestroy, once every helper has been destroyed.
        GlobalEventBus.onDestroy();
    }

	/**
	 * All the given events go into one NavEvent, sent through NavManager.post rather than directly
	 * on the global bus.
	 */
	public void postEvent(NavDef.Event... events) {
		NavManager.post(new NavEvent(this, events));
	}

	public User getUser_2() {
        return user;
    }

    public TourneyHelper getTourneyHelper() {
        return tourneyHelper;
    }

    /**
     * Swaps only the decorator and leaves the selected city unchanged.
     */
    public void setWorldTour(boolean enabled) {
        if(tourneyHelper != null) {
            if(enabled) {
                tourneyHelper.setTourneyDecorator(new WorldTourDecorator());
            } else {
                tourneyHelper.setTourneyDecorator(new TourneyDecorator());
            }
        }
    }

    /**
     * A city id of 0 or less becomes -1 and gets the plain decorator, so a call with 0 stores -1.
     * A positive id gets the world-tour decorator and becomes the selected city.
     */
    public void setWorldTour(int cityId) {
        TourneyDecorator decorator = new TourneyDecorator();
        if(cityId > 0) {
            decorator = new WorldTourDecorator();
        } else {
            cityId = -1;
        }
        if(tourneyHelper != null) {
            tourneyHelper.setTourneyDecorator(decorator);
            tourneyHelper.setSelectedCity(cityId);
        }
    }

    public FtueHelper getmFtueHelper() {
        return mFtueHelper;
    }

    public Tourney getCurrentTourney() {
        return currentTourney;
    }

    public void setDisableTouchEvents(boolean disableTouchEvents) {
        this.disableTouchEvents = disableTouchEvents;
    }

    /**
     * Drops the current listener and every saved one, so no interception remains.
     */
    public void clearTouchInterceptListeners(){
        mTouchStack.clear();
        touchInterceptListener = null;
    }

    /**
     * Returns null when there is no user, the country id is negative or there is no country
     * helper. Otherwise it returns whatever ISO-2 code the helper maps the id to.
     */
    private String getUserCountryIsoCode() {
        if (user == null) {
            return null;
        }
        int countryId = user.getCountry();
        if (countryId < 0) {
            return null;
        }
        CountryHelper countryHelper = getCountryHelper();
        if (countryHelper == null) {
            return null;
        }
        return countryHelper.getIso2FromCountryId(countryId);
    }

    /**
     * Stack trace: set A gives current A. Set B pushes A, current B. Set null pops A. Another null
     * with an empty stack gives null. A non-null listener set while none is current is not pushed.
     */
    public void setTouchInterceptListener(View.OnTouchListener touchListener) {
        if(touchInterceptListener != null && touchListener != null) {
            mTouchStack.push(touchInterceptListener);
        }
        touchInterceptListener = (touchListener == null && !mTouchStack.isEmpty()) ? mTouchStack.pop()
                                                                                    : touchListener;
    }

    /**
     * Picks the banner source in priority order: cross-promo if it can show this unit, then the ad
     * manager if the sales helper finds the user eligible, otherwise a dummy. That middle branch
     * returns mAdHelper as is, which is null before consent, and setupAdContainer checks for that.
     */
    public IAdManager getAdProviderBanner(IAdProvider.AdUnitType adUnit) {

        IAdManager prov = null;
        if (mXpromoProvider.canShowBanner(this, adUnit)) {
            Logger.d(" using xpromo provider");
            prov = mXpromoProvider;
        } else if (getSalesHelper().isEligibleForAds(getMagicHelper().isUserBuyer())) {
            Logger.d(" using ads provider");
            prov = mAdHelper;
        } else {
            Logger.d(" using dummy provider");
            // The dummy loads nothing and reports NO_PRIORITY, so setupAdContainer never shows ads
            // with it and a sale can outrank it.
            prov = new IAdManager() {
                @Override
                public void loadBannerAd(ViewGroup container, IAdProvider.AdUnitType adUnit) {
                    Logger.d("dummy ad manager, doesn't load any ads");
                }

                @Override
                public IAdManager.Priority getAdPriority() {
                    return IAdManager.Priority.NO_PRIORITY;
                }

                @Override
                public boolean canShowBanner(MainActivity activity, IAdProvider.AdUnitType adUnit) {
                    return false;
                }
            };
        }

        return prov;
    }

    public AdManager getAdProvider() {
        return mAdHelper;
    }

    public XPromoAdManager getXpromoProvider() {
        return mXpromoProvider;
    }

    /**
     * Delegates directly. mAdHelper must already exist.
     */
    public IVideoProvider selectVideoProvider() {
        return mAdHelper.selectVideoProvider();
    }

    /**
     * Interstitial and video requests do nothing until consent has created the ad manager.
     * startNewTourney calls both so an ad is ready by tourneyFinished.
     */
    public void requestAdProviderInterstitialAds() {
        Logger.d("requestAdProviderInterstitialAds");
        if (mAdHelper != null) {
            mAdHelper.requestInterstitial(false);
        }
    }

    public void showAdProviderInterstitialAds() {
        Logger.d("showAdProviderInterstitialAds");
        if (mAdHelper != null) {
            mAdHelper.showInterstitial();
        }
    }

    public void requestAdProviderVideoAds() {
        Logger.d("requestAdProviderVideoAds");
        if (mAdHelper != null) {
            mAdHelper.requestVideoAd(false);
        }
    }

    /**
     * Returns -1 unless the game fragment exists and is visible. Analytics calls receive that
     * value as the round.
     */
    public int getCurrentGameRound() {
        int currentRound = -1;
        if (gameFragment != null && gameFragment.isVisible()) {
            currentRound = gameFragment.getRoundNumber();
        }
        return currentRound;
    }

    /**
     * Kept in a field so reloadUpdateState can remove it before reposting, which leaves at most
     * one poll pending.
     */
    private Runnable reloadUpdateStateRunnable = new Runnable() {
        @Override
        public void run() {
            reloadUpdateState();
        }
    };

    /**
     * Polls every 500 ms while Nagging is still reading update data. Then it either posts the
     * nagging screen or lets Nagging check its data again.
     */
    public void reloadUpdateState(){
        Nagging nagging = Nagging.get(this);
        handler.removeCallbacks(reloadUpdateStateRunnable);
        if (nagging.isReadingUpdateData()) {
            handler.postDelayed(reloadUpdateStateRunnable, 500);
        } else  if (nagging.canShowNagging(false)) {
            GlobalEventBus.get().post(new NavEvent(this, NavDef.Event.nagging));
        } else {
            nagging.checkNaggingData(false);
        }
    }

    public void showMagicStore(boolean fromEndGame) {
        showMagicStore(fromEndGame, false, false);
    }

    /**
     * With billing available, it opens the zero-magic store for an end-game visit with the feature
     * on and 0 magic, and the normal store otherwise. Without billing, it re-initialises the magic
     * helper and shows an unavailable dialog whose OK leads to the Play Store.
     */
    public void showMagicStore(boolean fromEndGame, boolean inGameMagicStore, boolean inGameMagicAiStuck) {
        if (getMagicHelper().isIabAvailable()) {
    		if (fromEndGame && Config.enabled(FeatureDef.FT_OFFER_ZERO_M) && getMagicHelper().getAvailableMagic() == 0) {
    			GlobalEventBus.get().post(new NavEvent(this, NavDef.Event.store_zerom));
    			GoogleAnalyticsHandler.trackMagicStore(getCurrentGameRound(),
                        EventDefinitions.ActionStore.open, EventDefinitions.LabelStore.zeromagic, 0);
            } else {
    			GlobalEventBus.get().post(new NavEvent(this, NavDef.Event.store));
    			AnalyticsHelper.logEvent("magic_store",
                        AnalyticsHelper.getMagicStoreNavigationParam(true,
                                getMagicHelper().getAvailableMagic(), inGameMagicStore, inGameMagicAiStuck));
                GoogleAnalyticsHandler.trackMagicStore(getCurrentGameRound(),
                        EventDefinitions.ActionStore.open, EventDefinitions.LabelStore.normal, getMagicHelper().getAvailableMagic());
            } if (inGameMagicStore || inGameMagicAiStuck) {
		    EventDefinitions.LabelStore labelStore = EventDefinitions.LabelStore.user_endgame;
                labelStore = inGameMagicAiStuck ? EventDefinitions.LabelStore.ai_stuck : labelStore;

                GoogleAnalyticsHandler.trackMagicStore(getCurrentGameRound(),
                        EventDefinitions.ActionStore.open, labelStore, getMagicHelper().getAvailableMagic());
            }
        } else {
            // Passes the game state's store items when there are any, so the helper is
            // re-initialised with them.
            if (gameState != null && gameState.getStoreItemsHelper() != null) {
                getMagicHelper().init(getSalesHelper().getSkuList(), gameState.getStoreItemsHelper());
            } else {
                getMagicHelper().init(getSalesHelper().getSkuList());
            }
            showDialogFragmentPopup(ConfirmDialogFragment.get(0, R.string.notifier_text_magic_store_unavailable, 0, 0, R.string.prompt_ok, 0, 0,0, 0, ConfirmDialogEvent.Action.play_store_update, null, null));
            // Logged to Crashlytics as a non-fatal RuntimeException.
            AnalyticsHelper.logCrashlyticsException(new RuntimeException("Iab not available"), false);
        }
    }

    public void showDeckCollection() {
        GlobalEventBus.get().post(new NavEvent(this, NavDef.Event.deck));
        AnalyticsHelper.logEvent("deck_store",
                AnalyticsHelper.getMagicStoreNavigationParam(true,
                        getMagicHelper().getAvailableMagic(), false, false));
    }

    /**
     * Hides the container first, then shows either a sale or ads, or leaves it hidden. Leaves at
     * once if the activity is finishing.
     */
    public void setupAdContainer(final BannerContainer bannerContainer) {
        if (isFinishing()) {
            return;
        }

        bannerContainer.showBannerContainer(false);

        boolean buyer = getMagicHelper().isUserBuyer();
        SaleInfo sale = getSalesHelper().getCurrentSale(buyer);
        IAdManager adManager = getAdProviderBanner(bannerContainer.getAdUnit());

        if (adManager != null) {
            IAdManager.Priority adPriority = adManager.getAdPriority();
            // No sale gives NO_PRIORITY, a sale with a null id gives SALE_NON_PAYER, and any other
            // sale gives SALE_SCHEDULED.
            IAdManager.Priority salePriority = sale == null ? IAdManager.Priority.NO_PRIORITY
                    : (sale.getId() == null ? IAdManager.Priority.SALE_NON_PAYER
                    : IAdManager.Priority.SALE_SCHEDULED);
            // first check for sales promotion
            // if sale promotion has already been shown before ignore priority and show ads
            if ((!bannerContainer.bannerActiveOnce() || !bannerContainer.hasOpenedSale()) &&
                    (salePriority.ordinal() > adPriority.ordinal() && checkSale(sale))) {
                Logger.d("showing sale");
                bannerContainer.onSaleAvailable(sale);
                bannerContainer.setHasOpenedSale(true);
            } else if (adManager.getAdPriority().ordinal() > IAdManager.Priority.NO_PRIORITY.ordinal() &&
                    !getMagicHelper().isUserBuyer() && mAdHelper != null && mAdHelper.canShowBanner()) {
                Logger.d("showing ads");
                bannerContainer.onShowAds(adManager);
            }
        }
    }

    /**
     * Runs on every resume while the stored validation status is false. If the last purchase is
     * unvalidated, it is validated again asynchronously. If there is none, the status becomes true
     * and later resumes skip the check.
     */
    public void checkPendingPurchase() {
        if (!PurchaseValidator.getValidationStatus(this.getApplicationContext())) {
            final PurchaseHistory purchaseHistory = PurchaseHistory.getInstance(
                    this.getApplicationContext());
            final PurchaseData purchaseData = purchaseHistory.getLastPurchase();
            if (purchaseData != null && !purchaseData.validated) {
                Toast.makeText(this, "There is pending transaction. "
                        + "Re-attempting...", Toast.LENGTH_LONG).show();

                // Buyer status is captured before validation, so trackPurchase reports the state
                // from before this purchase.
                final boolean isUserBuyer = getMagicHelper().isUserBuyer();
                final MagicStoreItem pendingItem = getMagicHelper().getStoreItemsHelper()
                        .generateMagicStoreItemFromSku(purchaseData.sku);
                getPurchaseValidator().validatePurchase(purchaseData,
                        new PurchaseValidator.Callback() {
                            @Override
                            public void onValidated(boolean result) {
                                if (result) {
                                    purchaseHistory.validateLastPurchase();
                                    // Magic is credited with the reason payment and the category
                                    // magic_deck or magic, depending on whether the item is deck
                                    // magic.
                                    getMagicHelper().addMagicPurchased(pendingItem,
                                            "payment",
                                            pendingItem.isDeckMagic() ?
                                                    "magic_deck" :
                                                    "magic");
                                    getMagicHelper().trackPurchase(getApplicationContext(),
                                            pendingItem,
                                            purchaseData, isUserBuyer);

                                    Toast.makeText(getApplicationContext(),
                                            "Previous transaction completed! Obtained "
                                                    + pendingItem.getQuantity() + " magic",
                                            Toast.LENGTH_LONG).show();

                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            "Previous transaction failed", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            } else {
                PurchaseValidator.setValidationStatus(this.getApplicationContext(), true);
            }
        }
    }

    /**
     * A sale qualifies only if it exists, the store has items, the sales helper allows it and its
     * SKU maps to a store item.
     */
    public boolean checkSale(SaleInfo sale) {
        if (sale == null) {
            Logger.d("sale info null");
            return false;
        }
        if (!getMagicHelper().hasStoreItems()) {
            return false;
        }

        if (!getSalesHelper().canShowSale(sale)) {
            return false;
        }

        return getMagicHelper().getMagicItem(sale.getSku()) != null;
    }

    /**
     * Returns false at once when tips are off. Otherwise it returns ChurningOfferHelper's canShow
     * result.
     */
    public boolean checkChurningOffer(boolean showTipsPopup) {
        boolean canShowOffer;
        if (!showTipsPopup) {
            return false;
        }
        canShowOffer = ChurningOfferHelper.getInstance().canShow(
                this.getApplicationContext());
        if (canShowOffer) {
            return true;
        }
        return false;
    }

    /**
     * The top margin goes to SoundFragment through its arguments bundle under the key topMargin.
     */
    public void showSoundMenu(int margin) {
        Bundle params = new Bundle();
        params.putInt("topMargin", margin);
        SoundFragment soundFragment = new SoundFragment();
        soundFragment.setArguments(params);
        showDialogFragment(soundFragment);
    }

    /**
     * Consumes buy intentions as cooldown counts, picks three shuffles, sets up world-tour
     * opponents, builds the Tourney and preloads ads. It reads a fresh User rather than the field.
     */
    public void startNewTourney() {
        onConsumeBuyIntentions(true);
        User user = new User(this);
        boolean isAISequenceFinished = user.getAiSequence().isFinished();
        Shuffle[] shuffleValues;
        final int defaultEstimate = 17;
        boolean initialEstimation = false;
        if (shuffleHelper != null) {
            boolean hasFixedShuffle = shuffleHelper.hasFixedShuffle();
            // Without a fixed shuffle, an unfinished AI sequence is closed at once with three
            // estimates of 17, which are tracked.
            if (!hasFixedShuffle && !isAISequenceFinished) {
                user.getAiSequence().saveEstimates(new int[]{defaultEstimate, defaultEstimate, defaultEstimate});
                GoogleAnalyticsHandler.trackAiEstimate(0, defaultEstimate, 0, false, 0);
                isAISequenceFinished = true;
            }
            Logger.d("aiSequence finished ? " + isAISequenceFinished + " hasFixedShuffle ? " + hasFixedShuffle);
            // Initial estimation needs an unfinished AI sequence, a fixed shuffle and the feature
            // flag.
            initialEstimation = !isAISequenceFinished && hasFixedShuffle && Config.enabled(FeatureDef.FT_AI_INITIAL_ESTIMATION);
            int level = user.getLevel();
            // On the first shuffle, the level is saved and moved 40% toward 17, then clamped to
            // 17..50. Examples: 42 becomes 17 + (int)(0.4 × 25) = 27, 10 becomes 15 and is clamped
            // to 17, and 120 becomes 58 and is clamped to 50.
            if (shuffleHelper.getIndex() == 0 && initialEstimation) {
                GoogleAnalyticsHandler.trackAiEstimateStart();
                user.getAiSequence().saveLevel(level);
                final float proportion = 0.4f;
                if(level != defaultEstimate) {
                    int newUserLevel = defaultEstimate +
                            (int) (proportion * (float) (level - defaultEstimate));
                    newUserLevel = Math.min(newUserLevel, 50);
                    newUserLevel = Math.max(newUserLevel, defaultEstimate);
                    user.setLevel(newUserLevel);
                }
            }
            shuffleValues = initialEstimation ?
                    shuffleHelper.getFixedShuffleValues() : shuffleHelper.getShuffleValues();
        } else {
            // Without a shuffle helper, three random shuffles are used and initial estimation
            // stays false.
            shuffleValues = new Shuffle[] {ShuffleValues.randomShuffle(),
                    ShuffleValues.randomShuffle(), ShuffleValues.randomShuffle()};
        }
        int selectedCity = tourneyHelper.getSelectedCity();
        int filterCountryId = -1;
        boolean ignoreRepeated = false;
        int paintCountryId = -1;

        // For a positive city, the city must exist. If its country has random names, opponents are
        // painted with that country after creation. Otherwise opponents are filtered by the
        // country, repeats are allowed, and painting uses -1.
        if(selectedCity > 0) {
            CityInfo cityInfo = worldTour.getCityForId(selectedCity);
            if(cityInfo.getCountryId() != null) {
                if(worldTour.randomNamesAvailable(cityInfo.getCountryId())) {
                    paintCountryId = cityInfo.getCountryId();
                } else {
                    filterCountryId = cityInfo.getCountryId();
                    ignoreRepeated = true;
                }
            }
        }
        Logger.d("filterCountryId "+ filterCountryId + " paintCountryId " + paintCountryId + " ignoreRepeated " + ignoreRepeated);

        currentTourney = new Tourney(this, user,
                shuffleValues,
                initialEstimation,
                filterCountryId, ignoreRepeated);
        if(selectedCity > 0) {
            worldTour.paintOpponents(currentTourney.getOpponents(), paintCountryId);
        }
        GoogleAnalyticsHandler.trackStartTournament(getGameSource(), selectedCity);
        // The cooldown wait is cleared and the tourney marked started before ads are preloaded.
        getTourneyHelper().clearWait();
        getTourneyHelper().setTourneyStarted(true);
        if (canAdsAppear()) {
            requestAdProviderInterstitialAds();
            requestAdProviderVideoAds();
        }
    }

    @Override
    public boolean isSignedIn() {
        return super.isSignedIn();
    }

    @Override
    public GamesSignInClient getApiClient() {
        return super.getApiClient();
    }

    @Override
    public void beginUserInitiatedSignIn() {
        super.beginUserInitiatedSignIn();
    }

    /**
     * Example: with 0 previous wins the new total is 1, which also sends the firstTournamentWin
     * tracker event. The weekly count is keyed by the current WEEK_OF_YEAR.
     */
    public void onTourneyWin() {
        int tourneyWins = getTourneyHelper().getTotalTourneyWins() + 1;
        MobileSyncHistory mobileSyncHistory = MobileSyncHistory.getInstance(this.getApplicationContext());
        mobileSyncHistory.sendEvent("tourneyWins", 1);
        getTourneyHelper().setTotalTourneyWins(tourneyWins);
        getTourneyHelper().setTourneyWon(true);
        getTourneyHelper().incrementWinsPerWeek(tourneyWins, Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
        // Leaderboard and achievement updates happen only in the Play release and while signed in.
        if (ReleaseConfig.isPlay() && isSignedIn()) {
            PlayGamesHelper.incrementLeaderboardScore(isSignedIn(), getString(R.string.play_leaderboard_id), this);
        }

        if (ReleaseConfig.isPlay() && isSignedIn()) {
            getAchievementHelper().onTourneyFinished(true, this);
        }

        GoogleAnalyticsHandler.setTourneyWins(tourneyWins);
        if (tourneyWins == 1 && getMobileTracker() != null) {
            getMobileTracker().measureEvent("firstTournamentWin");
        }
    }

    /**
     * No ads during the FTUE or for buyers.
     */
    public boolean canAdsAppear() {
        return !isFTUE() && !getMagicHelper().isUserBuyer();
    }

    public boolean isFTUE() {
        if (getTourneyHelper() == null) {
            return false;
        }
        return getTourneyHelper().isFTUE();
    }

    /**
     * The wait starts only when no tourney is available and the FTUE is over.
     */
    public void startTourneyWait() {
        if (!getTourneyHelper().isTourneyAvailable() && !getTourneyHelper().isFTUE()) {
            getTourneyHelper().startTourneyWait();
        }
    }

    /**
     * Order: buy intentions are consumed, the tourney is marked stopped, counts are updated, win
     * or loss is handled, data is synced and uploaded, totals are tracked, and the interstitial is
     * shown.
     */
    public void tourneyFinished(boolean didUserWin) {
        Logger.d(" didWin " + didUserWin);
        onConsumeBuyIntentions(false);
        getTourneyHelper().setTourneyStarted(false);
        int tourneyPlayed = getTourneyHelper().getTotalTourneyPlayed();
        // A played count of 0 before the increment means this is the first finished tourney. The
        // AdWords conversion is reported only if the feature was available in the first-launch
        // version.
        if (tourneyPlayed == 0) {
            int versionCode = StatsHelper.getFirstLaunchVersionCode(this);
            if (Config.available(FeatureDef.FT_ADWORDS_TRACKING, versionCode)) {
                AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_ADWORDS_CONVERSION_ID",
                        "YOUR_ADWORDS_CONVERSION_LABEL", "1.000000", true);
            }
        }
        getTourneyHelper().setTotalTourneyPlayed(tourneyPlayed + 1);
        if (didUserWin) {
            onTourneyWin();
        } else {
            // A loss clears the won flag and the cooldown skip, then starts the wait.
            getTourneyHelper().setTourneyWon(false);
            tourneyHelper.setCooldownSkip(false);
            startTourneyWait();
        }
        
        String fbId = user.getFacebookId();
        // Sync needs a registered Facebook id, the upload feature, a network and a connected user.
        // With no server data it validates first, otherwise it syncs only when the helper allows a
        // request.
        if (!TextUtils.isEmpty(fbId) && MobileSyncHelper.isUserRegistered(fbId, getApplicationContext()) &&
                Config.enabled(FeatureDef.FT_FACEBOOK_DATA_SYNC_UPLOAD) && ConnectivityUtils.hasNetworkConnection(this) &&
                user.isFacebookConnected()) {
            if (MobileSyncHelper.getUserHasData(getApplicationContext()) == 0) {
                mobileSyncHelper.makeMobileSyncRequestValidation();
            } else if (mobileSyncHelper.canMakeRequest) {
                mobileSyncHelper.makeMobileSyncRequest();
            }
        }

        String clientSharedPrefs =
                MobileSyncHelper.getSharedPrefsSyncDataAsJSON(getApplicationContext());
        ApiHelper.makePrefsUploadRequest(getApplicationContext(), clientSharedPrefs, new WebRequest.WebRequestListener() {
            @Override
            public void onRequestSuccessful(WebRequest.Response response) {
                if (response != null && response.isResponseCodeSuccessful()) {
                    Logger.d("prefs upload successful", response);
                }
            }

            @Override
            public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                Logger.e(status, response.getContent());
            }
        });

        // GameConfigHelper keeps its own won and lost totals, separate from the tourney helper's
        // counts. Only the matching total is incremented and saved.
        int totalWon = GameConfigHelper.GetTotalTournamentWon(this);
        int totalLost = GameConfigHelper.GetTotalTournamentLost(this);
        if (didUserWin) {
            totalWon++;
            GameConfigHelper.SetTotalTournamentWon(this, totalWon);
        } else {
            totalLost++;
            GameConfigHelper.SetTotalTournamentLost(this, totalLost);
        }
        GoogleAnalyticsHandler.trackEndTournament(didUserWin, totalWon, totalLost, getGameSource(), getTourneyHelper().getSelectedCity());
        GoogleAnalyticsHandler.trackTournament(EventDefinitions.ActionTournament.end,
                didUserWin ? EventDefinitions.LabelTournament.win : EventDefinitions.LabelTournament.lose);
        // Shows the interstitial that startNewTourney requested.
        if (canAdsAppear()) {
            showAdProviderInterstitialAds();
        }
    }

    public void startSync() {
        Logger.d("has network? " + ConnectivityUtils.hasNetworkConnection(this));
        // With the store check on, the sales helper is not started here. The other call here to
        // its onAppStart is in onUpdateAvailable.
        if (Config.enabled(FeatureDef.FT_NAGGING_STORE_CHECK)) {
            GooglePlayStoreHelper.checkUpdatedVersion(getPackageName(),
                    Utils.getAppVersionName(this));
        } else {
            if(getSalesHelper() != null) {
                getSalesHelper().onAppStart();
            }
        }
        if(Config.enabled(FeatureDef.FT_CDN_CONTROL)) {
            ConfigHandler handler = getControlHandler();
            if(handler != null) {
                handler.refreshControlObject();
            }
        }
    }

    public PlayGamesHelper getAchievementHelper() {
        return achievementsHelper;
    }

    public ShuffleIdHelper getShuffleHelper() {
        return shuffleHelper;
    }

    /**
     * Reacts only when the sender is a FacebookHelper and the user has a non-empty id.
     */
    @Subscribe
    public void onUserDetailsChanged(UserDetailsChangedEvent event) {
        if (user != null && !TextUtils.isEmpty(user.getUserId()) &&
                event.sender instanceof FacebookHelper) {
            GoogleAnalyticsHandler.onUserSignIn(user);
        }
    }

    @Subscribe
    public void onUpdateAvailable(UpdateAvailableEvent event) {
        // Errors from the live-version update are logged. The sales helper still starts
        // afterwards.
        try {
            GooglePlayStoreHelper.updateLiveVersion(this, event.sender);
        } catch (Exception e) {
            Logger.e(e);
        }
        if(getSalesHelper() != null) {
            getSalesHelper().onAppStart();
        }
    }

    public void onBuyIntention(boolean onClick) {
        if(onClick) {
            buyIntentionCountClick++;
        } else {
            buyIntentionCountView++;
        }
    }

    /**
     * fromCooldown is true from startNewTourney and false from tourneyFinished. Example: 3 views
     * and 1 click give two tracking calls and reset both counts, and zero counts are skipped.
     */
    public void onConsumeBuyIntentions(boolean fromCooldown) {
        EventDefinitions.ActionBuyIntention action = fromCooldown ?
                    EventDefinitions.ActionBuyIntention.count_cooldown :
                    EventDefinitions.ActionBuyIntention.count_tourney;
        if(buyIntentionCountClick > 0) {
            GoogleAnalyticsHandler.trackBuyIntention(true, action, buyIntentionCountClick);
            buyIntentionCountClick = 0;
        }

        if(buyIntentionCountView > 0) {
            GoogleAnalyticsHandler.trackBuyIntention(false, action, buyIntentionCountView);
            buyIntentionCountView = 0;
        }
    }

    public WorldTour getWorldTour() {
        return worldTour;
    }

    public boolean onVideoAd(final IAdProvider.AdUnitType adUnit) {
        IVideoAdManager adProvider = getAdProvider();
        // Tourney availability is captured before the video plays, so the callback uses the value
        // from request time.
        boolean available = tourneyHelper.isTourneyAvailable();
        if(adProvider == null) {
            return false;
        }
        if (adProvider.isVideoAvailable()) {
            adProvider.selectVideoProvider().onAdRequest("CD");
            // The callback registers before showVideo, so it sees the start and the end. A
            // completed video while a tourney was available starts it, but only when
            // VIDEO_AD_START_TOURNEY equals the TRUE ordinal.
            adProvider.registerVideoCallback(new IVideoProvider.VideoAdCallback() {
                @Override
                public void onVideoAvailable() {
                    Logger.d("available");
                }

                @Override
                public void onVideoStarted() {
                    Logger.d("started");
                }

                @Override
                public void onVideoFinished(boolean watchedCompletely, String provider) {
                    Logger.d("available " + watchedCompletely + " provider " + provider);
                    GoogleAnalyticsHandler.trackVideoAdEndInFlow(watchedCompletely, provider);
                   if (NavDef.VIDEO_AD_START_TOURNEY.get() == DimensionDef.FeatureIntegerValue.TRUE.ordinal()) {
                       if (watchedCompletely && available) {
                           GlobalEventBus.get().post(new NavEvent(this, NavDef.Event.tourney_start));
                       }
                   }
                }
            });
            adProvider.selectVideoProvider().showVideo(adUnit);
            // True means a video was shown. False means there is no ad manager or no video.
            return true;
        }
         return false;
    }


    /**
     * Hides the keyboard only when the root container exists and some view has focus.
     */
    public void hideSoftKeyboard() {
        if (findViewById(R.id.container) != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null && getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS
                );
            }
        }
    }

    /**
     * NullPointerExceptions while hiding the keyboard are swallowed, so a bus event cannot crash
     * the app.
     */
    @Subscribe
    public void onHideSoftKeyboard(HideSoftKeyboardEvent event) {
        try {
            hideSoftKeyboard();
        } catch (NullPointerException e) {}
    }

    /**
     * An existing user has a recorded first-launch version that is above 0 and not newer than
     * currentVersion. Example: first 120 and current 130 give true, and an unrecorded 0 gives
     * false.
     */
    @Override
    protected boolean isExistingUser(int currentVersion) {
        int appFirstVersionCode = StatsHelper.getFirstLaunchVersionCode(this);
        if (appFirstVersionCode > 0 && appFirstVersionCode <= currentVersion) {
            return true;
        }

        return false;
    }

    @Override
    public void onSignInSucceeded() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE:
                // Missing permissions show a dialog. Its button or cancelling it finishes the
                // activity and exits the process.
                if (!checkDangerousPermissionsAllowed()) {
                    AlertDialog.Builder alertBox = new AlertDialog.Builder(this);

                    alertBox.setMessage("Please allow the App Permissions to continue playing.");
                    alertBox.setTitle("Solitaire Arena");

                    alertBox.setPositiveButton("Close App", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.finish();
                            System.exit(0);
                        }
                    });

                    alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            MainActivity.this.finish();
                            System.exit(0);
                        }
                    });

                    alertBox.show();
                } else {
                    // Once permissions are granted, analytics initialise, and on a first run the
                    // first-launch version is stored and the install is tracked.
                    if(Config.enabled(FeatureDef.FT_RY_ANALYTICS)) {
                        TwiggyHelper.Init(getApplicationContext());
                        if (StatsHelper.isFirstRun(this)) {
                            StatsHelper.setFirstLaunchVersion(this);
                            Map<String, String> initialProperties = AnalyticsHelper.getAppStartParams(this);
                            TwiggyHelper.TrackInstallMessage(null, Utils.getAppVersionName(this), initialProperties);
                        }
                    }
                }
        }
    }

    /**
     * Returns false at the first permission not granted.
     */
    public boolean checkDangerousPermissionsAllowed(){
        for (int i=0; i < APP_PERMISSIONS.length; i++){
            if (ContextCompat.checkSelfPermission(this,APP_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    public MobileAppTracker getMobileTracker() {
        return mobileAppTracker;
    }

    /**
     * Forwards focus changes to each visible attached fragment that implements IOnFocusListenable.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        List<Fragment> attachedFragments = getSupportFragmentManager().getFragments();
        if (attachedFragments != null) {
            for (Fragment fr: attachedFragments) {
                if (fr instanceof IOnFocusListenable && fr.isVisible()) {
                    ((IOnFocusListenable)fr).onWindowFocusChanged(hasFocus);
                }
            }
        }
    }

    /**
     * Shown only when the magic helper says to prompt. Its no_ads_store action opens the magic
     * store in onConfirmDialogResult.
     */
    public void adsRemoveOfferPopup() {
        if (!getMagicHelper().adsRemovePrompt()) {
            return;
        }
        showDialogFragmentPopup(ConfirmDialogFragment.get(0, 0, 0, 0, R.string.deck_promo_popup_go_to_store, 0, R.drawable.remove_ad, R.dimen.confirmation_dialog_big_icon_height, 0, ConfirmDialogEvent.Action.no_ads_store, null, null));
        GoogleAnalyticsHandler.track(EventDefinitions.Category.no_ads_popup, "display", null, 0);
    }

    /**
     * fb_disconnect is in the second action slot, and onConfirmDialogResult disconnects on it. The
     * display is tracked under the no_ads_popup category.
     */
    public void wtFacebookDisconnectPopup() {
        showDialogFragmentPopup(ConfirmDialogFragment.get(0, 0, 0, 0, R.string.fb_connect_wt_stay_connected, R.string.fb_connect_wt_disconnect, R.drawable.img_wt_disconnect_fb, R.dimen.confirmation_dialog_big_icon_height, 0, null, ConfirmDialogEvent.Action.fb_disconnect, null));
        GoogleAnalyticsHandler.track(EventDefinitions.Category.no_ads_popup, "display", null, 0);
    }

    /**
     * Each attempt starts a sync and checks one second later. Including the first call, a resume
     * makes at most 11 attempts over about 11 seconds.
     */
    private void refreshServerTime() {
        TimeUtil.onResume();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!TimeUtil.getNtpTimeUpdated()) {
                    if (retryCounts < MAX_RETRY_COUNT) {
                        retryCounts++;
                        refreshServerTime();
                    }
                }
            }
        };
        handler.postDelayed(runnable, 1000);
    }

    /**
     * Each handled action closes the dialog. play_store_update opens the store before hiding it,
     * and other actions are ignored here.
     */
    @Subscribe
    public void onConfirmDialogResult(ConfirmDialogEvent dialogEvent) {
        switch (dialogEvent.getAction()) {
            case show_magic_store:
                hideDialogFragment();
                showMagicStore(false);
                break;
            case no_ads_store:
                hideDialogFragment();
                showMagicStore(false);
                GoogleAnalyticsHandler.track(EventDefinitions.Category.no_ads_to_store, "display", null, 0);
                break;
            case fb_disconnect:
                hideDialogFragment();
                disconnectFacebook();
                break;
            case cancel_update:
                hideDialogFragment();
                GoogleAnalyticsHandler.track(EventDefinitions.Category.update_notice,
                        EventDefinitions.ActionUpdateNotice.confirm_cancel.name(), null, 0);
                break;
            case play_store_update:
                showAppStore();
                hideDialogFragment();
                GoogleAnalyticsHandler.track(EventDefinitions.Category.update_notice,
                        EventDefinitions.ActionUpdateNotice.confirm_update.name(), null, 0);
                break;
        }
    }

    /**
     * Debug helpers for the DebugFunction entries: this adds 10 test magic.
     */
    public void addMagic() {
        getMagicHelper().addTestMagic(10);
    }

    public void removeMagic() {
        // Adds the negative of the current balance, so 35 magic becomes 0.
        getMagicHelper().addTestMagic(-getMagicHelper().getAvailableMagic());
    }

    public void makeNonPayer() {
        getMagicHelper().setUserBuyer(false);
        getMagicHelper().setUserDolphin(false);
        getMagicHelper().setLastBoughtTimestamp(0);
    }

    /**
     * Needs a synced server time for the last-bought timestamp. Otherwise it only shows a toast.
     */
    public void makeBuyer() {
        if (TimeUtil.getNtpTimeUpdated()) {
            getMagicHelper().setUserBuyer(true);
            getMagicHelper().setUserDolphin(false);
            getMagicHelper().setLastBoughtTimestamp(TimeUtil.getServerTime());
        } else {
            Toast.makeText(this, "Make buyer fail: cannot get server time", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Same as makeBuyer but also sets the dolphin flag.
     */
    public void makeDolphin() {
        if (TimeUtil.getNtpTimeUpdated()) {
            getMagicHelper().setUserBuyer(true);
            getMagicHelper().setUserDolphin(true);
            getMagicHelper().setLastBoughtTimestamp(TimeUtil.getServerTime());
        } else {
            Toast.makeText(this, "Make dolphin fail: cannot get server time", Toast.LENGTH_SHORT).show();
        }

    }
    public void clearWins() {
        tourneyHelper.setTotalTourneyWins(0);
        tourneyHelper.setGamesWins(0);
    }

    public void showWeeklyWinner() {
        GlobalEventBus.get().post(new NavEvent(this, NavDef.Event.leaderboard_winner));
    }

    /**
     * Expects a pending leaderboard reset to exist and shows its rank and score.
     */
    public void showLeaderboardReset() {
        LeaderboardPlayer player = LeaderboardApiHelper.getPendingReset(this);
        showDialogFragment(LeaderboardResetFragment.get(player.getRank(), player.getScore()));
    }

    public void resetClaimDailyMagic() {
        MagicHelper.resetFreeMagic(this);
    }

    /**
     * Expects at least one recorded purchase.
     */
    public void showLastPurchase() {
        PurchaseData purchaseData = PurchaseHistory.getInstance(getApplicationContext())
                .getLastPurchase();
        Toast.makeText(this, purchaseData.sku + " : " + (purchaseData.validated ? "validated"
                        : "not validated") + "\nTimestamp " + purchaseData.transactionDate,
                Toast.LENGTH_LONG).show();
    }

    public void showAllPurchase() {
        List<PurchaseData> allPurchase = PurchaseHistory.getInstance(getApplicationContext()).getAllPurchase();
        for (int i=0;i<allPurchase.size();i++){
            PurchaseData data = allPurchase.get(i);
            Logger.d(data.sku + " : " + data.validated + " ... " + data.transactionDate + " ... " + data.purchaseSignature);
        }
    }

    /**
     * Flips forced failure and shows a toast with the new mode.
     */
    public void toggleValidationMethod() {
        getPurchaseValidator().forceFailedValidationMethod(
                !getPurchaseValidator().isForceFailed());
        Toast.makeText(this, "Purchase Validation is " + (
                getPurchaseValidator().isForceFailed() ? "forced to fail" : "normal"), Toast.LENGTH_LONG).show();
    }

    public void crashGame() {
        throw new RuntimeException("This is a test crash");
    }


    /**
     * Success stores the player id, marks the user signed in and loads the details. Failure resets
     * the details and signs out.
     */
    private void silentPlayGamesSignIn() {
        PlayGamesHelper.silentPlayGamesSignIn(this, new PlayGamesHelper.PlayGamesConnectListener() {
            @Override
            public void onSuccess(String playerId, String playerIdSignature) {
                getGameHelper().setPlayGamesPlayerId(playerId);
                getGameHelper().setSignedIn(true);
                getAchievementHelper().populateUserDetails(getApplicationContext(), playerId, null);
            }

            @Override
            public void onFailed(boolean bRequired) {
                getAchievementHelper().resetUserDetails(getApplicationContext());
                getGameHelper().setSignedIn(false);
            }
        });
    }

    /**
     * Checks authentication after signIn completes, whatever its outcome. An authenticated session
     * fetches the player, and a failed fetch changes nothing. Otherwise state is reset and an
     * event is posted with a new PlayGamesHelper as sender, which onUserDetailsChanged here
     * ignores because it only reacts to FacebookHelper senders.
     */
    public void onUserInitiatedSignInConnectPlayGames() {
                    GamesSignInClient signInClient = PlayGames.getGamesSignInClient(this);
                    signInClient.signIn().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                        @Override
                        public void onComplete(Task<AuthenticationResult> task) {
                            signInClient.isAuthenticated().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                                @Override
                                public void onComplete(Task<AuthenticationResult> task) {
                                    if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                                        PlayGames.getPlayersClient(MainActivity.this).getCurrentPlayer()
                                                .addOnCompleteListener(new OnCompleteListener<Player>() {
                                                    @Override
                                                    public void onComplete(Task<Player> task) {
                                                        if (!task.isSuccessful() || task.getResult() == null) {
                                                            return;
                                                        }
                                                        String playerId = task.getResult().getPlayerId();
                                                        getGameHelper().setPlayGamesPlayerId(playerId);
                                                        getGameHelper().setSignedIn(true);
                                                        getAchievementHelper().populateUserDetails(getApplicationContext(), playerId, null);
                                                    }
                                                });
                                    } else {
                                        getAchievementHelper().resetUserDetails(getApplicationContext());
                                        getGameHelper().setSignedIn(false);
                                        GlobalEventBus.get().post(new UserDetailsChangedEvent(new PlayGamesHelper(getApplicationContext())));
                                    }
                                }
                            });

                        }
                    });
    }
}
