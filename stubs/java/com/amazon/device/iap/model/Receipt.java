// Stand-in for Amazon IAP's Receipt: an Amazon Appstore purchase receipt. Only its type and the
// two members the compiled code reads; the Amazon store path (AmazonMagicHelper) is not built.
package com.amazon.device.iap.model;

public class Receipt {
    private final String receiptId;
    private final String sku;

    public Receipt(String receiptId, String sku) {
        this.receiptId = receiptId;
        this.sku = sku;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }
}
