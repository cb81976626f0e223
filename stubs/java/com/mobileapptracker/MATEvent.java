// Stand-in for Tune's MATEvent: an event to measure, with its revenue, currency and receipt.
package com.mobileapptracker;

public class MATEvent {
    private final String name;
    private double revenue;
    private String currencyCode;
    private String receiptData;
    private String receiptSignature;

    public MATEvent(String name) {
        this.name = name;
    }

    public MATEvent withRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    public MATEvent withCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    public MATEvent withReceipt(String receiptData, String receiptSignature) {
        this.receiptData = receiptData;
        this.receiptSignature = receiptSignature;
        return this;
    }

    @Override
    public String toString() {
        return "MATEvent{" + name + (currencyCode != null ? ", " + revenue + " " + currencyCode : "")
                + (receiptData != null ? ", with receipt" : "") + "}";
    }
}
