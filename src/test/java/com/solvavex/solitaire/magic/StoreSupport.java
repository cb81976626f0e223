package com.solvavex.solitaire.magic;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.TimeUtil;
import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.churning_offers.ChurningOfferHelper;
import com.solvavex.solitaire.churning_offers.PurchaseHistory;
import com.solvavex.solitaire.magic.googleiabutils.BillingClientLifeCycle;
import com.solvavex.solitaire.sales.BuyIntentionSale;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.stubs.server.GameServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared by the store, sales, deck and ads tests: clears the singletons the store keeps between
 * tests of one run (billing connection, purchase history, offers' state; AppTestBase drops the
 * secure magic prefs) and reads the store's screens.
 */
public final class StoreSupport {

    private StoreSupport() {
    }

    /** Call in @Before, before the app starts. */
    public static void reset() throws Exception {
        // Screens of earlier tests' activities would still hear the bus's events.
        GlobalEventBus.onDestroy();
        AppTestBase.clearStatic(BillingClientLifeCycle.class, "INSTANCE");
        AppTestBase.clearStatic(PurchaseHistory.class, "_instance");
        AppTestBase.clearStatic(ChurningOfferHelper.class, "instance");
        AppTestBase.clearStatic(BuyIntentionSale.class, "instance");
        BillingClient.clearTestPurchases();
    }

    /** Call in @After of a test that moved the server's clock: puts it back, and the app's time with it. */
    public static void resetServerClock(GameServer server) throws InterruptedException {
        server.setTimeOffsetMillis(0);
        TimeUtil.requestTime();
        long end = System.currentTimeMillis() + 3000;
        while (Math.abs(TimeUtil.getServerTime() - System.currentTimeMillis()) > 10000 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** True once server time is synced and the product query has built the store lists. */
    public static boolean storeReady(MainActivity activity) {
        return TimeUtil.getNtpTimeUpdated() && activity.getMagicHelper().isIabAvailable()
                && activity.getMagicHelper().getStoreItemsHelper().isStoreItemsReady();
    }

    /** The rows the store lists, each as its texts (quantity, badge, button). */
    public static List<List<String>> rows(Fragment store) {
        List<List<String>> rows = new ArrayList<>();
        ViewGroup container = store.getView().findViewById(R.id.itemContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            List<String> texts = new ArrayList<>();
            for (int id : new int[] {R.id.txtMagicQuantity, R.id.txtExtraFree, R.id.txtOriginalQuantity, R.id.btnBuyMagic}) {
                TextView tv = row.findViewById(id);
                if (tv != null && tv.getVisibility() == View.VISIBLE) {
                    texts.add(tv.getText().toString().replace('\n', ' '));
                }
            }
            rows.add(texts);
        }
        return rows;
    }

    /** The buy button of the store's row for this quantity. */
    public static View buyButton(Fragment store, int quantity) {
        ViewGroup container = store.getView().findViewById(R.id.itemContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            View button = container.getChildAt(i).findViewById(R.id.btnBuyMagic);
            if (String.valueOf(quantity).equals(button.getTag())) {
                return button;
            }
        }
        throw new AssertionError("no row for " + quantity);
    }
}
