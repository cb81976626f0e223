/*
 * Each test starts from cleared store singletons in setUp, and tearDown puts the server clock
 * back, so billing, history and time state do not carry over between tests of one run. Most tests
 * go through openStore, which waits until the store can be shown before clicking the menu button,
 * then read and press rows through StoreSupport's rows and buyButton. A purchase's outcome is
 * judged by three readings together: the magic count, the number of /api-googleplaypurchase
 * requests and the purchase history's last entry.
 */
package com.solvavex.solitaire.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.solvavex.android.util.TimeUtil;
import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.churning_offers.PurchaseData;
import com.solvavex.solitaire.churning_offers.PurchaseHistory;
import com.solvavex.solitaire.magic.googleiabutils.BillingClientLifeCycle;
import com.solvavex.solitaire.modules.PurchaseValidator;
import com.solvavex.solitaire.tourney.TourneyHelper;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.ui.modals.ConfirmDialogFragment;
import com.solvavex.solitaire.ui.modals.FacebookConnectFragment;
import com.solvavex.solitaire.ui.modals.MagicStoreFragment;
import com.solvavex.stubs.server.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * The magic store from the main menu: its packs, the billing flow (the stand-in answers unpaid;
 * a purchase a test puts in stops at the signature check; a stored purchase goes to the server,
 * which refuses it), the daily free magic and the mega sale.
 */
public class MagicStoreTest extends AppTestBase {
    /**
     * SKU of the 50 pack; the buy test expects the billing flow to carry it, and the stored
     * purchases below use it.
     */
    private static final String PACK_50 = "50_magic_regularuser_normalday";

    /**
     * Builds a purchase JSON in Play Billing's field layout; the token makes the order id and
     * purchase token distinct per test, and purchaseTime is the current wall clock.
     */
    private static String purchaseJson(String sku, String token) {
        return "{\"orderId\":\"GPA.0000-" + token + "\",\"packageName\":\"com.solvavex.solitaire\",\"productId\":\""
                + sku + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
    }

    private static int magic(MainActivity activity) {
        return activity.getMagicHelper().getAvailableMagic();
    }

    @Before
    public void setUp() throws Exception {
        // Must run before startApp, so the app builds a fresh billing connection and purchase
        // history instead of reusing an earlier test's.
        StoreSupport.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Also harmless when no offset was set, since resetServerClock's wait loop exits at once
        // when app time already matches.
        StoreSupport.resetServerClock(server);
    }

    private MainActivity openStore() throws Exception {
        MainActivity activity = startApp();
        // storeReady needs synced server time, billing available and built store lists; the click
        // waits for all three.
        assertTrue("store ready", settleUntil(() -> StoreSupport.storeReady(activity), 10000));
        activity.findViewById(R.id.btnOpenMagicStore).performClick();
        // The fragment's view is awaited too, because rows and buyButton read from getView().
        assertTrue("store open", settleUntil(() -> modal(activity) instanceof MagicStoreFragment
                && modal(activity).getView() != null, 3000));
        return activity;
    }

    @Test
    public void theStoreListsThePacksWithTheirPricesAndBadges() throws Exception {
        MainActivity activity = openStore();
        screenshot(activity, "target/screens/store.png");
        // Rows run from the largest pack down to the free row; only visible texts are listed, so
        // the free row has two entries and each paid row three.
        assertEquals(Arrays.asList(
                Arrays.asList("1500", "SAVING MORE 69%", "Buy now $99.99"),
                Arrays.asList("250", "SAVING MORE 60%", "Buy now $19.99"),
                Arrays.asList("50", "SAVING MORE 50%", "Buy now $4.99"),
                Arrays.asList("25", "SAVING MORE 60%", "Buy now $1.99"),
                Arrays.asList("1", "Free")), StoreSupport.rows(modal(activity)));
    }

    @Test
    public void withBillingUnavailableTheStoreSaysSo() throws Exception {
        // A client that never connects, as when Play's billing service is missing.
        BillingClientLifeCycle.getInstance(RuntimeEnvironment.getApplication(), "unused").billingClient =
                BillingClient.newBuilder(context()).setListener((r, p) -> { }).enablePendingPurchases().build();
        // No storeReady wait here, because this client never connects.
        MainActivity activity = startApp();
        activity.findViewById(R.id.btnOpenMagicStore).performClick();
        settle(300);
        // Instead of the store modal, a confirm dialog with the unavailable text must be shown.
        assertFalse(modal(activity) instanceof MagicStoreFragment);
        assertTrue(dialog(activity) instanceof ConfirmDialogFragment);
        assertTrue(texts(dialog(activity).getView()).contains(
                activity.getString(R.string.notifier_text_magic_store_unavailable)));
    }

    @Test
    public void buyingAPackRunsTheBillingFlowWhichAnswersUnpaidAndAddsNoMagic() throws Exception {
        MainActivity activity = openStore();
        int before = magic(activity);
        // Counted before the buy so the test can later prove the buy sent no validation.
        int validations = server.getRequests("/api-googleplaypurchase").size();
        StoreSupport.buyButton(modal(activity), 50).performClick();
        settle(500);
        // The lifecycle singleton keeps the item being bought; its id shows which SKU the flow was
        // started for.
        assertEquals(PACK_50, BillingClientLifeCycle.getInstance(null, null).purchaseItem.getId());
        // Play's own purchase screen covers the app while it runs.
        controller.pause().resume();
        settle(500);

        // An unpaid answer leaves everything as it was: same magic, the store still open with all
        // five rows, no validation request, no stored purchase.
        assertEquals(before, magic(activity));
        assertTrue(modal(activity) instanceof MagicStoreFragment);
        assertEquals(5, StoreSupport.rows(modal(activity)).size());
        assertEquals(validations, server.getRequests("/api-googleplaypurchase").size());
        assertEquals(null, PurchaseHistory.getInstance(context()).getLastPurchase());
    }

    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyIsNotCredited() throws Exception {
        // Owned before the start (the start-up sweep sees it) and answered to the buy.
        BillingClient.addTestPurchase(new Purchase(purchaseJson(PACK_50, "forged-1"), "c2lnbmF0dXJl"));
        // The added purchase never reaches the server: the signature check turns it down first.
        MainActivity activity = openStore();
        int before = magic(activity);
        int validations = server.getRequests("/api-googleplaypurchase").size();
        StoreSupport.buyButton(modal(activity), 50).performClick();
        settle(1000);

        // Magic, validation requests and history all match the pre-buy readings.
        assertEquals(before, magic(activity));
        assertEquals(validations, server.getRequests("/api-googleplaypurchase").size());
        assertEquals(null, PurchaseHistory.getInstance(context()).getLastPurchase());
    }

    @Test
    public void theFreeRowAsksForFacebookFirstThenAddsOneMagicOncePerDay() throws Exception {
        // Clears the free-magic claim so the free row is offered when the store opens.
        MagicHelper.resetFreeMagic(context());
        MainActivity activity = openStore();
        int before = magic(activity);
        // Not connected yet, so pressing the free row must go through Facebook first.
        assertFalse(activity.getUser_2().isFacebookConnected());
        StoreSupport.buyButton(modal(activity), 1).performClick();
        settle(100);
        assertTrue(dialog(activity) instanceof FacebookConnectFragment);
        // The Facebook stand-in signs the player in; the pending free magic is claimed then.
        assertTrue(settleUntil(() -> magic(activity) == before + 1, 5000));
        assertTrue(activity.getUser_2().isFacebookConnected());
        assertTrue(texts(dialog(activity).getView()).contains(activity.getString(R.string.success_claim_free_magic)));
        click(dialog(activity), R.id.btnCancel);
        settle(300);

        // The same day the 5-pack takes the free row's place again.
        List<List<String>> rows = StoreSupport.rows(modal(activity));
        // Once claimed, the last row's quantity is 5, not 1, until the cooldown ends.
        assertEquals("5", rows.get(rows.size() - 1).get(0));

        // A day later by the server's clock: one more.
        server.setTimeOffsetMillis(MagicHelper.FREE_MAGIC_COOLDOWN + 60000L);
        // requestTime makes the app fetch the moved server time, which the cooldown check then
        // uses.
        TimeUtil.requestTime();
        assertTrue(settleUntil(() -> MagicHelper.isFreeMagicAvailable(activity), 3000));
        // Closing and reopening the store rebuilds its rows, bringing the free row back.
        activity.onBackPressed();
        activity.findViewById(R.id.btnOpenMagicStore).performClick();
        settle(300);
        StoreSupport.buyButton(modal(activity), 1).performClick();
        settle(300);
        // Facebook is already connected, so this claim credits at once: before + 2.
        assertEquals(before + 2, magic(activity));
        assertFalse(MagicHelper.isFreeMagicAvailable(activity));
    }

    @Test
    public void theMegaSaleSwitchesTheStoreToItsListsAndShowsTheSaleButton() throws Exception {
        // Past the first games the main menu starts the sale once its cooldown is over.
        context().getSharedPreferences(TourneyHelper.PREFS_TOURNEY, 0).edit().putInt(TourneyHelper.GAMES_WON, 10).commit();
        MainActivity activity = startApp();
        // Waits for the sale's container on the main menu, which shows once the sale has started.
        assertTrue(settleUntil(() -> activity.findViewById(R.id.megaSaleContainer).isShown(), 10000));
        assertTrue(activity.getMagicHelper().isSaleActive());
        assertTrue(settleUntil(() -> StoreSupport.storeReady(activity), 5000));
        screenshot(activity, "target/screens/menu-megasale.png");
        activity.findViewById(R.id.btnMegaSale).performClick();
        settle(300);
        // Sale rows show the boosted quantity, the extra badge and the usual quantity at the usual
        // price; for example 25 becomes 35, which is 40% extra.
        assertEquals(Arrays.asList(
                Arrays.asList("3000", "100% EXTRA FREE", "1500", "Buy now $99.99"),
                Arrays.asList("300", "20% EXTRA FREE", "250", "Buy now $19.99"),
                Arrays.asList("60", "20% EXTRA FREE", "50", "Buy now $4.99"),
                Arrays.asList("35", "40% EXTRA FREE", "25", "Buy now $1.99"),
                Arrays.asList("1", "Free")), StoreSupport.rows(modal(activity)));

        // An hour later by the server's clock the store is back to its usual packs.
        server.setTimeOffsetMillis(MagicHelper.SALE_DURATION + 60000L);
        TimeUtil.requestTime();
        assertTrue(settleUntil(() -> !activity.getMagicHelper().isSaleActive(), 3000));
        activity.onBackPressed();
        activity.findViewById(R.id.btnOpenMagicStore).performClick();
        settle(300);
        // 1500 as the first text, with no boosted quantity before it, shows the regular list is
        // back.
        assertEquals("1500", StoreSupport.rows(modal(activity)).get(0).get(0));
    }

    @Test
    public void aBuyWhileThePreviousPurchaseIsUnvalidatedResendsThatOneInstead() throws Exception {
        MainActivity activity = openStore();
        int before = magic(activity);
        String json = purchaseJson(PACK_50, "pending-1");
        // Puts a purchase of the 50 pack into history, and the next line marks validation as not
        // done, as if the server had not confirmed it yet.
        PurchaseHistory.getInstance(context()).storePurchase(context(), new Purchase(json, "c2ln"),
                activity.getMagicHelper().getMagicItem(PACK_50), before + 50, false);
        PurchaseValidator.setValidationStatus(context(), false);
        int validations = server.getRequests("/api-googleplaypurchase").size();

        // A buy while the last purchase waits for the server starts no billing flow.
        StoreSupport.buyButton(modal(activity), 50).performClick();
        // The buy resends the stored purchase, seen as one new validation request.
        assertTrue(settleUntil(() -> server.getRequests("/api-googleplaypurchase").size() > validations, 5000));
        // purchaseItem is still null after setUp cleared the singleton, so no billing flow was
        // started.
        assertEquals(null, BillingClientLifeCycle.getInstance(null, null).purchaseItem);
        // The request's data field is exactly the stored JSON, so the old purchase is what went
        // out.
        assertEquals(json, server.getRequests("/api-googleplaypurchase").get(validations).getForm().get("data"));
        // The refusal is shown twice: a toast and an alert dialog with the purchase error text.
        assertTrue(settleUntil(() -> "Previous transaction failed".equals(ShadowToast.getTextOfLatestToast()), 3000));
        assertEquals(activity.getString(R.string.purchase_error), ((TextView) ShadowAlertDialog
                .getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(before, magic(activity));
        // Nothing credited, and the stored purchase is still unvalidated.
        assertFalse(PurchaseHistory.getInstance(context()).getLastPurchase().validated);
    }
}
