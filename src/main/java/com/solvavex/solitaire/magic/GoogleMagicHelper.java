/*
 * Connects the app's magic store to the Android billing library. It opens a billing connection,
 * loads product details into the store and into a cache on the shared BillingClientLifeCycle,
 * launches purchase flows, consumes finished purchases and grants the bought item once
 * PurchaseValidator accepts it. buyItem parks the chosen item and callback on iabHelper, and the
 * asynchronous purchase and consume listeners read them back later. init must have loaded product
 * details before buyItem can succeed. Purchases still owned when the connection opens are consumed
 * and granted directly, without validation.
 */
package com.solvavex.solitaire.magic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solvavex.android.util.IDManager;
import com.solvavex.async.IOnFinish;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.TwiggyHelper;
import com.solvavex.solitaire.churning_offers.PurchaseData;
import com.solvavex.solitaire.churning_offers.PurchaseHistory;
import com.solvavex.solitaire.helpers.CurrencyConverter;
import com.solvavex.solitaire.magic.googleiabutils.BillingClientLifeCycle;
import com.solvavex.solitaire.models.DeckCollectionItem;
import com.solvavex.solitaire.models.MagicStoreItem;
import com.solvavex.solitaire.modules.PurchaseValidator;
import com.solvavex.solitaire.ui.GameFragmentActivity;
import com.solvavex.solitaire.ui.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import net.zenvevik.android.utils.Logger;
import net.zenvevik.android.utils.Notifier;

public class GoogleMagicHelper extends MagicHelper {
    private boolean billingStarted = false;
    /**
     * Product id checked in onPurchasesUpdated: a non-deck item with this id is granted at once
     * and bypasses processPurchases, consumption and validation.
     */
    public static final String TEST_SKU = "android.test.purchased";
    private static final String TAG = "GoogleMagicHelper";

    /**
     * Shared billing state: the client, the setup flag, the product details map, and the item and
     * callback of the purchase in progress. It comes from getInstance with the application, not
     * the activity.
     */
    protected BillingClientLifeCycle iabHelper = null;

    /**
     * Base64 key handed to the billing lifecycle at construction; the signature checks below log
     * about it as the public key.
     */
    private static final String IAB_BASE64_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwprPb4lcHVpnk0Imhqo5rEbttpUd8OZK73FTbCnGmuUzHkuRhLMlpa41C+hEQihewRW3sIqgs8rhwkHcTJUyBbhH1C6ShUgleF1yD9ju+8FwU/thZsK4yzoaGOP+mBkCw9oD6bbs0hBFarWFGbFwz2q+aVMUvv5NV7SFoKTF36Jli0y4ExZRkTZm+GqkBsOj4l5pTKuoL26ZFYsdWCWLiDMGHpJPbfDKu57onTJy72xdcn58zd8oK6f8mis1l3JlAPbqnfBkEJGNczfm88W+b2qsVa54yy2wamT4+YSCRnBXRf2BQ2D5DQqeS/Tcj1jnQmcV//mypqYOqGk+2Vi5tQIDAQAB";

    public GoogleMagicHelper(Activity activity) {
        super(activity);
        iabHelper = BillingClientLifeCycle.getInstance(getActivity().getApplication(), IAB_BASE64_KEY);
    }

    @Override
    public void init(Set<String> gcg_sets) {
        super.init(gcg_sets);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        if (!iabAvailable && iabHelper != null && iabHelper.billingClient == null) {
            iabHelper.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();
                    Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
                    // Only an OK setup marks billing ready, loads products and sweeps owned
                    // purchases. Any other code leaves iabAvailable false.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        iabHelper.isSetupReady = true;
                        iabAvailable = true;
                        checkInventory();
                        checkPurchases();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.d(TAG, "onBillingServiceDisconnected");
                }
            }, new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    // A null result is logged and ignored, so no purchase is processed or granted.
                    if (billingResult == null) {
                        Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
                        return;
                    }
                    int responseCode = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();
                    Log.d(TAG, String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));
                    switch (responseCode) {
                        case BillingClient.BillingResponseCode.OK:
                            Logger.i(billingResult, purchases);
                            // Test-product branch: adds the item directly and breaks before
                            // processPurchases, so the purchase list is not looked at.
                            if(iabHelper.purchaseItem != null && iabHelper.purchaseItem.getId().equals(TEST_SKU) && !(iabHelper.purchaseItem instanceof DeckCollectionItem)){
                                addMagicPurchased(iabHelper.purchaseItem, "payment", "magic");
                                consumeDebugProduct();
                                break;
                            }
                            // A null list is still forwarded, and processPurchases only logs it.
                            if (purchases == null) {
                                Log.d(TAG, "onPurchasesUpdated: null purchase list");
                                processPurchases(null);
                            } else {
                                processPurchases(purchases);
                            }
                            break;
                        // Cancellation and other error codes do nothing here, so purchaseItem and
                        // purchaseCallback stay as buyItem left them.
                        case BillingClient.BillingResponseCode.USER_CANCELED:
                            break;
                        // Handle any other error codes.
                        default:
                            break;
                    }
                }
            });
        }

        // Poll a few times in case setup finished without the inventory being loaded
        Timer timer = new Timer();
        final int[] cnt = {0};
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!iabAvailable && iabHelper != null && iabHelper.isSetupReady) {
                    iabAvailable = true;
                    checkInventory();
                }
                if (++cnt[0] == 5) timer.cancel();
            }
        }, 0, 2000L);
    }

    /**
     * Queries the base class's SKU list. A non-OK result clears iabAvailable, which lets the
     * polling timer retry while it is still running. An OK result with a list rebuilds the store
     * items and caches the details that buyItem and the analytics event look up by product id. An
     * OK result with a null list leaves the previous store as it was.
     */
    protected void checkInventory() {
        iabHelper.queryProductDetails(getSkuList(), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    iabAvailable = false;
                } else {
                    if (productDetailsList != null) {
                        storeItemsHelper.buildStoreItems(generateProductDetailsFromBillingAPI(productDetailsList));
                        iabHelper.setProductDetailsHashMap(productDetailsList);
                    }
                }
            }
        });
    }

    /**
     * Queries only SKUs that addExtraSku accepts. For example, with ["a","b"] and only "b"
     * accepted, just ["b"] is sent. If none are accepted, onFinish gets null at once, so callers
     * must handle a null result as well as a BillingResult.
     */
    protected void addInventory(final List<String> skulist, final IOnFinish onFinish) {
        List<String> addSkuList = new ArrayList<>();
        for (int i = 0; i < skulist.size(); i++) {
            if (addExtraSku(skulist.get(i))) addSkuList.add(skulist.get(i));
        }
        if (addSkuList.size() == 0) {
            if (onFinish != null) onFinish.onFinish(null);
            return;
        }

        iabHelper.queryProductDetails(addSkuList, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (productDetailsList != null) {
                        // Adds to the existing store items instead of rebuilding them, and merges
                        // the details into the cache that buyItem reads.
                        storeItemsHelper.addStoreItems(generateProductDetailsFromBillingAPI(productDetailsList));
                        iabHelper.setProductDetailsHashMap(productDetailsList);
                    }
                }
                // Runs for every response code, so onFinish also reports failures through the
                // result's code.
                if (onFinish != null) onFinish.onFinish(billingResult);
            }
        });
    }

    /**
     * Maps each library ProductDetails to the app model with the same product id, title and
     * description.
     */
    public List<com.solvavex.solitaire.models.ProductDetails> generateProductDetailsFromBillingAPI(List<ProductDetails> productDetailsList) {
        List<com.solvavex.solitaire.models.ProductDetails> generatedProductDetailsList = new ArrayList<>();
        for (ProductDetails productDetails : productDetailsList) {
            productDetails.toString();
            com.solvavex.solitaire.models.ProductDetails itemProductDetails = new com.solvavex.solitaire.models.ProductDetails(productDetails.getProductId());
            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
            // Price fields are set only for products with a one-time offer; others keep just id,
            // title and description.
            if (oneTimePurchaseOfferDetails != null) {

                itemProductDetails.setPriceDisplay(oneTimePurchaseOfferDetails.getFormattedPrice());
                itemProductDetails.setCurrencyCode(oneTimePurchaseOfferDetails.getPriceCurrencyCode());
                // Prices come in micros, so 1990000 becomes 1.99.
                itemProductDetails.setPriceValue(((double) oneTimePurchaseOfferDetails.getPriceAmountMicros()) / 1000000);
            }
            itemProductDetails.setTitle(productDetails.getTitle());
            itemProductDetails.setDescription(productDetails.getDescription());

            generatedProductDetailsList.add(itemProductDetails);
        }
        return generatedProductDetailsList;
    }

    private void checkPurchases() {
        // The response code is not checked; whatever list comes back is passed on to be consumed.
        iabHelper.queryPurchases(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                consumeInventoryItems(list);
            }
        });
    }

    /**
     * Handles purchases already owned when billing connects. Each purchase with a valid signature
     * is consumed, and on OK every SKU in it is mapped to a store item and granted. Unlike
     * consumePurchase, it does not check purchase state, PurchaseValidator or the purchase
     * callback.
     */
    private void consumeInventoryItems(List<Purchase> purchases) {
        if (purchases != null) {
            Log.d(TAG, "processPurchases: " + purchases.size() + " purchase(s)");
            for (Purchase purchase : purchases) {
                // verifyValidSignature: Check to make sure the signing is correct
                if (!iabHelper.isSignatureValid(purchase)) {
                    Log.e(TAG, "Invalid signature on purchase. Check to make sure your public key is correct.");
                    // A purchase with an invalid signature is skipped and left unconsumed.
                    continue;
                }
                String purchaseTokenJson = purchase.getPurchaseToken();
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseTokenJson)
                                .build();
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        int consumeInventoryPurchaseCode = billingResult.getResponseCode();
                        String debugMessage = billingResult.getDebugMessage();
                        Log.d(TAG, "consumeInventoryPurchaseCode: " + consumeInventoryPurchaseCode + " " + debugMessage);
                        if (consumeInventoryPurchaseCode == BillingClient.BillingResponseCode.OK) {
                            for (String sku : purchase.getSkus()) {
                                addMagicPurchased(storeItemsHelper.generateMagicStoreItemFromSku(sku), "payment", "magic");
                            }
                        }
                    }
                };
                // Uses the client directly; this runs from the OK branch of setup, after the
                // connection is open.
                iabHelper.billingClient.consumeAsync(consumeParams, listener);
            }
        } else {
            Log.d(TAG, "processPurchases: with no purchases");
        }
    }

    @Override
    public void buyItem(MagicStoreItem item, PurchaseCallback db) {
        try {
            if (!PurchaseValidator.getValidationStatus(getActivity().getApplicationContext())) {
                PurchaseData lastPurchase = PurchaseHistory.getInstance(getActivity().getApplicationContext()).getLastPurchase();

                // While validation is off and the last recorded purchase is unvalidated, a new
                // purchase is refused and MainActivity is asked to check the pending one.
                // Otherwise the status is switched back on.
                if (lastPurchase != null && !lastPurchase.validated) {
                    ((MainActivity)getActivity()).checkPendingPurchase();
                    if (db != null) db.onComplete(null, false);
                    return;
                }
                PurchaseValidator.setValidationStatus(getActivity().getApplicationContext(), true);
            }

            // Stored on the shared lifecycle so the asynchronous purchase and consume listeners
            // can find the item and callback. This happens before the detail lookup below.
            iabHelper.purchaseItem = item;
            iabHelper.purchaseCallback = db;

            ProductDetails productDetails = iabHelper.productDetailsHashMap.get(item.getId());
            // Details exist only after checkInventory or addInventory has cached this id; without
            // them no flow is launched.
            if (productDetails == null) {
                if (db != null) db.onComplete(null, false);
                return;
            }
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList;
            productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build());

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
            int response = iabHelper.launchBillingFlow(getActivity(), billingFlowParams);

            if (response != BillingClient.BillingResponseCode.OK) {
                if (db != null) db.onComplete(null, false);
                return;
            }
        } catch (Exception e) {
            if (db != null) db.onComplete(null, false);
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    /**
     * Sends each purchase from a purchase update on to consumePurchase. A null list is only
     * logged.
     */
    public void processPurchases(List<Purchase> purchases) {
        if (purchases != null) {
            Log.d(TAG, "processPurchases: " + purchases.size() + " purchase(s)");
            for (Purchase purchase : purchases) {
                consumePurchase(purchase);
            }
        } else {
            Log.d(TAG, "processPurchases: with no purchases");
        }
    }

    public void consumePurchase(Purchase purchase) {

        // Only PURCHASED purchases are consumed. Those in any other state, such as pending, are
        // skipped without being granted.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // verifyValidSignature: Check to make sure the signing is correct
            if (!iabHelper.isSignatureValid(purchase)) {
                Log.e(TAG, "Invalid signature on purchase. Check to make sure your public key is correct.");
                // An invalid signature stops processing, so nothing is consumed or granted.
                return;
            }
            String purchaseTokenJson = purchase.getPurchaseToken();
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseTokenJson)
                            .build();
            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    int consumePurchaseCode = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();
                    Log.d(TAG, "consumePurchaseCode: " + consumePurchaseCode + " " + debugMessage);
                    if (consumePurchaseCode == BillingClient.BillingResponseCode.OK) {
                        // Granting waits for a successful consume, so an item is not granted while
                        // the purchase is still unconsumed.
                        onConsumeOrAcknowledgePurchase(purchase);
                    }

                }
            };

            iabHelper.billingClient.consumeAsync(consumeParams, listener);
        }

    }

    /**
     * Sends a gcg_purchase analytics event. The product id is the first SKU, or the first product
     * if there are no SKUs. Price, currency and name come from the cached details when present;
     * otherwise price stays empty and 0.0.
     */
    private void logGcgPurchaseEvent(Purchase purchase) {
        String item = null;
        ArrayList<String> skus = purchase.getSkus();
        if (skus != null && !purchase.getSkus().isEmpty()) {
            item = purchase.getSkus().get(0);
        } else if (purchase.getProducts() != null &&
            !purchase.getProducts().isEmpty()) {
            item = purchase.getProducts().get(0);
        }

        String transactionId = purchase.getOrderId();

        String price = "";
        double priceValue = 0.0;
        String itemName = null;
        String priceCurrencyCode = null;
        Double grossRevenue = null;
        int quantity = 0;
        if (item != null && iabHelper.productDetailsHashMap != null) {
            ProductDetails productDetails = iabHelper.productDetailsHashMap.get(item);
            if (productDetails != null) {
                ProductDetails.OneTimePurchaseOfferDetails offerDetails =
                    productDetails.getOneTimePurchaseOfferDetails();
                if (offerDetails != null) {
                    price = offerDetails.getFormattedPrice();
                    priceValue = ((double) offerDetails.getPriceAmountMicros()) / 1000000;
                    priceCurrencyCode = offerDetails.getPriceCurrencyCode();
                    // The USD revenue is added only for a positive price with a currency, and only
                    // when the converter returns a non-negative value.
                    if (priceValue > 0 && priceCurrencyCode != null &&
                        !priceCurrencyCode.isEmpty()) {
                        double usdValue =
                            CurrencyConverter.convertToUSD(priceCurrencyCode, priceValue);
                        if (usdValue >= 0.0) {
                            grossRevenue = usdValue;
                        }
                    }
                }
                itemName = productDetails.getName();
            }

            // Parse quantity from sku prefix
            if (item != null) {
                try {
                    String[] parts = item.split("_");
                    if (parts.length > 0) {
                        quantity = Integer.parseInt(parts[0]);
                    }
                } catch (NumberFormatException e) {
                }
            }
        }

        // Analytics failures are swallowed, so logging can never interrupt the grant that follows.
        try {
            FirebaseAnalytics fa =
                FirebaseAnalytics.getInstance(getActivity().getApplicationContext());

            Bundle params = new Bundle();
            params.putString("price", price);
            params.putDouble("price_value", priceValue);

            if (item != null) {
                params.putString("product_id", item);
            }
            if (itemName != null && !itemName.isEmpty()) {
                params.putString("product_details_name", itemName);
            }
            if (priceCurrencyCode != null && !priceCurrencyCode.isEmpty()) {
                params.putString("price_currency_code", priceCurrencyCode);
            }
            if (transactionId != null && !transactionId.isEmpty()) {
                params.putString("transaction_id", transactionId);
            }
            params.putInt("quantity", quantity);
            params.putString("purchase_type", "in_app");

            if (grossRevenue != null) {
                params.putDouble("gross_revenue", grossRevenue);
            }

            // A purchase time of zero or below yields null, and the field is then left out.
            String purchaseTime = getUtcTimestamp(purchase.getPurchaseTime());
            if (purchaseTime != null) {
                params.putString("payment_time_utc", purchaseTime);
            }
            params.putString("platform", "android");
            Activity activity = getActivity();
            if (activity != null) {
                String deviceId = IDManager.getDeviceId(activity);
                if (deviceId != null && !deviceId.isEmpty()) {
                    params.putString("device_id", deviceId);
                }
            }

            fa.logEvent("gcg_purchase", params);
        } catch (Exception e) {
        }
    }

    /**
     * Formats epoch milliseconds as a UTC timestamp with millisecond precision and a literal Z
     * suffix. A value of zero or below returns null.
     */
    private String getUtcTimestamp(long timeMillis) {
        if (timeMillis <= 0) {
            return null;
        }
        SimpleDateFormat formatter =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(timeMillis));
    }

    /**
     * Grants a consumed purchase on the main thread, because the work touches the activity, the UI
     * and purchase callbacks. The analytics event is logged even when no purchase is in progress.
     */
    public void onConsumeOrAcknowledgePurchase(Purchase purchase) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                logGcgPurchaseEvent(purchase);

                String itemType = "magic";
                // Deck collection purchases are also reported to the deck helper and tracked with
                // item type magic_deck instead of magic.
                if(iabHelper.purchaseItem instanceof DeckCollectionItem){
                    ((MainActivity)getActivity()).getDeckCollectionHelper().sendDeckCollectionPurchaseResult(purchase, (DeckCollectionItem)iabHelper.purchaseItem);
                    itemType = "magic_deck";
                }
                // Without a purchase in progress, for example one already cleared by an earlier
                // validation, the callback, tracking and grant are skipped.
                if (iabHelper.purchaseItem == null)
                    return;

                // The callback reports success before validation finishes and is cleared so it
                // fires at most once.
                if (iabHelper.purchaseCallback != null) {
                    iabHelper.purchaseCallback.onComplete(purchase, true);
                    iabHelper.purchaseCallback = null;
                }

                try {
                    TwiggyHelper.TrackIAPRequest(iabHelper.purchaseItem, purchase);

                    // Copied into a final local so the anonymous validator callback can read it.
                    final String finalItemType = itemType;
                    ((GameFragmentActivity)getActivity()).getPurchaseValidator().validatePurchase(iabHelper.purchaseItem, purchase, new PurchaseValidator.Callback() {
                        @Override
                        public void onValidated(boolean result) {
                            // Only a passed validation marks the last purchase validated, grants
                            // the item and records the purchase. A failure shows the purchase
                            // error alert. Both are skipped if the activity is gone.
                            if (result && getActivity() != null) {
                                PurchaseHistory.getInstance(getActivity().getApplicationContext()).validateLastPurchase();
                                addMagicPurchased(iabHelper.purchaseItem, "payment", finalItemType);

                                MagicHelper.trackPurchase(getActivity(), iabHelper.purchaseItem, purchase, isUserBuyer());

                            } else if (getActivity() != null) {
                                Notifier.alert(getActivity(), getActivity().getString(R.string.purchase_error));
                            }
                            // Cleared whatever the outcome, so a later update without a new
                            // buyItem skips the grant.
                            iabHelper.purchaseItem = null;
                        }
                    });
                } catch (Exception e) {
                    AnalyticsHelper.logCrashlyticsException(e);
                    iabHelper.purchaseItem = null;
                }
            }
        });
    }

    private void consumeDebugProduct(){
        }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){


    }

}
