/*
 * Runs one solitaire round on screen. It builds a Game from the current tourney's shuffle and
 * opponent, or restores a saved GameState. It renders the player's piles, foundations and deck,
 * plus the opponent's foundations, as CardPileLayout views, and turns touches on card views into
 * PlayerAction drags that the player board performs animated. Progress comes back through Otto bus
 * subscriptions (score, game state, deck, action history, timer, magic and sale events), which
 * refresh buttons and scores and decide when the round ends in finishGame. The fields activeAction
 * and undoLocked act as shared locks, so buttons, undo and new drags cannot overlap a drag or
 * animation already in progress. Lifecycle callbacks pause and resume both the game and the
 * end-game timer held by the navigation manager.
 */
package com.solvavex.solitaire.ui.gameboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.PausableTimer;
import com.solvavex.android.util.TimeUtil;
import com.solvavex.android.util.Utils;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.IntegerDimension;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.ads.inter.IAdManager;
import com.solvavex.solitaire.ads.inter.IAdProvider;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.events.BuySuccessfulEvent;
import com.solvavex.solitaire.events.MagicAmountChangedEvent;
import com.solvavex.solitaire.events.MegaSaleEvent;
import com.solvavex.solitaire.events.SoundChangedEvent;
import com.solvavex.solitaire.events.TimerEvent;
import com.solvavex.solitaire.events.UserDetailsChangedEvent;
import com.solvavex.solitaire.game.CardContainer;
import com.solvavex.solitaire.game.Game;
import com.solvavex.solitaire.game.GameState;
import com.solvavex.solitaire.game.Hint;
import com.solvavex.solitaire.game.PlaySequence;
import com.solvavex.solitaire.game.PlayerAction;
import com.solvavex.solitaire.game.Shuffle;
import com.solvavex.solitaire.game.ai.AiLevel;
import com.solvavex.solitaire.game.ai.AiPlayer;
import com.solvavex.solitaire.game.board.CardPile;
import com.solvavex.solitaire.game.board.Foundation;
import com.solvavex.solitaire.game.board.SolitaireBoard;
import com.solvavex.solitaire.game.cards.Card;
import com.solvavex.solitaire.game.cards.CardSet;
import com.solvavex.solitaire.game.events.ActionHistoryChangedEvent;
import com.solvavex.solitaire.game.events.CardMovedEvent;
import com.solvavex.solitaire.game.events.ConfirmDialogEvent;
import com.solvavex.solitaire.game.events.DeckEmptyEvent;
import com.solvavex.solitaire.game.events.DeckResetEvent;
import com.solvavex.solitaire.game.events.GameResultEvent;
import com.solvavex.solitaire.game.events.GameStateChangedEvent;
import com.solvavex.solitaire.game.events.LockBoardEvent;
import com.solvavex.solitaire.game.events.ObviousMovesEvent;
import com.solvavex.solitaire.game.events.ScoreChangedEvent;
import com.solvavex.solitaire.game.ftue.FirstTimeUxHandler;
import com.solvavex.solitaire.game.ftue.FtueEntity;
import com.solvavex.solitaire.game.ftue.FtueOnClickListener;
import com.solvavex.solitaire.game.helpers.GameConfigHelper;
import com.solvavex.solitaire.game.helpers.HintHelper;
import com.solvavex.solitaire.helpers.StatsHelper;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.models.GameResult;
import com.solvavex.solitaire.models.Player;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.modules.EndGameTimer;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.navigation.event.NavEvent;
import com.solvavex.solitaire.sales.SalesHelper;
import com.solvavex.solitaire.sales.cdn.SaleInfo;
import com.solvavex.solitaire.social.facebook.FacebookHelper;
import com.solvavex.solitaire.sounds.SoundPoolManager;
import com.solvavex.solitaire.sync.MobileSyncHistory;
import com.solvavex.solitaire.targeting.EchoTourney;
import com.solvavex.solitaire.targeting.SelectionTest;
import com.solvavex.solitaire.tourney.Tourney;
import com.solvavex.solitaire.tourney.avatar.AvatarHelper;
import com.solvavex.solitaire.tourney.avatar.handler.IAvatar;
import com.solvavex.solitaire.tourney.stats.GamesDbHelper;
import com.solvavex.solitaire.ui.BannerContainer;
import com.solvavex.solitaire.ui.IOnFocusListenable;
import com.solvavex.solitaire.ui.anim.GameAnimator;
import com.solvavex.solitaire.ui.anim.MainMenuAnimationHelper;
import com.solvavex.solitaire.ui.gameboard.theme.ThemeManager;
import com.solvavex.solitaire.ui.modals.AnalyticsFragment;
import com.solvavex.solitaire.ui.modals.ConfirmDialogFragment;
import com.solvavex.solitaire.ui.modals.NewGameDialogFragment;
import com.solvavex.solitaire.ui.modals.SalesFragment;
import com.solvavex.solitaire.ui.views.BackgroundCardView;
import com.solvavex.solitaire.ui.views.CardPileLayout;
import com.solvavex.solitaire.ui.views.CustomWebView;
import com.solvavex.solitaire.ui.views.FontButton;
import com.solvavex.solitaire.ui.views.InterceptRelativeLayout;
import com.solvavex.solitaire.ui.views.MainMenuIconsImageView;
import com.solvavex.solitaire.ui.views.PlayingCardView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.Logger;
import net.zenvevik.android.utils.Notifier;
import net.zenvevik.android.views.SplitLayout;

/**
 * Besides being the board screen, the fragment is the CardViewManager that card and pile views
 * call back into (card view building, drag layouts, touch locking, FTUE click checks). It is also
 * the BannerContainer for ads and sale banners, and it is passed as itself to each
 * FtueOnClickListener.
 */
public class GameFragment extends AnalyticsFragment implements CardViewManager, BannerContainer, FirstTimeUxHandler,IOnFocusListenable {
    private static final boolean AI_DEBUG       = true;
    /**
     * Fade durations for the native sale button: it fades out when the menu opens and fades in
     * when the menu closes.
     */
    public static final int ANIMATION_FADE_IN_DURATION_MS   = 340;
    public static final int ANIMATION_FADE_OUT_DURATION_MS  = 340;
    /**
     * Idle time after openMenu before startAutoCloseTimer closes the menu again; 10000 ms is ten
     * seconds.
     */
    public static final long DELAY_AUTO_CLOSE_MENU_MS = 10000;
    /**
     * Static, so every instance shares it: onCreateView clears it for each new board, and it turns
     * true when the player picks show_score or start_timer in the end-game dialog.
     */
    public static boolean playerPushedEndGameButton;

    /**
     * Ids of the four bottom menu icons. The arrays below are sized from this one and filled by
     * index in onViewCreated, so this order is the order handed to the menu animation helper.
     */
    public static final int[] bottomMenuIconsResIds     = {R.id.iconMainMenuBottomSettings,R.id.iconMainMenuBottomHelp,R.id.iconMainMenuBottomStore,R.id.iconMainMenuBottomQuit };
    public final View[] bottomMenuIconsViews     = new View[bottomMenuIconsResIds.length];
    public final TextView[] bottomMenuTextViews  = new TextView[bottomMenuIconsResIds.length];
    public static final IntegerDimension AI_FORFEIT_CONSTRAINT_MIN_SECONDS_ = new IntegerDimension(DimensionDef.DimensionId.ai_forfeit_min_seconds, DimensionDef.IntegerKey.seconds);
    public static final IntegerDimension AI_FORFEIT_CONSTRAINT_RANDOM_SECONDS_ = new IntegerDimension(DimensionDef.DimensionId.ai_forfeit_min_seconds, DimensionDef.IntegerKey.randomSeconds);
    private Player                      opponent;
    private Shuffle                     shuffle;
    private User                        player;
    private Game                        game;
    /**
     * Starts true, so the menu counts as open until initMenuState closes it without animation
     * after the first layout. toggleMenu, the auto-close timer, the close icon and the magnet
     * button all read it to decide whether a close is due.
     */
    private boolean                     menuVisible                 = true;
    private boolean                     aiSequence                  = false;
    /**
     * Set while an undo or a drop animation runs. The undo button refuses to start another undo
     * until the animation callback clears it.
     */
    private boolean                     undoLocked                  = false;
    private boolean                     autoPlay                    = false;
    /**
     * Pending auto close of the open menu. It is null whenever no close is pending, because
     * cancelAutoCloseTimer nulls it after each cancel.
     */
    private CountDownTimer              menuAutoCloseTimer;
    /**
     * Countdown to the end of an active mega sale; reloadSaleState replaces it on each call, and
     * onDetach cancels it.
     */
    private CountDownTimer              saleCountDownTimer;
    /**
     * Play time, from game.getPlayDuration, at the player's latest score event; it is reported in
     * the game result as the last foundation time.
     */
    private long                        mLastFoundationTime;
    /**
     * Handler created in onViewCreated on the main thread. It carries posted and delayed work such
     * as the hint refresh, the one-second retry polls and the board re-renders.
     */
    private Handler                     handler;

    /**
     * Animator bound to the overlay frame. The player board only holds it while the game runs:
     * pauseGame removes it from the board and resumeGame gives it back.
     */
    private GameAnimator animationHelper;
    /**
     * Bitmaps for every card and pile background view. Each time the view is created, the old
     * manager is recycled and replaced.
     */
    private CardImageManager cardImageManager;
    /**
     * Built from the current Game in setupGame and setupPreviousGame. It supplies hints for the
     * hint button and decides when the magic wand wiggles after a score event.
     */
    private HintHelper hintHelper;

    // debug stuff
    private PlaySequence                playSequence;
    private AiPlayer                    autoPlayer;
    private ToggleButton                btnAutoplay;

    // game State

    private SolitaireBoard playerBoard;

    // ui stuff
    private int                 roundNumber;
    private PileBackground[]    foundationBackgroundRes = {PileBackground.ACE_OPPONENTS, PileBackground.ACE_PLAYERS};

    // ui stuff
    private Button                          btnPlayGames;
    private View                            btnOpenMenu;
    private View                            btnOpenMenuContainer;
    private Button                          btnEndGame;
    private ImageButton                     btnAddMagic;
    private Button                          btnMagic;
    private Button                          btnMegaSale;
    private Button                          btnHint;
    private ToggleButton                    btnMagnet;
    private Button                          btnUndo;
    private Button                          btnFacebookFreeMagic;
    private Button                          btnFacebook;
    private InterceptRelativeLayout         adContainer;
    private RelativeLayout                  adContainerParent;

    private View                            menuContainer;
    private View                            btnSound;
    private FrameLayout                     animationOverlay;
    /**
     * Drives the bottom menu's open and close animations and runs the padding callbacks that
     * openMenu and closeMenu register; onActivityCreated creates it.
     */
    MainMenuAnimationHelper                 menuAnimationHelper;
    private TextView                        txtPlayerScore;
    private TextView                        txtOpScore;
    private TextView                        txtCountdown;
    private TextView                        txtMegaSaleCountdown;
    private CustomWebView                   mButtonWebView;
    private SoundPoolManager                mSoundPoolManager;
    private View                            btnSaleContainer;
    /**
     * One listener shared by every card view. initTouchListener builds it once in onCreate, before
     * any card views exist.
     */
    private View.OnTouchListener            cardTouchListener;
    /**
     * The drag in progress: non-null from ACTION_DOWN on a card until the drop is handed to the
     * board or reversed. While it is set, the end game, hint, magnet, add magic, magic, undo and
     * deck buttons do nothing, and a second touch cannot start another drag.
     */
    private PlayerAction                    activeAction;

    LinearLayout                            mDeckRowContainer;
    ViewGroup                               mGameContainer;
    ViewGroup                               mRightPane;
    ViewGroup                               mLeftPane;
    private View                            panelMagicButton;

    public void setOpponent(Player opponent)            { this.opponent = opponent; }
    public void setShuffle(Shuffle shuffle)             { Logger.d("shuffle "+shuffle); this.shuffle = shuffle; }
    public void setAiSequence(boolean aiSequence)       { this.aiSequence = aiSequence; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Reset for each newly created board view, because the static flag would otherwise carry
        // over from the previous round.
        playerPushedEndGameButton = false;
        View view = inflater.inflate(R.layout.fragment_game_board, container, false);
        return view;
    }

    /**
     * Sets up the round once the activity exists, in this order: the optional debug drawer and bus
     * registration first. Then the opponent, shuffle, AI sequence and round are read from the
     * current tourney, and either a saved game is restored or a new one is started. Finally the
     * countdown display is restored, ads are requested and rotation is allowed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup debug drawer
        if(Config.enabled(FeatureDef.FT_DEBUG_TOOLS)) {
            // The FTUE list has an extra Finish NUF entry at index 4, so from there on every
            // position in this listener is one higher than in the other one. When adding items,
            // keep both arrays and both switch statements in step.
            if(getNavManager().getTourneyHelper().isFTUE()) {
                String[] DRAWER_ITEMS = new String[] {
                        "Add Magic",
                        "Make Payer",
                        "Make Dolphin",
                        "Make Non-Payer",
                        "Finish NUF",
                        "Win Game",
                        "Win Game 4K",
                        "Draw Game",
                        "Lose Game",
                        "Win Tourney",
                        "Win Tourney 4K",
                        "Opponent Stuck",
                        "Reset Daily Magic",
                        "Show Random Sale"
                };

                // Set the adapter for the list view
                getNavManager().initDrawerItems(DRAWER_ITEMS, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Positions index DRAWER_ITEMS above. Case 12 clears the daily magic claim
                        // and then refreshes the free-magic buttons so the change shows at once.
                        switch(position) {
                            case 0: getNavManager().addMagic(); break;
                            case 1: getNavManager().makeBuyer();break;
                            case 2: getNavManager().makeDolphin();break;
                            case 3: getNavManager().makeNonPayer();break;
                            case 4: finishNUF();break;
                            case 5: finishGame_WIN();break;
                            case 6: finishGame_WIN_4K();break;
                            case 7: finishGame_DRAW(); break;
                            case 8: finishGame_LOSE();break;
                            case 9: finishTourney(); break;
                            case 10: finishTourney_4K(); break;
                            case 11: startStuckCountdown(); break;
                            case 12: getNavManager().resetClaimDailyMagic(); reloadFreeMagicState(); break;
                            case 13: ShowRandomSaleDebug(); break;
                            default: break;
                        }
                    }
                });
            } else {
                String[] DRAWER_ITEMS = new String[] {
                        "Add Magic",
                        "Make Payer",
                        "Make Dolphin",
                        "Make Non-Payer",
                        "Win Game",
                        "Win Game 4K",
                        "Draw Game",
                        "Lose Game",
                        "Win Tourney",
                        "Win Tourney 4K",
                        "Opponent Stuck",
                        "Reset Daily Magic",
                        "Show Random Sale"
                };

                // Set the adapter for the list view
                getNavManager().initDrawerItems(DRAWER_ITEMS, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Same actions as the FTUE listener but without Finish NUF, so positions
                        // from 4 on are one lower.
                        switch(position) {
                            case 0: getNavManager().addMagic(); break;
                            case 1: getNavManager().makeBuyer();break;
                            case 2: getNavManager().makeDolphin();break;
                            case 3: getNavManager().makeNonPayer();break;
                            case 4: finishGame_WIN();break;
                            case 5: finishGame_WIN_4K();break;
                            case 6: finishGame_DRAW(); break;
                            case 7: finishGame_LOSE();break;
                            case 8: finishTourney(); break;
                            case 9: finishTourney_4K(); break;
                            case 10: startStuckCountdown(); break;
                            case 11: getNavManager().resetClaimDailyMagic(); reloadFreeMagicState(); break;
                            case 12: ShowRandomSaleDebug(); break;
                            default: break;
                        }
                    }
                });
            }
        }

        menuAnimationHelper = new MainMenuAnimationHelper(getNavManager());
        // Registers the @Subscribe handlers below on the bus; onDetach unregisters them again.
        GlobalEventBus.get().register(this);

        // setup data
        Tourney currentTourney = getNavManager().getCurrentTourney();

        // The opponent is the second player of the current user match; index 0 is not read here.
        setOpponent(currentTourney.getCurrentUserMatch().getPlayers().get(1));
        setShuffle(currentTourney.getCurrentShuffle());
        setAiSequence(currentTourney.isAiSequence());
        setRoundNumber(currentTourney.getCurrentRound());

        // check if this is a game from a previous match
        GameState lastGameState = getNavManager().getLastGameState();

        // The sound manager must be set before setupSoundButton picks the on or off icon. btnSound
        // itself already exists, because setupMenuBar ran during onViewCreated.
        mSoundPoolManager = getNavManager().getSoundManager();
        setupSoundButton();


            // A saved state that holds a saved game resumes that game. Otherwise a fresh game
            // starts from the shuffle, and the navigation manager is told whether the shuffle is a
            // 4K one.
            if(lastGameState!=null && lastGameState.hasSavedGame()) {
                setupPreviousGame(lastGameState);
            } else {
                setupGame();
                getNavManager().onGameStarted(shuffle.is4K());
            }
            // Runs after either setup, so game is set. It shows the countdown again if an end-game
            // timer or the game's countdown flag is still active.
            restoreCountDown();

            // Hands this fragment, as a BannerContainer, to the navigation manager's ad setup;
            // onBuyOccured repeats the call after a purchase.
            getNavManager().setupAdContainer(this);

            // Optional targeting checks, each run only when its build feature is enabled.
            if(Config.enabled(FeatureDef.FT_TEST_SELECTION)) {
                SelectionTest  selectionTest = new SelectionTest(getNavManager());
                selectionTest.testSelection();
            }

            if(Config.enabled(FeatureDef.FT_ECHO_TOURNEY_WINS)) {
                EchoTourney echoTourney = new EchoTourney(getNavManager());
                echoTourney.echo(getNavManager().getTourneyHelper().getTotalTourneyWins());
            }

            // enable auto rotate
            setCanRotate(true);

    }
    /**
     * True before any game exists as well as after one ends, so callers treat a missing game like
     * a finished one.
     */
    public boolean isGameOver() { return game == null || game.isOver(); }

     /**
      * If the game ended while a modal or dialog was up, finishGame only marked it over. The
      * runnable posted here completes the end flow once hasModalOrDialog reports false.
      */
     @Override
    public void onResume() {
        super.onResume();
        Logger.d("onResume ");

        if (getNavManager() == null) {
            return;
        }

        if(isGameOver()){
            handler.post(new Runnable() {
             @Override
                public void run() {
                        if(!getNavManager().hasModalOrDialog()) {
                            finishGame(true);
                        }
                }
            });
        }

        // The game stays paused while a modal or dialog is up. When the build lets games run in
        // the background, it is never paused or resumed here.
        if (!getNavManager().hasModalOrDialog() && !Config.enabled(FeatureDef.FT_GAME_RUNNING_IN_BACKGROUND)) {
            resumeGame();
        }

        // Resuming always starts with the menu state stored as closed and no auto close pending.
        GameConfigHelper.setMenuState(getNavManager(), GameConfigHelper.MENU_CLOSED);
        cancelAutoCloseTimer();

        // Each of these reloads can queue one-second retries on the handler while
        // hasRetryCountRemaining allows.
        reloadFreeMagicState();
        reloadSaleState();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(hasFocus) {
            if (!paused) {
                this.onResume();
            }
        }
    }

    @Override
    protected EventDefinitions.Category getCategory() {
        return EventDefinitions.Category.click_button;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d("onPause ");

        // A finished game has nothing to pause, so the end timer is also left as it is.
        if(isGameOver()){
            return;
        }

        if(!Config.enabled(FeatureDef.FT_GAME_RUNNING_IN_BACKGROUND)) {
            pauseGame();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.d("onStop()");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.d("onStart");
    }

    /**
     * Tears down in this order: drawer items off, game and end timer paused, sale timer cancelled,
     * menu closed, touch interceptors cleared and touches re-enabled, and last the bus
     * registration removed. A failing unregister is only logged.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        getNavManager().disableDrawerItems();

        pauseGame();

        if (saleCountDownTimer != null) {
            saleCountDownTimer.cancel();
            saleCountDownTimer = null;
        }

        GameConfigHelper.setMenuState(getNavManager(), GameConfigHelper.MENU_CLOSED);
        cancelAutoCloseTimer();
        getNavManager().clearTouchInterceptListeners();
        setDisableTouchEvents(false);
        try {
            GlobalEventBus.get().unregister(this);
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    /**
     * Returns false so default back handling runs when the game is over or no activity is
     * attached. Otherwise back first dismisses a bubble message, and only if there is none does it
     * store the menu as closed and ask whether to quit.
     */
    @Override
    public boolean onBackPressed() {

        if (isGameOver() || getActivity() == null ) {
            return false;
        }

        if (animationHelper != null && animationHelper.hasBubbleMessage()) {
            animationHelper.hideBubbleMessage();

            return true;
        }

        // show quit game confirmation
        GameConfigHelper.setMenuState(getNavManager(), GameConfigHelper.MENU_CLOSED);
        forfeitGame();
        return true;
    }

    @Override
    public String getScreenName(){
        // Rounds 1 to 3 get numbered names, e.g. round 2 gives "Game 2"; round 0 or above 3 falls
        // back to plain "Game".
        if (getRoundNumber() > 0 && getRoundNumber() <= 3) {
            return String.format(Locale.US,"Game %d", getRoundNumber());
        }else {
            return "Game";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The card touch listener only captures fields and is first used once card views
            // exist, so it can be built before the view.
            initTouchListener();
    }

    /**
     * Looks up the views, picks the card image manager and background, creates the animator and
     * wires every board button. It ends by setting up the magic button and the menu bar and, with
     * the theme feature, applying themes after layout.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // get view references
        for(int i=0;i<bottomMenuIconsResIds.length;i++) {
            // Fills the icon views in the same order as bottomMenuIconsResIds, which is the order
            // the menu animation helper receives.
            bottomMenuIconsViews[i] = view.findViewById(bottomMenuIconsResIds[i]);
        }
        handler = new Handler();
        animationOverlay = (FrameLayout) findViewById(R.id.animationOverlay);

        // A manager left from an earlier view of this fragment is recycled before the new one
        // replaces it.
        if(cardImageManager!=null) {
            cardImageManager.recycle();
        }

        // The large card pack is used only on large tablet layouts, and only when its build
        // feature is on.
        if(Config.isUiTabletLarge(getActivity())&& Config.enabled(FeatureDef.FT_CARDS_PACK_TABLET)) {
            cardImageManager = new CardImageManagerLarge(getActivity());
        } else {
            cardImageManager = new CardImageManager(getActivity());
        }

        ImageView gameBg = (ImageView)findViewById(R.id.gameBg);
        // World tour rounds crop their background to fill the view; other rounds stretch theirs
        // with FIT_XY.
        if(isWorldTour()) {
            gameBg.setImageResource(R.drawable.wt_game_bg);
            gameBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            gameBg.setImageResource(R.drawable.sa_game_bg);
            gameBg.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        // initialize the animation helper
        animationHelper = new GameAnimator(animationOverlay, this);

        // hide countdown widget
        findViewById(R.id.countdownContainer).setVisibility(View.GONE);

        // obtain a references to views
        txtPlayerScore      = (TextView)findViewById(R.id.txtPlayerScore);
        txtOpScore          = (TextView)findViewById(R.id.txtOpScore);

        btnEndGame          = (Button) findViewById(R.id.btnEndGame);
        btnMagic            = (Button) findViewById(R.id.btnMagic);
        btnAddMagic         = (ImageButton)findViewById(R.id.btnAddMagic);
        btnMegaSale         = (Button)findViewById(R.id.btnMegaSale);
        btnHint             = (Button) findViewById(R.id.btnHint);
        btnMagnet           = (ToggleButton) findViewById(R.id.btnMagnet);
        btnUndo             = (Button) findViewById(R.id.btnUndo);
        btnOpenMenu         = findViewById(R.id.btnOpenMenu);
        btnOpenMenuContainer= findViewById(R.id.homeContainer);
        panelMagicButton    = findViewById(R.id.panelBtnMagic);



        adContainer         = (InterceptRelativeLayout) findViewById(R.id.adContainer);
        if (Config.enabled(FeatureDef.FT_ENABLE_NATIVE_SALE_BUTTON)) {
            adContainerParent = (RelativeLayout) findViewById(R.id.adContainerParent);
        }

        // setup
        mLeftPane           = findViewById(R.id.leftPaneContainer, ViewGroup.class);
        mRightPane          = findViewById(R.id.rightPaneContainer, ViewGroup.class);
        mGameContainer      = findViewById(R.id.gameContainer, ViewGroup.class);

        // Every button listener below is wrapped in an FtueOnClickListener that receives this
        // fragment, and the inner listener holds the button's own action.
        btnEndGame.setOnClickListener(new FtueOnClickListener(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ending is refused while a card drag is in progress; stopGame also refuses while
                // the end timer runs and the opponent is not stuck.
                if(activeAction!=null) {
                    Logger.d("action ongoing");
                    return;
                }
                btnEndGame.setBackgroundResource(R.drawable.btn_table_endgame);
                stopGame();
                try {
                    GoogleAnalyticsHandler.trackBaseClick(getCategory(), EventDefinitions.ActionButton.new_game, btnEndGame);
                } catch (Exception e) {
                    AnalyticsHelper.logCrashlyticsException(e);
                }
            }

        }));
        btnUndo.setOnClickListener(new FtueOnClickListener(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo needs an undoable history, no undo or drop animation already running and no
                // drag in progress. Touches stay disabled and undoLocked stays set until the
                // animated undo calls back.
                if (playerBoard != null && playerBoard.canUndo() && !undoLocked && activeAction==null) {

                    setDisableTouchEvents(true);
                    undoLocked = true;
                    playerBoard.performUndoAnimated(new Runnable() {
                        @Override
                        public void run() {
                            setDisableTouchEvents(false);
                            undoLocked = false;
                            playSound("cards_shuffle_mono");
                        }
                    });
                }
                // The click is tracked even when the undo was refused.
                try {
                    GoogleAnalyticsHandler.trackBaseClick(getCategory(), EventDefinitions.ActionButton.undo, btnUndo);
                } catch (Exception e) {
                    AnalyticsHelper.logCrashlyticsException(e);
                }
            }

        }));
        btnHint.setOnClickListener(new FtueOnClickListener(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activeAction!=null) {
                    Logger.d("action ongoing");
                    return;
                }
                if (hintHelper != null) {
                    // getHint may return null, which showHint ignores.
                    showHint(hintHelper.getHint());
                }
                try {
                    GoogleAnalyticsHandler.trackBaseClick(getCategory(), EventDefinitions.ActionButton.hint,btnHint);
                } catch (Exception e) {
                    AnalyticsHelper.logCrashlyticsException(e);
                }
            }

        }));
        btnMagnet.setOnClickListener(new FtueOnClickListener(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ToggleButton flips its own checked state when clicked, so during a drag the
                // icon is set back from the board's real magnet state.
                if(activeAction!=null) {
                    Logger.d("action ongoing");
                    setMagnetIcon(playerBoard.isMagnetActive());
                    return;
                }

                btnMagnet.setBackgroundResource(R.drawable.btn_table_magnet);
                // The new state is also stored in the game config, so later games start with the
                // same magnet setting, and then it is mirrored on the icon.
                playerBoard.setMagnetActive(!playerBoard.isMagnetActive());
                GameConfigHelper.setMagnetActive(getNavManager(), playerBoard.isMagnetActive());
                setMagnetIcon(playerBoard.isMagnetActive());
                if(playerBoard!=null)
                    playerBoard.setMagnetActive(playerBoard.isMagnetActive());
                // Half a second after a magnet toggle, the menu closes if it is still open.
                handler.postDelayed(new Runnable() {
                    public void run() {
                    if (menuVisible) {
                        closeMenu(true);
                    }
                }}, 500);
                try {
                    GoogleAnalyticsHandler.trackBaseClick(getCategory(),EventDefinitions.ActionButton.magnet, btnMagnet);
                } catch (Exception e) {
                    AnalyticsHelper.logCrashlyticsException(e);
                }
            }

        }));
        btnFacebookFreeMagic = (Button) findViewById(R.id.btnFacebookFreeMagic);
        btnFacebook         = (Button) findViewById(R.id.btnFacebook);

        // Both Facebook buttons are optional in the layout; reloadFreeMagicState decides which of
        // them is visible.
        if(btnFacebookFreeMagic!=null) {
            btnFacebookFreeMagic.setOnClickListener(new FtueOnClickListener(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performFacebookConnect(ConfirmDialogEvent.Action.show_magic_store, null);
                }

            }));
        }

        if(btnFacebook!=null) {
            btnFacebook.setOnClickListener(new FtueOnClickListener(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performFacebookConnect();
                }

            }));
        }

        btnMegaSale.setOnClickListener(new FtueOnClickListener(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store opens with the second flag true when the end timer runs and the
                // opponent is not stuck, and with the third flag true when the opponent is stuck.
                getNavManager().showMagicStore(false,
                        isEndTimerRunning() && !opponent.isStuck(), opponent.isStuck());
                try {
                    GoogleAnalyticsHandler.trackBaseClick(getCategory(), EventDefinitions.ActionButton.mega_sale, btnMegaSale,getNavManager().getMagicHelper().getAvailableMagic());
                } catch (Exception e) {
                    AnalyticsHelper.logCrashlyticsException(e);
                }
            }

        }));

        // glow effect for mega sale
        ImageView glowMegaSale = (ImageView)findViewById(R.id.glowMegaSale);
        // The glow keeps rotating with anim_rotate for as long as the view lives.
        Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_rotate);
        glowMegaSale.startAnimation(rotation);

        btnAddMagic.setOnClickListener(new FtueOnClickListener(this,  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activeAction!=null) {
                    Logger.d("action ongoing");
                    return;
                }
                // Opening the store from here first clears any wiggle on the magic panel.
                if(animationHelper!=null) {
                    animationHelper.clearAnimation(panelMagicButton);
                }
                getNavManager().showMagicStore(false,
                        isEndTimerRunning() && !opponent.isStuck(), opponent.isStuck());
                try {
                    GoogleAnalyticsHandler.trackBaseClick(getCategory(), EventDefinitions.ActionButton.plus, btnAddMagic,getNavManager().getMagicHelper().getAvailableMagic());
                } catch (Exception e) {
                    AnalyticsHelper.logCrashlyticsException(e);
                }
            }

        }));

        // close any indicator if the user touches the screen
        animationOverlay.setVisibility(View.VISIBLE);
        // The overlay listener returns false, so it only clears temporary indicators and lets the
        // touch reach the views underneath.
        animationOverlay.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                animationHelper.clearIndicators(GameAnimator.IndicatorTemp.class);
                return false;
            }
        });

        // menu toggle button
        btnOpenMenu.setOnClickListener(new FtueOnClickListener(this, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The toggle is posted instead of run inline, so it happens after the current
                // click dispatch has finished.
                btnOpenMenu.post(new Runnable() {
                    @Override
                    public void run() {
                        toggleMenu();
                    }
                });
            }
        }));

        txtCountdown            = findViewById(R.id.txtCountdown, TextView.class);

        // Both need the view references found above. The magic button's listener depends on the
        // magic count at this moment, and onMagicAmountChanged rebuilds it.
        setupMagicButton();
        setupMenuBar();

        if(Config.enabled(FeatureDef.FT_THEME_MANAGER)) {
            final FrameLayout container      = (FrameLayout)findViewById(R.id.container);
            final FrameLayout themeContainer = (FrameLayout)findViewById(R.id.themeContainer);
            // Themes are applied once, after the first layout pass has given the containers their
            // sizes; the listener removes itself before applying them.
            container.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            container.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            new ThemeManager(container, themeContainer).applyThemes();
                        }
                    });
        }

    }

    @Override
    public boolean hasOpenedSale() {
        return hasOpenedSale;
    }

    @Override
    public void setHasOpenedSale(boolean hasOpenedSale) {
        this.hasOpenedSale = hasOpenedSale;
    }


    @Override
    public void showBannerContainer(boolean show ) {
        int visibility = show ? View.VISIBLE : View.GONE;
        adContainer.setVisibility(visibility);
    }

    /**
     * Shows a sale in the banner area in one of two forms. With the native sale button feature,
     * btn_sale is inflated into adContainerParent, and its button opens the sale store and hides
     * the banner. Otherwise a CustomWebView loads the sale URL from the sales helper and opens the
     * same store when clicked.
     */
    @Override
    public void onSaleAvailable(SaleInfo saleInfo) {
        showBannerContainer(true);

        if (Config.enabled(FeatureDef.FT_ENABLE_NATIVE_SALE_BUTTON)) {
            CustomWebView webView;
            // In native mode the web view is hidden, so only the native button is seen.
            webView = (CustomWebView) findViewById(R.id.webview);
            webView.setVisibility(View.GONE);

            LayoutInflater inflater = (LayoutInflater) getNavManager().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            btnSaleContainer = inflater.inflate(R.layout.btn_sale, adContainerParent, true);
            btnSaleContainer.setVisibility(View.VISIBLE);

            FontButton btnSale = (FontButton) btnSaleContainer.findViewById(R.id.btnSale);
            btnSale.setText(getNavManager().getSalesHelper().getSaleTitle(saleInfo));

            if (btnSale != null) {
                btnSale.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigationEvent(NavDef.Event.store_sale);
                        btnSaleContainer.setVisibility(View.GONE);
                        showBannerContainer(false);
                    }
                });
            }
        } else {
            mButtonWebView = (CustomWebView)findViewById(R.id.webview);
            // With no web view in the layout, one is attached to adContainer. If that also fails,
            // no sale content loads, though the banner container was already made visible.
            if (mButtonWebView == null) {
                mButtonWebView = CustomWebView.attachBanner(adContainer);
                if (mButtonWebView == null) {
                    // could not attach banner webview
                    return;
                }
            }

            // setup
            mButtonWebView.setup(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigation is posted to the web view's queue rather than run from inside the
                    // web view's click callback.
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
                            // onLoad runs only while the fragment is still added, because the page
                            // may finish loading after the user has left.
                            if (isAdded()) {
                                mButtonWebView.onLoad();
                            }
                        }
                    });
                }
            },true);

            String url =getNavManager().getSalesHelper().getWebViewUrl(saleInfo, false);
            mButtonWebView.loadUrl(url);
        }
    }

    @Override
    public void onShowAds(IAdManager adManager){
        showBannerContainer(true);
        adManager.loadBannerAd(adContainer, getAdUnit());
    }

    @Override
    public IAdProvider.AdUnitType getAdUnit(){
        // Picks the ad unit by round: round 1 maps to the first AdUnitType constant, round 2 to
        // the second and so on. The round must therefore be at least 1 and no more than the number
        // of constants.
        return IAdProvider.AdUnitType.values()[getRoundNumber() - 1];
    }

    /**
     * Refreshes the magic count text, the add-magic look for an active sale, and the magic
     * button's click listener. Which listener is set depends on whether magic was available when
     * this ran, which is why onMagicAmountChanged runs it again.
     */
    private void setupMagicButton() {
        if(!isAdded() || getActivity()==null ) {
            return;
        }

        int magic  = getNavManager().getMagicHelper().getAvailableMagic();

        btnMagic.setText(String.format(Locale.US,"%d", magic));
        btnAddMagic.setEnabled(true);

        if(getNavManager().getMagicHelper().isSaleActive()) {
            btnAddMagic.setBackgroundResource(R.drawable.btn_table_addmagic_sale);
        } else {
            btnAddMagic.setBackgroundResource(R.drawable.btn_table_addmagic);
        }


        // make the button clickable and we can add some magic if we want to
        if (magic > 0) {
            // With magic available, a tap uses one; with none, the else branch makes a tap open
            // the store instead.
            btnMagic.setOnClickListener(new FtueOnClickListener(this, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(activeAction!=null) {
                        Logger.d("action ongoing");
                        return;
                    }

                    if(animationHelper!=null) { animationHelper.clearAnimation(panelMagicButton); }
                    // The live count is checked again rather than the count captured above,
                    // because magic may have been spent since this listener was built.
                    if (playerBoard != null && playerBoard.canUseMagic() && getNavManager().getMagicHelper().getAvailableMagic() > 0) {
                        setDisableTouchEvents(true);
                        // The round counter and the used-in-game flag change before the animation
                        // starts, but the magic itself is only deducted in the callback, e.g. in
                        // round 2 with the reasons card_flip and button_r2.
                        getNavManager().getMagicHelper().incrementCurrentRoundMagic(1);
                        getNavManager().getMagicHelper().setMagicUsedInGame(true);
                        playerBoard.performMagicAnimated(new Runnable() {
                            @Override
                            public void run() {
                                getNavManager().getMagicHelper().useMagic("card_flip", "button_r"+getRoundNumber());
                                if (isWorldTour()) {
                                    GoogleAnalyticsHandler.trackMagicOut(EventDefinitions.Category.magic_wt, getRoundNumber(), 1,getCityIndexWT());
                                } else {
                                    GoogleAnalyticsHandler.trackMagicOut(EventDefinitions.Category.magic, getRoundNumber(), 1);
                                }
                                setDisableTouchEvents(false);
                                playSound("cards_shuffle_mono");
                            }
                        });
                    }
                    try {
                        // The count logged is the one captured when this listener was built.
                        GoogleAnalyticsHandler.trackBaseClick(getCategory(), EventDefinitions.ActionButton.magic,btnMagic,magic);
                    } catch (Exception e) {
                        AnalyticsHelper.logCrashlyticsException(e);
                    }
                }

            }));
        } else {
            btnMagic.setOnClickListener(new FtueOnClickListener(this,  new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the store with the first flag true; the add-magic and mega sale
                    // buttons pass false there.
                    getNavManager().showMagicStore(true,
                            isEndTimerRunning() && !opponent.isStuck(), opponent.isStuck());
                    try {
                        GoogleAnalyticsHandler.trackBaseClick(getCategory(), EventDefinitions.ActionButton.magic,btnMagic,0);
                    } catch (Exception e) {
                        AnalyticsHelper.logCrashlyticsException(e);
                    }
                }

            }));
        }
    }

    /**
     * The icon shows sound off, and the button is disabled, when sounds are turned off by build
     * feature or no sound manager exists. Otherwise the icon follows isMinVolume.
     */
    private void setupSoundButton() {
        MainMenuIconsImageView iv = (MainMenuIconsImageView) btnSound.findViewById(R.id.iconMainMenuBottomSound);

        if (mSoundPoolManager != null && Config.enabled(FeatureDef.FT_SOUNDS)) {
            if(mSoundPoolManager.isMinVolume()) {
                iv.setIconResource(getResources().getDrawable(R.drawable.sound_off_icon) , getResources().getDrawable(R.drawable.sound_off_icon));
            } else {
                iv.setIconResource(getResources().getDrawable(R.drawable.sound_on_icon) , getResources().getDrawable(R.drawable.sound_on_icon));
            }
        } else {
            btnSound.setEnabled(false);
            iv.setIconResource(getResources().getDrawable(R.drawable.sound_off_icon) , getResources().getDrawable(R.drawable.sound_off_icon));
        }
    }

    /**
     * Called from the bus; a failure while redrawing the icon is logged instead of being thrown
     * back to the poster.
     */
    @Subscribe
    public void onSoundChanged(SoundChangedEvent event) {
        try {
            setupSoundButton();
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    private void setMagnetIcon(boolean active){
        btnMagnet.setChecked(active);
    }

    /**
     * Wires the menu container, the sound button and the bottom menu items, then hides the menu
     * until the first layout. The menu is only shown again when initMenuState closes it to its
     * start state.
     */
    private void setupMenuBar() {
        if(getActivity()==null)
            return;
        // menu container (bottom menu icons and container
        menuContainer = findViewById(R.id.bottomMenuPlaceholder);
        menuContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMenu();
            }
        });

        // setup events/initialize buttons
        btnSound = findViewById(R.id.btnSound);
        btnSound.setOnClickListener(new FtueOnClickListener(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap switches between full volume 1 and volume 0 and then redraws the icon;
                // with sounds unavailable the tap does nothing.
                if (mSoundPoolManager != null && Config.enabled(FeatureDef.FT_SOUNDS)) {
                    if(mSoundPoolManager.isMinVolume()) {
                        mSoundPoolManager.setVolume(1);
                    } else {
                        mSoundPoolManager.setVolume(0);
                    }
                    setupSoundButton();
                }
            }

        }));

        // Each menu item toggles the menu before running its own action.
        findViewById(R.id.iconMainMenuBottomSettings).setOnClickListener(new FtueOnClickListener(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
                navigationEvent(NavDef.Event.settings);
            }

        }));

        findViewById(R.id.iconMainMenuBottomHelp).setOnClickListener(new FtueOnClickListener(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
                navigationEvent(NavDef.Event.tutorial);
            }

        }));

        View store = findViewById(R.id.iconMainMenuBottomStore);
        if (store != null) {
            store.setOnClickListener(new FtueOnClickListener(this,  new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMenu();
                    getNavManager().showMagicStore(false);
                }

            }));
        }

        findViewById(R.id.iconMainMenuBottomQuit).setOnClickListener(new FtueOnClickListener(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
                forfeitGame();
            }

        }));

        // setup events/initialize buttons/icons
        findViewById(R.id.iconMainMenuBottomClose).setOnClickListener(new FtueOnClickListener(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuVisible) {
                        closeMenu(true);
                    }
            }
            }));

        // The container and icons start invisible, so nothing flashes before initMenuState closes
        // the menu after layout.
        menuContainer.setVisibility(View.INVISIBLE);
        for(int i=0;i<bottomMenuIconsResIds.length;i++) {
            findViewById(bottomMenuIconsResIds[i]).setVisibility(View.INVISIBLE);
        }

        // in portrait, align the main menu bar with the menu buttons
        findViewById(R.id.menuButtons).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                // In portrait, the menu bar's left margin is the menu buttons' width less half a
                // bottom-row button, e.g. 600 px of buttons and a 120 px button width give a 540
                // px margin. Landscape keeps the layout's own margin.
                if(!Utils.isLandscape(getContext())){
                    View mainMenuBar = findViewById(R.id.mainMenuBar);
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)mainMenuBar.getLayoutParams();
                    lp.leftMargin = findViewById(R.id.menuButtons).getWidth()
                            - getResources().getDimensionPixelSize(R.dimen.width_game_btn_bottom_row)/2;
                    mainMenuBar.setLayoutParams(lp);
                }
            }
        });

        // Runs once, after the first layout. When initOrientation is set, the container is hidden
        // and initMenuState waits 500 ms; otherwise it runs at once.
        menuContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        menuContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if(initOrientation) {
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
     * Shows the container and then closes the menu without animation, which also sets menuVisible
     * to false. The activity check stops a delayed call once the fragment has left.
     */
    private void initMenuState(){
        menuContainer.setVisibility(View.VISIBLE);
        if(getActivity()==null)
            return;


        // start with the menu closed
        closeMenu(false);
    }

    private void toggleMenu() {
        if (menuVisible) {
            closeMenu(true);
        } else {
            openMenu(true);
        }
    }

    /**
     * Opens the menu, fades out the native sale button, starts the ten-second auto close and
     * enables the menu buttons. The registered runnable clears the left and right padding of the
     * overlay buttons once the animation reports the menu open.
     */
    private void openMenu(boolean animate) {
        menuAnimationHelper.registerOnOpen(new Runnable() {
            @Override
            public void run() {

                if(getActivity()==null)
                    return;

                View overlayTable = findViewById(R.id.overlayButtonsContainer);
                overlayTable.setPadding(0, overlayTable.getPaddingTop(), 0, overlayTable.getPaddingBottom());
            }
        });

        // hide sale buttons
        if (Config.enabled(FeatureDef.FT_ENABLE_NATIVE_SALE_BUTTON) && btnSaleContainer != null) {
            animationHelper.getHelper().fadeOutView(btnSaleContainer, ANIMATION_FADE_OUT_DURATION_MS, null);
        }
        // animate and open menu
        menuAnimationHelper.moveAndRotate(animate,btnOpenMenuContainer,btnOpenMenu,menuContainer,bottomMenuIconsViews,bottomMenuTextViews,animationOverlay);

        // will auto close menu if no action for some time
        startAutoCloseTimer(DELAY_AUTO_CLOSE_MENU_MS);

        menuVisible = true;
        setMenuButtonsEnabled(true);
    }

    /**
     * Mirrors openMenu. The pending auto close is cancelled first so it cannot fire on a closed
     * menu, and without animation the container is hidden at once.
     */
    private void closeMenu(final boolean animate) {
        // close auto close menu timer
        cancelAutoCloseTimer();

        if(!animate){
            menuContainer.setVisibility(View.INVISIBLE);
        }

        menuAnimationHelper.registerOnClosed(new Runnable() {
            @Override
            public void run() {
                if(getActivity()==null)
                    return;

                View overlayTable = findViewById(R.id.overlayButtonsContainer);
                overlayTable.setPadding(0, overlayTable.getPaddingTop(), 0, overlayTable.getPaddingBottom());
            }
        });

        // The second flag passed to the animation helper is true only in landscape.
        if (Utils.isLandscape(getNavManager())) {
            menuAnimationHelper.closeMenu(animate,true, btnOpenMenuContainer, btnOpenMenu, menuContainer, bottomMenuIconsViews, bottomMenuTextViews, animationOverlay);
        }else{
            menuAnimationHelper.closeMenu(animate,false, btnOpenMenuContainer, btnOpenMenu, menuContainer, bottomMenuIconsViews, bottomMenuTextViews, animationOverlay);
        }

        // show sale buttons
        if (Config.enabled(FeatureDef.FT_ENABLE_NATIVE_SALE_BUTTON)) {
            // The native sale button fades back in only if onSaleAvailable has set it up.
            if (btnSaleContainer != null) {
                animationHelper.getHelper().fadeInView(btnSaleContainer, ANIMATION_FADE_IN_DURATION_MS, null);
            }
        }

        menuVisible = false;

        // remove any current ftue message
        if(animationHelper.hasBubbleMessageOnMenu(getNavManager().getmFtueHelper())) {
            // An FTUE bubble on the menu is hidden along with the menu.
            animationHelper.hideBubbleMessage();
        }

        setMenuButtonsEnabled(menuVisible);
    }
    /**
     * Enables or disables the exit, settings, help and store buttons together; the sound button is
     * hidden in both cases.
     */
    private void setMenuButtonsEnabled(boolean enable) {
        btnSound.setVisibility(View.GONE);
        findViewById(R.id.btnExit).setEnabled(enable);
        findViewById(R.id.btnSettings).setEnabled(enable);
        findViewById(R.id.btnHelp).setEnabled(enable);
        findViewById(R.id.btnStore).setEnabled(enable);
    }

    /**
     * Pauses the game and its end timer before handing the game to GameState.save; with no game,
     * nothing is saved.
     */
    public void saveGameState(GameState gameState) {
        if(game==null) {
            return;
        }
        Logger.d("saveGame ");

        // stop the timer
        pauseGame();

        // save the game
        gameState.save(game);
    }

    /**
     * Restores a saved round: a Game is built from the saved state, the board is rendered, and
     * both the game and the end timer resume. Unlike setupGame, it neither resets the round's
     * magic counter nor logs a game start.
     */
    private void setupPreviousGame(GameState gameState) {

        player              = new User(getActivity());
        player.setDefaultName(getString(R.string.player_name_anonymous));
        Integer userLevel   = player.getLevel();
        Integer opLevel     = opponent.getLevel();
        Logger.i("User level:", userLevel, "Opponent level:", opLevel);

        game = new Game();

        // set up board
        // initiate game variables
        game.init(gameState,player,opponent);
        // Board animations go through the fragment's animator, which pauseGame detaches and
        // resumeGame attaches again.
        game.getPlayerBoard().setAnimationHelper(animationHelper);

        // render or players/board
        renderPlayers();

        // set up the hint helper
        hintHelper = new HintHelper(game);

        // render board
        playerBoard = game.getPlayerBoard();
        renderBoard();

        game.resume();
        if(getEndTimer()!=null){
            getEndTimer().resume();
        }

        // update button visibility
        boolean passesEnabled = game.getPlayerBoard().getWorkingDeck().getPasses() >= GameConfigHelper.getMinDeckPasses();
        // End game is allowed once the working deck has been passed at least the minimum number of
        // times, or the opponent is stuck, still subject to the timer check in
        // updateNewGameButton. The single | evaluates both sides.
        updateNewGameButton(opponent.isStuck() | passesEnabled);
        btnUndo.setEnabled(playerBoard.canUndo());

        // activate/deactivate magnet depending on user preferences
        playerBoard.setMagnetActive(GameConfigHelper.isMagnetActive(getNavManager()));
        // The icon is set from the board after the stored preference has been applied.
        setMagnetIcon(playerBoard.isMagnetActive());

        getView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // sanity check...
                        if (getView() == null) {
                            return;
                        }

                        getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

    }


    /**
     * Starts a new round: pauses any old game, creates the local user and a fallback opponent,
     * builds a Game from the shuffle and renders it. It then marks the round as started, resets
     * the round's magic counter, logs the start and sets the game ready.
     */
    private void setupGame() {
        if(game!=null)
            game.pause();

        player              = new User(getActivity());
        player.setDefaultName(getString(R.string.player_name_anonymous));

        // Get number of games played
        int gamesPlayed = getNavManager().getTourneyHelper().getGamesPlayed();
        Logger.d("games played until now " + gamesPlayed);
        // Foundation card animation time is tuned from how many games the player has played so
        // far.
        GameAnimator.setFoundationCardDuration(getNavManager(), gamesPlayed);

        // Without a tourney opponent, a placeholder player is made so the rest of setup has one.
        if(opponent==null) {
            opponent = new Player("Opponent A");
        }

        Logger.i("User level:", player.getLevel(), "Opponent level:", opponent.getLevel());
        // A new round always starts with the opponent not stuck, which also clears a stuck state
        // left on a reused Player.
        opponent.setStuck(false);
        renderPlayers();
        this.game = new Game();

        // set up board
        if(shuffle==null) {
            // no shuffle was set, fall back to the one for the current round
            shuffle = getNavManager().getShuffleHelper().getShuffleValues()[getRoundNumber()-1];
            // The fallback shuffle for round n is index n-1 of the helper's values, e.g. round 1
            // uses index 0. The logged exception records that this path was taken.
            AnalyticsHelper.logCrashlyticsException( new RuntimeException("Random shuffle was generated in setupGame !"));
        }

        // initiate game variables
        game.init(player, opponent, shuffle);
        game.getPlayerBoard().setAnimationHelper(animationHelper);

        // set up the hint helper
        hintHelper = new HintHelper(game);

        // render board
        playerBoard = game.getPlayerBoard();
        renderBoard();

        // on new game activated
        GameConfigHelper.setGameStarted(getActivity(), getRoundNumber());
        // The round has just been stored as started; finishGame later sets the marker to -1.
        game.resume();

        // update button visibility
        updateNewGameButton(GameConfigHelper.getMinDeckPasses() <= 0);
        // A fresh deck has no passes yet, so end game is offered at once only when the minimum
        // passes is 0 or less. Undo starts disabled because the history is empty.
        btnUndo.setEnabled(false);
        // elapsedRealtime keeps counting through deep sleep and is not changed by wall-clock
        // edits.
        game.setStart(SystemClock.elapsedRealtime());


        // activate/deactivate magnet depending on user preferences
        playerBoard.setMagnetActive(GameConfigHelper.isMagnetActive(getNavManager()));
        setMagnetIcon(playerBoard.isMagnetActive());

        // start board
        getView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (getView() == null) {
                            return;
                        }

                        getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        playSound("cards_shuffle_mono");
                    }
                });

            // The per-round magic counter starts at 0; each magic use adds one, and finishGame
            // reports the total.
            getNavManager().getMagicHelper().setCurrentRoundMagic(0);
            try {
                GoogleAnalyticsHandler.trackStartGame(
                        getNavManager().getCurrentTourney().getCurrentRound(),
                        getNavManager().getGameSource(), getCityIndexWT());
                if(getNavManager().isFTUE()) {
                    GoogleAnalyticsHandler.trackFtueGame(EventDefinitions.ActionGame.start,getRoundNumber());
                }
                GoogleAnalyticsHandler.trackGameOrientation(Utils.isLandscape(getNavManager()) ?
                        EventDefinitions.LabelOrientation.landscape: EventDefinitions.LabelOrientation.portrait, getRoundNumber());
            } catch (Exception e) {
                AnalyticsHelper.logCrashlyticsException(e);
            }

        // With initial AI estimation on and the user's AI sequence unfinished, a PlaySequence over
        // the shuffle starts from the minimum to the maximum AI level. finishGame attaches it to
        // the result event.
        if (Config.enabled(FeatureDef.FT_AI_INITIAL_ESTIMATION) && !player.getAiSequence().isFinished()) {
            playSequence = new PlaySequence(shuffle.getShuffle(), AiLevel.MIN_LEVEL, AiLevel.MAX_LEVEL, null);
            playSequence.start();
        }

        game.set(Game.State.ready);
    }

    /**
     * Enables end game only when endGame is true and either no end timer runs or the opponent is
     * stuck. For example, endGame true with a running timer and an active opponent leaves it
     * disabled, while the same case with a stuck opponent enables it.
     */
    private void updateNewGameButton(boolean endGame) {
        boolean timerEnded = !isEndTimerRunning() || opponent.isStuck();

        // Allow player to quit if:
        // 1. the deck condition is met
        // 2. No end timer is running OR opponent is stuck
        if(endGame && timerEnded) {
            btnEndGame.setEnabled(true);
        } else {
            btnEndGame.setEnabled(false);
        }
    }

    public void cancelAutoCloseTimer() {
        if(menuAutoCloseTimer!=null) {
            menuAutoCloseTimer.cancel();
            menuAutoCloseTimer = null;
        }
    }
    /**
     * The 5000 ms interval only spaces the ticks, and onTick does nothing. With the 10000 ms menu
     * delay the timer ticks and then finishes, closing the menu if it is still open and the
     * fragment is still added.
     */
    public void startAutoCloseTimer(long delay) {
        cancelAutoCloseTimer();
        menuAutoCloseTimer = new CountDownTimer(delay,5000) {

            public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if(!isAdded() || getNavManager()==null) {
                        return;
                    }

                    if(menuVisible) {
                        closeMenu(true);
                    }
                }
            }.start();
    }

    /**
     * The end timer comes from the navigation manager rather than this fragment; this returns null
     * when there is no EndGameTimer.
     */
    private PausableTimer getEndTimer() {
        EndGameTimer egt = getNavManager().getEndGameTimer();
        return egt!=null ? egt.getTimer():null;
    }

    /**
     * Destroys the navigation manager's end-game timer; it tolerates a missing navigation manager
     * or timer.
     */
    private void stopEndTimer() {
        EndGameTimer egt = getNavManager()!=null ?getNavManager().getEndGameTimer():null;
        if(egt!=null) {
            egt.onDestroy();
        }
    }


    /**
     * Pauses the game, detaches the animator from the board, resets a running hint animation and
     * pauses the end timer. resumeGame undoes all of these except the hint reset.
     */
    public void pauseGame() {
        if(game==null)
            return;
        game.pause();
        game.getPlayerBoard().removeAnimationHelper();
        if(animationHelper!=null) {
            animationHelper.resetHintIfActive();
        }

        if(getEndTimer()!=null) {
            getEndTimer().pause();
        }
    }

    public void resumeGame() {
        if(game==null)
            return;
        game.resume();
        game.getPlayerBoard().setAnimationHelper(animationHelper);

        if(getEndTimer()!=null) {
            getEndTimer().resume();
        }
    }

    /**
     * Handles the end-game and quit dialog buttons. show_score and forfeit end the round, with and
     * without the end screen; store either returns to play or opens the store. start_timer posts
     * STATE_STOP for the player board, which onGameStateChanged turns into the end countdown, and
     * disables the end button.
     */
    @Subscribe
    public void onConfirmDialogResult(ConfirmDialogEvent event) {
        switch (event.getAction()) {
            case show_score:
                getNavManager().hideDialogFragment();
                playerPushedEndGameButton = true;
                finishGame(true);
                break;
            case forfeit:
                getNavManager().hideDialogFragment();
                finishGame(false/*left game*/);
                break;

            case store:
                getNavManager().hideDialogFragment();
                // With magic left, closing the dialog is enough to return to the game.
                if (getNavManager().getMagicHelper().getAvailableMagic() > 0) {
                    // go back to game
                } else {
                    getNavManager().showMagicStore(false,
                            isEndTimerRunning() && !opponent.isStuck(), opponent.isStuck());
                }
                break;
            case start_timer:
                getNavManager().hideDialogFragment();
                playerPushedEndGameButton = true;
                GlobalEventBus.get().post(new GameStateChangedEvent(playerBoard, GameStateChangedEvent.GameState.STATE_STOP));
                btnEndGame.setEnabled(false);

                break;
        }
    }

    //
    // called when pressing the end game button
    //
    private void stopGame() {
        if(getEndTimer()!=null && getEndTimer().isRunning() && !opponent.isStuck()) {
            // the game can't be ended while the end timer is running
            return;
        }

        // The scores pick the dialog. When the player is ahead, its second button starts the
        // countdown unless the opponent is stuck. When behind, the second button always goes to
        // the score screen. A tie starts the countdown unless the opponent is stuck.
        GameResult playerResult   = game.getPlayerBoard().getBoardScore();
        GameResult opponentResult = game.getOpponentBoard().getBoardScore();

        if(playerResult.getTotalPoints() > opponentResult.getTotalPoints()) {
            showNewGameDialog(
                    getString(R.string.prompt_title_new_game),
                    getString(R.string.prompt_not_finished),
                    getString(R.string.prompt_hilight_magic_wand),
                    R.color.button_teal,
                    getString(R.string.prompt_end_game),
                    !opponent.isStuck()
            );
        } else if(playerResult.getTotalPoints() < opponentResult.getTotalPoints()) {
            showNewGameDialog(
                    getString(R.string.prompt_title_quit),
                    getString(R.string.prompt_suggest_use_magic_to_win),
                    getString(R.string.prompt_hilight_magic_wand),
                    R.color.button_teal,
                    getString(R.string.prompt_give_up),
                    false
            );
        } else  {
            showNewGameDialog(getString(R.string.prompt_title_draw),
                    getString(R.string.prompt_suggest_use_magic_to_win_draw),
                    getString(R.string.prompt_hilight_magic_wand),
                    R.color.button_teal,
                    getString(R.string.prompt_give_up),
                    !opponent.isStuck()
            );
        }
    }

    //
    // shows the quit game confirmation
    //
    private void forfeitGame() {
        // Only the quit button is given an action, forfeit, which onConfirmDialogResult answers
        // with finishGame(false).
        ConfirmDialogFragment dialog = ConfirmDialogFragment.get(
                R.string.prompt_title_quit,
                R.string.prompt_description_quit,
                0,
                0,
                0,
                R.string.prompt_quit,
                0,
                0,
                0,
                null,
                ConfirmDialogEvent.Action.forfeit,
                null
        );
        getNavManager().showDialogFragment(dialog);
    }

    /**
     * The first button always maps to the store action, and its label depends on whether magic is
     * left. The second maps to start_timer when startTimer is true and to show_score otherwise.
     */
    private void showNewGameDialog(String etTitle, String description, String message, int messageColor, String buttonName2Txt, boolean startTimer) {
        NewGameDialogFragment dialog = NewGameDialogFragment.get(
                etTitle,
                description,
                message,
                messageColor,
                getString(getNavManager().getMagicHelper().getAvailableMagic()>0 ? R.string.prompt_continue_playing :R.string.prompt_continue_playing_magic ), buttonName2Txt,
                0,
                0,
                0,
                ConfirmDialogEvent.Action.store,
                startTimer ?ConfirmDialogEvent.Action.start_timer :ConfirmDialogEvent.Action.show_score,
                null
        );

        getNavManager().showDialogFragment(dialog);
    }

    @Override
    protected void playSound(String soundName) {
        // Sounds are muted once the game is over or before one exists.
        if(!isGameOver()) {
            super.playSound(soundName);
        }
    }

    /**
     * Ends the round. With a modal or dialog up, it only marks the game over and ends it, and
     * onResume later calls it again. Otherwise it counts the game, notifies listeners, stops the
     * end timer and builds a GameResultEvent. It then either hands the event to navigation and
     * runs the round-end flow, or posts it on the bus and forfeits the tourney.
     */
    public void  finishGame(boolean showEndGameScreen) {

        if(getNavManager().hasModalOrDialog()) {
            game.set(Game.State.over);
            game.endGame();
            return;
        }

        game.set(Game.State.over);

        // increase number of games played in current level
        int gamesPlayed = getNavManager().getTourneyHelper().getGamesPlayed();
        // The games-played count rises by one, e.g. 4 becomes 5, and the sync history gets a
        // matching +1 event.
        getNavManager().getTourneyHelper().setGamesPlayed(++gamesPlayed);
        MobileSyncHistory.getInstance(getNavManager()).sendEvent("gamesPlayed", 1);

        // on on game ended listeners
        getNavManager().onGameEnded();

        // clear any custom touch listeners (they must be recreated for any new game)
        getNavManager().clearTouchInterceptListeners();
        // The end timer is destroyed so the next round starts with none running.
        stopEndTimer();
        // end the current game and show end game screen
        game.endGame();

        // get game results
        GameResult playerResults = game.getPlayerBoard().getBoardScore();
        GameResult opponentResults= game.getOpponentBoard().getBoardScore();

        // clear the started game marker
        GameConfigHelper.setGameStarted(getNavManager(), -1);



        // numCards counts every card the player has on foundations, e.g. foundations holding 3, 5,
        // 0 and 2 cards give 10.
        long duration= game.getPlayDuration();
        int numCards=0;
        for (Foundation foundation : game.getPlayerBoard().getFoundations()) {
            numCards=numCards+foundation.getAllCards().size();
        }

        // magic used in current game
        int magicUsed = getNavManager().getMagicHelper().getCurrentRoundMagic();

        // The status set here is FORFEIT whatever the scores; storeGameResults is where WON, WON4K
        // or LOST are derived from points.
        GameResultEvent event = new GameResultEvent(this)
                        .setGameStatus(GameResultEvent.GameStatus.FORFEIT)
                        .setMagicUsed(magicUsed)
                        .setRound(getNavManager().getCurrentTourney().getCurrentRound())
                        .setTime(duration)
                        .setOpponentResult(opponentResults)
                        .setPlayerResult(playerResults)
                        .setAiLevel(opponentResults.getPlayer().getLevel())
                        .setAiStuck(opponentResults.getPlayer().isStuck())
                        .setAiFinished4K(opponentResults.getWinBonus() > 0)
                        .setSentToFoundation(numCards)
                        .setLastFoundationTime(mLastFoundationTime)
                        .setShuffle(shuffle.getShuffle())
                        .setFirstTourney(getNavManager().getTourneyHelper().getTotalTourneyPlayed()==0 ? true : false)
                        .setFtue(getNavManager().isFTUE())
                        .setTourney(getNavManager().getCurrentTourney())
                        .setTime(duration)
                        .setWorldTour(isWorldTour());
        if(playSequence!=null) {
            event.setPlaySequence(playSequence);
        }

        // The shared preference endgame_state is reset to 0 before the end flow starts.
        if(showEndGameScreen) {
            // show end game screen before going further
            getNavManager().setGameResult(event);
            if (getContext() != null) {
                getContext().getSharedPreferences("endgame_prefs", Context.MODE_PRIVATE).edit().putInt("endgame_state",0).apply();
            }
            // The game end flow runs step by step while this round's board is still up (its steps
            // read the round from it), then the end game screen.
            for (NavDef.Event step : NavDef.Event.fromArray(NavDef.FLOW_ROUND_END.getArray())) {
                getNavManager().getNavigation().onNavigationEvent(new NavEvent(this, step));
            }
            navigationEvent(NavDef.Event.end_game);
        } else {
            // when forfeit a game we need to propagate this event any way
            if(event!=null) {
                // On the forfeit path, bus subscribers get the event instead of setGameResult.
                GlobalEventBus.get().post(event);
            }

            // leave end game screen and go back to starting screen
            navigationEvent(NavDef.Event.tourney_forfeit);
        }
        GoogleAnalyticsHandler.trackShuffle(shuffle,magicUsed);

        // Last of all, the game entry is cleared from the navigation manager.
        getNavManager().clear(NavDef.Event.game);
    }

    /**
     * Builds the same result event as finishGame, but with a status derived from the scores, and
     * writes it to the games database without ending anything. For example, 8 against 7 with no
     * win bonus gives WON, a win bonus gives WON4K, and 7 against 7 counts as LOST.
     */
    private void storeGameResults(){

        long duration= game.getPlayDuration();
        int numCards=0;
        for (Foundation foundation : game.getPlayerBoard().getFoundations()) {
            numCards=numCards+foundation.getAllCards().size();
        }
        int magicUsed = getNavManager().getMagicHelper().getCurrentRoundMagic();
        // get game results
        GameResult playerResults = game.getPlayerBoard().getBoardScore();
        GameResult opponentResults= game.getOpponentBoard().getBoardScore();
        GameResultEvent.GameStatus gameStatus;
        if(playerResults.getTotalPoints()>opponentResults.getTotalPoints()) {
            gameStatus = playerResults.getWinBonus()>0?
                    GameResultEvent.GameStatus.WON4K : GameResultEvent.GameStatus.WON;
        } else {
            gameStatus = GameResultEvent.GameStatus.LOST;
        }
        GameResultEvent event = new GameResultEvent(this)
                        .setGameStatus(gameStatus)
                        .setMagicUsed(magicUsed)
                        .setRound(getNavManager().getCurrentTourney().getCurrentRound())
                        .setTime(duration)
                        .setOpponentResult(opponentResults)
                        .setPlayerResult(playerResults)
                        .setAiLevel(opponentResults.getPlayer().getLevel())
                        .setAiStuck(opponentResults.getPlayer().isStuck())
                        .setAiFinished4K(opponentResults.getWinBonus() > 0)
                        .setSentToFoundation(numCards)
                        .setLastFoundationTime(mLastFoundationTime)
                        .setShuffle(shuffle.getShuffle())
                        .setFirstTourney(getNavManager().getTourneyHelper().getTotalTourneyPlayed() == 0 ? true : false)
                        .setFtue(getNavManager().isFTUE())
                        .setTourney(getNavManager().getCurrentTourney())
                        .setTime(duration)
                        .setWorldTour(isWorldTour());
        GamesDbHelper gamesDbHelper = new GamesDbHelper(getContext());
        gamesDbHelper.storeGameResults(event);


    }



    /**
     * The opponent is marked stuck before the countdown, so the button checks and store flags see
     * it.
     */
    private void startStuckCountdown() {
        opponent.setStuck(true);
        startNewGameCountdown();
        Logger.d("duration: "+game.getPlayDuration());
    }

    /**
     * Starts the end countdown with a duration that GameConfigHelper derives from play time. The
     * three score cases differ only in the message: ahead waits for the opponent, behind says the
     * opponent is stuck, a tie says tied.
     */
    private void startNewGameCountdown() {
        GameResult playerResults = game.getPlayerBoard().getBoardScore();
        GameResult opponentResults = game.getOpponentBoard().getBoardScore();

        int durationMs = GameConfigHelper.getTimerMils(game.getPlayDuration());

        int messageResId;
        if(playerResults.getTotalPoints() > opponentResults.getTotalPoints()) {
            messageResId =  R.string.game_wait_opponent;
            startCountdown(durationMs, messageResId);
        } else if(playerResults.getTotalPoints() < opponentResults.getTotalPoints()) {
            messageResId =  R.string.game_opponent_stuck;
            startCountdown(durationMs, messageResId);
        } else {
            messageResId =  R.string.game_tied;
            startCountdown(durationMs, messageResId);
        }
    }

    private boolean isEndTimerRunning(){
        PausableTimer timer = getEndTimer();

        return (timer != null) && (timer.isRunning());
    }

    /**
     * After the view is recreated, shows the countdown again with the stored message and the time
     * left when the end timer runs or the game has its countdown flag.
     */
    private void restoreCountDown() {
        if(isEndTimerRunning() || game.getCountdownStart()) {
            // restore ui
            findViewById(R.id.countdownContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.txtCountdownMessage,TextView.class).setText(getNavManager().getEndGameTimer().getMessage());

            updateCountDownText(getEndTimer().getRemaining());
        }
    }

    /**
     * Sets the game's countdown flag so restoreCountDown can bring it back. It destroys any
     * earlier end timer, starts a new one of durationMs with the message stored on it, and plays
     * the countdown sound.
     */
    private void startCountdown( int durationMs, int messageResId) {
        // set flag
        game.setCountdownStart(true);
        // init ui
        findViewById(R.id.countdownContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.txtCountdownMessage,TextView.class).setText(messageResId);

        // init timer
        EndGameTimer egt = getNavManager().getEndGameTimer();
        egt.onDestroy();
        egt.initTimer(durationMs);
        egt.setMessage(getResources().getString(messageResId));

        // start end timer
        egt.getTimer().start();
        playSound("countdown");
    }

    /**
     * Formats the time as minutes and two-digit seconds: 125000 ms is 2 minutes, and 125 seconds
     * less 120 leaves 5, so the text reads 2:05.
     */
    private void updateCountDownText(long millisUntilFinished) {

        if(!isAdded()) {
            return;
        }

        String progressTxt = String.format(Locale.US,"%1d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)-TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
        );
        txtCountdown.setText(progressTxt);
    }

    @Subscribe
    public void onAiFinishedObviousMoves(ObviousMovesEvent event) {

        // make sure everything is good to go
        if(!(event.sender instanceof AiPlayer) || isGameOver()) {
            return;
        }

        Logger.d("obvious moves");
    }

    /**
     * Only events sent by an EndGameTimer count. At zero or below, the timer is paused and the
     * round finishes with the end screen unless it has already ended; otherwise the countdown text
     * shows the time left.
     */
    @Subscribe
    public void onTimerEvent(TimerEvent event) {
        // make sure everything is good to go
        if(!(event.sender instanceof EndGameTimer)) {
            return;
        }
        long remaining = event.getRemaining();
        Logger.d("remaining " + remaining+" "+this);
        if(remaining<=0) {
            if(getEndTimer()!=null) {
                getEndTimer().pause();
            }

            if (!isGameOver()){
                finishGame(true);
            }
        } else {
            updateCountDownText(remaining);
        }

    }

    @Subscribe
    public void onCardMoved(CardMovedEvent event) {
        // Only the player's own moves make this sound.
        if(event.sender == game.getPlayerBoard() )  {
            playSound("cards_shuffle_mono");
        }
    }

    /**
     * Shows one hint. DECK shakes the face-down deck view found by its reserved id, or points an
     * indicator at the deck without it. NEW_GAME and MAGNET flash their buttons, MAGIC wiggles the
     * magic panel, and MOVE animates the hinted cards from their container toward the target.
     */
    private void showHint(Hint hint) {

        if(hint == null) {
            return;
        }
        if(hint.getCardSet()!=null) {
            Logger.i(getActivity(), hint.getHintType(), hint.getCardSet(), '>', hint.getTargetContainer());
        } else {
            Logger.i(getActivity(), hint.getHintType());
        }

        switch(hint.getHintType()) {
            case DECK:
                // find and wiggle deck if it's a dynamic card view and is added
                View deck = findViewById(R.id.deckFaceDownReservedId);
                if(deck!=null) {
                    animationHelper.shakeHorizontally(deck, null);
                } else {
                    // deck view not found, point at it with an indicator
                    animationHelper.showIndicators(GameAnimator.IndicatorTemp.DEFAULT, playerBoard.getWorkingDeck().getFaceDownContainer().getView(), true,false,false);
                }
                break;
            case NEW_GAME:
                animationHelper.flashButton(btnEndGame, R.drawable.btn_table_endgame_flash);
                break;
            case MAGNET:
                animationHelper.flashButton(btnMagnet, R.drawable.btn_table_magnet_flash);
                break;
            case MAGIC:
                animationHelper.wiggleView(panelMagicButton, GameAnimator.IndicatorTemp.DEFAULT);
                break;
            case MOVE:
                animationHelper.showCardsHint(hint.getCardSet().getFirst().getCardContainer(), hint.getTargetContainer(), hint.getCardSet());
                break;
        }
    }



    /**
     * Shows exactly one of the two Facebook buttons. While NTP time is not yet updated and retries
     * remain, it spends a retry and checks again in one second.
     */
    private void reloadFreeMagicState() {
        if(getActivity()==null) {
            return;
        }
        boolean canPrompt = MagicHelper.shouldPromptFreeMagic(getActivity());
        // show Facebook button or free magic button
        btnFacebook.setVisibility(canPrompt ? View.GONE : View.VISIBLE);
        btnFacebookFreeMagic.setVisibility(canPrompt ? View.VISIBLE : View.GONE);

        // Removing any pending run first keeps at most one retry queued.
        handler.removeCallbacks(reloadFreeMagicStateRunnable);
        if(!TimeUtil.getNtpTimeUpdated() && hasRetryCountRemaining()) {
            decrementRetryCount();
            handler.postDelayed(reloadFreeMagicStateRunnable, 1000);
        }
    }

    /**
     * Retry target; it stops once the fragment is detached or has no view.
     */
    private Runnable reloadFreeMagicStateRunnable = new Runnable() {
        public void run() {
            if(isDetached() || getView()==null) {
                return;
            }
            reloadFreeMagicState();
        }
    };

    private Runnable reloadSaleStateRunnable = new Runnable() {
        public void run() {
            if(isDetached() || getView()==null) {
                return;
            }
            reloadSaleState();
        }
    };

    /**
     * Backs hasOpenedSale and setHasOpenedSale from the banner interface; this class only stores
     * the value.
     */
    boolean hasOpenedSale = false;

    /**
     * With an active sale, it shows the mega sale container and counts down to the sale end. The
     * difference goes straight to CountDownTimer as milliseconds, so the sale end and server time
     * must share that scale. Without a sale, a finished cooldown activates a new one, the sale
     * look is removed and a retry is queued while retries remain.
     */
    private void reloadSaleState() {
        MagicHelper magicHelper = getNavManager().getMagicHelper();
        if(getActivity()!=null && magicHelper.isSaleActive()) {
            long diff = magicHelper.getSaleEnd() - TimeUtil.getServerTime();


            findViewById(R.id.megaSaleContainer).setVisibility(View.VISIBLE);
            btnAddMagic.setBackgroundResource(R.drawable.btn_table_addmagic_sale);

            // The old countdown is cancelled so only one sale timer runs at a time.
            if (saleCountDownTimer != null) {
                saleCountDownTimer.cancel();
            }
            saleCountDownTimer = new CountDownTimer(diff, 1000) {

                public void onTick(long millisUntilFinished) {
                    if(!isAdded()) {
                        return;
                    }
                }

                public void onFinish() {
                    if(!isAdded()) {
                        return;
                    }

                    findViewById(R.id.megaSaleContainer).setVisibility(View.INVISIBLE);
                    btnAddMagic.setBackgroundResource(R.drawable.btn_table_addmagic);
                    handler.postDelayed(reloadSaleStateRunnable, 1000);
                }
            }.start();

        } else {

            // A sale activated here is only shown by a later check, one second on, if retries
            // remain.
            if (magicHelper.isSaleCooldownFinished()) {
                magicHelper.activateSale();
            }
            findViewById(R.id.megaSaleContainer).setVisibility(View.INVISIBLE);
            btnAddMagic.setBackgroundResource(R.drawable.btn_table_addmagic);

            handler.removeCallbacks(reloadSaleStateRunnable);
            if (hasRetryCountRemaining()) {
                decrementRetryCount();
                handler.postDelayed(reloadSaleStateRunnable, 1000);
            }
        }
    }

    @Subscribe
    public void onBuyOccured(BuySuccessfulEvent event){
        if(getNavManager()!=null) {
            getNavManager().setupAdContainer(this);
        }
    }

    /**
     * Only Facebook user changes redraw the names and avatars. With the deck collection feature
     * on, the board is also rendered again two seconds later.
     */
    @Subscribe
    public void onUserDetailsChanged(UserDetailsChangedEvent event) {
        if(!(event.sender instanceof FacebookHelper)) {
            return;
        }

        renderPlayers();

        if(Config.enabled(FeatureDef.FT_DECK_COLLECTION)) {
            handler.postDelayed(renderBoardRunnable, 2000);
        }
    }

    /**
     * Rebuilds the magic button on the handler, because the click listener it picks depends on the
     * current magic count.
     */
    @Subscribe
    public void onMagicAmountChanged(MagicAmountChangedEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
              setupMagicButton();
            }
        });
    }

    /**
     * Reacts to win, stop and stuck states from either board; events arriving without a navigation
     * manager or after the game ended are ignored.
     */
    @Subscribe
    public void onGameStateChanged(final GameStateChangedEvent event) {

        if(getNavManager()==null || isGameOver() ) {
            return;
        }

        game.getPlayDuration();

        if(event.sender == game.getPlayerBoard()) {
            // A player win turns the magnet on and animates every remaining card to the
            // foundations. The round only finishes in the callback, on the UI thread, and only
            // while an activity and a navigation manager still exist.
            if(event.state == GameStateChangedEvent.GameState.STATE_WIN) {
                // move all remaining cards to foundation
                playerBoard.setMagnetActive(true);
                playerBoard.moveAllCardsToFoundationsAnimated(new Runnable() {
                    @Override
                    public void run() {

                        // finish the game on the UI thread
                        Activity activity = getActivity();
                        if(activity == null) {
                            return;
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // no more ui
                                if(getNavManager()==null) {
                                    return;
                                }
                                finishGame(true);
                            }
                        });
                    }
                });

            } else if(event.state == GameStateChangedEvent.GameState.STATE_STOP) {
                // STOP, which onConfirmDialogResult posts for start_timer, starts the end
                // countdown.
                startNewGameCountdown();

            } else if(event.state == GameStateChangedEvent.GameState.STATE_STUCK) {
                Notifier.toastLong(getActivity(), "No moves left");
            }
        } else if(event.sender == game.getOpponentBoard()) {
            // The opponent winning or stopping ends the round at once with the end screen.
            if(event.state == GameStateChangedEvent.GameState.STATE_WIN ||
               event.state == GameStateChangedEvent.GameState.STATE_STOP){

                finishGame(true);

            } else if(event.state == GameStateChangedEvent.GameState.STATE_STUCK) {
                // opponent is stuck, start the countdown
                startStuckCountdown();

                // track the stuck AI
                long duration = game.getPlayDuration();
                // The duration is cast to int before dividing, giving whole seconds, e.g. 95400 ms
                // reports 95.
                GoogleAnalyticsHandler.trackAiStuck(getNavManager().getCurrentTourney().getCurrentRound(), opponent.getLevel(), (int)duration/1000);
            }
        }
    }

    /**
     * Updates the score text and sound for whichever board scored, then re-checks the magic wand
     * indicator; it is skipped once the fragment is detached or has no view.
     */
    @Subscribe
    public void onScoreChanged(ScoreChangedEvent event) {
        if(isDetached() || getView()==null) {
            return;
        }

        if(event.sender == game.getPlayerBoard() ) {
            // update score
            txtPlayerScore.setText(String.valueOf(event.score));
            // The last foundation time is refreshed on every player score event, even one that
            // adds nothing.
            mLastFoundationTime = game.getPlayDuration();
            final View view = getView();

            // A gain of 1 or 2 points lets the FTUE react to single and double scores, checked
            // against the player score view.
            if(event.addedScore==1){
                consumeClick(view.findViewById(R.id.txtPlayerScore), R.id.ftueSingleScore, false);
            } else if(event.addedScore==2) {
                consumeClick(view.findViewById(R.id.txtPlayerScore), R.id.ftueDoubleScore, false);
            }

            // play sound if score changed
            if(event.addedScore>0) {
                playSound("cards_success_low_mono");
            }

        } else if(event.sender == game.getOpponentBoard()) {
            // update
            txtOpScore.setText(String.valueOf(event.score));

            // play sound if score changed
            if(event.addedScore>0) {
                playSound("enemy_destination_mono");
            }
        }



        // will display magic wand indicator if needed
       if(hintHelper.shouldIndicateMagic()) {
            // The persistent wiggle starts only if it is not already running, and it is cleared as
            // soon as the hint helper no longer asks for the wand. Both players' score events run
            // this check.
            if(!animationHelper.hasPersistentAnimation(panelMagicButton)) {
                animationHelper.wiggleView(panelMagicButton, GameAnimator.IndicatorPersistent.DEFAULT);
            }
        } else {
            animationHelper.clearPersistentAnimation(panelMagicButton);
        }
    }

    /**
     * Events from other decks are ignored; reaching the minimum pass count enables end game, still
     * subject to the timer check.
     */
    @Subscribe
    public void onDeckReset(DeckResetEvent event) {
        if(event.sender!= playerBoard.getWorkingDeck()) {
            return;
        }

        if(event.passes >= GameConfigHelper.getMinDeckPasses()) {
            updateNewGameButton(true);
        }
    }

    @Subscribe
    public void onWorkingDeckEmpty(DeckEmptyEvent event) {

        if(event.sender!= playerBoard.getWorkingDeck()) {
            return;
        }

        // Emptying the working deck also meets the end-game deck condition.
        if(playerBoard.getWorkingDeck().isEmpty()) {
            updateNewGameButton(true);
        }
    }

    /**
     * Gives the hint button its active look only when a hint exists and asks to glow; the button
     * stays clickable either way.
     */
    private Runnable findHintRunnable = new Runnable() {
        public void run() {
            final Hint hint = hintHelper.getHint();
            //enable hint button only if there are any hints available
            if(hint !=null && hint.isGlow() ) {
                btnHint.setBackgroundResource(R.drawable.btn_table_hint);
            } else {
                btnHint.setBackgroundResource(R.drawable.btn_table_hint_inactive);
            }
        }
    };

    @Subscribe
    public void onActionHistoryChange(ActionHistoryChangedEvent event) {
        // After each change to the player's history, the undo and magic buttons follow the board
        // and the hint look is refreshed on the handler.
        if(event.sender == playerBoard) {
            btnUndo.setEnabled(playerBoard.canUndo());
            btnMagic.setEnabled(playerBoard.canUseMagic());
            handler.post(findHintRunnable);
        }
    }

    @Subscribe
    public void onLockBoard(LockBoardEvent event) {
        setDisableTouchEvents(event.lock);
    }

    @Subscribe
    public void onMegaSale(MegaSaleEvent event) {
        reloadSaleState();
    }


    /**
     * The Facebook connect prompt hides when getUser_2 reports a connection, while the avatars
     * depend on the local player's own connection. A connected player gets both avatars and the
     * opponent's name; otherwise default avatars and a generic opponent label are used. Scores
     * show 0 until a board with a score exists.
     */
    private void renderPlayers( ) {
        View container = findViewById(R.id.facebookConnectContainer);
        container.setVisibility(getNavManager().getUser_2().isFacebookConnected() ? View.GONE : View.VISIBLE);

        findViewById(R.id.txtPlayerName,TextView.class).setText(player.getName());


        // load avatar
        if(player.isFacebookConnected()) {
            ImageView iv = findViewById(R.id.imgPlayer, ImageView.class);
            IAvatar avatarHandler = AvatarHelper.getHandler(player, getNavManager(), IAvatar.ProfileSize.small);
            avatarHandler.load(iv, null);

            ImageView iv2 = findViewById(R.id.imgOpponent, ImageView.class);
            IAvatar avatarHandler2 = AvatarHelper.getHandler(opponent, getNavManager(), IAvatar.ProfileSize.small);
            avatarHandler2.load(iv2, null);

                    findViewById(R.id.txtOpName, TextView.class).setText(opponent.getName());

                } else  {
                    findViewById(R.id.imgPlayer, ImageView.class).setImageResource(R.drawable.avatar_player);
                    findViewById(R.id.imgOpponent, ImageView.class).setImageResource(R.drawable.avatar_opponent);
                    findViewById(R.id.txtOpName, TextView.class).setText(R.string.label_opponent);
                }

                // setup score
                if(game!=null && game.getPlayerBoard()!=null && game.getPlayerBoard().getBoardScore()!=null) {
                    txtPlayerScore.setText(String.valueOf(game.getPlayerBoard().getBoardScore().getTotalPoints()));
                } else {
                    txtPlayerScore.setText("0");
                }
                if(game!=null && game.getOpponentBoard()!=null && game.getOpponentBoard().getBoardScore()!=null) {
                    txtOpScore.setText(String.valueOf(game.getOpponentBoard().getBoardScore().getTotalPoints()));
                } else {
                    txtOpScore.setText("0");
                }
    }

    /**
     * Rebuilds every board view from the current game: card back, player piles, both sets of
     * foundations and the two deck containers. Each call first drops a pending re-render, and
     * queues another one second later while the selected deck image or the deck data is still
     * loading.
     */
    protected void renderBoard() {

        // drop any pending re-render request
        handler.removeCallbacks(renderBoardRunnable);

        // set proper card back image
        if(Config.enabled(FeatureDef.FT_DECK_COLLECTION) && getNavManager().getDeckCollectionHelper() != null &&
                !getNavManager().getDeckCollectionHelper().isReadingDeckData() &&
                    getNavManager().getDeckCollectionHelper().getSelectedDeck() != null) {

            Bitmap cardBackImage = getNavManager().getDeckCollectionHelper().getSelectedDeck().getCardImage();
            // With no bitmap yet, the deck image load is requested, the default back is used, and
            // the board renders again after a second to retry.
            if (cardBackImage == null) {
                getNavManager().loadSelectedDeckImage(getNavManager().getDeckCollectionHelper().getSelectedDeck());

                // set default image in case it has failed
                cardImageManager.setCardBackImage(null);

                // wait for image to load again
                handler.postDelayed(renderBoardRunnable, 1000);

            } else {
                cardImageManager.setCardBackImage(cardBackImage);
            }
        } else {
            // still loading data wait for it to finish
            if(getNavManager().getDeckCollectionHelper() != null && getNavManager().getDeckCollectionHelper().isReadingDeckData()) {
                // While deck data is still being read, the default back is used and another render
                // is queued.
                handler.postDelayed(renderBoardRunnable, 1000);
            }
            cardImageManager.setCardBackImage(null);
        }

        // setup piles
        SplitLayout pilesContainer = (SplitLayout)findViewById(R.id.pileContainer);
        // Old views are removed first, so calling this again rebuilds the board instead of adding
        // a second copy.
        pilesContainer.removeAllViews();

        // add piles
        for(CardPile pile : game.getPlayerBoard().getPiles()) {

            CardPileLayout cardPileLayout = createPileView(pile);

            // set pile background
            BackgroundCardView pileBg = new BackgroundCardView(getActivity(), PileBackground.KING.getResId(getCardImageManager()));
            pileBg.setCardSizeRatio(getCardImageManager().getSizeRatio());
            cardPileLayout.setBackgroundView(pileBg);

            // add pile to ui
            cardPileLayout.setLayoutParams(new SplitLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            // Each pile has width 0 and weight 1, so the piles share the row equally; with n
            // piles, each gets 1/n of the width.
            pilesContainer.addView(cardPileLayout);
        }

        // setup foundations
        SplitLayout foundationContainer = (SplitLayout) findViewById(R.id.foundationContainer);
        foundationContainer.removeAllViews();
        for(Foundation foundation : game.getPlayerBoard().getFoundations()) {
            CardPileLayout container = createPileView(foundation);

            BackgroundCardView foundationBg = new BackgroundCardView(getActivity(), PileBackground.ACE_PLAYERS.getResId(getCardImageManager()));
            foundationBg.setCardSizeRatio(getCardImageManager().getSizeRatio());
            container.setBackgroundView(foundationBg);

            // Foundation cards get zero offset, so they stack on one spot instead of fanning out.
            container.setChildrenOffset(0);
            container.setLayoutParams(new SplitLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            foundationContainer.addView(container);
        }

        SplitLayout opFoundationContainer = (SplitLayout) findViewById(R.id.opFoundationContainer);
        opFoundationContainer.removeAllViews();
        for(Foundation foundation : game.getOpponentBoard().getFoundations()) {
            CardPileLayout container = createPileView(foundation);

            BackgroundCardView foundationBg = new BackgroundCardView(getActivity(), PileBackground.ACE_OPPONENTS.getResId(getCardImageManager()));
            foundationBg.setCardSizeRatio(getCardImageManager().getSizeRatio());
            container.setBackgroundView(foundationBg);

            container.setChildrenOffset(0);
            container.setLayoutParams(new SplitLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            opFoundationContainer.addView(container);
        }


        // setup deck
        SplitLayout deckContainer = (SplitLayout) findViewById(R.id.deckContainer);
        deckContainer.removeAllViews();
        CardPileLayout faceUpContainer = createPileView(game.getPlayerBoard().getWorkingDeck().getFaceUpContainer());
        // Reserved ids let showHint and testAnim find the deck views; the face-up view is added
        // before the face-down one.
        faceUpContainer.setId(R.id.deckFaceUpReservedId);
        CardPileLayout faceDownContainer = createPileView(game.getPlayerBoard().getWorkingDeck().getFaceDownContainer());

        faceUpContainer.setLayoutParams(new SplitLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        faceDownContainer.setLayoutParams(new SplitLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // handle any custom views (ex: deck backgrounds
        BackgroundCardView deckBgRefresh = new BackgroundCardView(getActivity(), PileBackground.DECK_REFRESH.getResId(getCardImageManager()));
        deckBgRefresh.setCardSizeRatio(getCardImageManager().getSizeRatio());
        faceDownContainer.setBackgroundView(deckBgRefresh);
        BackgroundCardView deckBgPile = new BackgroundCardView(getActivity(), PileBackground.DECK_PILE.getResId(getCardImageManager()));
        deckBgPile.setCardSizeRatio(getCardImageManager().getSizeRatio());
        faceUpContainer.setBackgroundView(deckBgPile);

        // set offsets
        faceUpContainer.setChildrenOffset(0);
        faceDownContainer.setChildrenOffset(0);

        deckContainer.addView(faceUpContainer);
        deckContainer.addView(faceDownContainer);

        faceDownContainer.setId(R.id.deckFaceDownReservedId);
        faceDownContainer.setSoundEffectsEnabled(false);
        // Tapping the face-down deck turns a card, passing true, unless a drag is active.
        faceDownContainer.setOnClickListener(new FtueOnClickListener(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activeAction==null) {
                    playerBoard.getWorkingDeck().turnCard(true);
                    playSound("cards_shuffle_mono");
                }
            }
        }));

        // hint button
       handler.post(findHintRunnable);
    }

    /**
     * Each card view gets this fragment as its manager and the single shared card touch listener.
     */
    @Override
    public PlayingCardView buildViewForCard(final Card card) {
        PlayingCardView copyView = new PlayingCardView(getActivity());
        copyView.setCardViewManager(this);
        copyView.setOnTouchListener(cardTouchListener);
        copyView.setCard(card);
        return copyView;
    }

    @Override
    public CardImageManager getCardImageManager() {
        return cardImageManager;
    }

    /**
     * Locks touches through the navigation manager and locks rotation with them; passing false
     * re-enables both.
     */
    @Override
    public void setDisableTouchEvents(boolean disable) {
        getNavManager().setDisableTouchEvents(disable);

        // also disable rotation
        setCanRotate(!disable);
    }

    @Override
    public void setTouchInterceptListener(View.OnTouchListener listener) {
        getNavManager().setTouchInterceptListener(listener);
    }

    private Runnable renderBoardRunnable = new Runnable() {
        public void run() {
            if(isDetached() || getView()==null) {
                return;
            }
            renderBoard();
        }
    };


    /**
     * Builds the floating pile for a drag, as wide as the dragged view and placed at its window
     * position relative to the overlay. For example, an overlay at (0,100) and a view at (40,350)
     * give margins of 40 and 250. Returns null when the fragment has no view or nothing is
     * dragged.
     */
    @Override
    public CardPileLayout createPileLayout(View draggedView)  {
        if(isDetached() || getView()==null) {
            return null;
        }

        // check for moving pile
        if(draggedView==null) {
            return null;
        }

        // details
        CardPileLayout pileLayout   = new CardPileLayout(getActivity());
        FrameLayout.LayoutParams layoutParams   = new FrameLayout.LayoutParams(draggedView.getWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity        = Gravity.LEFT;

        // set margins
        int[] dragOffset    = new int[2];
        int[] dragLoc       = new int[2];
        animationOverlay.getLocationInWindow(dragOffset);
        draggedView.getLocationInWindow(dragLoc);
        layoutParams.leftMargin = dragLoc[0]-dragOffset[0];
        layoutParams.topMargin  = (dragLoc[1]-dragOffset[1]);
        // finish and add view
        pileLayout.setPadding(0,0,draggedView instanceof CardPileLayout? getResources().getDimensionPixelSize(R.dimen.card_pile_padding):0,0);
        pileLayout.setLayoutParams(layoutParams);

        // Dragging a pile keeps that pile's offset; dragging a single card uses the default child
        // offset.
        if(draggedView instanceof CardPileLayout) {
            pileLayout.setChildrenOffset(((CardPileLayout) draggedView).getChildrenOffset());
        } else {
            pileLayout.setChildrenOffset(getResources().getDimensionPixelSize(R.dimen.card_pile_child_offset));
        }
        return pileLayout;
    }

    /**
     * The same params object is set on every child.
     */
    private void setParamsToChildren(SplitLayout pilesContainer, SplitLayout.LayoutParams params) {
        for (int i = 0; i < pilesContainer.getChildCount(); i++) {
            pilesContainer.getChildAt(i).setLayoutParams(params);
        }
    }

    /**
     * Every board container gets the default child offset, right padding, this fragment as its
     * manager and its model container.
     */
    private CardPileLayout createPileView(CardContainer cardContainer) {
        CardPileLayout cardPileLayout = new CardPileLayout(getActivity());
        int offset = getResources().getDimensionPixelSize(R.dimen.card_pile_child_offset);
        cardPileLayout.setChildrenOffset(offset);
        int padding = getResources().getDimensionPixelSize(R.dimen.card_pile_padding);
        cardPileLayout.setPadding(0, 0, padding, 0);
        cardPileLayout.setCardViewManager(this);
        cardPileLayout.setCardContainer(cardContainer);
        return cardPileLayout;
    }


    /**
     * Returns the first attached foundation or pile whose screen rectangle strictly contains the
     * point, checking foundations first. For a view at (100,400) of size 80 by 300, the point
     * (150,500) is inside, while (100,500) is rejected because the left edge itself does not
     * count.
     */
    private CardContainer getContainerAtPoint(int x, int y) {
        final int[] location = new int[2];

        List<CardContainer> containers = new ArrayList<>(playerBoard.getFoundations());
        containers.addAll(playerBoard.getPiles());
        for (CardContainer c : containers) {
            if(!c.isAttached()) {
                continue;
            }
            // get last pass location on screen and test if contains
            c.getView().getLocationOnScreen(location);

            // checks for mismatch
            if(location[0]>=x || location[1]>=y) {
                continue;
            }

            int right   = location[0]+c.getView().getWidth();
            int bottom  = location[1]+c.getView().getHeight();

            if(right>x && bottom>y) {
                return c;
            }
        }

        return null;
    }

    //
    // init touch listener
    //
    private void initTouchListener() {

        // enable rotation
        setCanRotate(true);


        // setup listener
        cardTouchListener = new View.OnTouchListener() {
            // Raw coordinates of the last touch and the time of ACTION_DOWN, kept across the
            // events of one gesture.
            private int prevTouchX, prevTouchY;
            private double touchStart;
            public boolean onTouch(final View v, MotionEvent event) {
                // run drop detection logic
                PlayingCardView cardView = (PlayingCardView) v;

                // Face-down cards and touches during a bubble message are not consumed, so the
                // event passes on.
                if(cardView.isFaceDown()) {
                    return false;
                }

                // ignore all player input while a bubble message is displayed
                if(animationHelper.hasBubbleMessage()) {
                    return false;
                }

                if(getActivity()==null)
                    return false;

                switch(event.getAction()) {

                    // A release with no drag running does nothing. Otherwise touches stay locked
                    // until the drop or its reversal has finished animating.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_UP: {
                        if(activeAction==null) {
                            Logger.d("no action ongoing");
                            return false;
                        }

                        setDisableTouchEvents(true);

                        // a quick tap sends the cards to a fitting container,
                        // a drag drops them on the container under the release point
                        CardContainer destContainer;
                        // A release within the tap timeout counts as a tap and picks a fitting
                        // container; with a 180 ms limit, a release after 100 ms is a tap. A
                        // longer press drops on the container under the last move point.
                        if(System.currentTimeMillis()-touchStart<= GameConfigHelper.getTapTimeout(ViewConfiguration.getTapTimeout())) {
                            destContainer = playerBoard.findFittingContainer(activeAction.getCards());
                        } else {
                            destContainer = getContainerAtPoint(prevTouchX, prevTouchY);
                        }

                        undoLocked = true;
                        // A drop is reversed when no container was found or the one found is
                        // locked, except that a foundation target is never reversed for being
                        // locked. Any target must still accept the cards.
                        boolean animReverse = destContainer == null || destContainer.isLocked();
                        if(destContainer instanceof Foundation) {
                            animReverse = false;
                        }

                        if(animReverse || !destContainer.canAddCards(activeAction.getCards())) {
                            // The reversal puts the cards back in their origin, unlocks the cards
                            // and the origin, and clears the drag; only then are undo and touches
                            // released.
                            animationHelper.animateActionReverse(activeAction,new Runnable() {
                                @Override
                                public void run() {
                                    if(activeAction != null) {
                                        // revert state
                                        activeAction.revertAction();
                                        activeAction.getCards().setCardsLocked(false);
                                        activeAction.getOriginContainer().setLocked(false);
                                        activeAction = null;
                                    }

                                    undoLocked = false;
                                    setDisableTouchEvents(false);
                                }
                            });
                        } else {
                            activeAction.getCards();

                            // should block the container from receiving new card
                            destContainer.setLocked(true);

                            activeAction.setTargetContainer(destContainer);
                            Logger.d("Adding action "+activeAction);

                            //...add the action (this will handle the animation)
                            final CardContainer targetContainer = destContainer;
                            // activeAction is cleared right after this call, before the animation
                            // ends, while touches stay disabled until the callback runs.
                            playerBoard.performActionAnimated(activeAction, new Runnable() {
                                @Override
                                public void run() {
                                        // restore state
                                        targetContainer.setLocked(false);

                                        undoLocked = false;
                                        playSound("cards_shuffle_mono");
                                        setDisableTouchEvents(false);

                                }
                            });

                            // reset everything
                            activeAction = null;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if(activeAction==null) {
                            Logger.d("no action ongoing");
                            return false;
                        }

                        // move the dragged pile along with the touch
                        CardPileLayout parentLayout = (CardPileLayout) activeAction.getTransferContainer().getView();
                        // Each move shifts the floating pile by the change in raw position, e.g. x
                        // going from 200 to 215 adds 15 to the left margin.
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) parentLayout.getLayoutParams();

                        lp.leftMargin+= (int)event.getRawX()-prevTouchX;
                        lp.topMargin += (int)event.getRawY()-prevTouchY;
                        parentLayout.setLayoutParams(lp);

                        // cache last coords
                        prevTouchX = (int) event.getRawX();
                        prevTouchY = (int) event.getRawY();
                        break;
                    }
                    // Rotation is turned off on every down, even when the drag is then refused; a
                    // finished or reversed drop turns it back on through
                    // setDisableTouchEvents(false).
                    case MotionEvent.ACTION_DOWN: {
                        // disable rotation which can introduce bugs in the game logic
                        setCanRotate(false);

                        // start new drag
                        if(activeAction!=null) {
                            Logger.d("action ongoing");
                            return false;
                        }

                        // Locked cards or containers cannot start a drag, and cards on a
                        // foundation never can.
                        if(cardView.getCard().isLocked() ||
                           cardView.getCard().getCardContainer().isLocked()) {
                                Logger.d("card  or container locked ");
                                return false;
                        }

                        if(cardView.getCard().getCardContainer() instanceof Foundation) {
                            return false;
                        }

                        // The layout is made before the FTUE check, and if that check takes the
                        // touch it is never added to the overlay.
                        final CardPileLayout dragLayout = createPileLayout(cardView);

                        Card clickedCard = cardView.getCard();
                        // if has ftue enabled do not go further
                        if(clickedCard.getCardContainer().getAllCards().size()>0
                            &&  consumeClick(cardView, false)) {
                            Logger.d("ftue ");
                            return false;
                        }

                        // narrow down the card set that needs to be moved
                        CardSet cards       =   clickedCard.getCardContainer().takeCards(cardView.getCard());
                        // An empty set from takeCards ends the touch without starting a drag.
                        if(cards.size()==0) {
                            Logger.d("no cards ");
                            return false;
                        }

                        // start animation
                        activeAction       = PlayerAction.getDrag(clickedCard.getCardContainer(), cards);
                        // The origin container and the moving cards stay locked until the drop
                        // completes or is reversed.
                        clickedCard.getCardContainer().setLocked(true);
                        activeAction.getCards().setCardsLocked(true);

                        // update intermediate container to newly created layout
                        dragLayout.setCardContainer(activeAction.getTransferContainer());

                        // add layout to overlay for movement
                        animationOverlay.addView(dragLayout);

                        // we need to keep track of previous touch to know when the move deltas
                        prevTouchX = (int) event.getRawX();
                        // These are raw screen values, which match getLocationOnScreen in
                        // getContainerAtPoint.
                        prevTouchY = (int) event.getRawY();
                        touchStart=System.currentTimeMillis();
                    }
                }

                // we handled the event
                return true;
            }
        };
    }

    /**
     * Asks the FTUE helper whether a click on a view is taken, and shows the bubble message for it
     * when it is. It returns false when there is no navigation manager, view or FTUE helper.
     */
    public boolean consumeClick(final View view, int resIdFtue, boolean allowWrong)  {
        if(getNavManager() == null||view==null ||getNavManager().getmFtueHelper() == null) {
            return false;
        }

        if (view instanceof PlayingCardView) {
            // Every card view is checked against one shared FTUE entity; its touch counter is
            // reset, and for a card on the deck's face-up pile the bubble is placed below.
            resIdFtue = R.id.anyCardViewReservedId;
            if (getNavManager().getmFtueHelper().getEntity(resIdFtue) != null) {
                getNavManager().getmFtueHelper().getEntity(resIdFtue).resetTouchCounter();
                if (((PlayingCardView) view).getCard().getCardContainer() == playerBoard.getWorkingDeck().getFaceUpContainer()) {
                    getNavManager().getmFtueHelper().getEntity(resIdFtue).setDirection(FtueEntity.PositionType.BELOW, FtueEntity.PositionType.BELOW);
                }
            }
        }

        // allowWrong forces the result to true, but the FTUE helper's consumeClick still runs,
        // because |= does not short-circuit.
        boolean isConsumed = allowWrong;

        isConsumed |= getNavManager().getmFtueHelper().consumeClick(resIdFtue);


        // A taken click shows its bubble when an entity exists, and the magnet button is re-synced
        // to the board, since the toggle flips itself on click.
        if (isConsumed && getNavManager().getmFtueHelper().getEntity(resIdFtue) != null) {
            animationHelper.showBubbleMessage(view, getNavManager().getmFtueHelper(), resIdFtue);

            if (resIdFtue == R.id.btnMagnet) {
                setMagnetIcon(playerBoard.isMagnetActive());
            }
        }

        // True means the FTUE took the click; callers such as the card touch listener stop there.
        return isConsumed;
    }

    @Override
    public boolean consumeClick(View view, boolean allowWrong) {
        if(view==null) {
            return false;
        }
        return consumeClick(view, view.getId(), allowWrong);
    }

    public void setRoundNumber(int roundNumber) { this.roundNumber = roundNumber; }
    public int getRoundNumber() { return roundNumber; }

    @Override
    public boolean bannerActiveOnce() {
        return true;
    }

    @Override
    protected boolean trackScreenView() { return true; }

    // debug helpers
    public void addMagic() {
        // Debug: adds 10 test magic.
        getNavManager().getMagicHelper().addTestMagic(10);
    }
    public void removeMagic() {
        // Adds the negative of the available amount, so the balance ends at 0, e.g. 7 plus -7.
        getNavManager().getMagicHelper().addTestMagic(-getNavManager().getMagicHelper().getAvailableMagic());
    }
    /**
     * Debug: runs each hint animation at once, to check them on screen.
     */
    public void testAnim() {
        View deck = findViewById(R.id.deckFaceDownReservedId);
        if(deck!=null) {
            animationHelper.shakeHorizontally(deck, null);
        } else {
            animationHelper.showIndicators(GameAnimator.IndicatorTemp.DEFAULT, playerBoard.getWorkingDeck().getFaceDownContainer().getView(), true,false,false);
        }
        animationHelper.wiggleView(panelMagicButton, GameAnimator.IndicatorTemp.DEFAULT);
        animationHelper.flashButton(btnEndGame, R.drawable.btn_table_endgame_flash);
        animationHelper.flashButton(btnMagnet, R.drawable.btn_table_magnet_flash);
    }
    /**
     * Debug: forces a player win of 8 to 7 in every remaining round. Rounds before the third are
     * stored, counted as won and played, and the tourney moves on; the third goes through
     * finishGame. Starting from round 2, this stores round 2 and finishes round 3.
     */
    public void finishTourney() {
        int totalRounds = 3;

        for (int round = getNavManager().getCurrentTourney().getCurrentRound(); round <= totalRounds; round++) {
            game.getPlayerBoard().getBoardTotalScore().basePoints = 8;
            game.getPlayerBoard().getBoardTotalScore().bonusPoints = 0;
            game.getPlayerBoard().getBoardTotalScore().winBonus = 0;
            game.getOpponentBoard().getBoardTotalScore().basePoints = 7;
            game.getOpponentBoard().getBoardTotalScore().bonusPoints = 0;
            game.getOpponentBoard().getBoardTotalScore().winBonus = 0;

            if (round >= totalRounds) {
                finishGame(true);
                break;
            } else {
                storeGameResults();
                getNavManager().getTourneyHelper().setGamesWins(getNavManager().getTourneyHelper().getGamesWins() + 1);
                getNavManager().getTourneyHelper().setGamesPlayed(getNavManager().getTourneyHelper().getGamesPlayed() + 1);
                getNavManager().getCurrentTourney().setupNextRound();
            }
        }
    }
    /**
     * Same as finishTourney, but each round is a 4K win with only a 50 point win bonus, and stars
     * are set for the round.
     */
    public void finishTourney_4K(){

        int totalRounds = 3;

        for(int round = getNavManager().getCurrentTourney().getCurrentRound(); round<=totalRounds; round++) {
            game.getPlayerBoard().getBoardTotalScore().basePoints = 0;
            game.getPlayerBoard().getBoardTotalScore().bonusPoints = 0;
            game.getPlayerBoard().getBoardTotalScore().winBonus = 50;
            game.getOpponentBoard().getBoardTotalScore().basePoints = 0;
            game.getOpponentBoard().getBoardTotalScore().bonusPoints = 0;
            game.getOpponentBoard().getBoardTotalScore().winBonus = 0;

            //set stars
            getNavManager().getCurrentTourney().setStarsForRound(round,true);

            if (round >= totalRounds) {
                finishGame(true);
                break;
            } else {
                storeGameResults();
                getNavManager().getTourneyHelper().setGamesWins(getNavManager().getTourneyHelper().getGamesWins() + 1);
                getNavManager().getTourneyHelper().setGamesPlayed(getNavManager().getTourneyHelper().getGamesPlayed() + 1);
                getNavManager().getCurrentTourney().setupNextRound();
            }
        }
    }

    /**
     * Debug: clears stored results for the current session and starts a new tourney. It then
     * stores four 8 to 7 results, starting another tourney after the second instead of advancing
     * the round, and finishes a final match with wins and games played both set to 4.
     */
    public void finishNUF() {
            GamesDbHelper gamesDbHelper = new GamesDbHelper(getContext());
            User user = new User(getContext());
            String sessionId = user.getSessionId();
            if (gamesDbHelper.getGameResults(sessionId).count() > 0) {
                gamesDbHelper.deleteGameResults(sessionId);
            }

        getNavManager().startNewTourney();


        for(int i = 0; i<5; i++) {
                    game.getPlayerBoard().getBoardTotalScore().basePoints = 8;
                    game.getPlayerBoard().getBoardTotalScore().bonusPoints = 0;
                    game.getPlayerBoard().getBoardTotalScore().winBonus = 0;
                    game.getOpponentBoard().getBoardTotalScore().basePoints = 7;
                    game.getOpponentBoard().getBoardTotalScore().bonusPoints = 0;
                    game.getOpponentBoard().getBoardTotalScore().winBonus = 0;
                    if(i < 4){
                        storeGameResults();
                        if(i == 1){
                            getNavManager().startNewTourney();
                        }else{
                            getNavManager().getCurrentTourney().setupNextRound();
                        }
                    }else{
                        getNavManager().getCurrentTourney().setupFinalMatch();
                        getNavManager().getTourneyHelper().setGamesWins(4);
                        getNavManager().getTourneyHelper().setGamesPlayed(4);
                        finishGame(true);
                    }

        }
    }


    public void finishGame() { finishGame(true); }
    /**
     * Debug results, each finished with the end screen: WIN is 8 to 7, WIN_4K gives only a 50
     * point win bonus, LOSE is 0 to 1 and DRAW is 1 to 1.
     */
    public void finishGame_WIN() {
        game.getPlayerBoard().getBoardTotalScore().basePoints = 8;
        game.getPlayerBoard().getBoardTotalScore().bonusPoints = 0;
        game.getPlayerBoard().getBoardTotalScore().winBonus = 0;
        game.getOpponentBoard().getBoardTotalScore().basePoints = 7;
        game.getOpponentBoard().getBoardTotalScore().bonusPoints = 0;
        game.getOpponentBoard().getBoardTotalScore().winBonus = 0;

        finishGame(true);
    }
    public void finishGame_WIN_4K() {
        game.getPlayerBoard().getBoardTotalScore().basePoints = 0;
        game.getPlayerBoard().getBoardTotalScore().bonusPoints = 0;
        game.getPlayerBoard().getBoardTotalScore().winBonus = 50;
        game.getOpponentBoard().getBoardTotalScore().basePoints = 0;
        game.getOpponentBoard().getBoardTotalScore().bonusPoints = 0;
        game.getOpponentBoard().getBoardTotalScore().winBonus = 0;
        finishGame(true);
    }
    public void finishGame_LOSE() {
        game.getPlayerBoard().getBoardTotalScore().basePoints = 0;
        game.getPlayerBoard().getBoardTotalScore().bonusPoints = 0;
        game.getPlayerBoard().getBoardTotalScore().winBonus = 0;
        game.getOpponentBoard().getBoardTotalScore().basePoints = 1;
        game.getOpponentBoard().getBoardTotalScore().bonusPoints = 0;
        game.getOpponentBoard().getBoardTotalScore().winBonus = 0;
        finishGame(true);
    }
    public void finishGame_DRAW() {
        game.getPlayerBoard().getBoardTotalScore().basePoints = 1;
        game.getPlayerBoard().getBoardTotalScore().bonusPoints = 0;
        game.getPlayerBoard().getBoardTotalScore().winBonus = 0;
        game.getOpponentBoard().getBoardTotalScore().basePoints = 1;
        game.getOpponentBoard().getBoardTotalScore().bonusPoints = 0;
        game.getOpponentBoard().getBoardTotalScore().winBonus = 0;
        finishGame(true);
    }
    /**
     * Debug: builds the Day10 non-payer sale from the install time and shows it as a banner.
     */
    public void showDebugSaleBanner() {
        getNavManager().getSalesHelper().setDebug(true);
        SaleInfo saleInfo = getNavManager().getSalesHelper().getAssetSaleInfo(SalesHelper.NonPayerSale.Day10, StatsHelper.getAppInstallUtcTimeSeconds(getNavManager()));
        onSaleAvailable(saleInfo);
    }
    /**
     * Shows the same Day10 sale as a debug sales modal.
     */
    public void showDebugSale() {
        getNavManager().getSalesHelper().setDebug(true);
        SaleInfo saleInfo = getNavManager().getSalesHelper().getAssetSaleInfo(SalesHelper.NonPayerSale.Day10, StatsHelper.getAppInstallUtcTimeSeconds(getNavManager()));
        SalesFragment dialog = SalesFragment.get(SalesFragment.DisplayType.Debug, saleInfo);
        getNavManager().showModalFragment(dialog);
    }

    /**
     * End-tourney sales modal for the Day10 sale, with the debug flag off; showSale2 does the same
     * for Day16.
     */
    public void showSale1() {
        getNavManager().getSalesHelper().setDebug(false);
        SaleInfo saleInfo = getNavManager().getSalesHelper().getAssetSaleInfo(SalesHelper.NonPayerSale.Day10, StatsHelper.getAppInstallUtcTimeSeconds(getNavManager()));
        SalesFragment dialog = new SalesFragment().setParams(SalesFragment.DisplayType.EndTourney, saleInfo);
        getNavManager().showModalFragment(dialog);
    }
    public void showSale2() {
        getNavManager().getSalesHelper().setDebug(false);
        SaleInfo saleInfo = getNavManager().getSalesHelper().getAssetSaleInfo(SalesHelper.NonPayerSale.Day16, StatsHelper.getAppInstallUtcTimeSeconds(getNavManager()));
        SalesFragment dialog = new SalesFragment().setParams(SalesFragment.DisplayType.EndTourney, saleInfo);
        getNavManager().showModalFragment(dialog);
    }

    public void showChurningOffer() {
        navigationEvent(NavDef.Event.churning_offer);
    }

    public void showBuyIntentionSale() {
        navigationEvent(NavDef.Event.store_sale_buy_intention);
    }

    public Shuffle getShuffle(){ return shuffle; }

    private void AiDebug(){
    }
    public void ShowRandomSaleDebug(){
    }
}
