/*
 * Shows a weekly leaderboard in a modal. When the activity is created, the cached leaderboard is
 * read. loadPlayers then polls every 250 ms while a stats or leaderboard API call is pending,
 * requests the leaderboard, fetches the stats and only then renders. The State field and the
 * renderingPlayers flag are shared across these asynchronous callbacks: LOADING blocks a second
 * request, and the flag together with the list's visibility decides whether a new response is
 * drawn. renderPlayers may raise the player's score from server stats or local wins and shift
 * ranks before drawing, and with position_update set, a rank gained since the cached leaderboard
 * is shown as a row-swap animation.
 */
package com.solvavex.solitaire.ui.modals;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.Utils;
import com.solvavex.async.IOnFinish;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.LocalizedStringDimension;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.events.UserDetailsChangedEvent;
import com.solvavex.solitaire.events.UserDetailsPending;
import com.solvavex.solitaire.helpers.ApiHelper;
import com.solvavex.solitaire.leaderboard.LeaderboardApiHelper;
import com.solvavex.solitaire.leaderboard.adapter.LeaderboardListAdapter;
import com.solvavex.solitaire.leaderboard.model.LeaderboardPlayer;
import com.solvavex.solitaire.leaderboard.model.LeaderboardResponse;
import com.solvavex.solitaire.leaderboard.view.LeaderboardListView;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.statistics.StatsApiHelper;
import com.solvavex.solitaire.tourney.stats.GameResults;
import com.solvavex.solitaire.tourney.stats.GamesDbHelper;
import com.solvavex.solitaire.tourney.stats.StatsHandler;
import com.solvavex.solitaire.ui.anim.AnimationUtils;
import com.solvavex.solitaire.ui.anim.ViewAnimator;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.Logger;

public class LeaderboardApiFragment extends AnalyticsFragment {

    ViewGroup mListHeader;
    LeaderboardListView mListView;
    LinearLayout mMessageContainer;
    RelativeLayout mModalContainer;
    private TextView txtTimeReduced;
    private TextView txtDays;
    private TextView txtHours;
    private TextView txtMinutes;
    private TextView txtMagic;
    private View totalTimeRemainingContainer;
    private ProgressBar progressBar;
    User user;
    private LeaderboardListAdapter mAdapter;
    /**
     * Handed to the list as its swap callback; it only logs.
     */
    private Runnable onPlayersSwapped = new Runnable() {
        @Override
        public void run() {
            Logger.d("on items swapped ");
        }
    };
    /**
     * Ends the rendering phase started in renderPlayers; it runs when the swap animation finishes,
     * or right after the swap is undone when the list has no child views.
     */
    private Runnable runnableSwapComplete = new Runnable() {
        @Override
        public void run() {
            setRenderingPlayers(false);
        }
    };

    /**
     * True from the point renderPlayers starts changing players until the plain render finishes or
     * the swap completes; while it holds, loadPlayers does not render a new response.
     */
    private boolean renderingPlayers;
    /**
     * Leaderboard read from the local cache in onActivityCreated and marked as mobile cache;
     * checkPositionUpdate compares the fresh response against it to detect a rank gain.
     */
    private LeaderboardResponse mLastCachedResponse;
    ;
    private boolean fromCache;

    /**
     * Enables the rank-gain swap animation; it is set from the "position_update" argument and
     * stays false when that argument is absent.
     */
    private boolean positionUpdate = false;

    /**
     * Builds the arguments that setParams reads back under the same "position_update" key.
     */
    public static Bundle getArgs(boolean positionUpdate) {
        Bundle args = new Bundle();
        args.putBoolean("position_update", positionUpdate);
        return args;
    }

    @Override
    protected void setParams(Bundle args) {
        super.setParams(args);
        // The key check keeps the false default when the bundle lacks the flag.
        if (args.containsKey("position_update")) {
            positionUpdate = args.getBoolean("position_update");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the flag under the same key that setParams reads.
        outState.putBoolean("position_update", positionUpdate);
    }

    /**
     * Label for the weekly reward line, resolved through the nav manager in setWeekTime.
     */
    private LocalizedStringDimension TEXT_WEEKLY_REWARD = new LocalizedStringDimension(DimensionDef.DimensionId.text_ldb_weekly_reward);

    /**
     * IDLE at start and after a handled response, WAITING while polling for pending API calls,
     * LOADING while the leaderboard and stats requests run, NOT_AVAILABLE when rendering fails,
     * and STOPPED when there is no nav manager or the fragment is detached. Of these, only LOADING
     * stops loadPlayers from starting again.
     */
    private enum State {
        IDLE, WAITING, LOADING, NOT_AVAILABLE, STOPPED;
    }

    State mState = State.IDLE;

    public State getState() {
        return mState;
    }

    private void setRenderingPlayers(boolean renderingPlayers) {
        this.renderingPlayers = renderingPlayers;
    }

    private boolean isRenderingPlayers() {
        return renderingPlayers;
    }

    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the fragment; the Waiting polls are posted and cancelled through it.
     */
    Handler mHandler = new Handler() {};

    /**
     * Logs only real transitions, but assigns the state in every case.
     */
    public void setState(State state) {
        if (state != mState) {
            Logger.d("changed from " + mState + " to " + state);
        }
        this.mState = state;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_ldb_api;
    }

    @Override
    public String getScreenName() {
        return "Leaderboard ";
    }

    public boolean isConnectedToFacebook() {
        return user != null && user.isFacebookConnected();
    }

    /**
     * Reacts only to events sent by StatsHandler. When stats have synced during the WAITING phase,
     * the queued poll is dropped. In every case a fresh load then starts, with a new wait budget
     * taken from whether MobileStats is pending; if a request is already LOADING, loadPlayers
     * returns at once.
     */
    @Subscribe
    public void onUserDetailsPending(UserDetailsChangedEvent event) {
        if (event.sender instanceof StatsHandler) {
            Logger.d("userDetails statsSync " + event.isStatsSync() + " state " + getState());

            if (event.isStatsSync()) {
                if (getState() == State.WAITING) {
                    mHandler.removeCallbacks(runnableWaiting);
                }
            }
            tryLoadPlayers(false);
        }
    }

    /**
     * While user details are still pending, the loading message with its spinner replaces the
     * list.
     */
    @Subscribe
    public void onUserDetailsPending(UserDetailsPending event) {
        if (!event.isFinished()) {
            showMessage(R.string.com_facebook_loading, true);
        }
    }

    /**
     * The message container and the list with its header are shown exclusively: true shows the
     * message and hides both of the others, false does the reverse. The guard skips the change
     * when the fragment has no activity or is not added.
     */
    protected void showMessage(boolean show) {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        mMessageContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        mListView.setVisibility(show ? View.GONE : View.VISIBLE);
        mHeader.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Unlike listVisible, this ignores the fragment's attach state; loadPlayers uses it to skip
     * rendering when a list is already on screen.
     */
    protected boolean playersVisible() {
        return mListView != null && mListView.getVisibility() == View.VISIBLE;

    }

    /**
     * Sets the text and, when showProgress is true, shows the loading image and starts its
     * animation drawable. Otherwise the image is left INVISIBLE, so the layout keeps its space.
     * Finally the list and header are hidden behind the message.
     */
    protected void showMessage(int messageId, boolean showProgress) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        ((TextView) mMessageContainer.findViewById(R.id.txtMessage)).setText(messageId);
        mMessageContainer.findViewById(R.id.imgLoading).setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
        if (showProgress) {
            AnimationUtils.startAnimationDrawable(mMessageContainer.findViewById(R.id.imgLoading));
            mMessageContainer.findViewById(R.id.imgLoading).setVisibility(View.VISIBLE);
        } else {
            mMessageContainer.findViewById(R.id.imgLoading).setVisibility(View.INVISIBLE);
        }
        showMessage(true);
    }

    protected void hideMessage() {
        showMessage(false);
    }

    /**
     * Binds the views used later. The list starts INVISIBLE, so listVisible and playersVisible
     * stay false until a render hides the message.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mModalContainer = findViewById(R.id.modalContainer, RelativeLayout.class);
        mMessageContainer = findViewById(R.id.messageContainer, LinearLayout.class);
        mHeader = findViewById(R.id.header);
        txtTimeReduced = findViewById(R.id.txtTimeReduced, TextView.class);
        totalTimeRemainingContainer = findViewById(R.id.totalTimeRemainingContainer);
        txtDays = findViewById(R.id.txtDays, TextView.class);
        txtHours = findViewById(R.id.txtHours, TextView.class);
        txtMinutes = findViewById(R.id.txtMinutes, TextView.class);
        txtMagic = findViewById(R.id.txtWeeklyReward, TextView.class);
        mListView = findViewById(R.id.list, LeaderboardListView.class);
        if (mListView instanceof LeaderboardListView) {
            // The animator draws on the fragment's animation overlay and drives startSwapAnimation
            // in checkPositionUpdate.
            mListView.setAnimator(new ViewAnimator(getAnimationOverlay()));
            mListView.setOnItemsSwapped(onPlayersSwapped);
        }
        mListHeader = (ViewGroup) findViewById(R.id.listHeader);
        mListView.setVisibility(View.INVISIBLE);
        progressBar = findViewById(R.id.progressBar, ProgressBar.class);
        // Both buttons close the modal through onBackPressed.
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Relies on the views bound in onViewCreated, which Android calls before this. It registers on
     * the event bus (undone in onDetach), builds the User whose session and Facebook ids key both
     * the cache and the requests, and loads the cached leaderboard as the baseline for the rank
     * comparison.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d("onActivityCreated isConnectedToFacebook() " + isConnectedToFacebook());
        GlobalEventBus.get().register(this);
        user = new User(getActivity());
        user.setDefaultName(getString(R.string.player_name_anonymous));
        // The small Facebook button stays hidden; onResume hides it again.
        findViewById(R.id.btnFbConnectSmall).setVisibility(View.GONE);
        findViewById(R.id.btnFbConnectSmall).setOnClickListener(btnFacebookListener);
        mAdapter = new LeaderboardListAdapter(getActivity());
        mLastCachedResponse = LeaderboardApiHelper.get(ApiHelper.getLeaderboardCache(getActivity(), user.getSessionId(), user.getFacebookId()));
        if (mLastCachedResponse != null) {
            mLastCachedResponse.setMobileCache(true);
        }
        // A pending weekly reset is shown before players load; the result is only logged.
        Logger.d("pending Reset " + checkPendingReset());
        // Reads from the cache first only when the week has not expired and position updates are
        // off; otherwise the loading message is shown first. For example, an expired week gives
        // false.
        tryLoadPlayers(includeOldRank() || positionUpdate ? false : true);
    }

    /**
     * Returns true only after it has started the swap. That requires position updates on, data in
     * both responses, the player present in both with a strictly smaller rank number now, the
     * player's and the opponent's indices inside the new array, and both scores above those stored
     * for the last animation. For example, with stored player wins of 7, a current score of 7
     * returns false, while a score of 8 plays the swap and stores 8.
     */
    protected boolean checkPositionUpdate(ViewGroup listHeader, LeaderboardResponse oldResponse, LeaderboardResponse newResponse, int opponentIndex) {
        Logger.d("old " + oldResponse);
        Logger.d("new " + newResponse);
        if (!positionUpdate) {
            Logger.d("positionUpdate disabled, returning");
            return false;
        }
        if (oldResponse == null || !oldResponse.hasData()) {
            Logger.d("no old data to compare, returning");
            return false;
        }
        if (newResponse == null || !newResponse.hasData()) {
            Logger.d("no new data to compare, returning");
            return false;
        }
        LeaderboardPlayer oldPlayer = oldResponse.getCurrentPlayer(user);
        if (oldPlayer == null) {
            Logger.d("player not found in old response");
            return false;
        }
        LeaderboardPlayer player = newResponse.getCurrentPlayer(user);
        if (player == null) {
            Logger.d("player not found in new response");
            return false;
        }
        if (player.getRank() >= oldPlayer.getRank()) {
            Logger.d("user rank has dropped from " + oldPlayer.getRank() + " to " + player.getRank());
            return false;
        }
        int userIndex = newResponse.indexOf(player);
        Logger.d("user " + userIndex + " opponent " + opponentIndex);
        if (userIndex < 0 || userIndex >= newResponse.getPlayers().length) {
            Logger.d(" bad player index " + userIndex);
            return false;
        }
        if (opponentIndex < 0 || opponentIndex >= newResponse.getPlayers().length) {
            Logger.d(" no player to dance with");
            return false;
        }
        int animationUserWins = LeaderboardApiHelper.getAnimationPlayerWins(getActivity());
        if (player.getScore() <= animationUserWins) {
            Logger.d(" player has already seen the animation for his score " + player.getScore());
            return false;
        }
        LeaderboardPlayer opponent = newResponse.getPlayers()[opponentIndex];
        int animationOpponentWins = LeaderboardApiHelper.getAnimationOpponentWins(getActivity());
        if (opponent.getScore() <= animationOpponentWins) {
            Logger.d(" player has already seen the animation for this opponent's score " + opponent.getScore());
            return false;
        }
        // Stored before animating, so the same pair of scores does not replay the swap on later
        // loads.
        LeaderboardApiHelper.setAnimationPlayerWins(getActivity(), player.getScore());
        LeaderboardApiHelper.setAnimationOpponentWins(getActivity(), opponent.getScore());
        // The swap takes the adapter's rows, not the response's indices: the adapter lists only the
        // top 3 and the player's neighbours, and its header holds none of them. The player's row
        // and the row below it start swapped, and the animation puts them in their new order.
        mAdapter.setData(listHeader, newResponse.getPlayers());
        userIndex = mAdapter.indexOfCurrent();
        // The opponent is always the row right below the player in the adapter, so the direction
        // argument passed below is always true.
        opponentIndex = userIndex + 1;
        mAdapter.swapItems(userIndex, opponentIndex);
        mListView.setAdapter(mAdapter);
        final int swapIndexUser = userIndex;
        final int swapIndexBelow = opponentIndex;
        // Runs after the list's next layout, once child views exist to measure and animate.
        mListView.registerOnLayout(new Runnable() {
            @Override
            public void run() {
                // With no child views there is nothing to animate, so the rows are swapped back
                // into their final order at once.
                if (mListView.getChildCount() == 0) {
                    mAdapter.swapItems(swapIndexUser, swapIndexBelow);
                    runnableSwapComplete.run();
                } else {
                    // Distance needed to bring the lower row into view; 0 means both rows can
                    // animate in place.
                    int dist = mListView.getScrollDistanceToIndex(swapIndexBelow, true);
                    if (dist == 0) {
                        mListView.startSwapAnimation(swapIndexUser, swapIndexBelow, swapIndexUser < swapIndexBelow, runnableSwapComplete);
                    } else {
                        // Scrolls over 1000 ms, then, after the same delay, issues a zero scroll
                        // and starts the swap.
                        mListView.smoothScrollBy(dist, 1000);
                        mListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.smoothScrollBy(0, 0);
                                mListView.startSwapAnimation(swapIndexUser, swapIndexBelow, swapIndexUser < swapIndexBelow, runnableSwapComplete);
                            }
                        }, 1000);
                    }
                }
            }
        });
        return true;
    }

    /**
     * Starts a load with a wait budget of MAX_REQUEST_WAIT_CYCLES polls while MobileStats is
     * pending, and none otherwise. With fromCache, the cached leaderboard is read and marked, and
     * the loading message is not shown. Exceptions from loadPlayers are logged instead of thrown.
     */
    protected void tryLoadPlayers(boolean fromCache) {
        Logger.d(" currentMillis " + System.currentTimeMillis());
        if (fromCache) {
            LeaderboardResponse response = LeaderboardApiHelper.get(ApiHelper.getLeaderboardCache(getActivity(), user.getSessionId(), user.getFacebookId()));
            if (response != null) {
                response.setMobileCache(true);
            }
        } else {
            showMessage(R.string.com_facebook_loading, true);
        }
        int ttl = ApiHelper.isMethodPending(ApiHelper.ApiMethod.MobileStats) ? MAX_REQUEST_WAIT_CYCLES : 0;
        try {
            loadPlayers(ttl);
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    /**
     * Poll step that loadPlayers reposts; each run lowers the budget by one before calling
     * loadPlayers again. The instance is reused, so setTtl resets the count on each post.
     */
    class Waiting implements Runnable {
        int ttl;

        Waiting(int ttl) {
            this.ttl = ttl;
        }

        @Override
        public void run() {
            loadPlayers(--ttl);
        }

        public int getTtl() {
            return ttl;
        }

        public Waiting setTtl(int ttl) {
            this.ttl = ttl;
            return this;
        }
    }

    /**
     * 30 polls of 250 ms cap the wait at 7.5 seconds. Trace: loadPlayers(30) posts, the runs with
     * 29 down to 1 each repost, and loadPlayers(0) makes the request, which makes 30 delays.
     */
    private static final long WAIT_CYCLE_DURATION = 250;
    private static final int MAX_REQUEST_WAIT_CYCLES = 30;
    Waiting runnableWaiting = new Waiting(MAX_REQUEST_WAIT_CYCLES);

    /**
     * The guards run in order. A missing nav manager or a detached fragment means STOPPED. LOADING
     * returns, so only one request runs at a time. A pending stats or leaderboard call means
     * waiting. After that it requests the leaderboard, fetches the stats inside that callback, and
     * only then decides whether to render.
     */
    protected void loadPlayers(int ttl) {
        Logger.d("loadPlayers IN ");
        if (getNavManager() == null) {
            setState(State.STOPPED);
            Logger.d("No context ");
            return;
        }
        if (isDetached() || !isAdded()) {
            setState(State.STOPPED);
            Logger.d("detached ");
            return;
        }
        if (getState() == State.LOADING) {
            Logger.d("loading in progress, returning.. ");
            return;
        }
        if (!listVisible()) {
            showMessage(R.string.com_facebook_loading, true);
        }
        // When neither API call is pending, waiting gains nothing, so the request is made at once
        // whatever budget remains.
        if (!ApiHelper.isMethodPending(ApiHelper.ApiMethod.MobileStats) && !ApiHelper.isMethodPending(ApiHelper.ApiMethod.leaderboard)) {
            ttl = 0;
        }
        if (ttl > 0) {
            Logger.d("ttl " + ttl);
            setState(State.WAITING);
            // Removing first keeps a single poll queued even when loadPlayers is entered again
            // before the queued poll has run.
            mHandler.removeCallbacks(runnableWaiting);
            mHandler.postDelayed(runnableWaiting.setTtl(ttl), WAIT_CYCLE_DURATION);
            return;
        }
        setState(State.LOADING);
        Logger.d(" currentMillis " + System.currentTimeMillis());
        LeaderboardApiHelper.makeLeaderboardRequest(getNavManager(), user.getSessionId(), user.getFacebookId(), 5, 5, includeOldRank(), new IOnFinish<LeaderboardResponse>() {
            @Override
            public void onFinish(final LeaderboardResponse mResponse) {
                StatsApiHelper.make(getNavManager(), new IOnFinish<Map<String, Integer>>() {
                    @Override
                    public void onFinish(Map<String, Integer> mStats) {
                        // -1 marks that there are no server stats, and renderPlayers then falls
                        // back to local pending wins. With stats, the server's weekly tourney wins
                        // are added to the local round-3 wins; for example, 4 + 2 gives 6.
                        userScore = -1;
                        if (!mStats.isEmpty()) {
                            GamesDbHelper dbHelper = new GamesDbHelper(getNavManager());
                            dbHelper.cleanOldRecords();
                            GameResults stats = dbHelper.getGameResults(getNavManager().getUser_2().getSessionId());
                            if (stats != null) {
                                userScore = mStats.get(StatsApiHelper.StatsKey.tourneys_won_week_0.name()).intValue() + stats.wonRound3();
                            } else {
                                userScore = mStats.get(StatsApiHelper.StatsKey.tourneys_won_week_0.name()).intValue();
                            }
                        }
                        Logger.d(" currentMillis " + System.currentTimeMillis());
                        // Checked again after every load, so a reset that is pending at that point
                        // is shown.
                        checkPendingReset();
                        // If players are already rendering or shown, the new response is not
                        // rendered again. The state returns to IDLE in that case or when
                        // rendering succeeds, and becomes NOT_AVAILABLE otherwise.
                        if (isRenderingPlayers() || playersVisible() || tryRenderPlayers(mResponse)) {
                            setState(State.IDLE);
                            Logger.d("DONE currentMillis " + System.currentTimeMillis());
                        } else {
                            setState(State.NOT_AVAILABLE);
                        }
                    }
                });
            }
        });
    }

    /**
     * True only when both responses have data, contain the current player and give him the same
     * score; any missing piece gives false.
     */
    protected boolean sameUserScore(LeaderboardResponse mLastCachedResponse, LeaderboardResponse mResponse, User user) {
        LeaderboardPlayer playerCached = null;
        LeaderboardPlayer playerFetched = null;
        if (mLastCachedResponse != null && mLastCachedResponse.hasData()) {
            playerCached = mLastCachedResponse.getCurrentPlayer(user);
        }
        if (mResponse != null && mResponse.hasData()) {
            playerFetched = mResponse.getCurrentPlayer(user);
        }
        return playerCached != null && playerFetched != null && playerCached.getScore() == playerFetched.getScore();
    }

    /**
     * Shows the result of a pending weekly reset: rank 1 fires the winner navigation event, and
     * any other rank opens the reset dialog with that rank and score. Returns true when something
     * was shown. It returns false without a nav manager, when the fragment is not added, or when
     * the pending player lacks a rank and score.
     */
    public boolean checkPendingReset() {
        if (getNavManager() == null || !isAdded()) {
            return false;
        }
        LeaderboardPlayer resetPlayer = LeaderboardApiHelper.getPendingReset(getNavManager());
        if (resetPlayer.hasRankAndScore()) {
            if (resetPlayer.getRank() == 1) {
                navigationEvent(NavDef.Event.leaderboard_winner);
            } else {
                getNavManager().showDialogFragment(LeaderboardResetFragment.get(resetPlayer.getRank(), resetPlayer.getScore()));
            }
            return true;
        }
        return false;
    }

    /**
     * True once the stored week has expired; the request then asks for the old rank, and the first
     * load skips the cache.
     */
    private boolean includeOldRank() {
        return LeaderboardApiHelper.isWeekExpired(getActivity());
    }

    /**
     * Score computed by the stats callback in loadPlayers; -1 means there is none.
     */
    int userScore = -1;

    /**
     * Any exception while rendering leaves the not-available message, the NOT_AVAILABLE state and
     * a cleared rendering flag, so isRenderingPlayers does not block the next response.
     */
    private boolean tryRenderPlayers(LeaderboardResponse response) {
        try {
            return renderPlayers(response);
        } catch (Exception e) {
            showMessage(R.string.leaderboard_not_available, false);
            AnalyticsHelper.logCrashlyticsException(e);
            setState(State.NOT_AVAILABLE);
            setRenderingPlayers(false);
            return false;
        }
    }

    /**
     * Returns false without drawing when the fragment is not added, the response has no data, or
     * it lists no players; it returns true once the list or the swap is set up. The week timer is
     * set before the player check, so the countdown shows even when the list is empty.
     */
    private boolean renderPlayers(LeaderboardResponse response) {
        if (!isAdded()) {
            return false;
        }

        if (!response.hasData()) {
            // we don't have last fetched leaderboard
            // we just show this message
            showMessage(R.string.leaderboard_not_available, false);
            return false;
        }
        Long remaining = response.getRemainingTime();
        if (remaining != null) {
            setWeekTime(remaining, response.getMagicReward());
        }
        if (response.getPlayers().length == 0) {
            showMessage(R.string.leaderboard_not_available, false);
            return false;
        }
        // Set before any player data changes; it is cleared at the end of the plain render or by
        // the swap completion.
        setRenderingPlayers(true);
        LeaderboardPlayer player = response.getCurrentPlayer(user);
        // update local wins
        if (Config.enabled(FeatureDef.FT_LEADERBOARD_LOCAL_WINS)) {
            int localWins = LeaderboardApiHelper.getPendingWins(getActivity(), response.getTimeStamp());
            Logger.d("localWins " + localWins);
            // If the current player is missing from the response, or there is neither a server
            // score nor local wins, ranks and scores stay as received.
            if (player != null && (userScore >= 0 || localWins > 0)) {
                LeaderboardPlayer dummyPlayer;
                LeaderboardResponse dummyResponse = new LeaderboardResponse();
                // dummyPlayer keeps the player's old rank for the reordering below, because the
                // player's own rank may be overwritten.
                dummyPlayer = new LeaderboardPlayer();
                dummyPlayer.setRank(String.valueOf(player.getRank()));
                dummyPlayer.setRankType(player.getRankType());
                dummyResponse.setPlayers(new LeaderboardPlayer[]{dummyPlayer});

                // A server score replaces the score outright; only without one are local wins
                // added, for example 10 + 2 gives 12.
                if (userScore >= 0) {
                    player.setScore(String.valueOf(userScore));
                } else {
                    player.setScore(String.valueOf(player.getScore() + localWins));
                }

                Logger.d("dummyPlayer " + dummyPlayer);
                Logger.d("updated player " + player);
                LeaderboardPlayer minPlayer = null;
                // The first above/top player ranked above the player, in array order, whose score
                // the updated score matches or beats is taken. This is the highest overtaken rank
                // only if the array is sorted by rank.
                for (LeaderboardPlayer p : response.getPlayers()) {
                    if (p.getRankType() == LeaderboardPlayer.RankType.above || p.getRankType() == LeaderboardPlayer.RankType.top) {
                        if (p.getRank() < player.getRank() && p.getScore() <= player.getScore()) {
                            minPlayer = p;
                            break;
                        }
                    }
                }

                Logger.d("minPlayer " + minPlayer);
                // The player takes minPlayer's rank, and every above/top player from that rank up
                // to the player's old one (kept in dummyPlayer) moves down one. E.g. player at 6
                // with 10 wins, above players 4 (12) and 5 (9): player becomes 5, the old 5 becomes
                // 6, and 4 stays.
                if (minPlayer != null) {
                    player.setRank(String.valueOf(minPlayer.getRank()));
                    Logger.d("updated player  " + player);
                    // reorder rankings
                    for (LeaderboardPlayer p : response.getPlayers()) {
                        if (p.getRankType() == LeaderboardPlayer.RankType.above || p.getRankType() == LeaderboardPlayer.RankType.top) {
                            long r = p.getRank();
                            if (r >= player.getRank() && r < dummyPlayer.getRank()) {
                                p.setRank(String.valueOf(r + 1));
                            }
                        }
                    }
                }

            }
        }
        // A rank gained since the cached leaderboard is shown as a swap with the row the player
        // passed, now right below him. checkPositionUpdate finds that player by his index in the
        // response, which the local wins' reordering leaves out of rank order, so it is sorted first.
        if (positionUpdate) {
            // Sorted by ascending rank number, so the index after the player's is passed as the
            // opponent.
            Arrays.sort(response.getPlayers(), (a, b) -> Long.compare(a.getRank(), b.getRank()));
            // On success the swap path has already set the adapter, so only the message needs
            // hiding; runnableSwapComplete clears the rendering flag later.
            if (checkPositionUpdate(mListHeader, mLastCachedResponse, response, response.indexOf(player) + 1)) {
                hideMessage();
                return true;
            }
        }
        mAdapter.setData(mListHeader, response.getPlayers());
        mListView.setAdapter(mAdapter);
        mListView.setVisibility(View.VISIBLE);
        // Scrolls only when the current player is past the first row; index 0 or a negative result
        // leaves the list where it is.
        int pos = mAdapter.indexOfCurrent();
        if (pos > 0) {
            mListView.smoothScrollToPosition(pos);
        }

        setRenderingPlayers(false);
        hideMessage();
        return true;
    }

    ;

    /**
     * Stricter than playersVisible because it also requires an added fragment and an activity;
     * while it is false, loadPlayers shows the loading message.
     */
    private boolean listVisible() {
        return isAdded() && getActivity() != null && mListView != null && mListView.getVisibility() == View.VISIBLE;
    }

    ;

    /**
     * A negative time hides the timer texts and returns before the progress bar is touched.
     * Otherwise, either days, hours and minutes are shown with the reward line, or, with the
     * reduced-detail feature, a single minimal time string.
     */
    protected void setWeekTime(final long seconds, int weeklyReward) {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        if (seconds < 0) {
            txtTimeReduced.setVisibility(View.GONE);
            txtDays.setVisibility(View.GONE);
            txtMinutes.setVisibility(View.GONE);
            txtHours.setVisibility(View.GONE);
            return;
        }
        if (!Config.enabled(FeatureDef.FT_LEADERBOARD_REDUCED_DETAIL)) {
            totalTimeRemainingContainer.setVisibility(View.VISIBLE);
            txtTimeReduced.setVisibility(View.GONE);
            txtDays.setText(Utils.formatDays(txtDays.getContext(), seconds));
            txtHours.setText(Utils.formatHours(txtDays.getContext(), seconds));
            txtMinutes.setText(Utils.formatMinutes(txtDays.getContext(), seconds));
            txtDays.setVisibility(View.VISIBLE);
            txtHours.setVisibility(View.VISIBLE);
            txtMinutes.setVisibility(View.VISIBLE);
            // Only a positive reward fills the reward line; zero or less hides it.
            if (weeklyReward > 0) {
                txtMagic.setText(TEXT_WEEKLY_REWARD.get(getNavManager()) + ": " + String.valueOf(weeklyReward) + " " + getString(R.string.button_use_magic));
            } else {
                txtMagic.setVisibility(View.GONE);
            }
        } else {
            totalTimeRemainingContainer.setVisibility(View.GONE);
            txtMagic.setVisibility(View.GONE);
            txtTimeReduced.setText(Utils.formatRemainingTimeMinimal(txtDays.getContext(), seconds));
            txtTimeReduced.setVisibility(View.VISIBLE);
        }

        progressBar.requestLayout();
        // The progress is set after the next layout pass, and the listener removes itself, so it
        // runs once per call. Progress is the share of a 7-day week that remains: with a max of
        // 100 and 302400 seconds left, 100 * 302400 / 604800 gives 50.
        progressBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                progressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int progress = (int) ((double) progressBar.getMax() * seconds / TimeUnit.DAYS.toSeconds(7));
                progressBar.setProgress(progress);
                progressBar.requestLayout();
            }
        });
    }

    ;

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("onResume() isConnectedToFacebook() " + isConnectedToFacebook());
        findViewById(R.id.btnFbConnectSmall).setVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        GlobalEventBus.get().unregister(this);
    }

    /**
     * Starts the Facebook connect flow when the small button is clicked.
     */
    View.OnClickListener btnFacebookListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            performFacebookConnect();
        }

    };

    /**
     * Bound in onViewCreated; showMessage hides it together with the list and shows it again with
     * the list.
     */
    private View mHeader;

    /**
     * onViewCreated hands getAnimationOverlay() to the list's ViewAnimator, which draws the swap
     * animation.
     */
    @Override
    protected boolean hasAnimationOverlay() {
        return true;
    }
}
