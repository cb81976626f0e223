/*
 * Keeps one process-wide instance, created lazily with double-checked locking on a volatile field;
 * the Application and public key from the first getInstance call are kept and later arguments are
 * ignored. startConnection builds the BillingClient that queryPurchases, queryProductDetails,
 * launchBillingFlow and onDestroy all use, so it must run before any of them or they dereference a
 * null client. productDetailsHashMap caches details by product id for later billing flows, and
 * isSignatureValid checks a purchase against the stored key.
 */
package com.solvavex.solitaire.magic.googleiabutils;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.models.MagicStoreItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton that owns a BillingClient connection and wraps its purchase,
 * product detail and billing flow calls.
 */
public class BillingClientLifeCycle {

    /**
     * Filled by setProductDetailsHashMap; a repeated product id replaces the earlier entry, and
     * nothing here clears the map.
     */
    public HashMap<String, ProductDetails> productDetailsHashMap = new HashMap<>();
    /**
     * Set false by startConnection and onDestroy; nothing in this class sets it true.
     */
    public boolean isSetupReady = false;
    private final String Base64_Encoded_PublicKey;
    private static final String TAG = "BillingLifecycle";
    private static volatile BillingClientLifeCycle INSTANCE;
    private Application app;
    public BillingClient billingClient;

    public MagicHelper.PurchaseCallback purchaseCallback;
    public MagicStoreItem purchaseItem;

    private BillingClientLifeCycle(final Application app, String publicKey) {
        this.app = app;
        this.Base64_Encoded_PublicKey=publicKey;
    }

    /**
     * Only the first caller's arguments build the instance; the second null check inside the lock
     * stops two threads from both constructing one.
     */
    public static BillingClientLifeCycle getInstance(final Application app, String publicKey) {
        if (INSTANCE == null) {
            synchronized (BillingClientLifeCycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientLifeCycle(app, publicKey);
                }
            }
        }
        return INSTANCE;
    }

    public void startConnection(BillingClientStateListener billingClientStateListener, PurchasesUpdatedListener PurchaseListener){
        Log.d(TAG, "ON_CREATE");
        // Each call builds a fresh client and replaces the field, and purchase updates go to the
        // listener passed here.
        billingClient = BillingClient.newBuilder(app)
                .setListener(PurchaseListener)
                .enablePendingPurchases()
                .build();
        isSetupReady = false;
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(billingClientStateListener);
        }
    }

    public void onDestroy() {
        Log.d(TAG, "ON_DESTROY");
        // Needs startConnection to have run; endConnection is called only on a ready client.
        if (billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            billingClient.endConnection();
            isSetupReady = false;
        }
    }

    public void setProductDetailsHashMap(List<ProductDetails> productDetailsList){
        for (ProductDetails productDetails :productDetailsList){
            productDetailsHashMap.put(productDetails.getProductId(),productDetails);
        }
    }
    /**
    * Query Google Play Billing for existing purchases.
    */
    public void queryPurchases(PurchasesResponseListener purchasesResponseListener) {
        // The readiness check only logs, and the query is still sent, with its result going to the
        // listener.
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        Log.d(TAG, "queryPurchases: INAPP");
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                purchasesResponseListener
        );
    }

    public void queryProductDetails(final List<String> products, final ProductDetailsResponseListener productDetailsResponseListener) {
        Log.d(TAG, "queryProductDetails");
        // An empty list sends no query, so the listener is never called.
        if(products.size()>0){
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

            for(String productId : products){
                // Every id is queried as a one-time in-app product.
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
            }

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
            Log.i(TAG, "queryProductDetailsAsync");
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
        }
    }

    /**
     * Returns the raw response code for the caller to compare against
     * BillingClient.BillingResponseCode; the readiness check above only logs.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams billingParams){
        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingParams);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        return responseCode;
    }

    /**
     * Passes the purchase's original JSON and signature, with the key given at construction, to
     * Security.verifyPurchase and returns its result.
     */
    public boolean isSignatureValid(Purchase purchase) {
        return Security.verifyPurchase(
                purchase.getOriginalJson(), purchase.getSignature(), Base64_Encoded_PublicKey
        );
    }



}
