/*
 * Shows the end-of-game score screen: it counts both players' scores up from zero, decides win,
 * loss or tie, and moves on when the player taps continue. The stage reached (init, countdown,
 * win, lose) is kept as an integer in SharedPreferences, so setupUi, run from onActivityCreated,
 * can resume at that stage after the fragment is rebuilt, and finishView resets it to init. The
 * count-up runs on a CountDownTimer that ends in onCountDownComplete, which goes to showPlayerWin,
 * showPlayerLose or a tie-break spinner in showDraw that then calls one of those two. The continue
 * button's finishView sends results, updates the user's AI level and navigates by win or loss.
 */
package com.solvavex.solitaire.ui.modals;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.ReleaseConfig;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.events.UserDetailsChangedEvent;
import com.solvavex.solitaire.game.PlaySequence;
import com.solvavex.solitaire.game.ai.AiLevel;
import com.solvavex.solitaire.game.events.GameResultEvent;
import com.solvavex.solitaire.helpers.ApiHelper;
import com.solvavex.solitaire.models.GameResult;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.social.facebook.FacebookHelper;
import com.solvavex.solitaire.tourney.avatar.AvatarHelper;
import com.solvavex.solitaire.tourney.avatar.handler.IAvatar;
import com.solvavex.solitaire.ui.anim.AnimationHelperCompat;
import com.solvavex.solitaire.ui.views.SpecialFontTextView;
import com.squareup.otto.Subscribe;

import net.zenvevik.android.utils.ConnectivityUtils;
import net.zenvevik.android.utils.Logger;

public class EndgameFragment extends BasicSharingFragment {

    /**
     * Name of the SharedPreferences file that holds the screen's stage; it outlives the fragment,
     * unlike the instance-state bundle.
     */
    public static final String PREF_ENDGAME = "endgame_prefs";
    public static final String PREF_ENDGAME_STATE = "endgame_state";
    /**
     * Stage values stored under PREF_ENDGAME_STATE; setupUi's switch maps each one to the step
     * that resumes it, and any unknown value restarts the count-up.
     */
    public static final int LOGIC_STATE_INIT = 0;
    public static final int LOGIC_STATE_COUNTDOWN = 1;
    public static final int LOGIC_STATE_WIN = 2;
    public static final int LOGIC_STATE_LOSE = 3;

    /**
     * Default for milis, in milliseconds, used when no saved value is present.
     */
    private static final int COUNTDOWN_TIME = 3000;
    /**
     * Tick interval of the score count-up in milliseconds; each tick adds at most one point to
     * each shown counter.
     */
    private static final int TIME_PER_POINT = 20;
    /**
     * The tie-break spinner spins for 5000 ms and makes 7 full turns before the final angle;
     * DRAW_WIN_RATE is the chance that a tie goes to the player.
     */
    private static final int DRAW_SPIN_TIME = 5000;
    private static final int DRAW_SPINNER_TURNS = 7;
    private static final float DRAW_WIN_RATE = 0.7f;

    private final int defaultEndGameLayoutId = R.layout.fragment_endgame;
    private final int worldTourEndGameLayoutId = R.layout.fragment_endgame_world_tour;

    TextView txtPlayerScore, txtOpScore, txtPlayerPoints, txtOpPoints, txtPlayerBonus,
            txtOpBonus, txtPlayerKing, txtOpKing;
    private TextView txtPlayerName, txtDescription, txtOpName;

    TextView txtPlayerPointsHeader;
    TextView txtOpPointsHeader;
    TextView txtPlayerBonusHeader;
    TextView txtOpBonusHeader;
    TextView txtPlayerKingHeader;
    TextView txtOpKingHeader;

    View goldStarsContainer;

    private SpecialFontTextView txtHeader;

    private ImageView imgSpinner, background, imgPlayer, imgOpponent;
    private Button btnShare, btnContinue;
    private long gameDurationMs;

    /**
     * Always the default layout here; getLayoutId returns this value.
     */
    private int layoutId = defaultEndGameLayoutId;

    private GameResult playerResult;
    private GameResult opponentResult;

    private Integer currentRound;
    /**
     * Remaining milliseconds of the continue countdown; written back on every tick and saved in
     * onSaveInstanceState.
     */
    private long milis = COUNTDOWN_TIME;
    private CountDownTimer countDownTimer;
    private GameResultEvent gameResultEvent;
    /**
     * statsPosted keeps the result event from being posted twice when a win or loss screen is
     * shown again after the fragment is rebuilt.
     */
    private Boolean tourneyWin, statsPosted = false;

    /**
     * playerWin is set by showPlayerWin and showPlayerLose and drives both the result request and
     * the navigation in finishView; playerDraw marks a tied score even after the spinner has
     * picked a side.
     */
    private boolean playerWin, playerDraw;
    /**
     * Copies the results of both players and the game time out of the event; it must run before
     * setupUi, which reads playerResult and opponentResult right away.
     */
    public void setEvent(GameResultEvent event) {
        this.gameResultEvent = event;
        this.playerResult = event.getPlayerResult();
        this.opponentResult = event.getOpponentResult();
        this.gameDurationMs = event.getTime();
    }

    @Override
    protected int getLayoutId() {
        return this.layoutId;
    }

    @Override
    protected void setParams(Bundle params) {
        super.setParams(params);
        if(params.containsKey("is_win")) {
            this.playerWin = params.getBoolean("is_win");
        }
        if(params.containsKey("milis")) {
            this.milis = params.getLong("milis", COUNTDOWN_TIME);
        }
        if(params.containsKey("stats_post")) {
            this.statsPosted = params.getBoolean("stats_post", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            outState.putBoolean("is_win", playerWin);
            outState.putLong("milis", milis);
            outState.putBoolean("stats_post", statsPosted);
        }
    }

    /**
     * Binds the views, hides the share and continue buttons and the world-tour containers, then
     * resumes from the stored stage. For any stage past init the final numbers are written first,
     * so a rebuilt win or lose screen shows full scores without counting up again; at init the
     * count-up starts from zero.
     */
    private void setupUi() {
        background = findViewById(R.id.background, ImageView.class);
        background.setBackgroundResource(R.drawable.score_blank_bg);

        txtHeader = findViewById(R.id.txtHeader, SpecialFontTextView.class);
        txtDescription = findViewById(R.id.txtDescription, TextView.class);
        txtPlayerScore = (TextView) findViewById(R.id.txtPlayerScore);
        txtOpScore = (TextView) findViewById(R.id.txtOpScore);
        txtPlayerPointsHeader = (TextView) findViewById(R.id.txtPlayerPointsHeader);
        txtPlayerPoints = (TextView) findViewById(R.id.txtPlayerPoints);
        txtOpPointsHeader = (TextView) findViewById(R.id.txtOpPointsHeader);
        txtOpPoints = (TextView) findViewById(R.id.txtOpPoints);
        txtPlayerBonusHeader = (TextView) findViewById(R.id.txtPlayerBonusHeader);
        txtPlayerBonus = (TextView) findViewById(R.id.txtPlayerBonus);
        txtOpBonusHeader = (TextView) findViewById(R.id.txtOpBonusHeader);
        txtOpBonus = (TextView) findViewById(R.id.txtOpBonus);
        txtPlayerKingHeader = (TextView) findViewById(R.id.txtPlayerKingHeader);
        txtPlayerKing = (TextView) findViewById(R.id.txtPlayerKing);
        txtOpKingHeader = (TextView) findViewById(R.id.txtOpKingHeader);
        txtOpKing = (TextView) findViewById(R.id.txtOpKing);

        txtPlayerName = findViewById(R.id.txtPlayerName, TextView.class);
        txtOpName = findViewById(R.id.txtOpName, TextView.class);

        imgSpinner = findViewById(R.id.imgSpinner, ImageView.class);
        imgPlayer = findViewById(R.id.imgPlayer, ImageView.class);
        imgOpponent = findViewById(R.id.imgOpponent, ImageView.class);

        btnShare = findViewById(R.id.btnShare, Button.class);
        // Both buttons stay hidden until showPlayerWin or showPlayerLose reveals them, so the
        // player can't continue before the result is decided.
        btnShare.setVisibility(View.INVISIBLE);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToFacebook();
            }
        });

        btnContinue = findViewById(R.id.btnContinue, Button.class);
        btnContinue.setVisibility(View.INVISIBLE);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishView();
            }
        });

        // Sets avatars, names and the share button's look before any result is shown.
        handleFacebookLoginState();
        imgSpinner.setVisibility(View.GONE);
        findViewById(R.id.wtHeaderContainer).setVisibility(View.GONE);
        findViewById(R.id.wtStarsContainer).setVisibility(View.GONE);

        if(getLogicState() > LOGIC_STATE_INIT) {
            setFinalScores();
        }

        switch (getLogicState()) {
            case LOGIC_STATE_INIT:
                setupCountDown();
                break;
            case LOGIC_STATE_COUNTDOWN:
                onCountDownComplete();
                break;
            case LOGIC_STATE_WIN:
                showPlayerWin();
                break;
            case LOGIC_STATE_LOSE:
                showPlayerLose();
                break;
            default:
                setupCountDown();
                break;
        }

    }

    /**
     * Runs when continue is tapped. The results request goes out only when the user is connected
     * to Facebook and the network is reachable. An exception thrown during AI estimation is
     * logged, not thrown, so navigation still happens.
     */
    public void finishView() {
        if(getNavManager().getUser_2().isFacebookConnected() && ConnectivityUtils.hasNetworkConnection(getNavManager())) {
            ApiHelper.makeResultsRequest(getActivity(), getNavManager().getUser_2(), playerResult,
                    opponentResult, playerWin, getNavManager().getCurrentTourney(), gameDurationMs / 1000,
                    getNavManager().getMagicHelper().getAvailableMagic());
        }

        boolean estimateComplete = false;
        try {
            // Initial AI estimation runs only for a win or a tie, and only when the feature flag
            // is on.
            if (Config.enabled(FeatureDef.FT_AI_INITIAL_ESTIMATION) && (playerWin || playerDraw)) {
                estimateComplete = handleAiDetection(getNavManager().getUser_2());

            }
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }

        // When the tourney is an AI sequence without a fixed shuffle, the level is set straight to
        // 17 and the estimate counts as done, overriding any result of handleAiDetection.
        if (Config.enabled(FeatureDef.FT_AI_INITIAL_ESTIMATION) &&
                !getNavManager().getShuffleHelper().hasFixedShuffle() && getNavManager().getCurrentTourney().isAiSequence() ) {
            getNavManager().getUser_2().setLevel(17);
            GoogleAnalyticsHandler.trackAiEstimate(0, gameResultEvent.getAiLevel(), gameResultEvent.getShuffle(), false, (int) (gameDurationMs / 1000));
            estimateComplete = true;
        }

        // With no completed estimate, the level is changed by the step AiLevel.update gives for a
        // win or a loss.
        if(!estimateComplete) {
            getNavManager().getUser_2().updateLevel(AiLevel.update(playerWin));
        }

        // A win in round 3 counts as a tourney win.
        tourneyWin = (playerWin && currentRound == 3);

        // Resets the stored stage so the next end-of-game screen starts with the count-up and not
        // the previous result.
        setLogicState(LOGIC_STATE_INIT);
        handleNavigation();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the running timer so its ticks do not touch views after the fragment has detached.
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onClose() {
        super.onClose();
    }

    /**
     * Zeroes all counters, then counts them up on a timer. The timer length is twice the time the
     * larger total needs at one point per tick: with totals 50 and 30, loopTime is 50 × 40 = 2000
     * ms, while both totals reach their targets after about 50 ticks (about 1000 ms), so the tick
     * handler usually ends the count before onFinish.
     */
    private void setupCountDown() {
        txtDescription.setText(R.string.endgame_label_calculating);
        txtPlayerScore.setText("0");
        txtOpScore.setText("0");
        txtPlayerPoints.setText("0");
        txtOpPoints.setText("0");
        txtPlayerBonus.setText("0");
        txtOpBonus.setText("0");
        txtPlayerKing.setText("0");
        txtOpKing.setText("0");

        int maxScore = Math.max(playerResult.getTotalPoints(), opponentResult.getTotalPoints());
        int loopTime = maxScore * (TIME_PER_POINT * 2);

        countDownTimer = new CountDownTimer(loopTime, TIME_PER_POINT) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick raises both shown totals by one, capped at the real totals, and reads
                // the current numbers back from the TextViews.
                try {
                    txtPlayerScore.setText(
                            "" + Math.min(Integer.valueOf(txtPlayerScore.getText().toString()) + 1, playerResult.getTotalPoints()));
                    txtOpScore.setText(
                            "" + Math.min(Integer.valueOf(txtOpScore.getText().toString()) + 1, opponentResult.getTotalPoints()));

                    // The player's breakdown fills in order: base points first, then the first
                    // bonus, then the win bonus, one step per tick.
                    if(Integer.valueOf(txtPlayerPoints.getText().toString()) <
                            playerResult.getPoints()) {
                        txtPlayerPoints.setText(String.valueOf(Integer.valueOf(txtPlayerPoints.getText().toString()) + 1));
                    } else if(Integer.valueOf(txtPlayerBonus.getText().toString()) <
                            playerResult.getFirstBonus()) {
                        txtPlayerBonus.setText(String.valueOf(Integer.valueOf(txtPlayerBonus.getText().toString()) + 1));
                    } else if(Integer.valueOf(txtPlayerKing.getText().toString()) <
                            playerResult.getWinBonus()) {
                        txtPlayerKing.setText(String.valueOf(Integer.valueOf(txtPlayerKing.getText().toString()) + 1));
                    }

                    // The opponent's breakdown fills in the same order as the player's.
                    if(Integer.valueOf(txtOpPoints.getText().toString()) <
                            opponentResult.getPoints()) {
                        txtOpPoints.setText(String.valueOf(Integer.valueOf(txtOpPoints.getText().toString()) + 1));
                    } else if(Integer.valueOf(txtOpBonus.getText().toString()) <
                            opponentResult.getFirstBonus()) {
                        txtOpBonus.setText(String.valueOf(Integer.valueOf(txtOpBonus.getText().toString()) + 1));
                    } else if(Integer.valueOf(txtOpKing.getText().toString()) <
                            opponentResult.getWinBonus()) {
                        txtOpKing.setText(String.valueOf(Integer.valueOf(txtOpKing.getText().toString()) + 1));
                    }

                    // Once both totals are reached, the timer is cancelled and the stage moves to
                    // countdown before onCountDownComplete, so neither a later tick nor onFinish
                    // can run the result step again.
                    if(getLogicState() != LOGIC_STATE_COUNTDOWN &&
                            Integer.valueOf(txtPlayerScore.getText().toString()) >=
                            playerResult.getTotalPoints() &&
                            Integer.valueOf(txtOpScore.getText().toString()) >=
                            opponentResult.getTotalPoints()) {
                        cancel();
                        setLogicState(LOGIC_STATE_COUNTDOWN);
                        onCountDownComplete();
                    }
                } catch (NumberFormatException nfe) {
                    setFinalScores();
                }
            }
            @Override
            public void onFinish() {
                // Runs the result step only if the tick handler has not done so already.
                if(getLogicState() != LOGIC_STATE_COUNTDOWN) {
                    setLogicState(LOGIC_STATE_COUNTDOWN);
                    onCountDownComplete();
                }
            }
        };
        countDownTimer.start();
    }

    private void setFinalScores() {
        txtPlayerScore.setText(String.valueOf(playerResult.getTotalPoints()));
        txtPlayerPoints.setText(String.valueOf(playerResult.getPoints()));
        txtPlayerBonus.setText(String.valueOf(playerResult.getFirstBonus()));
        txtPlayerKing.setText(String.valueOf(playerResult.getWinBonus()));
        txtOpScore.setText(String.valueOf(opponentResult.getTotalPoints()));
        txtOpPoints.setText(String.valueOf(opponentResult.getPoints()));
        txtOpBonus.setText(String.valueOf(opponentResult.getFirstBonus()));
        txtOpKing.setText(String.valueOf(opponentResult.getWinBonus()));
    }

    /**
     * Writes the final numbers, then compares the totals; a higher total wins, a lower one loses,
     * and equal totals go to the tie-break spinner, which plays no sound here because showDraw's
     * listener plays it.
     */
    private void onCountDownComplete() {
        setFinalScores();
        if(playerResult.getTotalPoints() > opponentResult.getTotalPoints()) {
            showPlayerWin();
            playSound("game_win_mono");
        } else if(playerResult.getTotalPoints() < opponentResult.getTotalPoints()) {
            showPlayerLose();
            playSound("game_lost_mono");
        } else {
            playerDraw = true;
            showDraw();
        }

    }

    /**
     * Stores the win stage first, so a rebuilt fragment comes back straight to this screen. The
     * status is WON4K when the win bonus is above zero, else WON; it is set on the event before
     * posting and is passed to achievements.
     */
    private void showPlayerWin() {
        setLogicState(LOGIC_STATE_WIN);
        setCanRotate(true);
        playerWin = true;
        // Reads the round from the current tourney; this local is used only for the achievements
        // call.
        int currentRound = getNavManager().getCurrentTourney().getCurrentRound();

        GameResultEvent.GameStatus gameStatus = GameResultEvent.GameStatus.WON;
        if (playerResult.getWinBonus() > 0){
            gameStatus = GameResultEvent.GameStatus.WON4K;
        }

        try {
            gameResultEvent.setGameStatus(gameStatus);
            // The event is posted and the games-won count raised once per result; statsPosted is
            // saved with the instance state, so a rebuild does not count the win again.
            if (!statsPosted) {
                GlobalEventBus.get().post(gameResultEvent);
                statsPosted = true;

                //Update games wins
                getNavManager().getTourneyHelper().setGamesWins(getNavManager().getTourneyHelper().getGamesWins() + 1);
            }
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }

        txtHeader.setText(R.string.endgame_header_won);
        txtDescription.setText(R.string.endgame_label_won);

        background.setBackgroundResource(R.drawable.score_win_bg);
        imgOpponent.setColorFilter(Color.parseColor("#CCFFFFFF"));
        imgSpinner.setVisibility(View.GONE);
        btnShare.setVisibility(View.VISIBLE);
        btnContinue.setVisibility(View.VISIBLE);
        // Achievements are reported only in the Play release and only when signed in.
        if(ReleaseConfig.isPlay() && getNavManager().isSignedIn()) {
            getNavManager().getAchievementHelper().onGameFinished(gameStatus, currentRound, getActivity());
        }
    }

    /**
     * Stores the lose stage, posts the LOST result once in the same way as showPlayerWin, then
     * switches the text to the lose colours and dims the player's avatar.
     */
    private void showPlayerLose() {
        setLogicState(LOGIC_STATE_LOSE);
        setCanRotate(true);
        playerWin = false;

        try {
            gameResultEvent.setGameStatus(GameResultEvent.GameStatus.LOST);
            if (!statsPosted) {
                GlobalEventBus.get().post(gameResultEvent);
                statsPosted = true;
            }
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }

        background.setBackgroundResource(R.drawable.score_lose_bg);
        int strokeColor = ContextCompat.getColor(getContext(), R.color.dialog_dark_blue_text_outline);
        int txtColor = ContextCompat.getColor(getContext(), R.color.dialog_dark_blue_text_color);
        txtHeader.setStrokeColor(strokeColor);
        txtDescription.setTextColor(txtColor);
        txtPlayerName.setTextColor(txtColor);
        txtPlayerScore.setTextColor(txtColor);
        txtPlayerPointsHeader.setTextColor(txtColor);
        txtPlayerPoints.setTextColor(txtColor);
        txtPlayerBonusHeader.setTextColor(txtColor);
        txtPlayerBonus.setTextColor(txtColor);
        txtPlayerKingHeader.setTextColor(txtColor);
        txtPlayerKing.setTextColor(txtColor);

        txtOpName.setTextColor(txtColor);
        txtOpScore.setTextColor(txtColor);
        txtOpPointsHeader.setTextColor(txtColor);
        txtOpPoints.setTextColor(txtColor);
        txtOpBonusHeader.setTextColor(txtColor);
        txtOpBonus.setTextColor(txtColor);
        txtOpKingHeader.setTextColor(txtColor);
        txtOpKing.setTextColor(txtColor);

        txtHeader.setText(R.string.endgame_header_lost);
        txtDescription.setText(R.string.endgame_label_lost);
        imgPlayer.setColorFilter(Color.parseColor("#CCFFFFFF"));
        imgSpinner.setVisibility(View.GONE);
        btnShare.setVisibility(View.VISIBLE);
        btnContinue.setVisibility(View.VISIBLE);
    }

    /**
     * Breaks a tie with a spinner. A random draw below 0.7 picks the player; the angle is a random
     * value in [0, 180), moved by 180 for the player, plus 7 full turns. For a random value of 90
     * and a player pick: 90 + 180 + 2520 = 2790 degrees, which stops in the player's half.
     */
    private void showDraw() {
        txtHeader.setText(R.string.endgame_header_draw);
        txtDescription.setText(R.string.endgame_label_draw);
        GoogleAnalyticsHandler.trackGame(gameResultEvent, true);

        // This local only picks the side; the playerWin field is set later by showPlayerWin or
        // showPlayerLose.
        boolean playerWin = Math.random() < DRAW_WIN_RATE;
        int direction = (int)(Math.random() * 180f);
        if(playerWin) {
            direction += 180;
        }
        direction += 360 * DRAW_SPINNER_TURNS;

        // Rotates around the centre of the spinner image, with 0.5 as a fraction of its own width
        // and height.
        RotateAnimation rAnim = new RotateAnimation(0f, direction,
                Animation.RESTART, 0.5f, Animation.RESTART, 0.5f);
        rAnim.setDuration(DRAW_SPIN_TIME);
        // The decelerating interpolator slows the spin toward its final angle.
        rAnim.setInterpolator(new DecelerateInterpolator());
        rAnim.setAnimationListener(new AnimationHelperCompat.AnimationCompleteListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if(playerWin) {
                    showPlayerWin();
                    playSound("game_win_mono");
                } else {
                    showPlayerLose();
                    playSound("game_lost_mono");
                }
            }
        });

        imgSpinner.setVisibility(View.VISIBLE);
        imgSpinner.startAnimation(rAnim);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setCanRotate(false);
        getNavManager().clearTouchInterceptListeners();
        getNavManager().setDisableTouchEvents(false);
        this.setEvent(getNavManager().getGameResult());
        if(getNavManager().getCurrentTourney() != null) {
            currentRound = getNavManager().getCurrentTourney().getCurrentRound();
        }
        setupUi();
    }

    private void setupContinueTimer() {
        txtDescription.setText(getResources().getString(R.string.endgame_label_countdown, milis / 1000));
        countDownTimer = new CountDownTimer(milis, 100) {
            @Override
            public void onTick(long l) {
                if(!isAdded()) {
                    return;
                }
                txtDescription.setText(getResources().getString(R.string.endgame_label_countdown, ((int) l / 1000)));
                milis = l;
            }
            public void onFinish() {
            }
        };
        countDownTimer.start();
    }

    /**
     * Sends a win or lose navigation event, chosen only by playerWin; a tie has already been
     * turned into one of the two by the spinner.
     */
    private void handleNavigation() {
        if(getNavManager() == null) return;

        if (playerWin) {
            navigationEvent(NavDef.Event.win);
        } else {
            navigationEvent(NavDef.Event.lose);
        }
    }

    @Override
    public boolean onBackPressed() {
        //Override so it cannot be exited with the back button.
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    /**
     * With a Facebook connection it loads both players' large avatars and names and shows the
     * share button; without one it uses the stock avatars and labels and shows the connect button.
     * It runs again on resume and after Facebook user changes, so the screen follows a login made
     * from the share button.
     */
    private void handleFacebookLoginState() {
        if(getNavManager() == null) return;

        if(getNavManager().getUser_2().isFacebookConnected()) {
            btnShare.setBackgroundResource(R.drawable.blue_btn_fbshare);
            AvatarHelper.getHandler(playerResult.getPlayer(), getNavManager(), IAvatar.ProfileSize.large).load(imgPlayer, null);
            AvatarHelper.getHandler(opponentResult.getPlayer(), getNavManager(), IAvatar.ProfileSize.large).load(imgOpponent, null);
            txtPlayerName.setText(playerResult.getPlayer().getName());
            txtOpName.setText(opponentResult.getPlayer().getName());
        } else {
            btnShare.setBackgroundResource(R.drawable.blue_btn_fbconnect);
            imgPlayer.setImageResource(R.drawable.avatar_player_large);
            imgOpponent.setImageResource(R.drawable.avatar_opponent_large);
            txtPlayerName.setText("You");
            txtOpName.setText("Opponent");
        }
    }

    @Override
    protected void trackEvent(EventDefinitions.ActionShare action, EventDefinitions.LabelShare label) {
        try{

            //Analytics
            AnalyticsHelper.logEvent("share",
                    AnalyticsHelper.getSharingParams(currentRound, playerWin, label.name()), false);

            //GoogleAnalytics
            GoogleAnalyticsHandler.trackShareEndGame(currentRound, action, label);

        } catch (Exception e){
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        handleFacebookLoginState();
    }

    @Subscribe
    public void onUserDetailsChanged(UserDetailsChangedEvent event) {
        // Reacts only to user changes sent by the Facebook helper.
        if(!(event.sender instanceof FacebookHelper)) return;
        handleFacebookLoginState();
    }

    @Override
    public String getScreenName() {
        return "Endgame";
    }

    @Override
    protected int getLogicState() {
        return getContext().getSharedPreferences(PREF_ENDGAME, Context.MODE_PRIVATE)
                .getInt(PREF_ENDGAME_STATE, LOGIC_STATE_INIT);
    }

    @Override
    protected void setLogicState(int logicState) {
        super.setLogicState(logicState);
        getContext().getSharedPreferences(PREF_ENDGAME, Context.MODE_PRIVATE).edit().putInt(PREF_ENDGAME_STATE, logicState).apply();
    }

    /**
     * Feeds this game into the user's AI estimate sequence while it is unfinished. The level is
     * estimated from game time, number of cards sent to foundations and time of the last one,
     * adjusted by the user's current level, and then recorded by the sequence. Returns true only
     * when this game finishes the sequence.
     */
    private boolean handleAiDetection(User opponent) {
        float lastFoundationCardTime = gameResultEvent.getLastFoundationTime();
        int foundationCards = gameResultEvent.getSentToFoundation();
        boolean estimateComplete = false;
        if (!getNavManager().getUser_2().getAiSequence().isFinished()) {
            // Index of this estimate counting from one; at index 3 the sequence's last estimate is
            // tracked instead of the returned level.
            int estimateIndex = getNavManager().getUser_2().getAiSequence().getCurrentEstimateIndex() + 1;
            int aiLevelOffset = getNavManager().getUser_2().getLevel();
            PlaySequence playSequence = gameResultEvent.getPlaySequence();
            if (playSequence != null && playSequence.getResult() != null){
                Logger.d("gameDuration " + gameDurationMs + " lastCardDuration " + lastFoundationCardTime + " foundationCards " + foundationCards);
                int estimatedLevel = gameResultEvent.getPlaySequence().getResult().getEstimatedAiLevel(gameDurationMs,
                        foundationCards, lastFoundationCardTime);

                Logger.d("estimated initial ai level " + estimatedLevel);

                estimatedLevel = AiLevel.estimated(aiLevelOffset, estimatedLevel);

                int finalLevel = getNavManager().getUser_2().getAiSequence().onAiEstimate(estimatedLevel);
                Logger.d("saved estimated ai level " + finalLevel);

                GoogleAnalyticsHandler.trackAiEstimate((estimateIndex), estimateIndex == 3 ?
                        getNavManager().getUser_2().getAiSequence().getLastEstimate() : finalLevel,
                        gameResultEvent.getShuffle(), true, (int)(gameDurationMs / 1000));

                // When the sequence has just finished, the level is clamped to [17, 50]: 60
                // becomes 50, 10 becomes 17. A positive fixed final estimate replaces it,
                // otherwise the modifier is added, so 30 with modifier 2 gives level 32.
                if(getNavManager().getUser_2().getAiSequence().isFinished()) {
                    finalLevel = Math.min(finalLevel, 50); //upper limit for initial estimate
                    finalLevel = Math.max(17, finalLevel); // lower limit for initial estimate

                    if (AiLevel.FIXED_FINAL_ESTIMATE.get() > 0) {
                        opponent.setLevel(AiLevel.FIXED_FINAL_ESTIMATE.get());
                    } else {
                        opponent.setLevel(finalLevel + AiLevel.MODIFIER_FINAL_ESTIMATE.get());
                    }
                    GoogleAnalyticsHandler.trackAiEstimateSuccess(finalLevel,
                            getNavManager().getUser_2().getAiSequence().savedLevel(), (int)(gameDurationMs / 1000));
                    GoogleAnalyticsHandler.trackSwrveAttribute(AiLevel.FIXED_FINAL_ESTIMATE.name(),
                            String.valueOf(AiLevel.FIXED_FINAL_ESTIMATE.get()));
                    GoogleAnalyticsHandler.trackSwrveAttribute(AiLevel.MODIFIER_FINAL_ESTIMATE.name(),
                            String.valueOf(AiLevel.MODIFIER_FINAL_ESTIMATE.get()));
                    estimateComplete = true;
                }
            }
        }
        return estimateComplete;
    }

    @Override
    protected String getSharingMessage(String platform) {
        return null;
    }

    /**
     * Posts a share to Facebook; the Amazon build uses its own caption and a link with the package
     * name appended, and the share is logged after the post call.
     */
    private void shareToFacebook() {
        String title = getString(R.string.share_caption);
        String link = getString(R.string.share_link_universal);

        if(ReleaseConfig.isAmazon()) {
            title = getString(R.string.share_caption_amazon);
            link = getString(R.string.share_link_amazon) + getNavManager().getPackageName();
        }

        FacebookHelper.doPostToFacebook(getNavManager(), getString(R.string.app_name), title, getString(R.string.share_description), link, null);

        trackEvent(EventDefinitions.ActionShare.click, EventDefinitions.LabelShare.fb);
        trackShareIntention();
    }
}
