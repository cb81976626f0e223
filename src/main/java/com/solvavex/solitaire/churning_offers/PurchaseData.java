package com.solvavex.solitaire.churning_offers;

/**
 * One stored purchase of the purchase history. transactionDate is in seconds and identifies the row.
 */
public class PurchaseData {

    public String sku;
    public int quantity;
    public double priceUSD;
    public String displayedPrice;
    public String userId;
    public long transactionDate;
    public int magicInventoryBefore;
    public int magicInventoryAfter;
    public int deckId;
    public String purchaseJSON;
    public String purchaseSignature;
    public boolean validated;
}
