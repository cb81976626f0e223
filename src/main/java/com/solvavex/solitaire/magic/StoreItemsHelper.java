/*
 * Turns store product details into MagicStoreItem objects and sorts them into lists that the store
 * screens read. buildStoreItems resets every collection, sets the initiated flag, runs
 * addStoreItems and only then marks the store ready. addStoreItems parses each SKU with
 * generateMagicStoreItemFromSku, copies the text and price fields, indexes the item by id, and
 * files it into at most one audience list and at most one deck list. The getters return the lists
 * held at the time of the call, so a later rebuild does not change a list a caller already holds.
 */
package com.solvavex.solitaire.magic;

import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.models.MagicStoreItem;
import com.solvavex.solitaire.models.ProductDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoreItemsHelper {

    /**
     * Every added item, keyed by getId(); an item with a repeated id replaces the earlier one
     * here, while both copies stay in the lists.
     */
    private Map<String, MagicStoreItem> availableItems;

    private List<MagicStoreItem> regularStoreItems;
    private List<MagicStoreItem> regularSaleStoreItems;

    private List<MagicStoreItem> dolphinStoreItems;
    private List<MagicStoreItem> dolphinSaleStoreItems;

    private List<MagicStoreItem> nonPayerSaleStoreItems;
    private List<MagicStoreItem> scheduledSaleStoreItems;
    private List<MagicStoreItem> scheduledSaleStoreItemsDolphin;

    private List<MagicStoreItem> zeroMagicRegularStoreItems;
    private List<MagicStoreItem> zeroMagicDolphinStoreItems;

    private List<MagicStoreItem> upsellRegularStoreItems;
    private List<MagicStoreItem> upsellDolphinStoreItems;

    private List<MagicStoreItem> deckMagicItems;
    private List<MagicStoreItem> promoDeckMagicItems;

    private List<MagicStoreItem> promoDecksetMagicItems;

    /**
     * initiatedBuildStoreItems turns true at the start of buildStoreItems and storeItemsReady only
     * after addStoreItems returns, so if parsing throws, the first is true and the second false.
     */
    private boolean initiatedBuildStoreItems;
    private boolean storeItemsReady;

    public StoreItemsHelper() {

        availableItems = new HashMap<>();

        regularStoreItems = new ArrayList<>();
        regularSaleStoreItems = new ArrayList<>();

        dolphinStoreItems = new ArrayList<>();
        dolphinSaleStoreItems = new ArrayList<>();

        nonPayerSaleStoreItems = new ArrayList<>();
        scheduledSaleStoreItems = new ArrayList<>();
        scheduledSaleStoreItemsDolphin = new ArrayList<>();

        zeroMagicRegularStoreItems = new ArrayList<>();
        zeroMagicDolphinStoreItems = new ArrayList<>();

        upsellRegularStoreItems = new ArrayList<>();
        upsellDolphinStoreItems = new ArrayList<>();

        deckMagicItems = new ArrayList<>();
        promoDeckMagicItems = new ArrayList<>();
        promoDecksetMagicItems = new ArrayList<>();

        initiatedBuildStoreItems = false;
        storeItemsReady = false;
    }

    public void buildStoreItems(List<ProductDetails> results) {

        initiatedBuildStoreItems = true;

        availableItems = new HashMap<>();

        regularStoreItems = new ArrayList<>();
        regularSaleStoreItems = new ArrayList<>();

        dolphinStoreItems = new ArrayList<>();
        dolphinSaleStoreItems = new ArrayList<>();

        nonPayerSaleStoreItems = new ArrayList<>();
        scheduledSaleStoreItems = new ArrayList<>();

        // The dolphin scheduled-sale list is replaced only when the feature is on; otherwise the
        // list from the constructor or an earlier build stays in place, and addStoreItems adds
        // nothing to it.
        if (Config.enabled(FeatureDef.FT_ENABLE_DOLPHIN_SALE_PACKAGE)) {
            scheduledSaleStoreItemsDolphin = new ArrayList<>();
        }

        zeroMagicRegularStoreItems = new ArrayList<>();
        zeroMagicDolphinStoreItems = new ArrayList<>();

        upsellRegularStoreItems = new ArrayList<>();
        upsellDolphinStoreItems = new ArrayList<>();

        deckMagicItems = new ArrayList<>();
        promoDeckMagicItems = new ArrayList<>();
        promoDecksetMagicItems = new ArrayList<>();

        addStoreItems(results);

        storeItemsReady = true;

    }

    /**
     * Called on its own, this appends to the current collections without clearing them, and the
     * sorts below then run over the merged lists.
     */
    public void addStoreItems(List<ProductDetails> results) {

        for (ProductDetails iap : results) {

            // Quantity and flags come only from the SKU string, while text and price come from the
            // store product.
            MagicStoreItem item = generateMagicStoreItemFromSku(iap.getSku());

            item.setDescription(iap.getDescription());
            item.setPriceDisplay(iap.getPriceDisplay());
            item.setCurrency(iap.getCurrencyCode());
            item.setPriceValue(iap.getPriceValue());
            item.setName(iap.getTitle());


            availableItems.put(item.getId(), item);


            // Audience lists are checked in a fixed order, so an item flagged both upsell and
            // dolphin lands only in upsellDolphinStoreItems. An item with none of the upsell,
            // zero-magic, non-payer, scheduled, dolphin or regularuser flags is reachable only
            // through availableItems.
            if (item.isUpsell()) {

                if (item.isDolphin()) {
                    upsellDolphinStoreItems.add(item);

                } else {
                    upsellRegularStoreItems.add(item);

                }

            } else if (item.isZeroMagic()) {

                if (item.isDolphin()) {
                    zeroMagicDolphinStoreItems.add(item);

                } else {
                    zeroMagicRegularStoreItems.add(item);

                }

            } else if (item.isNonPayer() || item.isScheduledSale()) {

                // Non-payer wins over scheduled sale, and non-payer items share one list for
                // dolphin and regular users.
                if (item.isNonPayer()) {
                    nonPayerSaleStoreItems.add(item);

                } else {

                    if (!item.isDolphin()) {
                        scheduledSaleStoreItems.add(item);

                    } else {
                        if (Config.enabled(FeatureDef.FT_ENABLE_DOLPHIN_SALE_PACKAGE)) {
                            scheduledSaleStoreItemsDolphin.add(item);
                        }
                    }

                }

            } else if (item.isDolphin()) {

                // megaDay is set by the parser when the SKU carries a second number, and it picks
                // the sale list over the regular one.
                if (item.isMegaDay()) {
                    dolphinSaleStoreItems.add(item);
                } else {
                    dolphinStoreItems.add(item);
                }


            } else if (item.isRegularuser()) {

                if (item.isMegaDay()) {
                    regularSaleStoreItems.add(item);
                } else {
                    regularStoreItems.add(item);
                }

            }


            // Deck lists are filled apart from the audience lists, so an item can be in both; deck
            // wins over promo deck, which wins over promo deckset.
            if (item.isDeckMagic()) {
                deckMagicItems.add(item);
            } else {
                if (item.isPromoDeckMagic()) {
                    promoDeckMagicItems.add(item);
                } else {
                    if (item.isPromoDecksetMagic()) {
                        promoDecksetMagicItems.add(item);
                    }
                }
            }


        }

        // Sorting uses MagicStoreItem's natural order; the upsell lists are left in input order.
        Collections.sort(regularStoreItems);
        Collections.sort(regularSaleStoreItems);
        Collections.sort(dolphinStoreItems);
        Collections.sort(dolphinSaleStoreItems);
        Collections.sort(nonPayerSaleStoreItems);
        Collections.sort(scheduledSaleStoreItems);
        Collections.sort(zeroMagicRegularStoreItems);
        Collections.sort(zeroMagicDolphinStoreItems);
        Collections.sort(deckMagicItems);
        Collections.sort(promoDeckMagicItems);
        Collections.sort(promoDecksetMagicItems);

        if (Config.enabled(FeatureDef.FT_ENABLE_DOLPHIN_SALE_PACKAGE)) {
            Collections.sort(scheduledSaleStoreItemsDolphin);
        }
    }

    /**
     * Builds an item from the SKU alone; a SKU that matches no pattern gives an item holding only
     * its SKU and whatever the constructor sets.
     */
    public MagicStoreItem generateMagicStoreItemFromSku(String sku) {

        MagicStoreItem item = new MagicStoreItem(sku);
        Matcher m;

        // The fixed test SKU skips all parsing and gets quantity 10 with megaDay off.
        if (sku.equals("android.test.purchased")) {

            item.setQuantity(10);
            item.setMegaDay(false);

        } else {

            if (isDeckItem(sku)) {
                // For example, promo_deckset_200_magic gives group 1 promo_, group 3 set and group
                // 5 200, so it becomes a promo deckset with quantity 200. deck_50_magic has no
                // group 1 and becomes plain deck magic with quantity 50. deck_x matches only the
                // prefix and keeps its default quantity.
                m = Pattern.compile("^(promo_)?(deck(set)?_)((\\d+)_magic)?").matcher(sku);

                if (m.find()) {

                    MatchResult result = m.toMatchResult();

                    if (result.group(5) != null) {
                        item.setQuantity(Integer.parseInt(result.group(5)));
                    }

                    if (result.group(1) == null) {

                        item.setDeckMagic(true);

                    } else {

                        if (result.group(3) == null) {
                            item.setPromoDeckMagic(true);

                        } else {
                            item.setPromoDecksetMagic(true);

                        }

                    }

                }

                // This form must start with digits, so it never matches a SKU the first pattern
                // matched; 300_magic_included_specialdeck gives quantity 300 and promo deck magic.
                m = Pattern.compile("^(\\d+)_magic_included_(deck|specialdeck)").matcher(sku);

                if (m.find()) {

                    MatchResult result = m.toMatchResult();

                    // parseInt throws NumberFormatException when the digits exceed int range, and
                    // that exception leaves addStoreItems and buildStoreItems before the ready
                    // flag is set.
                    item.setQuantity(Integer.parseInt(result.group(1)));

                    if ("deck".equals(result.group(2))) {
                        item.setDeckMagic(true);
                    }

                    if ("specialdeck".equals(result.group(2))) {
                        item.setPromoDeckMagic(true);
                    }

                }
            }


            // Also runs for deck SKUs. 100_150_magic_regularuser_megaday gives quantity 100,
            // original quantity 150, megaDay true and regularuser. 50_magic_dolphins_normalday
            // gives quantity 50 and dolphin, with megaDay left at its default.
            m = Pattern.compile("^(\\d+)_(?:(\\d+)_)?magic_(dolphins|regularuser|nonpayer|scheduled)_(?:(normalday|megaday|sale|zerom|upsell)\\w*$)\\w*$").matcher(sku);

            if (m.find()) {

                MatchResult result = m.toMatchResult();

                item.setQuantity(Integer.parseInt(result.group(1)));

                // The sale marker is the second number, not the word megaday: a SKU naming megaday
                // without a second number does not set megaDay.
                if (result.group(2) != null) {
                    item.setOriginalQuantity(Integer.parseInt(result.group(2)));
                    item.setMegaDay(true);
                }

                if ("regularuser".equals(result.group(3))) {
                    item.setRegularuser(true);
                }
                if ("dolphins".equals(result.group(3))) {
                    item.setDolphin(true);
                }

                if ("nonpayer".equals(result.group(3))) {
                    item.setNonPayer(true);
                }
                if ("scheduled".equals(result.group(3))) {
                    item.setScheduledSale(true);
                }

                if ("zerom".equals(result.group(4))) {
                    item.setZeroMagic(true);
                }
                if ("upsell".equals(result.group(4))) {
                    item.setUpsell(true);
                }

                // The word sale marks a scheduled sale whatever the audience word, so a dolphins
                // SKU ending in sale is both dolphin and scheduled.
                if ("sale".equals(result.group(4))) {
                    item.setScheduledSale(true);
                }

            }

        }


        return item;

    }

    public boolean isDeckItem(String sku) {
        // Plain substring test, so any SKU containing deck anywhere, such as
        // 10_magic_included_deck, goes through the deck patterns.
        if (sku.contains("deck")) return true;
        else return false;
    }

    /**
     * Returns the list object itself, not a copy, so a caller's changes show up for every other
     * reader until the next build.
     */
    public List<MagicStoreItem> getStoreItems(boolean isMegaDay, boolean isDolphinPayer) {


        if (isDolphinPayer) {

            if (isMegaDay) {
                return dolphinSaleStoreItems;
            } else {
                return dolphinStoreItems;
            }

        } else {

            if (isMegaDay) {
                return regularSaleStoreItems;
            } else {
                return regularStoreItems;
            }

        }


    }


    public List<MagicStoreItem> getZeroMagicStoreItems(boolean isDolphinPayer) {


        if (isDolphinPayer) {

            return zeroMagicDolphinStoreItems;

        } else {

            return zeroMagicRegularStoreItems;

        }


    }

    public int countAvailableItems() {
        if (availableItems != null) {
            return availableItems.size();
        } else {
            return 0;
        }
    }


    /**
     * Looks the SKU up among item ids; a null SKU returns null without touching the map.
     */
    public MagicStoreItem getStoreItem(String sku) {


        if (availableItems != null && sku != null) {
            return availableItems.get(sku);
        } else {
            return null;
        }

    }

    public List<MagicStoreItem> getUpsellItems(boolean isDolphinPayer) {


        if (isDolphinPayer) {

            return upsellDolphinStoreItems;

        } else {

            return upsellRegularStoreItems;

        }


    }


    public List<MagicStoreItem> getDeckMagicItems() {
        return deckMagicItems;
    }

    public List<MagicStoreItem> getPromoDeckMagicItems() {
        return promoDeckMagicItems;
    }

    public List<MagicStoreItem> getPromoDecksetMagicItems() {
        return promoDecksetMagicItems;
    }

    public boolean hasInitiatedBuildStoreItems() {
        return this.initiatedBuildStoreItems;
    }

    public boolean isStoreItemsReady() {
        return storeItemsReady;
    }

    public void setStoreItemsReady(boolean storeItemsReady) {
        this.storeItemsReady = storeItemsReady;
    }

}
