// Stand-in for the Play Billing library's BillingClient (v5+ ProductDetails API): connects at once,
// answers product queries from the local catalogue (stubs/data/billing-catalogue.properties), owns
// no purchases, and every billing flow ends as cancelled by the user. Nothing is paid, nothing
// leaves the machine. Only a test's own addTestPurchase call puts a purchase in it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Callbacks arrive on the main thread, posted to its looper, as the library delivers them.
 */
public class BillingClient {
    private static final List<Purchase> testPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;
    private volatile boolean closed;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Stand-in only, for tests: the purchase is owned from now on. queryPurchasesAsync lists it
     * until it is consumed, and a billing flow for one of its products answers it as bought.
     */
    public static void addTestPurchase(Purchase purchase) {
        synchronized (testPurchases) {
            testPurchases.add(purchase);
        }
    }

    /** Stand-in only, for tests: forgets every purchase that addTestPurchase put in. */
    public static void clearTestPurchases() {
        synchronized (testPurchases) {
            testPurchases.clear();
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Unlike the library, which binds to the Play Store service, this stub only posts a setup
     * result and never calls onBillingServiceDisconnected, so a lost connection is never reported.
     */
    public void startConnection(final BillingClientStateListener listener) {
        if (closed) {
            post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR,
                    "Client is already closed and cannot be reused.")));
            return;
        }
        post(() -> {
            ready = !closed;
            listener.onBillingSetupFinished(ready ? result(BillingResponseCode.OK, "")
                    : result(BillingResponseCode.SERVICE_DISCONNECTED, "Client was closed."));
        });
    }

    public void endConnection() {
        ready = false;
        closed = true;
    }

    /**
     * Only test purchases are listed, and only for the inapp type; the library asks Google Play
     * for the account's purchases.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        if (!ready) {
            post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        final List<Purchase> owned = new ArrayList<>();
        if (ProductType.INAPP.equals(params.getProductType())) {
            synchronized (testPurchases) {
                owned.addAll(testPurchases);
            }
        }
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         final ProductDetailsResponseListener listener) {
        if (!ready) {
            post(() -> listener.onProductDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        LocalCatalogue catalogue = LocalCatalogue.load();
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            ProductDetails details = catalogue.find(product.getProductId(), product.getProductType());
            if (details != null) {
                found.add(details);
            }
        }
        post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    /**
     * Answers at once whether the flow could start; its outcome goes to the
     * PurchasesUpdatedListener: cancelled by the user, or a test purchase of that product.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        // Only the first product of the params is read and the activity is ignored; no purchase
        // screen is shown, as the library would show one.
        String productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
        Purchase bought = null;
        synchronized (testPurchases) {
            for (Purchase purchase : testPurchases) {
                if (purchase.getProducts().contains(productId)) {
                    bought = purchase;
                    break;
                }
            }
        }
        if (bought != null) {
            final List<Purchase> purchases = Collections.singletonList(bought);
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases));
        } else {
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED, "The user cancelled the purchase."), null));
        }
        return result(BillingResponseCode.OK, "");
    }

    /**
     * Consuming only removes a matching test purchase from the local list; the library asks Google
     * Play to consume the purchase.
     */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        if (!ready) {
            post(() -> listener.onConsumeResponse(disconnected(), token));
            return;
        }
        boolean owned = false;
        synchronized (testPurchases) {
            for (int i = 0; i < testPurchases.size(); i++) {
                if (token.equals(testPurchases.get(i).getPurchaseToken())) {
                    testPurchases.remove(i);
                    owned = true;
                    break;
                }
            }
        }
        final BillingResult result = owned ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has this token.");
        post(() -> listener.onConsumeResponse(result, token));
    }

    private void post(Runnable callback) {
        mainHandler.post(callback);
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    public static final class Builder {
        /**
         * The context is checked in build but never used; the library binds to the billing service
         * with it.
         */
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchases) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    /**
     * Only the in-app type is defined; the library also has a subs type for subscriptions.
     */
    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }
}
