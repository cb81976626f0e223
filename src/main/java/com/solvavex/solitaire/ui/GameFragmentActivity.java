/*
 * Hosts the solitaire screen and stacks fragments in four containers: the game container, which
 * holds the game, the main menu or an empty board; the nagging container; the modal container; and
 * the dialog container, where a nagging confirm takes precedence over an ordinary dialog.
 * Navigation events reach the right container through show and clear, and back presses are offered
 * to the dialog, nagging, modal and game fragments in that order. Across rotation, getState builds
 * a GameState that is handed back as the non-configuration instance and read by loadState before
 * super.onCreate, and the fragments are then found again by container id. With the
 * pending-fragment feature on, modal and game requests made while paused are stored and replayed
 * one second after resume.
 */
package com.solvavex.solitaire.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solvavex.android.util.ReleaseConfig;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.behaviour.update.Nagging;
import com.solvavex.solitaire.deck.DeckCollectionHelper;
import com.solvavex.solitaire.feedback.FeedbackFragment;
import com.solvavex.solitaire.game.GameState;
import com.solvavex.solitaire.game.events.GameResultEvent;
import com.solvavex.solitaire.helpers.GooglePlayStoreHelper;
import com.solvavex.solitaire.magic.GoogleMagicHelper;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.magic.StoreItemsHelper;
import com.solvavex.solitaire.models.DeckCollectionItem;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.modules.AvatarPackageHandler;
import com.solvavex.solitaire.modules.ConfigHandler;
import com.solvavex.solitaire.modules.CountryHelper;
import com.solvavex.solitaire.modules.EndGameTimer;
import com.solvavex.solitaire.modules.ModuleManager;
import com.solvavex.solitaire.modules.PurchaseValidator;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.sales.SalesHelper;
import com.solvavex.solitaire.sounds.SoundPoolManager;
import com.solvavex.solitaire.tourney.Tourney;
import com.solvavex.solitaire.ui.gameboard.GameFragment;
import com.solvavex.solitaire.ui.modals.BasicFragment;
import com.solvavex.solitaire.ui.modals.MainMenuFragment;
import com.solvavex.solitaire.ui.modals.NaggingConfirmFragment;
import com.solvavex.solitaire.ui.modals.NaggingFragment;
import com.solvavex.solitaire.ui.views.DeckButton;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import net.zenvevik.android.utils.Logger;

/**
 *  Fragment manager for game, menu, dialogs
 */
public class GameFragmentActivity extends BaseActivity {

    protected ListView drawerList;
    protected FrameLayout modalContainer;
    protected FrameLayout naggingContainer;
    protected FrameLayout dialogContainer;

    /**
     * The last main menu shown, kept so forceReloadFragments can rebuild a menu after rotation
     * when no game fragment is set.
     */
    protected MainMenuFragment menuFragment;
    /**
     * The ordinary dialog; while naggingConfirmFragment is also set, this one is only recorded and
     * waits behind the confirm.
     */
    protected BaseFragment dialogFragment;
    protected BaseFragment modalFragment;
    protected GameFragment gameFragment;
    protected NaggingFragment naggingFragment;
    protected Tourney currentTourney;
    protected DrawerLayout drawerLayout;
    protected DeckButton selectedDeckImage;
    protected ImageView tempImage;
    /**
     * Set by showModalFragment while paused and replayed by onPostResume; only the latest request
     * is kept.
     */
    private BaseFragment pendingModalFragment;
    /**
     * Set by startGame while paused; cleared when a game actually starts or by closeGameFragment.
     */
    private boolean pendingGameFragment;
    private SalesHelper salesHelper;
    private MagicHelper magicHelper;
    private DeckCollectionHelper deckCollectionHelper;
    protected User user;
    /**
     * When non-null, this is the fragment placed in the dialog container, ahead of dialogFragment.
     */
    protected BaseFragment naggingConfirmFragment;
    private String gameSource;
    /**
     * True when the last dialog went through showDialogFragment, which hides the modal container
     * and pauses the lower layers; false after showDialogFragmentPopup alone. hideDialogFragment
     * and forceReloadFragments read it to replay the same path.
     */
    private boolean resetModal;
    protected GameState gameState;    //holds the state


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The module manager lives on the application and is released in onDestroy only when
        // finishing, so a new activity may find it missing and must create it before
        // getModuleManager is used below.
        if (getSolitaireApp().getModuleManager() == null) {
            getSolitaireApp().initModuleManager();
        }

        //load state after configuration change due to rotation
        gameState = (GameState) getLastCustomNonConfigurationInstance();
        // loadState always leaves gameState non-null (a fresh GameState when nothing was
        // retained), so getGameResult and setGameResult can dereference it.
        loadState(gameState);

        super.onCreate(savedInstanceState);


        //load configuration
        if (Config.enabled(FeatureDef.FT_CDN_CONTROL)) {
            ConfigHandler configHandler = getControlHandler();
            if (configHandler != null) {
                configHandler.applyConfiguration();
            }
        }

        // Fragments recreated by the fragment manager are bound back to the fields by container
        // id; the game and nagging fields are set only when the type matches and otherwise stay
        // null.
        if (gameState != null) {
            Fragment gameFrag = getSupportFragmentManager().findFragmentById(R.id.gameContainer);
            if (gameFrag instanceof GameFragment) {
                this.gameFragment = (GameFragment) gameFrag;
            }
            Fragment naggingFrag = getSupportFragmentManager().findFragmentById(R.id.naggingContainer);
            if (naggingFrag instanceof NaggingFragment) {
                this.naggingFragment = (NaggingFragment) naggingFrag;
            }
            this.modalFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.modalContainer);
            this.dialogFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.dialogContainer);
        }


        salesHelper = new SalesHelper(this);
        magicHelper = new GoogleMagicHelper(this);
        if (Config.enabled(FeatureDef.FT_DECK_COLLECTION)) {
            deckCollectionHelper = new DeckCollectionHelper(this);
        }

        // Store items retained from the previous instance are passed in so they are reused;
        // without them the helper starts from the SKU list alone.
        if (gameState == null || gameState.getStoreItemsHelper() == null) {
            magicHelper.init(getSalesHelper().getSkuList());
        } else {
            magicHelper.init(getSalesHelper().getSkuList(), gameState.getStoreItemsHelper());
        }

        // Needs deckCollectionHelper, which is only constructed above under the same feature flag.
        if (Config.enabled(FeatureDef.FT_DECK_COLLECTION)) {
            initDeckCollectionHelper();
        }

        getModuleManager().onCreate();
        // Starts in the "full dialog" mode, so a dialog recreated before any dialog is shown goes
        // through showDialogFragment.
        resetModal = true;
    }

    @Override
    public void onBackPressed() {
        // Layers are asked from the top down; each fragment's onBackPressed returns true when it
        // consumed the press, which stops the walk before the default handling.
        if (dialogFragment != null && dialogFragment.onBackPressed()) {
            return;
        }

        if (this.naggingFragment != null && naggingFragment.onBackPressed()) {
            return;
        }

        if (modalFragment != null && modalFragment.onBackPressed()) {
            return;
        }

        if (gameFragment != null && gameFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The returned snapshot is what getLastCustomNonConfigurationInstance yields in the next
        // instance's onCreate.
        Logger.d("onRetainCustomNonConfigurationInstance");
        return getState();

    }

    /**
     * Builds a new snapshot on every call rather than reusing gameState.
     */
    protected GameState getState() {
        GameState gameState = new GameState();
        StoreItemsHelper storeItemsHelper = magicHelper != null ? magicHelper.getStoreItemsHelper() : null;

        //save if the data is available.  not available when still loading
        if (storeItemsHelper != null && storeItemsHelper.countAvailableItems() > 0) {
            gameState.setStoreItemsHelper(magicHelper.getStoreItemsHelper());
        }
        if (this.currentTourney != null) {
            gameState.setTourney(currentTourney);
            // The board state is saved only for tourney games, and only while a game fragment is
            // shown.
            if (gameFragment != null) {
                gameFragment.saveGameState(gameState);
            }
        }

        // The game result is copied for every game, tourney or not.
        gameState.setGameResult(getGameResult());

        return gameState;
    }

    /**
     * Returns whether the saved state holds a game; onCreate ignores this value. The tourney is
     * restored so the pending-game replay and getState can see it.
     */
    protected boolean loadState(GameState savedState) {
        if (savedState == null) {
            gameState = new GameState();
            return false;
        }
        gameState = savedState;
        boolean hasGame = savedState.hasSavedGame();
        currentTourney = savedState.getTourney();
        Logger.d("loadState hasGame " + savedState.hasSavedGame());
        return hasGame;

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // The one-second delay runs after resume; showModalFragment clears pendingModalFragment
        // once not paused, and keeps it if the activity has paused again.
        if (Config.enabled(FeatureDef.FT_GUI_PENDING_FRAGMENT_DURING_PAUSED)) {
            //try again if our pause occured during a fragment load
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (pendingModalFragment != null) {
                        Logger.d("showing pending modal " + pendingModalFragment);
                        showModalFragment(pendingModalFragment);
                    }

                    // A pending game is replayed only when a tourney is set; startGame clears the
                    // flag on success.
                    if (pendingGameFragment && currentTourney != null) {
                        Logger.d("starting pending game");
                        startGame();
                    }
                }
            }, 1000L);

        }
    }

    //show a modal, and a handle to close it later

    public void showModalFragment(BaseFragment modal) {

        // While paused, the modal is only remembered; a later request overwrites an earlier
        // pending one.
        if (Config.enabled(FeatureDef.FT_GUI_PENDING_FRAGMENT_DURING_PAUSED)) {

            if (isPaused()) {
                this.pendingModalFragment = modal;
                return;
            } else {
                this.pendingModalFragment = null;
            }

        }

        // The game fragment's onPause is called directly to mark it as covered; hideModalFragment
        // makes the matching onResume call.
        this.modalFragment = modal;
        modal.replace(getSupportFragmentManager(), R.id.modalContainer);
        if (gameFragment != null) {
            gameFragment.onPause();
        }
        // A clickable container consumes touches that reach it; hideModalFragment turns this off.
        modalContainer.setClickable(true);
    }

    public void hideModalFragment() {

        // With no modal, only the container's clickability is reset and the game is not resumed.
        if (modalFragment != null) {
            // commitAllowingStateLoss lets the removal go through even after state has been saved.
            getSupportFragmentManager().beginTransaction().remove(modalFragment).commitAllowingStateLoss();
            modalFragment = null;
            if (gameFragment != null) {
                gameFragment.onResume();
            }
        }

        modalContainer.setClickable(false);
    }

    /**
     * Shows the dialog, then also hides the modal container and pauses the nagging, game and modal
     * fragments; hideDialogFragment resumes them.
     */
    public void showDialogFragment(BaseFragment dialog) {

        showDialogFragmentPopup(dialog);

        //load modal dialog under confirm fragment
        modalContainer.setVisibility(View.GONE);

        if (naggingFragment != null) {
            naggingFragment.onPause();
        }
        if (gameFragment != null) {
            gameFragment.onPause();
        }
        if (modalFragment != null) {
            modalFragment.onPause();
        }

        // Set after the popup call, which sets it false, so this path is the one recorded.
        resetModal = true;

    }

    public void showDialogFragmentPopup(BaseFragment dialog) {

        // A nagging confirm gets its own slot, so an ordinary dialog already open stays recorded
        // in dialogFragment.
        if (dialog instanceof NaggingConfirmFragment) {
            naggingConfirmFragment = dialog;
        } else {
            dialogFragment = dialog;
        }

        // The confirm always wins the container: with confirm A up, showing dialog B only records
        // B, A is placed again, and B appears once hideDialogFragment drops A.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().disallowAddToBackStack()
                .replace(R.id.dialogContainer, naggingConfirmFragment == null ? dialogFragment : naggingConfirmFragment, "Dialog");


        transaction.commitAllowingStateLoss();
        dialogContainer.setVisibility(View.VISIBLE);
        dialogContainer.setClickable(true);

        resetModal = false;

    }

    public void hideDialogFragment() {

        //a dialog is queued behind the confirm fragment: show it now
        if (naggingConfirmFragment != null && dialogFragment != null) {
            naggingConfirmFragment = null;

            if (resetModal) {
                showDialogFragment(dialogFragment);
            } else {
                showDialogFragmentPopup(dialogFragment);
            }
        } else if ((naggingConfirmFragment == null && dialogFragment != null) ||
                (naggingConfirmFragment != null && dialogFragment == null)) {
            getSupportFragmentManager().beginTransaction().remove(
                    naggingConfirmFragment == null ? dialogFragment : naggingConfirmFragment)
                    .commitAllowingStateLoss();

            naggingConfirmFragment = null;
            dialogFragment = null;

            if (naggingFragment != null) {
                naggingFragment.onResume();
            }
            if (gameFragment != null) {
                gameFragment.onResume();
            }
            if (modalFragment != null) {
                modalFragment.onResume();
            }
            modalContainer.setVisibility(View.VISIBLE);
            dialogContainer.setVisibility(View.GONE);
            dialogContainer.setClickable(false);
        } else {
            // Neither slot is filled: only the container visibility and clickability are restored.
            modalContainer.setVisibility(View.VISIBLE);
            dialogContainer.setVisibility(View.GONE);
            dialogContainer.setClickable(false);

        }


    }


    public void initDrawerItems(String[] items, AdapterView.OnItemClickListener listener) {
        // Returns silently when the layout has no drawer views.
        if (drawerList == null || drawerLayout == null) {
            return;
        }

        drawerList.setVisibility(View.VISIBLE);

        drawerList.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, items));

        // Set the list's click listener
        drawerList.setOnItemClickListener(listener);

        // The drawer is unlocked only once it has items to show.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void disableDrawerItems() {
        if (drawerList == null || drawerLayout == null) {
            return;
        }

        drawerList.setVisibility(View.GONE);
        drawerList.setAdapter(null);

        // Locks the drawer closed so it cannot be swiped open without items.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    }

    /**
     * Returns null when the activity is finishing or when the start was deferred while paused;
     * otherwise a new GameFragment replaces whatever is in the game container.
     */
    public BaseFragment startGame() {

        if (isFinishing()) {
            return null;
        }

        if (Config.enabled(FeatureDef.FT_GUI_PENDING_FRAGMENT_DURING_PAUSED)) {
            if (isPaused()) {
                this.pendingGameFragment = true;
                return null;
            } else {
                this.pendingGameFragment = false;
            }
        }

        Logger.d("startGame ");
        gameFragment = new GameFragment();


        //swap menu for game screen
        showGameFragment(gameFragment);
        // gameFragment is already the new fragment here, so if a modal was open, hideModalFragment
        // calls onResume on the new game.
        hideModalFragment();    //close menu
        return gameFragment;
    }

    public void showGameFragment(GameFragment fragment) {
        gameFragment = fragment;

        //swap menu for game screen
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().disallowAddToBackStack()
                .replace(R.id.gameContainer, gameFragment);

        // With the feature on, a plain commit is used, which the fragment library rejects once
        // state has been saved; with it off, state loss is allowed.
        if (Config.enabled(FeatureDef.FT_GUI_PENDING_FRAGMENT_DURING_PAUSED)) {
            transaction.commit();
        } else {
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Shows the nagging layer and makes its container visible and clickable; closeNaggingFragment
     * reverses each step.
     */
    public void showNaggingFragment(NaggingFragment fragment) {
        naggingFragment = fragment;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().disallowAddToBackStack()
                .replace(R.id.naggingContainer, naggingFragment);
        if (Config.enabled(FeatureDef.FT_GUI_PENDING_FRAGMENT_DURING_PAUSED)) {
            transaction.commit();
        } else {
            transaction.commitAllowingStateLoss();
        }

        naggingContainer.setVisibility(View.VISIBLE);
        naggingContainer.setClickable(true);
    }

    /**
     * The menu shares the game container, so it replaces the game view; gameFragment is left as
     * is, so isGameStarted still reports the earlier game.
     */
    public void showMainMenu(MainMenuFragment menuFragment) {
        //hold a reference to this so we can return to menu
        this.menuFragment = menuFragment;

        //swap game screen for menu
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().disallowAddToBackStack()
                .replace(R.id.gameContainer, this.menuFragment);
        if (Config.enabled(FeatureDef.FT_GUI_PENDING_FRAGMENT_DURING_PAUSED)) {
            transaction.commit();
        } else {
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Fills the game container with a BasicFragment that inflates the empty-board layout passed
     * under the "layout" argument.
     */
    public void closeGameFragment() {
        //replace the game with an empty board
        BasicFragment empty = new BasicFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("layout", R.layout.fragment_empty_board);
        empty.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().disallowAddToBackStack()
                .replace(R.id.gameContainer, empty).commitAllowingStateLoss();

        // Clearing both fields stops isGameStarted and the delayed pending-game replay from acting
        // on the closed game.
        gameFragment = null;
        pendingGameFragment = false;
    }

    public void closeNaggingFragment() {
        //replace the nagging with an empty board
        BasicFragment empty = new BasicFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("layout", R.layout.fragment_empty_board);
        empty.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().disallowAddToBackStack()
                .replace(R.id.naggingContainer, empty).commitAllowingStateLoss();

        naggingFragment = null;

        naggingContainer.setVisibility(View.GONE);
        naggingContainer.setClickable(false);
    }

    /**
     * Builds the event's fragment through its no-argument constructor and attaches the event's
     * arguments when present. Returns null when the event has no fragment class or construction
     * fails, with the exception printed; the class must extend BaseFragment or the cast fails.
     */
    public static BaseFragment getModal(NavDef.Event nav) {

        if (nav.getFragmentClass() == null) {
            return null;
        }

        BaseFragment base = null;
        try {
            base = (BaseFragment) nav.getFragmentClass().newInstance();

            if (nav.getArgs() != null) {
                base.setArguments(nav.getArgs());
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return base;
    }


    public void clear(NavDef.Event nav) {

        // Nagging events clear the nagging layer and the game event clears the game container;
        // every other event, root included, hides the modal.
        if (nav == NavDef.Event.nagging || nav == NavDef.Event.nagging_counter) {
            closeNaggingFragment();
        } else if (nav == NavDef.Event.game) {
            closeGameFragment();
        } else {
            hideModalFragment();
        }
    }

    /**
     * Closes every layer; hideDialogFragment removes only one dialog per call, so a dialog queued
     * behind a confirm is shown rather than closed.
     */
    public void clearAll() {
        closeNaggingFragment();
        closeGameFragment();
        hideDialogFragment();
        hideModalFragment();
    }


    /**
     * Returns true when any layer was shown. An unstarted game gets a new GameFragment, root
     * always gets a new menu, and other non-nagging events open their modal; nagging events open
     * nothing here and rely on the nagging check below.
     */
    public boolean show(NavDef.Event info) {
        Logger.d("nav " + info);


        boolean navigated = false;
        if (info == NavDef.Event.game) {

            if (!isGameStarted()) {
                gameFragment = new GameFragment();
                showGameFragment(gameFragment);

                Logger.d("nav showing game");
            }
            navigated = true;
        } else if (info == NavDef.Event.root) {
            menuFragment = new MainMenuFragment();
            showMainMenu(menuFragment);
            navigated = true;

            Logger.d("nav showing main menu");
        } else if (info != NavDef.Event.nagging && info != NavDef.Event.nagging_counter) {

            BaseFragment frag = getModal(info);
            if (frag != null) {


                showModalFragment(frag);
                navigated = true;


                Logger.d("nav showing " + info.getFragmentClass().getName());
            }
        }

        //show the nagging when no dialog is open
        Nagging nag = Nagging.get((MainActivity) this);
        if (dialogFragment == null && nag.canShowNagging(false) && !nag.isShowingNagging()) {
            showNaggingFragment(new NaggingFragment());
            navigated = true;
            Logger.d("nav showing nagging");
        }


        return navigated;
    }

    public void showAppStore() {
        GooglePlayStoreHelper.goToAppStore(this);
    }

    public void showOldFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // Amazon builds use a different contact address resource.
        String email = ReleaseConfig.isAmazon() ? getString(R.string.contact_email_amazon) : getString(R.string.contact_email);
        intent.setData(Uri.parse("mailto:" + Uri.encode(email))); // only email apps should handle this

        // The result arrives in onActivityResult under the emailSend request code.
        startActivityForResult(intent, RequestCode.emailSend.get());
    }

    public void showFeedback() {

        FeedbackFragment fragment = new FeedbackFragment();
        showModalFragment(fragment);
    }

    /**
     * True whenever a game fragment is set, even while the menu covers the game container.
     */
    public boolean isGameStarted() {
        return gameFragment != null;
    }

    public void onGameEnded() {

        // Drops the saved game so a later rotation does not carry it over.
        if (gameState != null) {
            gameState.clearGame();
        }
    }

    public void onGameStarted(boolean is4kGame) {
    }

    /**
     * Receives the result posted on the Otto bus and stores it in gameState, so getState carries
     * it across rotation.
     */
    @Subscribe
    public void onGameFinished(GameResultEvent gameResultData) {
        setGameResult(gameResultData);

    }

    public void setGameResult(GameResultEvent gameResultData) {
        gameState.setGameResult(gameResultData);
    }

    public GameResultEvent getGameResult() {
        return gameState.getGameResult();
    }

    public void setGameSource(String gameSource) {
        this.gameSource = gameSource;
    }

    public String getGameSource() {
        return gameSource;
    }

    public CountryHelper getCountryHelper() {
        return getModuleManager().get(ModuleManager.Module.COUNTRY_HELPER, CountryHelper.class);
    }

    public PurchaseValidator getPurchaseValidator() {
        return getModuleManager().get(ModuleManager.Module.PURCHASE_VALIDATOR, PurchaseValidator.class);
    }

    /**
     * Returns null when the module manager is absent; onCreate checks for null before applying the
     * configuration.
     */
    public ConfigHandler getControlHandler() {
        if (getModuleManager() == null) {
            return null;
        }
        return getModuleManager().get(ModuleManager.Module.CONTROL_HANDLER, ConfigHandler.class);
    }

    public SoundPoolManager getSoundManager() {
        if (getModuleManager() == null) {
            return null;
        }
        return getModuleManager().get(ModuleManager.Module.SOUND_MANAGER, SoundPoolManager.class);
    }

    public SalesHelper getSalesHelper() {
        return salesHelper;
    }

    public EndGameTimer getEndGameTimer() {
        return getModuleManager().get(ModuleManager.Module.TIMER_END_GAME, EndGameTimer.class);
    }

    public MagicHelper getMagicHelper() {
        return magicHelper;
    }

    public void initDeckCollectionHelper() {

        // Needs deckCollectionHelper, which exists only when onCreate built it under the same
        // flag.
        if (!Config.enabled(FeatureDef.FT_DECK_COLLECTION)) {
            return;
        }

        //always reinitialize
        if (gameState == null || gameState.getStoreItemsHelper() == null) {
            deckCollectionHelper.init(getSalesHelper().getSkuList());
        } else {
            deckCollectionHelper.init(getSalesHelper().getSkuList(), gameState.getStoreItemsHelper());
        }
    }

    public void reloadDeckCollectionData() {

        if (!Config.enabled(FeatureDef.FT_DECK_COLLECTION)) {
            return;
        }

        // Cached deck data is cleared first so the read that follows loads it again.
        deckCollectionHelper.clearDeckData();   //force reload
        deckCollectionHelper.readDeckCollectionData(true);

    }

    public DeckCollectionHelper getDeckCollectionHelper() {
        return deckCollectionHelper;
    }


    protected ModuleManager getModuleManager() {
        return getSolitaireApp().getModuleManager();
    }

    public SolitaireApplication getSolitaireApp() {
        return (SolitaireApplication) getApplication();
    }

    public GameState getLastGameState() {
        return gameState;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a real finish releases the module manager; a rotation keeps it for the next
        // instance.
        if (isFinishing()) {
            getSolitaireApp().releaseModuleManager();
        }
    }

    /**
     * Counts only the modal and the ordinary dialog; a nagging confirm on its own does not count.
     */
    public boolean hasModalOrDialog() {
        return this.modalFragment != null || this.dialogFragment != null;
    }

    public AvatarPackageHandler getAvatarPackageHandler() {
        if (getModuleManager() == null) {
            return null;
        }

        return getModuleManager().get(ModuleManager.Module.AVATAR_PACKAGE_HANDLER, AvatarPackageHandler.class);
    }


    /**
     * Runs when the activity handles the configuration change itself instead of being recreated;
     * logs the old and new orientation and leaves a Crashlytics log line.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        String orientation = "orientation " + getResources().getConfiguration().orientation + " new " + newConfig.orientation;
        Logger.d(orientation);

        FirebaseCrashlytics.getInstance().log(orientation);

        super.onConfigurationChanged(newConfig);

        if (Config.enabled(FeatureDef.FT_ORIENTATION_CHANGE_OVERRIDE)) {
            forceReloadFragments();
        }
    }

    /**
     * Rebuilds each visible layer for the new orientation in order: modal, nagging confirm,
     * dialog, nagging, then the game or menu.
     */
    public void forceReloadFragments() {

        //just reset/swap any modal views for rotation
        resetModalFragment();

        //recreate the nagging confirm dialog
        if (naggingConfirmFragment != null) {
            try {
                // A new instance of the same class gets the old arguments, filled in by
                // onSaveInstanceState, and is shown through the same path as before.
                BaseFragment dialog = naggingConfirmFragment.getClass().newInstance();
                Bundle bundle = naggingConfirmFragment.getArguments() == null ? new Bundle() : naggingConfirmFragment.getArguments();
                naggingConfirmFragment.onSaveInstanceState(bundle);
                dialog.setArguments(bundle);
                if (resetModal) {
                    showDialogFragment(dialog);
                } else {
                    showDialogFragmentPopup(dialog);
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        //this dialog may still be queued behind a nagging dialog
        if (dialogFragment != null) {
            try {
                BaseFragment dialog = dialogFragment.getClass().newInstance();
                Bundle bundle = dialogFragment.getArguments() == null ? new Bundle() : dialogFragment.getArguments();
                dialogFragment.onSaveInstanceState(bundle);
                dialog.setArguments(bundle);
                //if the naggingconfirm is restored, don't show this yet:
                if (naggingConfirmFragment == null) {
                    if (resetModal) {
                        showDialogFragment(dialog);
                    } else {
                        showDialogFragmentPopup(dialog);
                    }
                } else {
                    dialogFragment = dialog;
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }


        if (naggingFragment != null) {
            NaggingFragment nf = new NaggingFragment();
            nf.setInitOrientation(true);
            showNaggingFragment(nf);
        }

        // The game and the menu share the game container, so only one is rebuilt and the game
        // wins. The current state is captured into gameState before the old fragment is replaced.
        if (gameFragment != null) {
            //just reset a full game, fragment views must match orientation
            gameState = getState();
            GameFragment rg = new GameFragment();
            rg.setInitOrientation(true);
            showGameFragment(rg);
        } else if (menuFragment != null) {
            MainMenuFragment mf = new MainMenuFragment();
            mf.setInitOrientation(true);
            showMainMenu(mf);
        }

    }

    /**
     * A fragment that can rotate is rebuilt only when its orientation differs: one set up for
     * portrait while the configuration now says landscape is recreated with copied arguments and
     * shown through showModalFragment, which may defer it while paused. Other fragments are told
     * to handle the rotation themselves.
     */
    private void resetModalFragment() {

        if (modalFragment != null) {
            try {

                //see if it rotates...
                if (modalFragment.canRotate()) {

                    //only replace if changed
                    if (modalFragment.getOrientation() == getResources().getConfiguration().orientation) {
                        //skip replacing
                        return;
                    }

                    BaseFragment modal = modalFragment.getClass().newInstance();
                    Bundle bundle = modalFragment.getArguments() == null ? new Bundle() : modalFragment.getArguments();
                    modalFragment.onSaveInstanceState(bundle);
                    modal.setArguments(bundle);
                    showModalFragment(modal);
                } else {
                    //let the fragment handle the rotation itself
                    modalFragment.setPendingRotation(true);
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSignInFailed() {
    }

    @Override
    public void onSignInSucceeded() {
    }

    public BaseFragment getDialogFragment() {
        return dialogFragment;
    }

    public BaseFragment getModalFragment() {
        return modalFragment;
    }

    /**
     * Does nothing for a null item or one without a card image URL; selectedDeckImage must have
     * been assigned before this is called.
     */
    public void loadSelectedDeckImage(DeckCollectionItem deckCollectionItem) {
        if (deckCollectionItem == null || deckCollectionItem.getCardImageUrl() == null) {
            //do nothing
            return;
        }
        this.selectedDeckImage.setDeckCollectionItem(deckCollectionItem);
        Picasso.with(this).load(Uri.parse(deckCollectionItem.getCardImageUrl())).into(selectedDeckImage);

    }

    /**
     * Picasso keeps loaded images in its memory cache, so a later load of the same URL into a
     * visible view can be served from there.
     */
    public void preloadImage(String cardImageUrl) {
        Picasso.with(this).load(Uri.parse(cardImageUrl)).into(tempImage);
    }
}
