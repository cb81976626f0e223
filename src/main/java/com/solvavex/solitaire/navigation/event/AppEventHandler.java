package com.solvavex.solitaire.navigation.event;

import com.solvavex.solitaire.ads.inter.IAdProvider;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.navigation.NavManager;
import com.solvavex.solitaire.navigation.Node;
import com.solvavex.solitaire.navigation.TransitionQueue;

import net.zenvevik.android.utils.Logger;

/**
 * Last handler in the chain. Handles app exit, video ads and the round end's ad steps, and returns
 * false for anything else so NavManager pushes it.
 */
public class AppEventHandler extends EventHandler {

    @Override
    public boolean onEvent(TransitionQueue queue, NavManager manager) {
        boolean videoShown;
        switch (queue.peek()) {
            // app_exit is always consumed. The tourney wait starts only while a game is running.
            case app_exit:
                if (manager.mainActivity.isGameStarted()) {
                    manager.mainActivity.startTourneyWait();
                }
                return true;
            case video_ad_win:
            case video_ad_lose:
                // Every video event other than video_ad_lose counts as a tourney win.
                boolean isTourneyWin = (queue.peek() != NavDef.Event.video_ad_lose);
                // The event is consumed whether or not the ad was shown, so it is never pushed.
                boolean valid = stepValid(queue, manager);//call validator to see if video ad can be shown
                if (valid) {
                    videoShown = manager.mainActivity.onVideoAd(isTourneyWin ? IAdProvider.AdUnitType.TourneyWin : IAdProvider.AdUnitType.TourneyLose);
                    GoogleAnalyticsHandler.trackVideoAdStartInFlow(videoShown);
                } else {
                    videoShown = false;
                }
                Logger.d(queue.peek() + " videoShown " + videoShown + " event valid " + valid);
                return true;
            case round_1_xpromo:
            case round_2_xpromo:
                // Like the video ads, consumed whether or not the cross-promotion was shown.
                if (stepValid(queue, manager) && manager.mainActivity.getXpromoProvider().canShowInterstitial(manager.mainActivity)) {
                    manager.mainActivity.getXpromoProvider().showInterstitial(manager.mainActivity,
                            queue.peek() == NavDef.Event.round_1_xpromo ? IAdProvider.AdUnitType.InGameRound1 : IAdProvider.AdUnitType.InGameRound2);
                }
                return true;
            case round_1_ad:
            case round_2_ad:
                // Like the video ads, consumed whether or not the ad provider's interstitial was shown.
                if (stepValid(queue, manager)) {
                    manager.mainActivity.showAdProviderInterstitialAds();
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /** The validator of the step at the queue's head; a step without a node passes. */
    private static boolean stepValid(TransitionQueue queue, NavManager manager) {
        Node node = NavDef.getNode(queue.peek());
        return node == null || node.isValid(manager);
    }
}
