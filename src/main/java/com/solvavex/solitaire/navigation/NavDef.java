/*
 * Builds a static navigation table that maps navigation events to nodes, each carrying an optional
 * validator and an optional handler. The validator decides from the activity's current state
 * whether a screen may be shown. The handler reacts to sub-events such as begin, finish, win, lose
 * and forfeit, which it peeks from a transition queue. The static block fills navMap once, when
 * the class is first loaded, through the addNode overloads, and getNode later looks nodes up by
 * the event's enum name. Handlers change the flow by posting new NavEvents to NavManager,
 * sometimes built from event-name arrays read through string-array dimensions. The Event enum
 * holds both the plain events and the screens, each screen tied to a fragment class and optional
 * arguments.
 */
package com.solvavex.solitaire.navigation;

import android.os.Bundle;
import android.text.TextUtils;

import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.IntegerDimension;
import com.solvavex.build.custom.dimension.StringArrayDimension;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.behaviour.update.Nagging;
import com.solvavex.solitaire.churning_offers.FragmentChurningOffer;
import com.solvavex.solitaire.helpers.StatsHelper;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.navigation.event.CooldownEventHandler;
import com.solvavex.solitaire.navigation.event.EventHandler;
import com.solvavex.solitaire.navigation.event.EventValidator;
import com.solvavex.solitaire.navigation.event.NavEvent;
import com.solvavex.solitaire.navigation.event.TourneyEventHandler;
import com.solvavex.solitaire.social.facebook.FacebookInviteFriends;
import com.solvavex.solitaire.ui.BaseFragment;
import com.solvavex.solitaire.ui.gameboard.GameFragment;
import com.solvavex.solitaire.ui.modals.CooldownOptionsFragment;
import com.solvavex.solitaire.ui.modals.DeckCollectionFragment;
import com.solvavex.solitaire.ui.modals.EndgameFragment;
import com.solvavex.solitaire.ui.modals.FacebookConnectFragment;
import com.solvavex.solitaire.ui.modals.FaqFragment;
import com.solvavex.solitaire.ui.modals.FreeMagicFragment;
import com.solvavex.solitaire.ui.modals.InviteFriendsDisconnectedFragment;
import com.solvavex.solitaire.ui.modals.InviteFriendsFragment;
import com.solvavex.solitaire.ui.modals.InviteRewardFragment;
import com.solvavex.solitaire.ui.modals.LeaderboardApiFragment;
import com.solvavex.solitaire.ui.modals.LeaderboardResetFragment;
import com.solvavex.solitaire.ui.modals.LeaderboardResetWinnerFragment;
import com.solvavex.solitaire.ui.modals.MagicStoreFragment;
import com.solvavex.solitaire.ui.modals.MagicStoreUpsellFragment;
import com.solvavex.solitaire.ui.modals.MagicStoreZeroFragment;
import com.solvavex.solitaire.ui.modals.MainMenuFragment;
import com.solvavex.solitaire.ui.modals.NaggingFragment;
import com.solvavex.solitaire.ui.modals.SalesFragment;
import com.solvavex.solitaire.ui.modals.SalesFragmentBuyIntention;
import com.solvavex.solitaire.ui.modals.SettingsFragment;
import com.solvavex.solitaire.ui.modals.SharingFragment;
import com.solvavex.solitaire.ui.modals.StatsFragment;
import com.solvavex.solitaire.ui.modals.TourneyRoundFragment;
import com.solvavex.solitaire.ui.modals.TourneyWinFragment;
import com.solvavex.solitaire.ui.modals.TutorialFragment;
import com.solvavex.solitaire.ui.modals.feedback.FeedbackFlowFeedback;
import com.solvavex.solitaire.ui.modals.feedback.FeedbackFlowLike;
import com.solvavex.solitaire.ui.modals.feedback.FeedbackFlowRate;
import com.solvavex.solitaire.worldtour.ui.fragment.WorldTourFragment;
import com.solvavex.solitaire.worldtour.ui.fragment.WorldTourTourneyWinFragment;
import com.solvavex.solitaire.worldtour.ui.fragment.WorldTourTutorialFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zenvevik.android.utils.ConnectivityUtils;
import net.zenvevik.android.utils.Logger;

public class NavDef {

    /**
     * Each flow dimension supplies an array of event names from the navigation-flow dimension, and
     * Event.fromArray turns it into events. The end_game handler does this with FLOW_TOURNEY_START
     * when a tourney is lost outside the world tour.
     */
    public static final StringArrayDimension FLOW_TOURNEY_END_WIN = new StringArrayDimension(DimensionDef.DimensionId.navigationFlow, DimensionDef.StringKey.tourneyEndFlowWin);
    public static final StringArrayDimension FLOW_TOURNEY_WT_END_WIN = new StringArrayDimension(DimensionDef.DimensionId.navigationFlow, DimensionDef.StringKey.tourneyWTEndFlowWin);
    public static final StringArrayDimension FLOW_TOURNEY_END_LOSE = new StringArrayDimension(DimensionDef.DimensionId.navigationFlow, DimensionDef.StringKey.tourneyEndFlowLose);
    public static final StringArrayDimension FLOW_TOURNEY_WT_END_LOSE = new StringArrayDimension(DimensionDef.DimensionId.navigationFlow, DimensionDef.StringKey.tourneyWTEndFlowLose);
    public static final StringArrayDimension FLOW_ROUND_END = new StringArrayDimension(DimensionDef.DimensionId.navigationFlow, DimensionDef.StringKey.gameEndFlow);
    public static final StringArrayDimension FLOW_TOURNEY_START = new StringArrayDimension(DimensionDef.DimensionId.navigationFlow, DimensionDef.StringKey.tourneyStartFlow);
    public static final StringArrayDimension FLOW_TOURNEY_WIN_START = new StringArrayDimension(DimensionDef.DimensionId.navigationFlow, DimensionDef.StringKey.tourneyWinStartFlow);

    /**
     * Keyed by Event.name() rather than by the enum itself, and filled by addNode from the static
     * block. An event that never got a node, such as begin or win, gives null on lookup.
     */
    public static final HashMap<String, Node> navMap = new HashMap<>();

    /**
     * These integer dimensions are compared against enum ordinals. The paying-status value is
     * matched to the ordinal of PayingStatus.non_payer, and the video-ad values to the ordinal of
     * FeatureIntegerValue.TRUE, so reordering either enum changes what the configured numbers
     * select.
     */
    public static final IntegerDimension COOLDOWN_WINNERS_PAYING_STATUS = new IntegerDimension(DimensionDef.DimensionId.cooldown_winners,
            DimensionDef.IntegerKey.payingStatus);

    public static final IntegerDimension VIDEO_AD_ON_TOURNEY_WIN = new IntegerDimension(DimensionDef.DimensionId.cooldown_winners,
            DimensionDef.IntegerKey.video_ad_win);

    public static final IntegerDimension VIDEO_AD_ON_TOURNEY_LOSE = new IntegerDimension(DimensionDef.DimensionId.cooldown_winners,
            DimensionDef.IntegerKey.video_ad_lose);
    public static final IntegerDimension VIDEO_AD_START_TOURNEY = new IntegerDimension(DimensionDef.DimensionId.cooldown_winners,
            DimensionDef.IntegerKey.start_tourney_on_video_completion);


    static {
        // The root screen's handler resets the world-tour selection with -1 on every begin, before
        // the first-run check runs.
        addNode(Event.root, new TourneyEventHandler() {
            @Override
            public boolean onEvent(final TransitionQueue queue, final NavManager navigationManager) {
                switch (queue.peek()) {
                    case begin:
                        navigationManager.mainActivity.setWorldTour(-1);
                        // On a first run it posts a fresh queue of tutorial followed by
                        // tourney_start and returns true. Otherwise it returns false and does no
                        // rerouting.
                        if (StatsHelper.isFirstRun(navigationManager.mainActivity)) {
                            TransitionQueue tutorialQueue = new TransitionQueue(Event.tutorial, Event.tourney_start);
                            navigationManager.onNavigationEvent(new NavEvent(this, tutorialQueue));
                            return true;
                        }
                        return false;
                }
                // Any sub-event other than begin falls through to the base tourney handler's
                // behaviour.
                return super.onEvent(queue, navigationManager);
            }
        });


        // Always valid. Registering the node still matters, because getNode returns null for
        // events with no entry.
        addNode(Event.tourney_win, new EventValidator() {
            @Override
            public boolean valid(final NavManager navManager) {
                return true;
            }
        });


        addNode(Event.tutorial, new TourneyEventHandler() {
            @Override
            public boolean onEvent(final TransitionQueue queue, final NavManager navigationManager) {
                switch (queue.peek()) {
                    case begin:
                        // The first-launch version is stored only while the app still counts as a
                        // first run. Begin returns true whether or not it was stored.
                        if (StatsHelper.isFirstRun(navigationManager.mainActivity))
                            StatsHelper.setFirstLaunchVersion(navigationManager.mainActivity);
                        return true;
                }
                return super.onEvent(queue, navigationManager);
            }
        });


        addNode(Event.store_sale, new EventValidator() {

            @Override
            public boolean valid(final NavManager navManager) {
                // Validity is whatever checkSale returns for the sale the sales helper picks. That
                // sale is chosen from the isUserBuyer result held in the local named nonPayer.
                boolean nonPayer = MagicHelper.isUserBuyer(navManager.mainActivity);
                return navManager.mainActivity.checkSale(navManager.mainActivity.getSalesHelper().getCurrentSale(nonPayer));
            }
        });

        addNode(Event.churning_offer, new EventValidator() {

            @Override
            public boolean valid(final NavManager navManager) {
                // The feature flag is tested first, so checkChurningOffer is never consulted while
                // the offer is disabled.
                if (!Config.enabled(FeatureDef.FT_ENABLE_CHURNING_OFFER)) return false;
                boolean nonPayer = MagicHelper.isUserBuyer(navManager.mainActivity);
                return navManager.mainActivity.checkChurningOffer(nonPayer);
            }
        });


        addNode(Event.store_zerom, new EventValidator() {
            @Override
            public boolean valid(final NavManager navManager) {
                // Requires the feature to be enabled and available magic to be exactly zero. For
                // example, a balance of 1 makes this false even with the feature on.
                return Config.enabled(FeatureDef.FT_OFFER_ZERO_M, navManager.mainActivity) && navManager.mainActivity.getMagicHelper().getAvailableMagic() == 0;
            }
        });


        addNode(Event.free_magic_daily, new EventValidator() {
            @Override
            public boolean valid(final NavManager navManager) {
                return MagicHelper.shouldPromptFreeMagic(navManager.mainActivity);
            }
        });


        addNode(Event.free_magic_invite, new EventValidator() {
            @Override
            public boolean valid(final NavManager navManager) {
                // Short-circuits, so the pending reward count is read only when the feature is on.
                // At least one pending reward invite is needed.
                return Config.enabled(FeatureDef.FT_INVITE_FRIENDS_REWARD) &&
                        MagicHelper.getPendingRewardInvite(navManager.mainActivity) > 0;
            }
        });

        // Valid only when online, the app-invite path is unavailable, the invite screen is enabled
        // for the current won or lost state, and the permissions are missing. Because
        // invite_facebook_friends requires either app invites or granted permissions, the two
        // validators are never both true for the same state.
        addNode(Event.invite_disconnect, new EventValidator() {
            @Override
            public boolean valid(final NavManager navManager) {
                if (!ConnectivityUtils.hasNetworkConnection(navManager.mainActivity)) return false;
                boolean isTourneyWon = navManager.mainActivity.getTourneyHelper().isTourneyWon();
                if (FacebookInviteFriends.canShowAppInvites(navManager.mainActivity)) return false;
                if (!InviteFriendsFragment.isEnabled(isTourneyWon)) return false;
                boolean permissionsGranted = FacebookInviteFriends.hasPermissions(navManager.mainActivity);
                return !permissionsGranted;
            }

        });


        addNode(Event.invite_facebook_friends, new EventValidator() {
            @Override
            public boolean valid(final NavManager navManager) {
                // Offline always fails. Otherwise app invites alone suffice; without them, the
                // screen must be enabled for the tourney result and the permissions must already
                // be granted.
                if (!ConnectivityUtils.hasNetworkConnection(navManager.mainActivity)) return false;
                boolean isTourneyWon = navManager.mainActivity.getTourneyHelper().isTourneyWon();
                return FacebookInviteFriends.canShowAppInvites(navManager.mainActivity)
                        || (InviteFriendsFragment.isEnabled(isTourneyWon) &&
                        (FacebookInviteFriends.hasPermissions(navManager.mainActivity)));
            }

        });

        addNode(Event.cooldown, new EventValidator() {
            @Override
            public boolean valid(final NavManager navManager) {
                // This validator writes state as well as reading it. A wait time of 0 or less sets
                // the cooldown-skip flag, so the read on the next line sees it and validation
                // returns false.
                if (navManager.mainActivity.getTourneyHelper().getTourneyWaitTime() <= 0) {
                    navManager.mainActivity.getTourneyHelper().setCooldownSkip(true);
                }
                boolean cooldownSkip = navManager.mainActivity.getTourneyHelper().getCooldownSkip();
                // The non-short-circuit & evaluates both operands. The screen is valid only
                // outside the first-time-user experience and when no skip is recorded.
                return !navManager.mainActivity.getTourneyHelper().isFTUE() & !cooldownSkip;
            }
        }, new CooldownEventHandler());

        addNode(Event.tourney_tree, new EventValidator() {
                    @Override
                    public boolean valid(final NavManager navigationManager) {
                        // The round tree is shown only once a tourney has started.
                        return navigationManager.mainActivity.getTourneyHelper().isTourneyStarted();
                    }
                },
                new TourneyEventHandler() {
                    @Override
                    public boolean onEvent(TransitionQueue queue, NavManager navigationManager) {
                        if (queue.peek() == Event.begin) {
                            // On begin, the game screen is cleared before onGameEnded runs, so the
                            // tree replaces the board rather than stacking above it.
                            navigationManager.mainActivity.clear(Event.game);
                            navigationManager.mainActivity.onGameEnded();
                            return true;
                        }
                        return super.onEvent(queue, navigationManager);
                    }
                });


        addNode(Event.feedback_flow_like, new EventValidator() {
            @Override
            public boolean valid(final NavManager navManager) {
                // All three must hold: the feedback flag is on, the tourney was won, and the stats
                // helper says the flow is due.
                return Config.enabled(FeatureDef.FT_FEEDBACK_FLOW) &&
                        navManager.mainActivity.getTourneyHelper().isTourneyWon() &&
                        StatsHelper.shouldShowFeedbackFlow(navManager.mainActivity);
            }
        });


        addNode(Event.stats, new TourneyEventHandler() {
            @Override
            public boolean onEvent(TransitionQueue queue, NavManager navManager) {
                if (queue.peek() == Event.begin) {
                    // The analytics label depends on how the screen was reached. If cooldown or
                    // start_free is anywhere on the navigation stack it counts as cooldown,
                    // otherwise as settings.
                    if (navManager.getStack().contains(Event.cooldown) || navManager.getStack().contains(Event.start_free)) {
                        GoogleAnalyticsHandler.trackStats(EventDefinitions.LabelLeaderboard.cooldown);
                    } else {
                        GoogleAnalyticsHandler.trackStats(EventDefinitions.LabelLeaderboard.settings);
                    }
                    return true;
                }
                return super.onEvent(queue, navManager);
            }
        });


        addNode(Event.leaderboard, new EventValidator() {
                    @Override
                    public boolean valid(NavManager navManager) {
                        return Config.enabled(FeatureDef.FT_LEADERBOAR_API, navManager.mainActivity);
                    }
                },
                new TourneyEventHandler() {
                    @Override
                    public boolean onEvent(TransitionQueue queue, NavManager navigationManager) {
                        if (queue.peek() == Event.begin) {
                            // The Facebook connection state is reported alongside the same
                            // cooldown or settings label that the stats screen uses.
                            EventDefinitions.FacebookStatus fbStatus = navigationManager.mainActivity.getUser_2().isFacebookConnected() ?
                                    EventDefinitions.FacebookStatus.logged_in :
                                    EventDefinitions.FacebookStatus.disconnected;
                            if (navigationManager.getStack().contains(Event.cooldown) || navigationManager.getStack().contains(Event.start_free)) {
                                GoogleAnalyticsHandler.trackLeaderboard(EventDefinitions.LabelLeaderboard.cooldown, fbStatus);
                            } else {
                                GoogleAnalyticsHandler.trackLeaderboard(EventDefinitions.LabelLeaderboard.settings, fbStatus);
                            }

                            return true;
                        }
                        return super.onEvent(queue, navigationManager);
                    }
                });

        addNode(Event.leaderboard_update, new EventValidator() {
            @Override
            public boolean valid(NavManager navManager) {
                // Same flag check as leaderboard, so both screen variants share one switch.
                return Config.enabled(FeatureDef.FT_LEADERBOAR_API, navManager.mainActivity);
            }
        });


        addNode(Event.game, new TourneyEventHandler() {
            @Override
            public boolean onEvent(final TransitionQueue queue, final NavManager navigationManager) {
                switch (queue.peek()) {
                    // Finish is treated as handled with no further action. Forfeit removes the
                    // game screen first and then posts tourney_forfeit as a new navigation event.
                    case finish:
                        return true;
                    case forfeit:
                        navigationManager.mainActivity.clear(Event.game);
                        NavManager.post(new NavEvent(this, Event.tourney_forfeit));
                        return true;
                }
                return super.onEvent(queue, navigationManager);
            }
        });

        addNode(Event.end_game, new EventValidator() {
            @Override
            public boolean valid(NavManager navigationManager) {
                // The end-game screen can be entered only once the activity holds a game result.
                return navigationManager.mainActivity.getGameResult() != null;
            }
        }, new TourneyEventHandler() {
            @Override
            public boolean onEvent(TransitionQueue queue, NavManager navigationManager) {
                if (queue.peek() == Event.win || queue.peek() == Event.lose) {
                    //Game triggered event to let us know its game end.
                    navigationManager.mainActivity.getCurrentTourney().getCurrentRound();
                    NavEvent navEvent = new NavEvent(this);
                    // Because && short-circuits, setupNextRound is called only on a win. If it
                    // returns false, the win is treated as the end of the tourney.
                    if (queue.peek() == Event.win && navigationManager.mainActivity.getCurrentTourney().setupNextRound()) {
                        int round = navigationManager.mainActivity.getCurrentTourney().getCurrentRound();
                        // setArgs stores the round bundle on the shared tourney_tree constant, so
                        // those arguments stay attached to it for later uses until replaced. The
                        // tree is queued ahead of a new game.
                        navEvent.add(Event.tourney_tree.setArgs(TourneyRoundFragment.getArgs(round)), Event.game);
                        NavManager.post(navEvent);
                        return true;
                    }
                    // Every end that does not advance to another round queues tourney_finish,
                    // whether the game was won or lost.
                    navEvent.add(Event.tourney_finish);
                    //Outside the world tour (no city selected), a lost tourney continues with the tourney start flow.
                    boolean hasSelectedCity = navigationManager.mainActivity.getTourneyHelper().getSelectedCity() > 0;
                    // For example, a loss with selected city 0 appends the configured start flow
                    // after tourney_finish. A loss with city 3 posts tourney_finish alone.
                    if (queue.peek() == Event.lose && !hasSelectedCity) {
                        navEvent.add(Event.fromArray(FLOW_TOURNEY_START.getArray()));
                    }
                    NavManager.post(navEvent);
                    return true;
                }
                return super.onEvent(queue, navigationManager);
            }
        });

        addNode(Event.nagging, new EventValidator() {
            @Override
            public boolean valid(NavManager navigationManager) {
                // Both nagging screens ask the same Nagging instance. This one passes false and
                // nagging_counter passes true, matching the counter bundle that nagging_counter is
                // created with.
                return Nagging.get(navigationManager.mainActivity).canShowNagging(false);
            }
        });

        addNode(Event.nagging_counter, new EventValidator() {
            @Override
            public boolean valid(NavManager navigationManager) {
                return Nagging.get(navigationManager.mainActivity).canShowNagging(true);
            }
        });


        addNode(Event.share, new EventValidator() {
            @Override
            public boolean valid(NavManager navigationManager) {
                return Config.enabled(FeatureDef.FT_NAVIGATION_SHARE_SCREEN, navigationManager.mainActivity);
            }
        });
        addNode(Event.round_1_ad, new EventValidator() {
            @Override
            public boolean valid(NavManager navigationManager) {
                // The between-round ad needs the feature flag, non-payer status and a current game
                // round of exactly 1. round_2_ad differs only in requiring round 2.
                boolean nonPayer = MagicHelper.getStatus(navigationManager.mainActivity).equals(EventDefinitions.PayingStatus.non_payer);
                return Config.enabled(FeatureDef.FT_ADS_BETWEEN_ROUNDS) &&
                        nonPayer &&
                        navigationManager.mainActivity.getCurrentGameRound() == 1;
            }
        });
        addNode(Event.round_2_ad, new EventValidator() {
            @Override
            public boolean valid(NavManager navigationManager) {
                boolean nonPayer = MagicHelper.getStatus(navigationManager.mainActivity).equals(EventDefinitions.PayingStatus.non_payer);
                return Config.enabled(FeatureDef.FT_ADS_BETWEEN_ROUNDS) &&
                        nonPayer &&
                        navigationManager.mainActivity.getCurrentGameRound() == 2;
            }
        });

        addNode(Event.video_ad_win, new EventValidator() {
            @Override
            public boolean valid(NavManager navigationManager) {
                boolean nonPayer = MagicHelper.getStatus(navigationManager.mainActivity).equals(EventDefinitions.PayingStatus.non_payer);
                // True when the configured paying status equals the non_payer ordinal, meaning the
                // cooldown-winners variant applies to non-payers.
                boolean cooldownWinnersDisabledForNP = COOLDOWN_WINNERS_PAYING_STATUS.get() ==
                        EventDefinitions.PayingStatus.non_payer.ordinal();

                boolean isTourneyWon = navigationManager.mainActivity.getTourneyHelper().isTourneyWon();
                Logger.d("nonPayer " + nonPayer + " cooldownWinnersDisabledForNP " + cooldownWinnersDisabledForNP + " " + isTourneyWon);
                // The win video ad needs a won tourney, a non-paying user, the non-payer variant
                // and the win ad flag set to TRUE. video_ad_lose mirrors this with a lost tourney
                // and its own flag.
                return isTourneyWon &&
                        nonPayer &&
                        cooldownWinnersDisabledForNP &&
                        VIDEO_AD_ON_TOURNEY_WIN.get() == DimensionDef.FeatureIntegerValue.TRUE.ordinal();
            }
        });

        addNode(Event.video_ad_lose, new EventValidator() {
            @Override
            public boolean valid(NavManager navigationManager) {
                boolean nonPayer = MagicHelper.getStatus(navigationManager.mainActivity).equals(EventDefinitions.PayingStatus.non_payer);
                boolean cooldownWinnersDisabledForNP = COOLDOWN_WINNERS_PAYING_STATUS.get() ==
                        EventDefinitions.PayingStatus.non_payer.ordinal();

                boolean isTourneyWon = navigationManager.mainActivity.getTourneyHelper().isTourneyWon();
                Logger.d("nonPayer " + nonPayer + " cooldownWinnersDisabledForNP " + cooldownWinnersDisabledForNP + " " + isTourneyWon);
                return !isTourneyWon &&
                        nonPayer &&
                        cooldownWinnersDisabledForNP &&
                        VIDEO_AD_ON_TOURNEY_LOSE.get() == DimensionDef.FeatureIntegerValue.TRUE.ordinal();
            }
        });

        addNode(Event.round_1_xpromo, new EventValidator() {
            @Override
            public boolean valid(NavManager navigationManager) {
                // Unlike the round ads, cross-promotion has no paying-status check. Only the
                // feature flag and the round number decide.
                return Config.enabled(FeatureDef.FT_XPROMO_BETWEEN_ROUNDS) &&
                        navigationManager.mainActivity.getCurrentGameRound() == 1;
            }
        });
        addNode(Event.round_2_xpromo, new EventValidator() {
            @Override
            public boolean valid(NavManager navigationManager) {
                return Config.enabled(FeatureDef.FT_XPROMO_BETWEEN_ROUNDS) &&
                        navigationManager.mainActivity.getCurrentGameRound() == 2;
            }
        });

        // A node with a handler and no validator. Its behaviour is entirely the base tourney
        // handler's.
        addNode(Event.standard_map_wt, new TourneyEventHandler());

        addNode(Event.tutorial_world_tour, new TourneyEventHandler() {
            @Override
            public boolean onEvent(final TransitionQueue queue, final NavManager navigationManager) {
                switch (queue.peek()) {
                    case begin:
                        // The world-tour tutorial shows only on its first run and is marked as
                        // seen on that same begin.
                        if (StatsHelper.isWorldTourFirstRun(navigationManager.mainActivity)) {
                            StatsHelper.setWorldTourTutorialSeen(navigationManager.mainActivity);
                            return true;
                        }
                        // When the tutorial is not due, a finish queue is fed back through this
                        // same handler, which reaches the base handler's finish handling. Begin
                        // then returns false.
                        onEvent(new TransitionQueue(Event.finish), navigationManager);
                        return false;
                }
                return super.onEvent(queue, navigationManager);
            }
        });

        addNode(Event.tourney_win_wt, new EventValidator() {
            @Override
            public boolean valid(final NavManager navManager) {
                // Same won-tourney test that video_ad_win relies on.
                return navManager.mainActivity.getTourneyHelper().isTourneyWon();
            }
        });

        addNode(Event.facebook_connect, new TourneyEventHandler());


    }

    /**
     * Wraps the event in a single-element event array, then attaches the handler and the validator
     * only when they are non-null.
     */
    public static void addNode(Event e, EventValidator validator, EventHandler handler) {
        Node node = new Node(new Event[]{e}, null);
        if (handler != null) {
            node.addEventHandler(handler);
        }
        if (validator != null) {
            node.addValidator(validator);
        }
        // Keyed by name, so registering the same event twice replaces the earlier node.
        navMap.put(e.name(), node);
    }

    public static void addNode(Event e, EventValidator validator) {
        addNode(e, validator, null);
    }

    public static void addNode(Event e, EventHandler handler) {
        addNode(e, null, handler);
    }

    public static Node getNode(Event e) {
        // Returns null for any event that was not registered in the static block.
        return navMap.get(e.name());
    }


    /**
     * Constants built without a fragment class are plain events used only as queue markers.
     * Constants built with a class are screens, and some carry default arguments.
     */
    public static enum Event {
        //********* General **********
        root(MainMenuFragment.class),
        app_exit,
        app_return,
        begin,
        finish,
        win,
        lose,
        forfeit,


        magic_purchase,
        tourney_flow,
        tourney_flow_wt,
        tourney_start,
        tourney_finish,
        tourney_forfeit,
        video_ad_win,
        video_ad_lose,

        round_1_ad,
        round_2_ad,
        round_1_xpromo,
        round_2_xpromo,

        //********* Screens **********
        cooldown(CooldownOptionsFragment.class),
        start_free(CooldownOptionsFragment.class),
        settings(SettingsFragment.class),
        tourney_tree(TourneyRoundFragment.class),
        game(GameFragment.class),
        end_game(EndgameFragment.class),
        share(SharingFragment.class),
        leaderboard(LeaderboardApiFragment.class),
        leaderboard_update(LeaderboardApiFragment.class, LeaderboardApiFragment.getArgs(true)),
        leaderboard_reset(LeaderboardResetFragment.class),
        leaderboard_winner(LeaderboardResetWinnerFragment.class),
        stats(StatsFragment.class),
        invite_facebook_friends(InviteFriendsFragment.class),
        invite_disconnect(InviteFriendsDisconnectedFragment.class),
        faq(FaqFragment.class),
        store(MagicStoreFragment.class),
        store_zerom(MagicStoreZeroFragment.class),
        store_upsell(MagicStoreUpsellFragment.class),
        store_sale_buy_intention(SalesFragmentBuyIntention.class),
        churning_offer(FragmentChurningOffer.class),
        store_sale(SalesFragment.class),
        deck(DeckCollectionFragment.class),
        nagging(NaggingFragment.class),
        nagging_counter(NaggingFragment.class, NaggingFragment.get(true)),
        tourney_win(TourneyWinFragment.class),
        tourney_win_wt(WorldTourTourneyWinFragment.class),

        tutorial(TutorialFragment.class),
        tutorial_world_tour(WorldTourTutorialFragment.class),
        facebook_connect(FacebookConnectFragment.class),

        free_magic_daily(FreeMagicFragment.class),
        free_magic_invite(InviteRewardFragment.class),

        feedback_flow_like(FeedbackFlowLike.class),
        feedback_flow_rate(FeedbackFlowRate.class),
        feedback_flow_feedback(FeedbackFlowFeedback.class),

        standard_map_wt(WorldTourFragment.class);


        /**
         * Null for plain events, which is what isEvent tests.
         */
        Class<? extends BaseFragment> mFragmentClass;
        /**
         * Each enum constant is a single shared instance, so this bundle is global state for the
         * event across every navigation that uses it.
         */
        Bundle bundle;

        Event() {
        }

        Event(Class<? extends BaseFragment> clazz) {
            mFragmentClass = clazz;
        }

        /**
         * Screens such as leaderboard_update and nagging_counter get their default arguments here.
         * A later setArgs call overwrites them.
         */
        Event(Class<? extends BaseFragment> clazz, Bundle bundle) {
            this(clazz);
            this.setArgs(bundle);
        }

        /**
         * Set arguments that are passed on to the screen when the event is triggered.
         */
        public Event setArgs(Bundle args) {
            // Mutates the shared constant and returns it, so the call can be chained inline where
            // the event is added to a NavEvent.
            this.bundle = args;
            return this;
        }

        public Bundle getArgs() {
            return this.bundle;
        }

        public Class<? extends BaseFragment> getFragmentClass() {
            return this.mFragmentClass;
        }

        public static Event[] fromArray(String[] data) {
            // A null array gives null rather than an empty array.
            if (data == null) return null;

            List<Event> list = new ArrayList<Event>();
            try {
                for (int i = 0; i < data.length; i++) {
                    // Each name is trimmed and blank entries are skipped. For example, {" game ",
                    // "", "stats"} becomes [game, stats].
                    String eventName = data[i].trim();
                    if (!TextUtils.isEmpty(eventName)) {

                        // valueOf throws on a name that matches no constant. The catch then logs
                        // the exception and discards the whole array, so {"game", "bogus"} gives
                        // null rather than [game].
                        Event movement = Event.valueOf(eventName);
                        list.add(movement);
                    }
                }
            } catch (Exception e) {
                AnalyticsHelper.logCrashlyticsException(e);
                return null;
            }
            return list.toArray(new Event[list.size()]);
        }

        /**
         * Returns whether this is a plain event rather than a screen to navigate to.
         */
        public boolean isEvent() {
            // True exactly when no fragment class was given at construction.
            return getFragmentClass() == null;
        }
    }


}
