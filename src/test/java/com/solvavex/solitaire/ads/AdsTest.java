/*
 * Checks when the app shows ads, by driving the real MainActivity through AppTestBase. The menu
 * banner depends on how long ago the app was installed, on whether a sale holds the slot and on
 * whether the player has bought. The interstitial after a tourney or round depends on games won,
 * on the remove-ads offer's cooldown and on buyer status. Each test sets the install time, games
 * won and the server's clock offset before startApp, because the app reads them while it starts.
 * StoreSupport is reset before each test and the server clock is reset after it.
 */
package com.solvavex.solitaire.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.TimeUtil;
import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.events.BuySuccessfulEvent;
import com.solvavex.solitaire.helpers.StatsHelper;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.magic.StoreSupport;
import com.solvavex.solitaire.tourney.TourneyHelper;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.ui.gameboard.GameFragment;
import com.solvavex.solitaire.ui.modals.ConfirmDialogFragment;
import com.solvavex.solitaire.ui.modals.MagicStoreFragment;
import com.solvavex.solitaire.ui.modals.MainMenuFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.TimeUnit;

public class AdsTest extends AppTestBase {

    /**
     * JUnit runs this after AppTestBase.freshProcess, so the store reset comes after the opponents
     * database and the process-wide singletons are dropped.
     */
    @Before
    public void setUp() throws Exception {
        StoreSupport.reset();
    }

    /**
     * Runs before AppTestBase.processStateBack, which also sets the server's time offset back to 0
     * and drops the process-wide state.
     */
    @After
    public void tearDown() throws Exception {
        StoreSupport.resetServerClock(server);
    }

    /** The test ad the ad stand-in shows in the menu's banner slot, or null. */
    private static View shownAd(MainActivity activity) {
        ViewGroup slot = activity.findViewById(R.id.adContainer);
        // Checks every child of the slot, not only the first. The first shown
        // IronSourceBannerLayout decides the result.
        for (int i = 0; i < slot.getChildCount(); i++) {
            if (slot.getChildAt(i) instanceof IronSourceBannerLayout && slot.getChildAt(i).isShown()) {
                View ad = ((ViewGroup) slot.getChildAt(i)).getChildAt(0);
                // A shown banner layout whose ad view is hidden still counts as no ad.
                return ad.isShown() ? ad : null;
            }
        }
        return null;
    }

    @Test
    public void theMenuShowsTheAdBannerToANonBuyerPastTheFirstWeeksOnly() throws Exception {
        // The server's clock a month back: the sale its sales.json lists is over by the app's clock,
        // so no sale claims the banner slot.
        server.setTimeOffsetMillis(-TimeUnit.DAYS.toMillis(30));
        // Just installed: the first weeks belong to the non-payer sales, no ads.
        MainActivity activity = startApp();
        // The banner is judged only once the store is ready, within 10 s. Half a second more then
        // gives the menu time to fill its slot before the test asserts that no ad shows.
        assertTrue(settleUntil(() -> StoreSupport.storeReady(activity), 10000));
        MainMenuFragment menu = (MainMenuFragment) in(activity, R.id.gameContainer);
        settle(500);
        assertNull(shownAd(activity));

        // Installed a month ago.
        StatsHelper.setPrefMiliFirstAppLaunch(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30), context());
        // The install time is moved back 30 days after start, so setupAdContainer is called again
        // by hand and the menu decides its slot again with the new age, without a restart.
        activity.setupAdContainer(menu);
        assertTrue(settleUntil(() -> shownAd(activity) != null, 5000));
        screenshot(activity, "target/screens/menu-ad-banner.png");

        // Once the player has bought, the menu takes the banner away.
        activity.getMagicHelper().setUserBuyer(true);
        // The buyer flag and a last-bought time from the server's clock come first. Then a
        // BuySuccessfulEvent with a null payload is posted on the bus, and the menu has 300 ms to
        // drop the banner.
        activity.getMagicHelper().setLastBoughtTimestamp(TimeUtil.getServerTime());
        GlobalEventBus.get().post(new BuySuccessfulEvent(null));
        settle(300);
        assertNull(shownAd(activity));
    }

    @Test
    public void theTourneyEndInterstitialShowsAndClosingItOffersAdRemovalOncePerCooldown() throws Exception {
        // Past the first games.
        context().getSharedPreferences(TourneyHelper.PREFS_TOURNEY, 0).edit().putInt(TourneyHelper.GAMES_WON, 10).commit();
        MainActivity activity = startApp();
        // Waits for both the store and the ad provider, because the interstitial's type is read
        // through getAdProvider.
        assertTrue(settleUntil(() -> StoreSupport.storeReady(activity) && activity.getAdProvider() != null, 10000));
        settle(500);

        // An interstitial is requested before each tourneyFinished(false). After the first finish,
        // the provider's adType must be interstitial and the remove-ads offer must show in the
        // dialog container.
        activity.requestAdProviderInterstitialAds();
        settle(200);
        activity.tourneyFinished(false);
        assertTrue(settleUntil(() -> dialog(activity) instanceof ConfirmDialogFragment, 3000));
        assertEquals(AdManager.AdType.interstitial, activity.getAdProvider().adType);
        screenshot(activity, "target/screens/remove-ads-offer.png");
        // Confirming the offer opens MagicStoreFragment as a modal. Back closes it, so the dialog
        // and modal containers are free for the next finish.
        click(dialog(activity), R.id.btnConfirm);
        assertTrue(settleUntil(() -> modal(activity) instanceof MagicStoreFragment, 3000));
        activity.onBackPressed();
        settle(300);

        // The next tourney's ad: no offer within the cooldown.
        activity.requestAdProviderInterstitialAds();
        // The same steps again, but the dialog container must stay empty because the last offer is
        // still within ADS_REMOVE_COOLDOWN.
        settle(200);
        activity.tourneyFinished(false);
        settle(500);
        assertNull(dialog(activity));

        // Half a day later by the server's clock it is offered again.
        server.setTimeOffsetMillis(MagicHelper.ADS_REMOVE_COOLDOWN + 60000L);
        // The server clock is set ahead by the cooldown plus 60000 ms. After requestTime, the
        // app's server time runs about that far ahead of the device clock, which is more than the
        // cooldown, so the third finish is past it.
        TimeUtil.requestTime();
        assertTrue(settleUntil(() -> TimeUtil.getServerTime() - System.currentTimeMillis() > MagicHelper.ADS_REMOVE_COOLDOWN, 3000));
        activity.requestAdProviderInterstitialAds();
        settle(200);
        activity.tourneyFinished(false);
        assertTrue(settleUntil(() -> dialog(activity) instanceof ConfirmDialogFragment, 3000));
    }

    @Test
    public void aNonPayerGetsTheInterstitialBetweenRoundsAndAPayerNone() throws Exception {
        // Past the first games, installed a month ago.
        context().getSharedPreferences(TourneyHelper.PREFS_TOURNEY, 0).edit().putInt(TourneyHelper.GAMES_WON, 6).commit();
        StatsHelper.setPrefMiliFirstAppLaunch(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30), context());
        MainActivity activity = startApp();
        // GAMES_WON 6 and an install 30 days back are written before start. Both the store and the
        // ad provider must be up before the round starts.
        assertTrue(settleUntil(() -> StoreSupport.storeReady(activity) && activity.getAdProvider() != null, 10000));
        settle(500);
        GameFragment board = startRound(activity);
        // The round's interstitial must be loaded before round 1 ends, or the check at the round's
        // end would prove nothing.
        assertTrue(settleUntil(IronSource::isInterstitialReady, 3000));

        // Round 1 ends: its round_1_ad step shows the interstitial, whose close offers ad removal.
        endGame(activity, board, 20, 0);
        // endGame returns only once Continue shows. By then round 1's interstitial has been shown,
        // so it is no longer ready.
        assertFalse(IronSource.isInterstitialReady());
        assertEquals(AdManager.AdType.interstitial, activity.getAdProvider().adType);
        assertTrue(settleUntil(() -> dialog(activity) instanceof ConfirmDialogFragment, 3000));
        screenshot(activity, "target/screens/round-ad-closed.png");
        // Back closes the removal offer. Continue on the score screen then leads to round 2's
        // board.
        activity.onBackPressed();
        click(awaitContinue(activity), R.id.btnContinue);
        GameFragment round2 = awaitBoard(activity);
        assertEquals(2, activity.getCurrentTourney().getCurrentRound());

        // A payer's round 2 leaves the loaded interstitial unshown.
        activity.getMagicHelper().setUserBuyer(true);
        activity.getMagicHelper().setLastBoughtTimestamp(TimeUtil.getServerTime());
        // As a buyer, a fresh interstitial is loaded and must still be ready after round 2 ends,
        // which shows the payer got none.
        activity.requestAdProviderInterstitialAds();
        assertTrue(settleUntil(IronSource::isInterstitialReady, 3000));
        endGame(activity, round2, 20, 0);
        assertTrue(IronSource.isInterstitialReady());
    }
}
