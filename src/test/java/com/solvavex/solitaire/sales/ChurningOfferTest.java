/*
 * Checks when the churning offer modal appears. With an empty purchase history it never does. For
 * a purchase 16 days old, it appears only after the purchase is validated and the player's buyer
 * flag and last-bought time are set. Each case waits for the store, and after changing state it
 * recreates the activity and settles before reading the modal.
 */
package com.solvavex.solitaire.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvavex.android.util.TimeUtil;
import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.churning_offers.ChurningOfferHelper;
import com.solvavex.solitaire.churning_offers.FragmentChurningOffer;
import com.solvavex.solitaire.churning_offers.PurchaseData;
import com.solvavex.solitaire.churning_offers.PurchaseHistory;
import com.solvavex.solitaire.churning_offers.db.PurchaseHistoryDbHelper;
import com.solvavex.solitaire.magic.StoreSupport;
import com.solvavex.solitaire.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.TimeUnit;

/** The churning offer wins back a player whose last purchase was a while ago. */
public class ChurningOfferTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        StoreSupport.reset();
    }

    private static boolean offerShown(MainActivity activity) {
        return modal(activity) instanceof FragmentChurningOffer;
    }

    @Test
    public void withNoPurchaseHistoryTheMenuShowsNoChurningOffer() throws Exception {
        MainActivity activity = startApp();
        assertTrue(settleUntil(() -> StoreSupport.storeReady(activity), 10000));
        // An empty history gives a null last purchase, and with that neither the helper nor the
        // activity allows the offer.
        assertEquals(null, PurchaseHistory.getInstance(context()).getLastPurchase());
        assertFalse(ChurningOfferHelper.getInstance().canShow(context()));
        assertFalse(activity.checkChurningOffer(true));
        assertFalse(offerShown(activity));
    }

    @Test
    public void aPurchaseSixteenDaysAgoBringsTheOfferOnlyOnceValidated() throws Exception {
        MainActivity start = startApp();
        assertTrue(settleUntil(() -> StoreSupport.storeReady(start), 10000));
        PurchaseData purchase = new PurchaseData();
        purchase.sku = "50_magic_regularuser_normalday";
        purchase.quantity = 50;
        purchase.displayedPrice = "$4.99";
        // transactionDate is in seconds: the current time in seconds minus 16 days, which is
        // 1382400 seconds. The last-bought time set below is in milliseconds instead.
        purchase.transactionDate = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - TimeUnit.DAYS.toSeconds(16);
        purchase.validated = false;
        // The purchase is written straight into the purchase history database instead of going
        // through the store.
        new PurchaseHistoryDbHelper(context()).insertPurchaseDetails(purchase);

        // Refused by the server: the player never became a buyer.
        controller.recreate();
        settle(1000);
        // An unvalidated purchase alone does not bring the offer, even after a recreate and one
        // second of settling.
        assertFalse(offerShown(controller.get()));

        // Validated then: the magic was credited and the player counts as a buyer since.
        PurchaseHistory.getInstance(context()).validateLastPurchase();
        controller.get().getMagicHelper().setUserBuyer(true);
        // The last-bought time is server time in milliseconds, set 16 days back to match the
        // stored purchase.
        controller.get().getMagicHelper().setLastBoughtTimestamp(TimeUtil.getServerTime() - TimeUnit.DAYS.toMillis(16));
        controller.recreate();
        assertTrue(settleUntil(() -> offerShown(controller.get()), 3000));
        screenshot(controller.get(), "target/screens/churning-offer.png");
        // The modal shows the displayedPrice of the stored purchase.
        assertTrue(texts(modal(controller.get()).getView()).contains("$4.99"));
    }
}
