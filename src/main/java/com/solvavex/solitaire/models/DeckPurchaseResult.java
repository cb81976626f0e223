/*
 * Holds public string fields describing a deck purchase and its identifiers.
 */
package com.solvavex.solitaire.models;

public class DeckPurchaseResult {
    public String     action;
    public String     platform;
    public String     package_id;
    public String     facebook_id;
    public String     order_id;
}
