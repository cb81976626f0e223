/*
 * Exercises the server-driven sale from end to end against the test server. startWithSale launches
 * the app and waits until the sale's zip has been fetched and unpacked into the internal sales
 * directory and the store reports ready. Tests then check the request counts on the server, the
 * banner web view placed in the menu's ad slot, and the sale modal that the JavaScript bridge
 * opens. They also cover the MD5 check that leads to a refetch of a damaged zip, the overlap
 * arithmetic of Sales, and the unzip of a downloaded package on the next start. StoreSupport.reset
 * runs before each test.
 */
package com.solvavex.solitaire.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solvavex.android.util.FileUtil;
import com.solvavex.android.util.MD5;
import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.helpers.StatsHelper;
import com.solvavex.solitaire.magic.StoreSupport;
import com.solvavex.solitaire.magic.googleiabutils.BillingClientLifeCycle;
import com.solvavex.solitaire.sales.cdn.SaleInfo;
import com.solvavex.solitaire.sales.cdn.Sales;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.ui.modals.MainMenuFragment;
import com.solvavex.solitaire.ui.modals.SalesFragment;
import com.solvavex.solitaire.ui.views.CustomWebView;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** The sale the server's sales.json lists (sale 1001, 35_magic_scheduled_sale, sale_1001.zip). */
public class CdnSaleTest extends AppTestBase {
    /**
     * The path at which the test server serves the sale package. Counting requests to it shows
     * whether a download happened.
     */
    private static final String ZIP = "/mobile/sales/android/sale_1001.zip";

    @Before
    public void setUp() throws Exception {
        StoreSupport.reset();
    }

    private File salesDir() {
        return FileUtil.getInternalDirSales(context());
    }

    /** Starts the app and waits for the sale's package to be unzipped and the store to be ready. */
    private MainActivity startWithSale() throws Exception {
        MainActivity activity = startApp();
        File offer = new File(salesDir(), "sale_1001/offer.modal.html");
        // A non-empty offer.modal.html shows that the zip was unpacked, not just downloaded. The
        // wait is bounded at 10000 ms, and the assertion fails the test if the condition is never
        // met.
        assertTrue(settleUntil(() -> offer.length() > 0 && StoreSupport.storeReady(activity), 10000));
        return activity;
    }

    private static MainMenuFragment menu(MainActivity activity) {
        return (MainMenuFragment) in(activity, R.id.gameContainer);
    }

    /** The sale banner's web view in the menu's banner slot. */
    private static CustomWebView banner(MainActivity activity) {
        ViewGroup slot = activity.findViewById(R.id.adContainer);
        // Returns the first CustomWebView found in the slot, or null when the slot holds none.
        for (int i = 0; i < slot.getChildCount(); i++) {
            if (slot.getChildAt(i) instanceof CustomWebView) {
                return (CustomWebView) slot.getChildAt(i);
            }
        }
        return null;
    }

    private static void pageLoaded(WebView webView) {
        // Robolectric's WebView does not load pages, so onPageFinished is fired by hand with the
        // last URL. This lets the client run what it does after a load, such as injecting the
        // price.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    }

    private static void clickBuy(CustomWebView webView) throws InterruptedException {
        ((CustomWebView.SaleBridge) shadowOf(webView).getJavascriptInterface(CustomWebView.JS_BRIDGE)).buy();
        // Calls the bridge's buy() directly, as the page's button would, then lets 300 ms of
        // queued work run.
        settle(300);
    }

    @Test
    public void theServersSaleIsDownloadedAndItsBannerOpensTheOfferWhoseBuyGoesUnpaid() throws Exception {
        // Counts are taken before the start, so the later +1 checks hold whatever requests the
        // server had already recorded.
        int lists = server.getRequests("/mobile/sales/android/sales.json").size();
        int downloads = server.getRequests(ZIP).size();
        MainActivity activity = startWithSale();
        assertEquals(lists + 1, server.getRequests("/mobile/sales/android/sales.json").size());
        assertEquals(downloads + 1, server.getRequests(ZIP).size());

        // Installed a month ago, the player may see ads; the sale must still win the banner slot.
        StatsHelper.setPrefMiliFirstAppLaunch(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30), context());
        assertTrue(activity.getSalesHelper().isEligibleForAds(false));
        activity.setupAdContainer(menu(activity));
        CustomWebView banner = banner(activity);
        // The banner loads offer.button.html from the unpacked sales directory, not from a bundled
        // asset.
        assertEquals("file://" + salesDir() + "/sale_1001/offer.button.html", shadowOf(banner).getLastLoadedUrl());
        pageLoaded(banner);
        assertTrue(banner.isShown());

        clickBuy(banner);
        SalesFragment sale = (SalesFragment) modal(activity);
        CustomWebView page = sale.getView().findViewById(R.id.webview);
        assertEquals("file://" + salesDir() + "/sale_1001/offer.modal.html", shadowOf(page).getLastLoadedUrl());
        pageLoaded(page);
        // The price is written into the page by JavaScript evaluated after the load, so the check
        // looks at the last evaluated script.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("textContent=\"$4.99\""));

        int before = activity.getMagicHelper().getAvailableMagic();
        clickBuy(page);
        // Buying from the modal starts a purchase of the sale's SKU. The pause/resume that follows
        // returns from billing without a payment, so the magic count stays the same and the sale
        // modal stays open.
        assertEquals("35_magic_scheduled_sale", BillingClientLifeCycle.getInstance(null, null).purchaseItem.getId());
        controller.pause().resume();
        settle(300);
        assertEquals(before, activity.getMagicHelper().getAvailableMagic());
        assertTrue(modal(activity) instanceof SalesFragment);
    }

    @Test
    public void aDamagedPackageIsFetchedAgainAndASaleWithoutItsOfferPageIsNotShown() throws Exception {
        MainActivity activity = startWithSale();
        SalesHelper sales = activity.getSalesHelper();
        SaleInfo sale = sales.getCurrentSale(false);
        assertEquals("35_magic_scheduled_sale", sale.getSku());
        File zip = new File(salesDir(), "sale_1001.zip");

        // The next sync checks the zip on disk against the MD5 of sales.json.
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write("not a zip".getBytes("UTF-8"));
        }
        // The written bytes fail the MD5 given in sales.json, and that mismatch is what makes
        // onAppStart's sync download the zip again.
        assertFalse(MD5.checkMD5(sale.getMD5(), zip));
        int downloads = server.getRequests(ZIP).size();
        sales.onAppStart();
        assertTrue(settleUntil(() -> server.getRequests(ZIP).size() > downloads, 5000));
        // The zip on disk matches the MD5 again only once the refetched file has been fully
        // written.
        assertTrue(settleUntil(() -> MD5.checkMD5(sale.getMD5(), zip), 3000));

        assertTrue(activity.checkSale(sale));
        new File(salesDir(), "sale_1001/offer.modal.html").delete();
        // checkSale depends on the unpacked offer page: deleting that one file turns its result
        // from true to false.
        assertFalse(activity.checkSale(sale));
        activity.setupAdContainer(menu(activity));
        CustomWebView banner = banner(activity);
        // Either no web view is placed, or one is placed that never loaded a URL; in both cases no
        // banner is shown for this sale.
        assertTrue(banner == null || shadowOf(banner).getLastLoadedUrl() == null);
    }

    @Test
    public void overlappingSalesCountTheirSharedTimeOnceInTheTotalActiveDuration() {
        // As sales.json lists them: 100..400 and 200..600 together cover 100..600.
        Sales sales = new Sales("[{\"id\":1,\"sku\":\"a\",\"file\":\"a.zip\",\"start\":100,\"end\":400},"
                + "{\"id\":2,\"sku\":\"b\",\"file\":\"b.zip\",\"start\":200,\"end\":600}]");
        // The union of 100..400 and 200..600 is 100..600, so the total is 500 rather than the sum
        // 300 + 400 = 700.
        assertEquals(500, sales.getTotalActiveDuration(0, 1000));
    }

    @Test
    public void aPackageDownloadedButLeftUnzippedWhenTheAppWasKilledIsUnzippedOnTheNextStartWithoutANewDownload() throws Exception {
        MainActivity first = startWithSale();
        first.finish();
        controller.pause().stop().destroy();
        // Killed after the download, before the unzip: the zip is on disk, the sale's state was
        // never kept; the next start is a new process.
        FileUtil.deleteRecursive(new File(salesDir(), "sale_1001"));
        // Clearing PREFS_SALES and the app-started flag makes the second startWithSale act as a
        // fresh process start with only the zip left on disk.
        context().getSharedPreferences(SalesHelper.PREFS_SALES, Context.MODE_PRIVATE).edit().clear().commit();
        first.getSolitaireApp().setAppStarted(false);
        int downloads = server.getRequests(ZIP).size();

        MainActivity activity = startWithSale();
        // The download count is unchanged, which proves the zip already on disk was reused and
        // only unzipped.
        assertEquals(downloads, server.getRequests(ZIP).size());
        assertTrue(activity.checkSale(activity.getSalesHelper().getCurrentSale(false)));
    }
}
