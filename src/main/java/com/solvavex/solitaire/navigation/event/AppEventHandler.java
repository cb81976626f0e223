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
                Node node = NavDef.getNode(queue.peek());
                // The event is consumed whether or not the ad was shown, so it is never pushed.
                boolean valid = (node == null || node.isValid(manager));//call validator to see if video ad can be shown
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
                Node xpromoNode = NavDef.getNode(queue.peek());
                if ((xpromoNode == null || xpromoNode.isValid(manager)) && manager.mainActivity.getXpromoProvider().canShowInterstitial(manager.mainActivity)) {
                    manager.mainActivity.getXpromoProvider().showInterstitial(manager.mainActivity,
                            queue.peek() == NavDef.Event.round_1_xpromo ? IAdProvider.AdUnitType.InGameRound1 : IAdProvider.AdUnitType.InGameRound2);
                }
                return true;
            case round_1_ad:
            case round_2_ad:
                // Like the video ads, consumed whether or not the ad provider's interstitial was shown.
                Node adNode = NavDef.getNode(queue.peek());
                if (adNode == null || adNode.isValid(manager)) {
                    manager.mainActivity.showAdProviderInterstitialAds();
                }
                return true;
            default:
                break;
        }
        return false;
    }
}
