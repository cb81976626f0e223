/*
 * Keeps a local SQLite record of in-app purchases behind a single shared instance that wraps
 * PurchaseHistoryDbHelper. storePurchase builds a PurchaseData from the billing purchase and the
 * store item and inserts it. The other methods read all records or the latest one, or update a
 * stored record. ChurningOfferHelper reads the latest record to decide whether the offer can show,
 * comparing its transactionDate in seconds.
 */
package com.solvavex.solitaire.churning_offers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.billingclient.api.Purchase;
import com.solvavex.solitaire.churning_offers.db.PurchaseHistoryDbHelper;
import com.solvavex.solitaire.helpers.CurrencyConverter;
import com.solvavex.solitaire.models.DeckCollectionItem;
import com.solvavex.solitaire.models.MagicStoreItem;
import com.solvavex.solitaire.models.User;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.Logger;

public class PurchaseHistory {

    private SQLiteDatabase database;
    private PurchaseHistoryDbHelper dbHelper;
    private static PurchaseHistory _instance;

    /**
     * The first caller's context builds the db helper; later calls return the same instance and
     * ignore their context.
     */
    public static PurchaseHistory getInstance(Context context) {
        if (_instance == null) {
            _instance = new PurchaseHistory(context);
        }
        return _instance;
    }

    private PurchaseHistory(Context context) {

        dbHelper = new PurchaseHistoryDbHelper(context);
    }

    /**
     * Opening twice is a no-op while the database is still open; otherwise a writable database is
     * obtained from the helper.
     */
    public void open() {
        if (null != database && database.isOpen()) {
            return;
        }

        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        if (null == dbHelper)
            return;

        dbHelper.close();
    }

    /**
     * Stores a purchase made through IAB
     * @param context the context
     * @param purchase billing purchase
     * @param magicStoreItem purchased store item
     * @param magicInventoryAfter Magic Inventory After Purchase
     * @param isVerificationSuccessful whether the purchase was validated
     */
    public void storePurchase(Context context, Purchase purchase, MagicStoreItem magicStoreItem, int magicInventoryAfter, boolean isVerificationSuccessful) {

        PurchaseData purchaseData = new PurchaseData();
        User user = new User(context);

        purchaseData.sku = magicStoreItem.getId();
        purchaseData.quantity = magicStoreItem.getQuantity();
        // The price is stored both as a USD value converted from the item's currency and as the
        // display string shown in the offer screen.
        purchaseData.priceUSD = CurrencyConverter.convertToUSD(magicStoreItem.getCurrency(), magicStoreItem.getPriceValue());
        purchaseData.displayedPrice = magicStoreItem.getPriceDisplay();

        // Falls back to an empty userId when no Facebook id is set.
        if (null != user.getFacebookId()) {
            purchaseData.userId = user.getFacebookId();
        } else {
            //FIXME add userId
            purchaseData.userId = "";
        }

        // Stored in seconds, not milliseconds, which is the unit ChurningOfferHelper adds days to
        // when it checks time since purchase.
        purchaseData.transactionDate = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        // Derived from the inventory after the purchase; for example, 150 after buying a 100 pack
        // gives 50 before.
        purchaseData.magicInventoryBefore = magicInventoryAfter - magicStoreItem.getQuantity();
        purchaseData.magicInventoryAfter = magicInventoryAfter;

        //if magic purchase is of deck type (starter, challenge, deck)
        if(magicStoreItem instanceof DeckCollectionItem) {
            // Only deck-type items carry a deck id; for other items deckId keeps its default.
            purchaseData.deckId = ((DeckCollectionItem) magicStoreItem).getDeckId();
        }

        //Stores purchase json and signature for future verification
        purchaseData.purchaseJSON = purchase.getOriginalJson();
        purchaseData.purchaseSignature = purchase.getSignature();

        purchaseData.validated = isVerificationSuccessful;

        // The insert happens through the db helper on every call, whether or not verification
        // succeeded; validated records the outcome.
        dbHelper.insertPurchaseDetails(purchaseData);
    }

    /**
     * Builds a record that carries only purchaseId, placed in transactionDate, and passes it to
     * the helper's update.
     */
    public void updatePurchase(Context context, long purchaseId){

        PurchaseData purchaseData = new PurchaseData();
        purchaseData.transactionDate = purchaseId;
        dbHelper.update(purchaseData);
    }

    public List<PurchaseData> getData() {
        return dbHelper.getAllPurchaseData();
    }

    /**
     * Marks the latest record validated and clears its signature; the log line is written when the
     * latest record is already validated or when there is no record.
     */
    public void validateLastPurchase(){
        PurchaseData lastPurchase = getLastPurchase();

        if(lastPurchase != null && !lastPurchase.validated) {
            lastPurchase.validated = true;
            lastPurchase.purchaseSignature = "";
            dbHelper.update(lastPurchase);
        }else {
            Logger.d("Last purchase is already validated");
        }
    }

    /**
     * Returns whatever the db helper gives as the latest record, which callers such as
     * ChurningOfferHelper check for null.
     */
    public PurchaseData getLastPurchase(){
        return dbHelper.getLastPurchase();
    }

    public List<PurchaseData> getAllPurchase(){
        return dbHelper.getAllPurchaseData();
    }
}
