/*
 * Shows the bracket for the current tournament round and counts down to the game start. After the
 * fragment's activity is created it reads the current tourney and fills each round's avatar slots,
 * from the latest round back to the first. When the tree animation feature is on, the round
 * argument is not 1 and no countdown has started yet, it flies each winner's avatar from the
 * previous round's slot to the current one. The countdown starts once both players of the user's
 * current match have arrived. In the other case the countdown starts at once. The countdown's
 * remaining time is kept in milis and saved with the instance state, and its end sends the finish
 * navigation event.
 */
package com.solvavex.solitaire.ui.modals;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.models.Player;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.modules.AvatarPackageHandler;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.tourney.Tourney;
import com.solvavex.solitaire.tourney.TourneyHelper;
import com.solvavex.solitaire.tourney.avatar.AvatarHelper;
import com.solvavex.solitaire.tourney.avatar.handler.IAvatar;
import com.solvavex.solitaire.ui.anim.AnimationUtils;
import com.solvavex.solitaire.ui.anim.TourneyAnimator;
import com.solvavex.solitaire.ui.views.ProfileView;
import com.solvavex.solitaire.worldtour.model.CityInfo;
import com.solvavex.solitaire.worldtour.ui.view.StarsHelper;
import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.List;

import net.zenvevik.android.utils.Logger;

public class TourneyRoundFragment extends AnalyticsFragment {

    /**
     * Default countdown length in milliseconds, used when no "milis" argument is given.
     */
    public static final int TOURNEY_WAIT_TIME = 4000;

    /* members */

    private final int firstRoundIds[] = {R.id.imgRound1Player1, R.id.imgRound1Player2,
                                        R.id.imgRound1Player7, R.id.imgRound1Player8,
                                        R.id.imgRound1Player5, R.id.imgRound1Player6,
                                        R.id.imgRound1Player3, R.id.imgRound1Player4};

    private final int secondRoundIds [] = {R.id.imgRound2Player1, R.id.imgRound2Player2, R.id.imgRound2Player3, R.id.imgRound2Player4};

    private final int[] finalRoundIds = {R.id.imgRound3Player1, R.id.imgRound3Player2};

    private Tourney tourney;
    private int round;
    private boolean skip;
    /**
     * Milliseconds left on the countdown; onTick keeps it current so a saved state holds the
     * remaining time, not the full length.
     */
    private long milis = TOURNEY_WAIT_TIME;
    private View goldStarsContainer;

    private CountDownTimer countDownTimer;
    TextView txtCountdown;

    /**
     * Runs the delayed winner animations and the posted start of the tree animation; onDetach
     * clears all of its pending callbacks.
     */
    private Handler delayHandler = new Handler();
    String textGO = "GO";

    Runnable startTimer = new Runnable() {
        @Override
        public void run() {
            setupTimer();
        }
    };

    /**
     * Winner slots of the round before and of the current round; startWinnerAnimations pairs
     * entries of the two lists by their Player tag.
     */
    List<ProfileView> animatedViewsStart, animatedViewsEnd;
    /**
     * A queue of target lists that setupRound takes from the front, one per call.
     */
    List<List<ProfileView>> roundAnimations;

    private final static int MIN_PLAYER_CONNECT_TIME = 0;
    private final static int MAX_PLAYER_CONNECT_TIME = 10000;

    private TourneyAnimator animator;

    /**
     * Players whose avatar has finished moving into its current-round slot; duplicates are not
     * added.
     */
    List<Player> connectedPlayers;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        animatedViewsStart = new ArrayList<>();
        animatedViewsEnd = new ArrayList<>();
        roundAnimations = new ArrayList<>();
        connectedPlayers = new ArrayList<>();
    }
    /* methods */

    public static Bundle getArgs(int round) {
        Bundle args = new Bundle();
        // The countdown length is always set to the default here; a different value can come only
        // from other bundles passed to setParams.
        args.putInt("round", round);
        args.putLong("milis", TOURNEY_WAIT_TIME);
        return args;
    }

    @Override
    protected void setParams(Bundle params) {
        super.setParams(params);
        if (params == null) return;
        // Each value is changed only when its key is present, so a bundle without "milis" keeps
        // the current or default countdown.
        if (params.containsKey("round")) round = params.getInt("round", 0);
        if (params.containsKey("milis")) milis = params.getLong("milis", TOURNEY_WAIT_TIME);
        Logger.d("getParams " + round + " " + milis);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("milis", milis);
        // Records 1 once the countdown exists and 0 before, so the stored flag shows whether the
        // countdown had begun.
        outState.putInt("logic_state", (countDownTimer == null) ? 0 : 1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tourney;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        txtCountdown = findViewById(R.id.txtCountdown, TextView.class);
        txtCountdown.setText("");

        animator = new TourneyAnimator(getAnimationOverlay());

        // A positive city index marks a world tour game: the header and stars are shown; otherwise
        // both containers are GONE.
        int cityId = getCityIndexWT();
        if (cityId > 0) {
            findViewById(R.id.wtHeaderContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.wtStarsContainer).setVisibility(View.VISIBLE);

            goldStarsContainer = findViewById(R.id.goldStarsContainer);
            TextView txt = (TextView) findViewById(R.id.nameplate);
            CityInfo cityInfo = getNavManager().getWorldTour().getCityForId(cityId);
            if (cityInfo != null) {
                txt.setText(cityInfo.name);
            } else {
                // With no city info for the index, the nameplate is hidden but keeps its space.
                txt.setVisibility(View.INVISIBLE);
            }

            // Fills the gold stars container from the round argument and the current tourney.
            StarsHelper.setNumberOfStars(round, goldStarsContainer, getNavManager().getCurrentTourney(), 0);


        } else {
            findViewById(R.id.wtHeaderContainer).setVisibility(View.GONE);
            findViewById(R.id.wtStarsContainer).setVisibility(View.GONE);
        }
    }

    private void setLoading(boolean loading) {
        // Does nothing until the fragment has a view, since the image is looked up within it.
        if (null == getView()) {
            return;
        }
        ImageView imageView = (ImageView) findViewById(R.id.imgLoading);
        if (null != imageView) {
            // The drawable animation is started even when the image is being hidden.
            AnimationUtils.startAnimationDrawable(imageView);
            if (loading) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    private void startWinnerAnimations() {
        connectedPlayers.clear();
        // Views without a Player tag are skipped; only winners were tagged in setupRound.
        for (final ProfileView source : animatedViewsStart) {
            if (source == null || source.getTag() == null) continue;
            final Player player = (Player)source.getTag();
            for (final ProfileView dest : animatedViewsEnd) {
                if (dest == null || dest.getTag() == null) continue;
                // Matching is by Player.equals, and the break stops at the first matching slot, so
                // each source view moves to at most one target.
                if (player.equals(dest.getTag())) {


                    // Random start delay in [0, 10000) ms, e.g. Math.random() of 0.25 gives 2500
                    // ms; the user's own avatar starts at once.
                    int delay = (int)(Math.random() * MAX_PLAYER_CONNECT_TIME + MIN_PLAYER_CONNECT_TIME);
                    if (player instanceof User) delay = 0;

                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The moving avatar is a copy added to the animation overlay, so the
                            // source slot stays in place while the copy travels.
                            final ProfileView animated = animator.addAnimatedLayout(source);
                            setImageResource(animated, (Player)source.getTag());

                            animator.animateProfile(animated, source, dest, true, new Runnable() {
                                @Override
                                public void run() {
                                    // Runs when the copy reaches dest, revealing the avatar in
                                    // that slot.
                                    onPlayerAnimated(dest, (Player)source.getTag());
                                }
                            });


                        }
                    }, delay);
                    break;
                }
            }

        }

    }

    private void onPlayerAnimated(ProfileView dest, Player player) {
        // once both players of the user's match are connected, start the countdown
        if (!connectedPlayers.contains(player) ) {
            connectedPlayers.add(player);
        }

        // The target image was hidden in setupCurrentRound before the animation and is shown again
        // now.
        dest.getImageView().setVisibility(View.VISIBLE);
        setImageResource(dest, player);

        // Index 0 and 1 of the current user match are taken as the user and opponent; the match
        // must have at least two players.
        Player user = tourney.getCurrentUserMatch().getPlayers().get(0);
        Player opponent = tourney.getCurrentUserMatch().getPlayers().get(1);
        // Other matches may still be moving, but only these two players gate the countdown;
        // setupTimer ignores later calls once the timer exists.
        if (connectedPlayers.contains(user) && connectedPlayers.contains(opponent)) {
            setupTimer();
        }
    }


    private boolean setupCurrentRound() {
        // Queue order makes the first setupRound call fill animatedViewsEnd and the second fill
        // animatedViewsStart; a third call gets null and tags nothing. In round 2 the second-round
        // slots become targets and the first-round slots become sources.
        roundAnimations.add(animatedViewsEnd);
        roundAnimations.add(animatedViewsStart);
        if (tourney != null) {
            // tourney.getCurrentRound() picks which slots are filled, while the round argument
            // below decides whether to animate; any other value fills no slots.
            switch (tourney.getCurrentRound()) {
                case 1:
                    setupRound(firstRoundIds, tourney.getFirstRoundPlayers());
                    break;

                case 2:
                    setupRound(secondRoundIds, tourney.getSecondRoundPlayers());
                    setupRound(firstRoundIds, tourney.getFirstRoundPlayers());
                    break;

                case 3:
                    setupRound(finalRoundIds, tourney.getThirdRound().getPlayers());
                    setupRound(secondRoundIds, tourney.getSecondRoundPlayers());
                    setupRound(firstRoundIds, tourney.getFirstRoundPlayers());
                    break;
            }

            // Animates only when the feature is enabled, the round argument is not 1 and the logic
            // state is 0; a saved state of 1 skips straight to the timer.
            if (Config.enabled(FeatureDef.FT_ANIM_TOURNEY_TREE) && round != 1 && getLogicState() == 0) {
                for (ProfileView profileView : animatedViewsEnd) {
                    // Target avatars start hidden with their country cleared, and onPlayerAnimated
                    // reveals each one as its copy arrives.
                    profileView.getImageView().setVisibility(View.INVISIBLE);
                    profileView.setCountry(0);
                }

                // Posted rather than called directly so the animations start in a later message on
                // the handler's thread.
                delayHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startWinnerAnimations();
                    }
                });
                setLoading(true);
            } else {
                setupTimer();
            }
            return true;
        }
        return false;
    }

    private void setupRound(int [] roundIds, List<Player> players) {
        // Takes the next target list from the queue, or null once it is empty, in which case slots
        // are filled but not tagged.
        List<ProfileView> roundAnimList = roundAnimations.isEmpty() ? null : roundAnimations.remove(0);

        for (int i = 0; i < roundIds.length; i++) {
            // The player list must hold at least as many entries as roundIds, or get(i) throws.
            Player player = players.get(i);
            final ProfileView img = findViewById(roundIds[i], ProfileView.class);
            // When setImageResource fails for a null view or missing navigation manager, the
            // player is neither tagged nor added.
            if (setImageResource(img, player)) {
                if (null != roundAnimList) {
                    if (tourney.isWinnerInCurrentRound(player)) {
                        // store the profile tree
                        img.setTag(player);
                        roundAnimList.add(img);
                    }
                }
            }
        }

    }

    /**
     * Fills one avatar slot and returns false only when the view or the navigation manager is
     * missing; in those cases it logs a Crashlytics exception and the slot is left untouched.
     */
    private boolean setImageResource(ProfileView profileView, Player player) {
        int imgResId;
        boolean isUser = player instanceof User;
        if (isUser) {
            imgResId = R.drawable.avatar_player;
        } else {
            imgResId = R.drawable.avatar_opponent;
        }
        if (profileView == null) {
            AnalyticsHelper.logCrashlyticsException(new RuntimeException("null profileView "));
            return false;
        }
        if (getNavManager() == null) {
            AnalyticsHelper.logCrashlyticsException(new RuntimeException("no  context "));
            return false;
        }

        // With the user's Facebook account connected, real avatars are loaded; otherwise the slot
        // gets the player or opponent placeholder drawable.
        if (getNavManager().getUser_2().isFacebookConnected()) {

            IAvatar.ProfileSize profileSize = IAvatar.ProfileSize.small; // small
            // Large tablets get large avatar images, other devices small ones.
            if (Config.isUiTabletLarge(getNavManager())) profileSize = IAvatar.ProfileSize.large;//large
            final IAvatar avatarHandler = AvatarHelper.getHandler(player, getNavManager(), profileSize);
            // The load callbacks are empty, so load success or failure changes nothing here.
            avatarHandler.load(profileView.getImageView(), new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {

                }
            });

            if (isUser) {
                TelephonyManager tm = (TelephonyManager) getNavManager().getSystemService(Context.TELEPHONY_SERVICE);
                int country = player.getCountry();
                // The user's country comes from the player record first, then from the SIM country
                // code matched as ISO2, then from the locale's ISO3 country, each tried only while
                // the id is still negative.
                if (country < 0 && tm != null) {
                    country = getNavManager().getCountryHelper().getCountryIdIso2 (tm.getSimCountryIso().toUpperCase());
                }
                if (country < 0) {
                    country = getNavManager().getCountryHelper().getCountryIdIso3(getResources().getConfiguration().locale.getISO3Country());
                }
                // The flag is set only for a positive id; 0 or a negative result leaves the view's
                // country unchanged.
                if (country > 0) {

                    profileView.setCountry(country);
                }
            } else {
                // Opponents get a flag for any nonzero country id.
                if (player.getCountry() != 0) {
                    profileView.setCountry(player.getCountry());
                }
            }
        } else {
            profileView.getImageView().setImageResource(imgResId);
        }
        profileView.setProfileOutline(true, isUser);
        profileView.setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Rotation stays disabled until the countdown finishes.
        setCanRotate(false);

        tourney = getNavManager().getCurrentTourney();
        if (tourney == null) {
            // With no current tourney the navigation is reset and no round is set up.
            getNavManager().getNavigation().init();
        } else {
            // Loaded here because getString needs the fragment attached; until then the countdown
            // would show "GO".
            textGO = getString(R.string.go_start);
            // reset the tourney won flag
            TourneyHelper tourneyHelper = getNavManager().getTourneyHelper();
            if (tourneyHelper != null) {
                tourneyHelper.setTourneyWon(false);
            }

            setupCurrentRound();
        }
    }

    private void setupTimer() {
        // Returns early when detached or when a countdown already exists, so it starts at most one
        // timer per fragment instance.
        if (isDetached()) return;
        if (countDownTimer != null) return;

        if (null != delayHandler) {
            // Drops any pending posts of the startTimer runnable, since the timer is starting now.
            delayHandler.removeCallbacks(startTimer);
        }
        // Ticks every 500 ms over the remaining milis, so a recreated fragment can resume from the
        // saved time.
        countDownTimer = new CountDownTimer(milis, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                milis = millisUntilFinished;
                // The cast applies to milis before dividing, giving whole seconds rounded down:
                // 3400 ms shows "3" and anything under 1000 ms shows the GO text.
                int seconds = (int) milis / 1000;
                if (null != txtCountdown) {
                    if (seconds > 0) {
                        txtCountdown.setText(String.valueOf(seconds));
                    } else {
                        txtCountdown.setText(textGO);
                    }
                }
            }

            @Override
            public void onFinish() {
                setCanRotate(true);
                // Zero remaining time marks the countdown as spent before the finish event leaves
                // the screen.
                milis = 0;
                Logger.d("starting game");
                navigationEvent(NavDef.Event.finish);
            }
        };

        setLoading(false);
        countDownTimer.start();
        // Marks the countdown as started, which setupCurrentRound checks to skip the tree
        // animation.
        setLogicState(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != getNavManager()) {
            AvatarPackageHandler handler = getNavManager().getAvatarPackageHandler();
            if (null != handler) {
                handler.checkQueue();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Passing null removes every pending callback and message, including delayed avatar
        // flights not yet started.
        delayHandler.removeCallbacksAndMessages(null);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public String getScreenName() {
        return "Pre Game";
    }

    @Override protected boolean hasAnimationOverlay() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true for every back press without running other code.
        return true;
    }

}
