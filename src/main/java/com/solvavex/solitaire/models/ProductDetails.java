/*
 * Holds one store product: the sku is fixed at construction and every other field stays unset
 * (null or 0) until its setter fills it. toString joins the sku and the display price.
 */
package com.solvavex.solitaire.models;

/**
 * The app's own description of a store product (sku, title, description and price), filled from the
 * billing library's product details.
 */
public class ProductDetails {

    private String sku;
    private String title;
    private String description;
    /**
     * The price as text is kept apart from priceValue, the number; each is set on its own, so
     * nothing here keeps the two in step.
     */
    private String priceDisplay;
    private String currencyCode;
    private double priceValue;

    public ProductDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPriceDisplay() {
        return priceDisplay;
    }

    public void setPriceDisplay(String priceDisplay) {
        this.priceDisplay = priceDisplay;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public double getPriceValue() {
        return priceValue;
    }

    public void setPriceValue(double priceValue) {
        this.priceValue = priceValue;
    }

    @Override
    public String toString() {
        // A display price not yet set is printed by string concatenation as null, e.g. "sku_a
        // null".
        return sku + " " + priceDisplay;
    }
}
