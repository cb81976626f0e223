// Stand-in support for the Play Billing library (no counterpart in it): the local product catalogue
// read from stubs/data/billing-catalogue.properties, which the product queries answer from.
package com.android.billingclient.api;

import com.solvavex.stubs.StubData;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A product is offered when the file lists it ({@code product.<id>.price}) or when its id follows
 * the game's SKU names, whose price comes from the pack size (see the file). Any other id is not
 * offered and is left out of the answer, as Play leaves out unknown products.
 */
final class LocalCatalogue {
    static final String FILE = "billing-catalogue.properties";

    private static final Pattern MAGIC_PACK = Pattern.compile("^(\\d+)_(?:(\\d+)_)?magic_");
    private static final Pattern DECK_PACK = Pattern.compile("^(?:promo_)?deck(?:set)?_(\\d+)_magic");

    private final Properties props;
    private final TreeMap<Integer, BigDecimal> tiers = new TreeMap<>();

    LocalCatalogue(Properties props) {
        this.props = props;
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("tier.")) {
                tiers.put(Integer.parseInt(key.substring("tier.".length()).trim()),
                        new BigDecimal(props.getProperty(key).trim()));
            }
        }
    }

    static LocalCatalogue load() {
        return new LocalCatalogue(StubData.properties(FILE));
    }

    /** The details of the product, or null when the catalogue does not offer it. */
    ProductDetails find(String productId, String productType) {
        if (!BillingClient.ProductType.INAPP.equals(productType)) {
            return null;
        }
        String currency = props.getProperty("currency", "USD").trim();
        String title = explicit(productId, "title");
        String description = explicit(productId, "description");
        String price = explicit(productId, "price");
        BigDecimal amount = price == null ? null : new BigDecimal(price.trim());

        if (amount == null) {
            Matcher magic = MAGIC_PACK.matcher(productId);
            Matcher deck = DECK_PACK.matcher(productId);
            if (magic.find()) {
                int quantity = Integer.parseInt(magic.group(1));
                int paidFor = magic.group(2) != null ? Integer.parseInt(magic.group(2)) : quantity;
                amount = tierPrice(paidFor);
                boolean withDeck = productId.contains("deck");
                if (title == null) {
                    title = withDeck ? quantity + " Magic and a Deck" : quantity + " Magic";
                }
                if (description == null) {
                    description = "A pack of " + quantity + " magic" + (withDeck ? " with a card deck." : ".");
                }
            } else if (deck.find()) {
                int quantity = Integer.parseInt(deck.group(1));
                amount = tierPrice(quantity);
                if (title == null) {
                    title = "Deck and " + quantity + " Magic";
                }
                if (description == null) {
                    description = "A card deck with " + quantity + " magic.";
                }
            } else if (productId.contains("deck") && props.getProperty("deck.price") != null) {
                amount = new BigDecimal(props.getProperty("deck.price").trim());
                if (title == null) {
                    title = "Card Deck";
                }
                if (description == null) {
                    description = "A card deck.";
                }
            }
        }
        if (amount == null) {
            return null;
        }
        if (title == null) {
            title = productId;
        }
        if (description == null) {
            description = title;
        }
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currency));
        ProductDetails.OneTimePurchaseOfferDetails offer = new ProductDetails.OneTimePurchaseOfferDetails(
                format.format(amount), currency, amount.movePointRight(6).longValueExact());
        return new ProductDetails(productId, productType, title, title, description, offer);
    }

    private String explicit(String productId, String field) {
        return props.getProperty("product." + productId + "." + field);
    }

    /** The price of the smallest tier that holds the pack; past the last tier, the last price. */
    private BigDecimal tierPrice(int packSize) {
        if (tiers.isEmpty()) {
            return null;
        }
        Map.Entry<Integer, BigDecimal> tier = tiers.ceilingEntry(packSize);
        return tier != null ? tier.getValue() : tiers.lastEntry().getValue();
    }
}
