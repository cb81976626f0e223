// Stand-in for the Play Billing library's PurchasesUpdatedListener (outcome of a billing flow).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
