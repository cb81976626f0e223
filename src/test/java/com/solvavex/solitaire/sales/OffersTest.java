/*
 * Covers two offers that the store leads to. Leaving the magic store after a buy tap that was
 * never paid opens the buy-intention sale, which loads the bundled sale page and injects the
 * price; leaving without a tap opens nothing. With all magic spent, the in-game magic button opens
 * the zero-magic store and its three pack rows. StoreSupport.reset runs before each test, and both
 * tests wait for the store to be ready before acting.
 */
package com.solvavex.solitaire.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.game.ftue.FtueHelper;
import com.solvavex.solitaire.magic.StoreSupport;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.ui.modals.MagicStoreZeroFragment;
import com.solvavex.solitaire.ui.modals.SalesFragmentBuyIntention;
import com.solvavex.solitaire.ui.views.CustomWebView;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The offers the store leads to: the buy-intention sale and the zero-magic store. */
public class OffersTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        StoreSupport.reset();
    }

    private MainActivity startWithStore() throws Exception {
        MainActivity activity = startApp();
        assertTrue(settleUntil(() -> StoreSupport.storeReady(activity), 10000));
        return activity;
    }

    @Test
    public void leavingTheStoreAfterAnUnpaidBuyOpensTheBuyIntentionSale() throws Exception {
        // The buy-intention sale only exists with this feature flag turned on.
        flag(FeatureDef.FT_STORE_BUY_INTENTION, true);
        MainActivity activity = startWithStore();
        // With today's free magic still to claim, the store reports no buy intention.
        activity.getMagicHelper().claimFreeMagic();
        activity.findViewById(R.id.btnOpenMagicStore).performClick();
        settle(300);
        // Taps the buy button of the 50-magic pack. The pause/resume that follows returns from the
        // billing flow without a payment.
        StoreSupport.buyButton(modal(activity), 50).performClick();
        settle(300);
        controller.pause().resume();
        settle(300);

        // Closing the store after that unpaid buy opens SalesFragmentBuyIntention in its place.
        click(modal(activity), R.id.btnClose);
        settle(300);
        SalesFragmentBuyIntention sale = (SalesFragmentBuyIntention) modal(activity);
        CustomWebView page = sale.getView().findViewById(R.id.webview);
        // Unlike the server sale, this page is the bundled asset under android_asset.
        assertEquals("file:///android_asset/35_magic_scheduled_sale/offer.modal.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("textContent=\"$4.99\""));

        // Leaving the store without a buy tap opens no sale.
        click(sale, R.id.btnClose);
        settle(300);
        activity.findViewById(R.id.btnOpenMagicStore).performClick();
        settle(300);
        click(modal(activity), R.id.btnClose);
        settle(300);
        // A second store visit with no buy tap closes to no modal at all.
        assertEquals(null, modal(activity));
    }

    @Test
    public void theGamesMagicButtonWithNoMagicLeftOpensTheZeroMagicStore() throws Exception {
        FtueHelper ftue = new FtueHelper(context());
        // Marks the FTUE tips of these four buttons as consumed before the app starts, so none of
        // them is still pending during the round.
        for (int tip : new int[] {R.id.btnMagic, R.id.btnAddMagic, R.id.btnOpenMenu, R.id.btnEndGame}) {
            ftue.consumeClick(tip);
        }
        MainActivity activity = startWithStore();
        // Spends magic one use at a time until none is left, so the magic button has nothing to
        // spend.
        while (activity.getMagicHelper().getAvailableMagic() > 0) {
            activity.getMagicHelper().useMagic("test", "test");
        }
        startRound(activity);
        settle(500);
        activity.findViewById(R.id.btnMagic).performClick();
        // Waits for the fragment's view as well, because the rows are read from it.
        assertTrue(settleUntil(() -> modal(activity) instanceof MagicStoreZeroFragment
                && modal(activity).getView() != null, 5000));
        settle(300);
        screenshot(activity, "target/screens/store-zero-magic.png");
        View items = modal(activity).getView().findViewById(R.id.items);
        List<String> rows = new ArrayList<>();
        // The order of childIds fixes the row order checked below: 50, then 25, then 10 magic.
        for (int id : MagicStoreZeroFragment.childIds) {
            View row = items.findViewById(id);
            rows.add(((TextView) row.findViewById(R.id.txtMagicQuantity)).getText() + " "
                    + ((TextView) row.findViewById(R.id.btnBuyMagic)).getText().toString().replace('\n', ' '));
        }
        // Newlines in the button label are turned into spaces, so each row compares as a single
        // line.
        assertEquals("[50 Buy now $4.99, 25 Buy now $1.99, 10 Buy now $0.99]", rows.toString());
    }
}
