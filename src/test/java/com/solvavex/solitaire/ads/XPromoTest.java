/*
 * Checks the cross-promotion of another app's package. At start the app asks the server's
 * /store/apps/details for the target package. For a listed target, the round board shows an
 * XPromoBannerView, and round 1's end starts XPromoInterstitialActivity for a result; tapping it
 * opens the store page. The second test swaps the configured package by reflection and checks that
 * a target the store does not list gets no banner. setUp runs before startApp, so the app starts
 * with this state.
 */
package com.solvavex.solitaire.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solvavex.build.FeatureDef;
import com.solvavex.build.custom.dimension.Dimension;
import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.StringDimension;
import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.ads.inter.IAdProvider;
import com.solvavex.solitaire.ads.views.XPromoBannerView;
import com.solvavex.solitaire.helpers.StatsHelper;
import com.solvavex.solitaire.magic.StoreSupport;
import com.solvavex.solitaire.tourney.TourneyHelper;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.ui.RequestCode;
import com.solvavex.solitaire.ui.XPromoInterstitialActivity;
import com.solvavex.solitaire.ui.gameboard.GameFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** The cross-promotion of another app: its store check, banner and interstitial between rounds. */
public class XPromoTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        // Installed a month ago, past the first games, and the server's clock a month back, so no
        // sale claims the banner slot.
        StatsHelper.setPrefMiliFirstAppLaunch(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30), context());
        context().getSharedPreferences(TourneyHelper.PREFS_TOURNEY, 0).edit().putInt(TourneyHelper.GAMES_WON, 10).commit();
        server.setTimeOffsetMillis(-TimeUnit.DAYS.toMillis(30));
        // The flag is recorded by AppTestBase.flag and put back after the test.
        flag(FeatureDef.FT_XPROMO_ALWAYS, true);
    }

    @After
    public void tearDown() throws Exception {
        StoreSupport.resetServerClock(server);
    }

    @Test
    public void aPublishedTargetGetsTheBannerAndTheInterstitialAfterRoundOneWhoseTapOpensItsStorePage() throws Exception {
        MainActivity activity = startApp();
        // Waits, within 10 s, for the first store-details request and for the ad provider. The
        // first request's id query must be S3ARENA_PACKAGE_NAME.
        assertTrue(settleUntil(() -> !server.getRequests("/store/apps/details").isEmpty() && activity.getAdProvider() != null, 10000));
        assertEquals(XPromoAdManager.S3ARENA_PACKAGE_NAME, server.getRequests("/store/apps/details").get(0).query("id"));
        settle(500);

        GameFragment board = startRound(activity);
        ViewGroup slot = view(board, R.id.adContainer);
        // The slot is looked up in the board's own view, since ids repeat across layers. It counts
        // only once it is shown with an XPromoBannerView as its first child.
        assertTrue(settleUntil(() -> slot.isShown() && slot.getChildAt(0) instanceof XPromoBannerView, 5000));
        // A non-null logo drawable shows that the banner's image was loaded.
        assertNotNull(((ImageView) slot.getChildAt(0).findViewById(R.id.imgLogo)).getDrawable());
        screenshot(activity, "target/screens/xpromo-banner.png");

        // round 1 ends: the game end flow's round_1_xpromo opens the interstitial
        endGame(activity, board, 20, 0);
        // Robolectric only records the started activity, so the intent and request code are read
        // back from the shadow instead of a launched screen.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(XPromoInterstitialActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(RequestCode.REQUEST_CODE_XPROMO_INTERSTITIAL_ROUND.get(), started.requestCode);

        // The interstitial is built by hand from the recorded intent, so its layout and click can
        // be checked.
        XPromoInterstitialActivity interstitial = Robolectric.buildActivity(XPromoInterstitialActivity.class, started.intent).setup().get();
        ImageView logo = interstitial.findViewById(R.id.imgLogo);
        assertTrue(logo.isShown() && logo.getDrawable() != null);
        screenshot(interstitial, "target/screens/xpromo-interstitial.png");
        // Tapping the container must start an ACTION_VIEW intent for the market details URI of the
        // same package.
        interstitial.findViewById(R.id.container).performClick();
        Intent store = shadowOf(interstitial).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + XPromoAdManager.S3ARENA_PACKAGE_NAME, store.getDataString());
    }

    @Test
    public void aTargetTheStoreDoesNotListGetsNoBanner() throws Exception {
        MainActivity activity = startApp();
        // StringDimension's private value field is overwritten so the configured target becomes
        // CALLBINGO_PACKAGE_NAME. The published value is kept so it can be put back.
        Field value = StringDimension.class.getDeclaredField("value");
        value.setAccessible(true);
        Dimension pkg = DimensionDef.DimensionId.getDimension(XPromoAdManager.AD_PROPERTY_PKG);
        Object published = value.get(pkg);
        value.set(pkg, XPromoAdManager.CALLBINGO_PACKAGE_NAME);
        try {
            // The request count is taken before the new XPromoAdManager is made, so its own store
            // check shows up as a larger count.
            int before = server.getRequests("/store/apps/details").size();
            XPromoAdManager xpromo = new XPromoAdManager(activity);
            assertTrue(settleUntil(() -> server.getRequests("/store/apps/details").size() > before, 5000));
            settle(300);
            // After the store has answered, the banner for the InGameRound3 unit must be refused.
            assertFalse(xpromo.canShowBanner(activity, IAdProvider.AdUnitType.InGameRound3));
        } finally {
            // The restore sits in finally, so later tests see the published package even when an
            // assertion fails.
            value.set(pkg, published);
        }
    }
}
