package com.solvavex.solitaire.models;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents an item in the Magic Store.
 */
public class MagicStoreItem implements Comparable<MagicStoreItem> {
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    protected ProductDetails productDetails;
    protected String        id;
    protected int           quantity;
    protected String        description;
    protected String        priceDisplay;
    protected String        name;

    protected String priceCurrency;
    protected double priceValue;

    private int originalQuantity;
    private boolean sale;
    private boolean dolphin;
    private boolean regularuser;
    private boolean upsell;
    private boolean zeroMagic;
    private boolean nonPayer;
    private boolean scheduledSale;
    private boolean deckMagic;
    private boolean promoDeckMagic;
    private boolean promoDecksetMagic;
    private boolean free;
    private String  currencyLocalized;
    private double priceLocalized = -1;

    public MagicStoreItem() {
    }

    /**
     * Copy constructor. A null source leaves every field at its default. productDetails,
     * currencyLocalized and priceLocalized are not copied.
     */
    public MagicStoreItem(MagicStoreItem another) {
        if (another == null) {
            return;
        }
        this.id = another.getId();
        this.setQuantity(another.getQuantity());
        this.setOriginalQuantity(another.getOriginalQuantity());
        this.setDescription(another.getDescription());
        this.setPriceDisplay(another.getPriceDisplay());
        this.setCurrency(another.getCurrency());
        this.setPriceValue(another.getPriceValue());
        this.setName(another.getName());
        this.setFree(another.isFree());
        this.setMegaDay(another.isMegaDay());
        this.setRegularuser(another.isRegularuser());
        this.setDolphin(another.isDolphin());
        this.setNonPayer(another.isNonPayer());
        this.setScheduledSale(another.isScheduledSale());
        this.setZeroMagic(another.isZeroMagic());
        this.setUpsell(another.isUpsell());
        this.setDeckMagic(another.isDeckMagic());
        this.setPromoDeckMagic(another.isPromoDeckMagic());
        this.setPromoDecksetMagic(another.isPromoDecksetMagic());
    }

    public MagicStoreItem(String id) {
        this.id = id;
    }

    /**
     * Gets the Id of this item
     *
     * @return Item Id
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the product details associated with this magic item
     *
     * @return A ProductDetails object
     */
    public ProductDetails getProductDetails() {
        return productDetails;
    }

    /**
     * Creates quantity and sale info from a ProductDetails object
     *
     * @param details An associated ProductDetails object
     */
    public void createFromProductDetails(ProductDetails details) {
        // A null details leaves the item untouched, including productDetails.
        if (details == null) {
            return;
        }

        this.productDetails = details;

        id = details.getSku();

        // The platform's test SKU skips id parsing and always gets quantity 10 with no megaday.
        if (id.equals("android.test.purchased")) {
            // TEST PRODUCT. GIVE THEM 10 MAGIC, NO SALE :)
            this.setQuantity(10);
            this.setMegaDay(false);
        } else {
            // Try to parse the product id
            Matcher matcher = Pattern.compile("^(\\d+)_(?:(\\d+)_)?magic_(dolphins|regularuser|nonpayer|scheduled)_(?:(normalday|megaday|sale|zerom|upsell)\\w*$)\\w*$").matcher(id);

            // Ids look like "<qty>_[<original>_]magic_<segment>_<kind>...". For example,
            // "100_50_magic_dolphins_megaday" gives quantity 100, original 50, megaday and
            // dolphin. An id that does not match leaves quantity and all flags unchanged.
            if (matcher.find()) {
                // Group 1 is always present on a match. A digit run beyond int range makes
                // parseInt throw.
                MatchResult res = matcher.toMatchResult();

                // Quantity integer here.
                this.setQuantity(Integer.parseInt(res.group(1)));

                // A second number marks a sale: it stores the pre-sale quantity and sets the
                // megaday flag. The "megaday" kind text by itself sets nothing.
                if (res.group(2) != null) {
                    // Original quantity before the sale.
                    this.setOriginalQuantity(Integer.parseInt(res.group(2)));
                    this.setMegaDay(true);
                }

                // Flags are only ever set to true here, never cleared, so values already on a
                // reused item persist.
                if ("regularuser".equals(res.group(3))) {
                    this.setRegularuser(true);
                }

                if ("dolphins".equals(res.group(3))) {
                    this.setDolphin(true);
                }

                if ("nonpayer".equals(res.group(3))) {
                    this.setNonPayer(true);
                }

                if ("scheduled".equals(res.group(3))) {
                    this.setScheduledSale(true);
                }

                if ("zerom".equals(res.group(4))) {
                    this.setZeroMagic(true);
                }

                if ("upsell".equals(res.group(4))) {
                    this.setUpsell(true);
                }

                // The "sale" kind shares the scheduledSale flag with the "scheduled" segment. The
                // "normalday" and "megaday" kinds set no flag.
                if ("sale".equals(res.group(4))) {
                    this.setScheduledSale(true);
                }
            }
        }

        // This runs on both branches, so prices and title always come from details.
        this.setDescription(details.getDescription());
        this.setPriceDisplay(details.getPriceDisplay());
        this.setCurrency(details.getCurrencyCode());
        this.setPriceValue(details.getPriceValue());
        this.setName(details.getTitle());
    }

    /**
     * Gets if this item is in megaday
     *
     * @return true if in megaday, false otherwise
     */
    public boolean isMegaDay() {
        // Backed by the sale field; setMegaDay is its only setter.
        return sale;
    }

    /**
     * Sets if this magic item is on megaday sale
     *
     * @param isInMegaDay true if in megaday, false otherwise
     */
    public void setMegaDay(boolean isInMegaDay) {
        this.sale = isInMegaDay;
    }

    public boolean isDolphin() {
        return dolphin;
    }

    public boolean isRegularuser() {
        return regularuser;
    }

    public void setRegularuser(boolean regularuser) {
        this.regularuser = regularuser;
    }

    public void setDolphin(boolean dolphin) {
        this.dolphin = dolphin;
    }

    public boolean isUpsell() {
        return upsell;
    }

    public void setUpsell(boolean upsell) {
        this.upsell = upsell;
    }

    public boolean isZeroMagic() {
        return zeroMagic;
    }

    public void setZeroMagic(boolean zeroMagic) {
        this.zeroMagic = zeroMagic;
    }

    public boolean isNonPayer() {
        return nonPayer;
    }

    public void setNonPayer(boolean nonPayer) {
        this.nonPayer = nonPayer;
    }

    public boolean isScheduledSale() {
        return scheduledSale;
    }

    public void setScheduledSale(boolean scheduledSale) {
        this.scheduledSale = scheduledSale;
    }

    public boolean isDeckMagic() {
        return deckMagic;
    }

    public void setDeckMagic(boolean deckMagic) {
        this.deckMagic = deckMagic;
    }

    public boolean isPromoDeckMagic() {
        return promoDeckMagic;
    }

    public void setPromoDeckMagic(boolean promoDeckMagic) {
        this.promoDeckMagic = promoDeckMagic;
    }

    public boolean isPromoDecksetMagic() {
        return promoDecksetMagic;
    }

    public void setPromoDecksetMagic(boolean promoDecksetMagic) {
        this.promoDecksetMagic = promoDecksetMagic;
    }

    /**
     * Gets the quantity of magic associated with this item
     *
     * @return Integer quantity of magic
     */
    public int getQuantity() {
        return quantity;
    }

    /**
     * Sets the quantity of magic associated with this item
     *
     * @param quantity Integer quantity of magic
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Gets the original quantity of magic before it was put
     * on sale in Mega Day.
     *
     * Not used if this item is not in Mega Day.
     *
     * @return Integer quantity of magic
     */
    public int getOriginalQuantity() {
        return originalQuantity;
    }

    /**
     * Sets the original quantity of magic before it was put
     * on sale in Mega Day.
     *
     * Not used if this item is not in Mega Day.
     *
     * @param originalQuantity Integer quantity of magic
     */
    public void setOriginalQuantity(int originalQuantity) {
        this.originalQuantity = originalQuantity;
    }

    /**
     * Gets the price display of magic associated with this item
     *
     * @return string price
     */
    public String getPriceDisplay() {
        return priceDisplay;
    }

    /**
     * Sets the price display of magic associated with this item
     *
     * @param priceDisplay price to display
     */
    public void setPriceDisplay(String priceDisplay) {
        this.priceDisplay = priceDisplay;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public void setPriceValue(double price) {
        this.priceValue = price;
    }

    public double getPriceValue() {
        return priceValue;
    }

    public void setCurrency(String currency) {
        this.priceCurrency = currency;
    }

    public String getCurrency() {
        return priceCurrency;
    }

    /**
     * Orders MagicStoreItems by descending quantity.
     *
     * @param another a MagicStoreItem to compare to.
     *
     * @return a negative value if this has the greater quantity, 0 if equal, positive otherwise
     */
    @Override
    public int compareTo(MagicStoreItem another) {
        // Sorting puts the largest quantity first. For example, this 10 against another 50 gives
        // 40, so the 50 item sorts earlier. A null argument throws NullPointerException.
        return another.quantity - this.quantity;
    }
}
