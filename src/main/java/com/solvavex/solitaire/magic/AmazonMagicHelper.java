/*
 * Connects the app's magic store to Amazon's in-app purchasing SDK. init registers this object as
 * listener and asks for user data; success marks purchasing available and requests product data
 * and past purchase updates. buyItem allows one purchase at a time, holding the item and callback
 * until onPurchaseResponse completes or fails them. Each credited receipt, new or from the updates
 * query, goes through handleReceipt and is reported to Amazon as fulfilled. Failed replies are
 * logged to crash analytics, tagged sandbox or live. User-data and product-data failures also mark
 * purchasing unavailable.
 */
package com.solvavex.solitaire.magic;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.models.MagicStoreItem;
import com.solvavex.solitaire.models.ProductDetails;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zenvevik.android.utils.Logger;

/**
 * Helper class for Amazon's InAppPurchasing module.
 */
public class AmazonMagicHelper extends MagicHelper implements PurchasingListener {

	private final static String TAG = "AmazonMagicHelper";

	private MagicStoreItem  pendingPurchaseItem;
	private PurchaseCallback purchaseCallback;

	// track user data
	private String amazonUserId, amazonMarketplace;

	public AmazonMagicHelper(Activity act) {
		super(act);
	}

	public void init(Set<String> skus) {
        // Registration comes before the request so the user-data reply is delivered to
        // onUserDataResponse.
        PurchasingService.registerListener(getActivity(), this);
        PurchasingService.getUserData();
    }

	@Override
	public void refresh() {
		// Until user data has succeeded, only that request is retried. Its success then triggers
		// the product query.
		if (!iabAvailable) {
            PurchasingService.getUserData();
            return;
        }

		// Products are queried again only while no store items have been built.
		if (!hasStoreItems()) {
			queryProductData();
		}
	}

	@Override
	public void buyItem(MagicStoreItem item, PurchaseCallback callback) {
		// ignore new purchases while one is still pending
		if (pendingPurchaseItem != null)
			return;

		// Kept in fields because the result arrives later and separately in onPurchaseResponse.
		pendingPurchaseItem = item;
		purchaseCallback = callback;

		PurchasingService.purchase(item.getId());
	}

	private void clearPendingPurchase() {
		pendingPurchaseItem = null;
		purchaseCallback = null;
	}

	private void onPurchaseComplete(Receipt receipt) {
		boolean success = handleReceipt(receipt);
		//track purchase
		trackPurchase(getActivity(), pendingPurchaseItem, receipt, isUserBuyer());
		if (purchaseCallback != null)
			purchaseCallback.onComplete(null, success);

		// Clearing is what lets the next buyItem through.
		clearPendingPurchase();
	}

	private void onPurchaseFailed() {
		if (purchaseCallback != null)
			purchaseCallback.onComplete(null, false);

		clearPendingPurchase();
	}

	/**
	 * Returns false for cancelled receipts and unknown SKUs, and fulfillment is not reported for
	 * those. Otherwise it credits the item and reports it fulfilled, in that order.
	 */
	private boolean handleReceipt(Receipt receipt) {

		if (receipt.isCanceled()) {
			//shouldn't get any callbacks on cancelled purchases but just checking to be sure
			return false;
		}

		String sku = receipt.getSku();
		MagicStoreItem storeItem = storeItemsHelper.getStoreItem(sku);

		if (storeItem == null) {
			return false;
        }
        addMagicPurchased(storeItem, "payment", "magic");
		//call notify fulfillment to tell Amazon we are done with this item
		PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
		return true;
	}

	private void queryProductData() {
		// only query for the products in the sku list
		PurchasingService.getProductData(new HashSet<String>(getSkuList()));
		// With false, the SDK returns only updates not delivered before rather than the full
		// history. Replies arrive in onPurchaseUpdatesResponse.
		PurchasingService.getPurchaseUpdates(false);
	}

	private void handleProductData(Map<String, Product> productList) {
        storeItemsHelper.buildStoreItems(generateProductDetails(productList));
	}

	/**
	 * Builds one details object per SKU key. The price is formatted with the default locale's
	 * currency pattern but the product's own currency, so a 0.99 USD price in a US locale shows
	 * "$0.99". The raw value and currency code are stored beside it.
	 */
	private List<ProductDetails> generateProductDetails(Map<String, Product> productMap) {
		List<ProductDetails> details = new ArrayList<>();

		for (Map.Entry<String, Product> entry: productMap.entrySet()) {
			Product product = entry.getValue();

			ProductDetails detail = new ProductDetails(entry.getKey());
			detail.setTitle(product.getTitle());
			detail.setDescription(product.getDescription());

            NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
            numberFormat.setCurrency(product.getPrice().getCurrency());
            String amountFormatted = numberFormat.format(product.getPrice().getValue().doubleValue());

            detail.setPriceDisplay(amountFormatted);
            detail.setCurrencyCode(product.getPrice().getCurrency().getCurrencyCode());
            detail.setPriceValue(product.getPrice().getValue().doubleValue());
			details.add(detail);
		}
        Log.d(TAG,"generateProductDetails "+" sandbox "+PurchasingService.IS_SANDBOX_MODE+" products "+details.size());
		return details;
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
		// Handle User supplied by SDK.
		Logger.d("onGetUserDataResponse: sandbox "+PurchasingService.IS_SANDBOX_MODE+" requestId ("
				+ response.getRequestId()
				+ ") userIdRequestStatus: "
				+ response.getRequestStatus()
				+ ")");

		final UserDataResponse.RequestStatus status = response.getRequestStatus();
		switch (status) {
			case SUCCESSFUL:
				// The id and marketplace are kept, and purchasing becomes available before
				// products are requested.
				amazonUserId = response.getUserData().getUserId();
				amazonMarketplace = response.getUserData().getMarketplace();
				iabAvailable = true;
				queryProductData();
				break;
			case FAILED:
			case NOT_SUPPORTED:
				iabAvailable = false;
				if (PurchasingService.IS_SANDBOX_MODE){
					AnalyticsHelper.logCrashlyticsException(new MagicException("onUserDataResponse sandbox " + status.name() + " " +response.toString()));
				}else {
					AnalyticsHelper.logCrashlyticsException(new MagicException("onUserDataResponse live " + status.name() + " " +response.toString()));
				}
				break;
		}
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		Log.d(TAG,"onProductDataResponse "+" sandbox "+PurchasingService.IS_SANDBOX_MODE+" "+response.toString());
		final ProductDataResponse.RequestStatus status = response.getRequestStatus();
		Logger.d("onProductDataResponse: RequestStatus (" + status + ")");
		switch(status) {
			case SUCCESSFUL:
				// Exceptions from reading or building products are caught and logged rather than
				// thrown out of the SDK callback.
				try {
					final Map<String, Product> productData = response.getProductData();
					handleProductData(productData);
				} catch (Exception ex) {
					net.zenvevik.core.utils.Logger.e(ex);
					AnalyticsHelper.logCrashlyticsException(ex);
				}
				break;
			case FAILED:
			case NOT_SUPPORTED:
				iabAvailable = false;
				if (PurchasingService.IS_SANDBOX_MODE){
					AnalyticsHelper.logCrashlyticsException(new MagicException("onProductDataResponse sandbox " + PurchasingService.IS_SANDBOX_MODE + " " + status.name() + " " +response.toString()));
				}else {
					AnalyticsHelper.logCrashlyticsException(new MagicException("onProductDataResponse live " + status.name() + " " + response.toString()));
				}
				break;
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
        Log.d(TAG,"onPurchaseResponse "+" sandbox "+PurchasingService.IS_SANDBOX_MODE+" "+response.getRequestStatus());
        final String requestId = response.getRequestId().toString();
		final String userId = response.getUserData().getUserId();
		final PurchaseResponse.RequestStatus status = response.getRequestStatus();
		Logger.d("onPurchaseResponse: requestId (" + requestId + ") userId ("
				+ userId + ") purchaseRequestStatus (" + status + ")");
		switch (status) {
			case SUCCESSFUL:
				onPurchaseComplete(response.getReceipt());
				break;
			// ALREADY_PURCHASED is handled like a failure, so the caller's callback receives
			// false.
			case ALREADY_PURCHASED:
			case INVALID_SKU:
			case FAILED:
			case NOT_SUPPORTED:
				onPurchaseFailed();
				if (PurchasingService.IS_SANDBOX_MODE){
					AnalyticsHelper.logCrashlyticsException(new MagicException("onPurchaseResponse sandbox  " + status.name() + " " +response.toString()));
				}else {
					AnalyticsHelper.logCrashlyticsException(new MagicException("onPurchaseResponse live " + status.name() + " " + response.toString()));
				}
				break;
		}

	}


	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Log.d(TAG,"onPurchaseUpdatesResponse "+" sandbox "+PurchasingService.IS_SANDBOX_MODE+" "+response.getRequestStatus());
		Logger.d("onPurchaseUpdatesResponse: requestId (" + response.getRequestId() +
				") purchaseUpdatesResponseStatus (" + response.getRequestStatus() +
				") userId (" + response.getUserData().getUserId() + ")");
		switch (response.getRequestStatus()) {
			case SUCCESSFUL:
				// Receipts here are credited without any purchase callback, and the result of each
				// is ignored.
				for (final Receipt receipt : response.getReceipts()) {
					handleReceipt(receipt);
				}

				// if response.hasMore(), call PurchasingService.getPurchaseUpdates(false);
				if (response.hasMore()) {
					PurchasingService.getPurchaseUpdates(false);
				}
				break;
			case FAILED:
			case NOT_SUPPORTED:
				if (PurchasingService.IS_SANDBOX_MODE){
					AnalyticsHelper.logCrashlyticsException(new MagicException("onPurchaseUpdatesResponse sandbox " + response.getRequestStatus().name() + " " +response.toString()));
				}else {
					AnalyticsHelper.logCrashlyticsException(new MagicException("onPurchaseUpdatesResponse live " + response.getRequestStatus().name() + " " +response.toString()));
				}
				break;
		}
	}
}
