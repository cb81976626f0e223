/*
 * Loads the player's owned decks, store decks and a promo event from the server through ApiHelper,
 * and buys decks through the Google Play Billing library. Init forces a reload through
 * readDeckCollectionData. That method chains the deck request, then the event request, then
 * sometimes an addInventory callback before the promo list is complete. The readingDeckData and
 * readingPromoData flags guard that chain and block new reads and purchases while it runs.
 * Selection, pending-purchase and promo-popup state are kept in the private "deck_prefs"
 * SharedPreferences file, so they outlive the process. A purchase is recorded as pending before it
 * is posted to the server, and checkPendingPurchase can post it again later.
 */
package com.solvavex.solitaire.deck;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.solvavex.android.util.TimeUtil;
import com.solvavex.async.IOnFinish;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.churning_offers.PurchaseData;
import com.solvavex.solitaire.churning_offers.PurchaseHistory;
import com.solvavex.solitaire.helpers.ApiHelper;
import com.solvavex.solitaire.magic.GoogleMagicHelper;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.magic.StoreItemsHelper;
import com.solvavex.solitaire.models.DeckCollectionItem;
import com.solvavex.solitaire.models.MagicStoreItem;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.modules.PurchaseValidator;
import com.solvavex.solitaire.ui.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.zenvevik.android.net.webrequest.WebRequest;
import net.zenvevik.android.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeckCollectionHelper extends GoogleMagicHelper {

    /**
     * Every persisted value below is a key in this private preferences file, and each write uses
     * commit(), so it is saved synchronously.
     */
    private static final String FILE_PREFS_DECK					= "deck_prefs";
    /**
     * The pending order, deck and Facebook id are written together by
     * sendDeckCollectionPurchaseResult before the server post. The deck id and order are cleared
     * only when the server answers.
     */
    private static final String PREF_PENDING_PURCHASE_ORDER_ID  = "pending_order";
    private static final String PREF_PENDING_PURCHASE_DECK_ID   = "pending_deck";
    private static final String PREF_PENDING_PURCHASE_FB_ID     = "pending_fbid";
    /**
     * A deck with this id is flagged as new on every later reload of the owned list, not only the
     * first.
     */
    private static final String PREF_LAST_BOUGHT_DECK_ID 		= "last_bought_deck";
    private static final String PREF_SELECTED_DECK 				= "selected_deck";
    private static final String PREF_TUTORIAL 					= "tutorial";
    /**
     * This is stored in preferences, so once it is true a non-forced readDeckCollectionData
     * returns early, even in a later session, until a forced reload clears it.
     */
    private static final String PREF_DECK_DATA_UPDATED 			= "deck_data_updated";
    private static final String PREF_LAST_PROMO_POPUP_TIMESTAMP = "last_popup_timestamp";
    private static final String PREF_PROMO_DECK_BUYER 			= "promoDeckBuyer";

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int.
     */
    public static final int PROMO_POPUP_COOLDOWN = 24*3600*1000; // 24 hour
    /**
     * 10 * 60 * 1000 = 600,000 ms. It is used instead of the 24-hour value when the QA settings
     * feature is enabled.
     */
    public static final int PROMO_POPUP_COOLDOWN_QA = 10*60*1000; // 10 minute

    /**
     * Cleared as soon as the deck response has been handled.
     */
    private boolean readingDeckData = false;
    /**
     * Cleared only when the whole event/promo chain ends, so isReadingDeckData stays true until
     * the promo list is built.
     */
    private boolean readingPromoData = false;

    /**
     * Owned decks from "owned_decks", or after a failure a single built-in default deck.
     */
    private List<DeckCollectionItem> deckCollectionList;
    private List<DeckCollectionItem> deckStoreList;
    /**
     * Union of owned, store and promo-only decks. getDeckById searches only this list.
     */
    private List<DeckCollectionItem> allDeckList;
    private List<DeckCollectionItem> promoDeckList;

    private String txtPromoTitle;
    private String imgPromoButtonCoverUrl, imgPromoBgUrl, imgPromoPriceUrl, imgPromoPopupBgUrl;
    /**
     * These bitmaps are filled only by AsyncGettingBitmapFromUrl, on its background thread.
     */
    private Bitmap imgPromoButtonCover, imgPromoBg, imgPromoPrice, imgPromoPopupBg;

    /**
     * Backing field for the getActivity and setActivity overrides.
     */
    protected Activity act;


    public DeckCollectionHelper(Activity act) {
        super(act);
    }

    /**
     * Forwards to the superclass, then forces a server reload so the cached deck state is fetched
     * again.
     */
    @Override
    public void init (Set<String> skuSet, StoreItemsHelper storeItemsHelper) {
        super.init(skuSet, storeItemsHelper);
        readDeckCollectionData(true);
    }

    @Override
    public void init (Set<String> skuSet) {
        super.init(skuSet);
        readDeckCollectionData(true);
    }

    /**
     * Posts a purchase that was recorded as pending but never confirmed by the server. It does
     * this only when the current user's Facebook id matches the stored one, and the stored id
     * defaults to "0". If the deck is unknown or already owned, only the pending deck id is
     * cleared; the stored order id is left in place.
     */
    public void checkPendingPurchase () {
        if (getPendingPurchaseDeckId() == 0) return;
        User user = new User(getActivity());
        if (!TextUtils.equals(user.getFacebookId(), getPendingFbId())) return;
        DeckCollectionItem deckItem = getDeckById(getPendingPurchaseDeckId());
        if (deckItem == null || deckItem.isOwned()) {
            setPendingPurchaseDeckId(0);
        } else {
            sendDeckCollectionPurchaseResult(getPendingOrderId(), deckItem);
        }
    }

    /**
     * Returns without calling the callback while a purchase is pending, a read is running, or deck
     * data has not yet been loaded. The failure paths below report onComplete(null, false).
     */
    public void buyItem (final DeckCollectionItem deckItem, final MagicHelper.PurchaseCallback purchaseCallback) {
        if (getPendingPurchaseDeckId() != 0 || isReadingDeckData() || !isDeckDataUpdated())
            return;
        if (deckItem == null) {
            if (purchaseCallback != null) {
                purchaseCallback.onComplete(null, false);
            }
            return;
        }

        // When the validation status is false, a purchase is refused only if the last recorded
        // purchase exists and is not validated. Otherwise the status is set back to true and the
        // purchase goes ahead.
        if(!PurchaseValidator.getValidationStatus(getActivity().getApplicationContext())){
            PurchaseData pdata = PurchaseHistory.getInstance(getActivity().getApplicationContext()).getLastPurchase();
            if (pdata != null && !pdata.validated) {
                Toast.makeText(getActivity().getApplicationContext(), "There is pending transaction. Try again later", Toast.LENGTH_LONG).show();
                return;
            }
            PurchaseValidator.setValidationStatus(getActivity().getApplicationContext(), true);
        }

        try {
            // The item and callback are stored on iabHelper before the product lookup, so they
            // stay set even when the lookup or the launch fails.
            iabHelper.purchaseItem = deckItem;
            iabHelper.purchaseCallback = purchaseCallback;

            // Product details are keyed by the store product id from getId(), not by the numeric
            // deck id.
            ProductDetails productDetails = iabHelper.productDetailsHashMap.get(deckItem.getId());
            if (productDetails == null) {
                if (purchaseCallback != null) {
                    purchaseCallback.onComplete(null, false);
                }
                return;
            }

            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

            BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build();

            productDetailsParamsList.add(productDetailsParams);

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // Any nonzero result from launchBillingFlow is treated as a failed launch.
            int result = iabHelper.launchBillingFlow(getActivity(), billingFlowParams);
            if (result != 0) {
                if (purchaseCallback != null) {
                    purchaseCallback.onComplete(null, false);
                }
                return;
            }

        } catch (Exception e) {
            if (purchaseCallback != null) {
                purchaseCallback.onComplete(null, false);
            }
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    @Override
    public Activity getActivity() {
        return act;
    }


    @Override
    protected void setActivity(Activity activity) {
        act = activity;
    }

    public void readDeckCollectionData() {
        readDeckCollectionData(false);
    }

    /**
     * A forced reload first clears the updated flag so the guard can pass. If a read is already
     * running, the forced call starts nothing, but the cleared flag lets the next call load. The
     * store items must be ready, because store and promo decks take their store item from
     * storeItemsHelper.
     */
    public void readDeckCollectionData(boolean forceReload) {
        if (forceReload) setDeckDataUpdated(false);
        if (readingDeckData || readingPromoData || !storeItemsHelper.isStoreItemsReady() || isDeckDataUpdated()) return;

        readingDeckData = true;
        readingPromoData = true;
        // Promo fields are emptied before the request, so promo getters return empty values while
        // loading. A failed read leaves them empty.
        clearPromoData();

        ApiHelper.makeDeckCollectionRequest(getActivity(), new WebRequest.WebRequestListener() {
            @Override
            public void onRequestSuccessful(WebRequest.Response response) {
                // The flag is set even when the response failed, so non-forced calls do not retry.
                // The failure path falls back to the single default deck.
                setDeckDataUpdated(true);
                if (response == null || !response.isResponseCodeSuccessful()) {
                    clearDeckData();
                    readingDeckData = false;
                    readingPromoData = false;
                    return;
                }

                MagicStoreItem deckItem = null;

                // If the body is not a JSON object, the lists are left unchanged and the code goes
                // on to the event request.
                if (response.getJSON() instanceof JSONObject) {
                    JSONObject json = (JSONObject) response.getJSON();
                    try {
                        JSONObject jsonData = json.getJSONObject("data");
                        JSONObject decks = jsonData.getJSONObject("decks");

                        // A missing "data", "decks" or array key makes the JSON getters throw. The
                        // catch then replaces everything with the default deck.
                        JSONArray ownedDecks = decks.getJSONArray("owned_decks");
                        if (ownedDecks != null) {
                            // Previous ids are collected before the lists are replaced, and only
                            // when the old list had more than one entry, so the lone default deck
                            // does not count. For example, old ids {1, 2} and new ids {1, 2, 5}
                            // mark deck 5 as new. On a first load nothing is marked new except the
                            // last bought deck.
                            List<Integer> oldDeckIdList = new ArrayList<>();
                            if (deckCollectionList != null && deckCollectionList.size() > 1) {
                                for (int i = 0; i < deckCollectionList.size(); i++) {
                                    if (!deckCollectionList.get(i).isNewDeck()) oldDeckIdList.add(deckCollectionList.get(i).getDeckId());
                                }
                            }
                            allDeckList = new ArrayList<>();
                            deckCollectionList = new ArrayList<>();
                            for (int i=0; i < ownedDecks.length(); i++) {
                                JSONObject jsonDeck = ownedDecks.getJSONObject(i);
                                boolean isNewDeck = (oldDeckIdList.size() > 0 && !oldDeckIdList.contains(jsonDeck.getInt("deck_id")))
                                        || (jsonDeck.getInt("deck_id") == getLastBoughtDeckId());
                                // deckItem is still null here, because it is assigned only in the
                                // store loop below. Owned decks therefore carry no store item.
                                DeckCollectionItem curDeckItem = new DeckCollectionItem(deckItem, jsonDeck.getInt("deck_id"), jsonDeck.getString("name"), jsonDeck.getString("image"), isNewDeck, jsonDeck.getBoolean("owned"));
                                deckCollectionList.add(curDeckItem);
                                // Each deck flagged active is saved as selected, so if several are
                                // active the last one wins.
                                if (jsonDeck.getBoolean("active")) setSelectedDeck(curDeckItem);
                                allDeckList.add(curDeckItem);
                            }
                        }

                        JSONArray deckStore = decks.getJSONArray("deck_store");
                        if (deckStore != null) {
                            deckStoreList = new ArrayList<>();
                            for (int i=0; i < deckStore.length(); i++) {
                                JSONObject jsonDeck = deckStore.getJSONObject(i);
                                List<MagicStoreItem> deckMagicItems = storeItemsHelper.getDeckMagicItems();
                                // Every store deck is given the same store item: the first deck
                                // item from storeItemsHelper, or null when there is none.
                                if (deckMagicItems != null && deckMagicItems.size() > 0) deckItem = deckMagicItems.get(0);
                                else deckItem = null;
                                DeckCollectionItem curDeckItem = new DeckCollectionItem(deckItem, jsonDeck.getInt("deck_id"), jsonDeck.getString("name"), jsonDeck.getString("image"), false, jsonDeck.getBoolean("owned"));
                                deckStoreList.add(curDeckItem);
                                allDeckList.add(curDeckItem);
                            }
                        }

                        readingDeckData = false;
                    } catch (JSONException e) {
                        Logger.e(e);
                        clearDeckData();
                        readingDeckData = false;
                        readingPromoData = false;
                        return;
                    }
                }
                // readingPromoData stays true, so callers still see a read in progress until the
                // promo chain finishes.
                readingDeckData = false;

                // The event request is made only after the deck lists are built, so the promo loop
                // can reuse existing items through getDeckById.
                ApiHelper.makeEventRequest(getActivity(), new WebRequest.WebRequestListener() {
                    @Override
                    public void onRequestSuccessful(WebRequest.Response response) {
                        if (response == null || !response.isResponseCodeSuccessful()) {
                            readingPromoData = false;
                            return;
                        }

                        if (response.getJSON() instanceof JSONObject) {
                            JSONObject json = (JSONObject) response.getJSON();
                            try {
                                JSONObject jsonData = json.getJSONObject("data");
                                // A missing "event" object throws and is handled by the catch
                                // below, which leaves the promo data empty.
                                JSONObject deckPromo = jsonData.getJSONObject("event");
                                if (deckPromo != null) {
                                    List<MagicStoreItem> deckItemPromoList;
                                    MagicStoreItem deckItemPromo = null;
                                    if(!deckPromo.isNull("title")) {
                                        txtPromoTitle = deckPromo.getString("title");
                                    }
                                    if(!deckPromo.isNull("background")) {
                                        // The activity must be a MainActivity here, in hasPromo
                                        // and in the other preload calls.
                                        imgPromoBgUrl = deckPromo.getString("background");
                                        ((MainActivity) getActivity()).preloadImage(imgPromoBgUrl);
                                    }
                                    if(!deckPromo.isNull("promo")) {
                                        imgPromoPopupBgUrl = deckPromo.getString("promo");
                                        ((MainActivity) getActivity()).preloadImage(imgPromoPopupBgUrl);
                                    }
                                    if(!deckPromo.isNull("icon")) {
                                        imgPromoButtonCoverUrl = deckPromo.getString("icon");
                                        ((MainActivity) getActivity()).preloadImage(imgPromoButtonCoverUrl);
                                    }
                                    // A promo with a "price" SKU uses the "button_new" image
                                    // first, then "button". If neither is present,
                                    // imgPromoPriceUrl keeps the value clearPromoData gave it, and
                                    // that value is still passed to preloadImage.
                                    if(!deckPromo.isNull("price")) {
                                        if(!deckPromo.isNull("button_new")) {
                                            imgPromoPriceUrl = deckPromo.getString("button_new");
                                        } else if(!deckPromo.isNull("button")) {
                                            imgPromoPriceUrl = deckPromo.getString("button");
                                        }
                                        ((MainActivity) getActivity()).preloadImage(imgPromoPriceUrl);
                                        final String deckPromoSKU = deckPromo.getString("price");
                                        final List<String> moreSkus = new ArrayList<>();
                                        moreSkus.add(deckPromoSKU);
                                        // The promo SKU's product data is loaded first. The promo
                                        // list is then built in the callback, so readingPromoData
                                        // stays true until the callback has finished.
                                        addInventory(moreSkus, new IOnFinish() {
                                            @Override
                                            public void onFinish(Object data) {
                                                try {
                                                    List<MagicStoreItem> deckItemPromoList = storeItemsHelper.getPromoDeckMagicItems();
                                                    MagicStoreItem deckItemPromo = null;
                                                    if (deckItemPromoList != null && deckItemPromoList.size() > 0) {
                                                        // The first promo store item is the fallback. It is
                                                        // replaced by the item whose id equals the event's
                                                        // price SKU, when one is found.
                                                        deckItemPromo = deckItemPromoList.get(0);
                                                        if (deckPromoSKU != null) {
                                                            for (int i = 0; i < deckItemPromoList.size(); i++) {
                                                                if (deckItemPromoList.get(i).getId().equals(deckPromoSKU)) {
                                                                    deckItemPromo = deckItemPromoList.get(i);
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    JSONArray promoDecks = deckPromo.getJSONArray("decks");
                                                    if (promoDecks != null) {
                                                        promoDeckList = new ArrayList<>();
                                                        for (int i = 0; i < promoDecks.length(); i++) {
                                                            JSONObject jsonDeck = promoDecks.getJSONObject(i);
                                                            // An existing deck object is reused so the promo
                                                            // list and the owned or store lists share one
                                                            // instance. Only decks not yet in allDeckList are
                                                            // created and added, tied to the promo store item.
                                                            DeckCollectionItem curDeckItem = getDeckById(jsonDeck.getInt("deck_id"));
                                                            if (curDeckItem == null) {
                                                                curDeckItem = new DeckCollectionItem(deckItemPromo, jsonDeck.getInt("deck_id"), jsonDeck.getString("name"), jsonDeck.getString("image"), false, jsonDeck.getBoolean("owned"));
                                                                allDeckList.add(curDeckItem);
                                                            }
                                                            promoDeckList.add(curDeckItem);
                                                            // Owning any promo deck marks the user as a promo
                                                            // buyer, and isPromoPopupAvailable then stays false.
                                                            if (jsonDeck.getBoolean("owned")) setPromoDeckBuyer(true);
                                                        }
                                                    }
                                                }
                                                catch (JSONException e) {
                                                    e.printStackTrace();
                                                    readingPromoData = false;
                                                }
                                                readingPromoData = false;
                                            }
                                        });
                                    } else {
                                        // Without a price SKU, promo decks take the first promo
                                        // store item, or null when there is none.
                                        deckItemPromoList = storeItemsHelper.getPromoDeckMagicItems();
                                        if (deckItemPromoList != null && deckItemPromoList.size() > 0) deckItemPromo = deckItemPromoList.get(0);
                                        else deckItemPromo = null;
                                        JSONArray promoDecks = deckPromo.getJSONArray("decks");
                                        if (promoDecks != null) {
                                            promoDeckList = new ArrayList<>();
                                            for (int i=0; i < promoDecks.length(); i++) {
                                                JSONObject jsonDeck = promoDecks.getJSONObject(i);
                                                DeckCollectionItem curDeckItem = getDeckById(jsonDeck.getInt("deck_id"));
                                                if (curDeckItem == null) {
                                                    curDeckItem = new DeckCollectionItem(deckItemPromo, jsonDeck.getInt("deck_id"), jsonDeck.getString("name"), jsonDeck.getString("image"), false, jsonDeck.getBoolean("owned"));
                                                    allDeckList.add(curDeckItem);
                                                }
                                                promoDeckList.add(curDeckItem);
                                                if (jsonDeck.getBoolean("owned")) setPromoDeckBuyer(true);
                                            }
                                        }
                                        readingPromoData = false;
                                    }
                                }
                            } catch (JSONException e) {
                                Logger.e(e);
                                readingPromoData = false;
                                return;
                            }
                        } else {
                            readingPromoData = false;
                        }
                    }

                    @Override
                    public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                        Logger.e(status, response);
                        readingPromoData = false;
                    }
                });
            }

            // A network error is handled like a failed response: the data is marked updated, the
            // lists are reset to the default deck, and both flags are cleared.
            @Override
            public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                Logger.e(status, response);
                setDeckDataUpdated(true);
                clearDeckData();
                readingDeckData = false;
                readingPromoData = false;
            }
        });
    }

    /**
     * Resets to one owned, selected default deck, id 199, using a bundled image. It is not added
     * to allDeckList, so getDeckById(199) returns null after a reset.
     */
    public void clearDeckData() {
        deckCollectionList = new ArrayList<>();
        DeckCollectionItem deckItem = new DeckCollectionItem(null, 199, "Solitaire Arena", BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.card_butt), false, true);
        deckCollectionList.add(deckItem);
        setSelectedDeck(deckItem);
        deckStoreList = new ArrayList<>();
        allDeckList = new ArrayList<>();
    }

    /**
     * Also resets the persisted promo-buyer flag. The next promo parse sets it again if any promo
     * deck is owned.
     */
    public void clearPromoData() {
        promoDeckList = new ArrayList<>();
        txtPromoTitle = "";
        imgPromoButtonCoverUrl = "";
        imgPromoBgUrl = "";
        imgPromoPopupBgUrl = "";
        imgPromoPriceUrl = "";
        setPromoDeckBuyer(false);
    }

    /**
     * The purchase token is sent as the order data.
     */
    public void sendDeckCollectionPurchaseResult(Purchase purchase, DeckCollectionItem deckItem) {
        if (purchase == null || deckItem == null) return;
        sendDeckCollectionPurchaseResult(purchase.getPurchaseToken(), deckItem);
    }

    /**
     * The pending state is written before the post, so if the post fails or the app stops,
     * checkPendingPurchase can send it again and buyItem stays blocked. Any non-null response,
     * even one with an error code, clears the pending deck and order and forces a reload. onError
     * keeps the pending state.
     */
    public void sendDeckCollectionPurchaseResult(String orderData, DeckCollectionItem deckItem) {
        if (deckItem == null) return;
        User user = new User(getActivity());
        setLastBoughtDeckId(deckItem.getDeckId());
        setPendingFbId(user.getFacebookId());
        setPendingPurchaseDeckId(deckItem.getDeckId());
        setPendingOrderId(orderData);

        ApiHelper.makeDeckCollectionPurchasePost(getActivity(), orderData, deckItem, new WebRequest.WebRequestListener() {
            @Override
            public void onRequestSuccessful(WebRequest.Response response) {
                if (response == null) return;
                setPendingPurchaseDeckId(0);
                setPendingOrderId(null);
                readDeckCollectionData(true);
            }

            @Override
            public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                Logger.e(status, response);
            }
        });
    }

    /**
     * The activation is posted without a listener. The locally selected deck is not changed here.
     */
    public void sendDeckCollectionActivateResult(DeckCollectionItem deckItem) {
        if (deckItem == null) return;

        ApiHelper.makeDeckCollectionActivatePost(getActivity(), deckItem, null);
    }

    public List<DeckCollectionItem> getDeckCollectionList () { return deckCollectionList; }

    public List<DeckCollectionItem> getDeckStoreList () { return deckStoreList; }

    public List<DeckCollectionItem> getPromoDeckList () { return promoDeckList; }

    public List<DeckCollectionItem> getAllDeck () { return allDeckList; }

    /**
     * No promo is offered during the first-time flow, or when the promo list is empty or not yet
     * built.
     */
    public boolean hasPromo () {
        return !((MainActivity)getActivity()).isFTUE() && promoDeckList != null && promoDeckList.size() > 0;
    }

    public DeckCollectionItem getDeckById (int deckId) {
        if (allDeckList == null) return null;
        for (int i=0;i<allDeckList.size();i++) {
            if (allDeckList.get(i).getDeckId() == deckId)
                return allDeckList.get(i);
        }
        return null;
    }

    /**
     * Only owned decks are searched, so the method returns null when the stored id (0 by default)
     * is not among them.
     */
    public DeckCollectionItem getSelectedDeck () {
        SharedPreferences prefs = getSharedPrefs();
        int selectedDeckId = prefs.getInt(PREF_SELECTED_DECK, 0);
        if (deckCollectionList != null) {
            for (int i = 0; i < deckCollectionList.size(); i++) {
                if (deckCollectionList.get(i).getDeckId() == selectedDeckId)
                    return deckCollectionList.get(i);
            }
        }
        return null;
    }

    public void setLastBoughtDeckId (int deckId) {
        getSharedPrefs().edit().putInt(PREF_LAST_BOUGHT_DECK_ID, deckId).commit();
    }

    public int getLastBoughtDeckId () {
        return getSharedPrefs().getInt(PREF_LAST_BOUGHT_DECK_ID, 0);
    }

    public void setPendingFbId (String fbId) {
        getSharedPrefs().edit().putString(PREF_PENDING_PURCHASE_FB_ID, fbId).commit();
    }

    /**
     * Defaults to "0" when nothing is stored. checkPendingPurchase compares this with the current
     * user's id.
     */
    public String getPendingFbId () {
        return getSharedPrefs().getString(PREF_PENDING_PURCHASE_FB_ID, "0");
    }

    public void setPendingPurchaseDeckId (int deckId) {
        getSharedPrefs().edit().putInt(PREF_PENDING_PURCHASE_DECK_ID, deckId).commit();
    }

    public int getPendingPurchaseDeckId () {
        return getSharedPrefs().getInt(PREF_PENDING_PURCHASE_DECK_ID, 0);
    }

    public void setPendingOrderId (String orderId) {
        getSharedPrefs().edit().putString(PREF_PENDING_PURCHASE_ORDER_ID, orderId).commit();
    }

    /**
     * Defaults to "0" when nothing is stored. checkPendingPurchase posts this value as the order
     * data.
     */
    public String getPendingOrderId () {
        return getSharedPrefs().getString(PREF_PENDING_PURCHASE_ORDER_ID, "0");
    }

    public void setSelectedDeck (DeckCollectionItem deckItem) {
        if (deckItem == null) return;
        getSharedPrefs().edit().putInt(PREF_SELECTED_DECK, deckItem.getDeckId()).commit();
    }

    public boolean isTutorialAvailable () {
        return getSharedPrefs().getBoolean(PREF_TUTORIAL, true);
    }

    public void setTutorialAvailable (boolean tutorialAvailable) {
        getSharedPrefs().edit().putBoolean(PREF_TUTORIAL, tutorialAvailable).commit();
    }

    /**
     * True from the start of readDeckCollectionData until both the deck parse and the promo chain
     * have finished.
     */
    public boolean isReadingDeckData () {
        return readingDeckData || readingPromoData;
    }

    public boolean isDeckDataUpdated () {
        return getSharedPrefs().getBoolean(PREF_DECK_DATA_UPDATED, false);
    }

    public void setDeckDataUpdated (boolean dataUpdated) {
        getSharedPrefs().edit().putBoolean(PREF_DECK_DATA_UPDATED, dataUpdated).commit();
    }

    private SharedPreferences getSharedPrefs() {
        return getSharedPrefs(getActivity());
    }

    private static SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences(FILE_PREFS_DECK, Context.MODE_PRIVATE);
    }


    /**
     * deckCollectionList is null until a load or clearDeckData has run, and the loop needs it set.
     */
    public boolean hasNewDeckCollection() {
        for (DeckCollectionItem i : deckCollectionList)
            if (i.isNewDeck()) return true;
        return false;
    }


    /**
     * deckStoreList is never flagged new by the parser or by clearDeckData, so this can only
     * return true if isNewDeck is set elsewhere.
     */
    public boolean hasNewDeckStore() {
        for (DeckCollectionItem i : deckStoreList)
            if (i.isNewDeck()) return true;
        return false;
    }

    /**
     * Membership is tested with indexOf, which compares with equals. The promo parser puts the
     * existing deck instance in the list when the deck is already known.
     */
    public boolean isPromoDeck(DeckCollectionItem item) {
        return promoDeckList != null && promoDeckList.indexOf(item) >= 0;
    }

    public String getTxtPromoTitle () {
        return txtPromoTitle;
    }
    public String getImgPromoButtonCoverUrl () { return imgPromoButtonCoverUrl; }
    public String getImgPromoBgUrl () {
        return imgPromoBgUrl;
    }
    public String getImgPromoPriceUrl () {
        return imgPromoPriceUrl;
    }
    public String getImgPromoPopupBgUrl () {
        return imgPromoPopupBgUrl;
    }
    public Bitmap getImgPromoButtonCover () {
        return imgPromoButtonCover;
    }
    public Bitmap getImgPromoBg () {
        return imgPromoBg;
    }
    public Bitmap getImgPromoPrice () { return imgPromoPrice; }
    public Bitmap getImgPromoPopupBg () { return imgPromoPopupBg; }

    /**
     * The popup needs an active promo, a non-empty popup background URL, a user who owns no promo
     * deck, and an expired cooldown.
     */
    public boolean isPromoPopupAvailable() {
        return hasPromo() && imgPromoPopupBgUrl != null && !imgPromoPopupBgUrl.isEmpty() && !getPromoDeckBuyer() && !isPromoPopupCooldown();
    }

    public void setLastPopupTimestamp(long timestamp) {
        getSharedPrefs().edit().putLong(PREF_LAST_PROMO_POPUP_TIMESTAMP, timestamp).commit();
    }

    public boolean isPromoPopupCooldown() {
        // Until NTP time is available, no cooldown is reported, so the popup may show.
        if (!TimeUtil.getNtpTimeUpdated()) return false;
        long lastTime = getSharedPrefs().getLong(PREF_LAST_PROMO_POPUP_TIMESTAMP, 0);
        // a stored timestamp in the future is clamped to the current server time
        if (lastTime > TimeUtil.getServerTime()) setLastPopupTimestamp(TimeUtil.getServerTime());
        // This uses lastTime as read, before any clamping. With a 24-hour cooldown and lastTime
        // one hour before server time, the cooldown lasts 23 more hours. With lastTime five hours
        // ahead, the stored value is clamped, but this call still returns true. A zero timestamp
        // means the popup was never shown.
        return lastTime > 0 && lastTime + getPromoPopupcooldown() > TimeUtil.getServerTime();
    }

    public long getPromoPopupcooldown() {
        return (Config.enabled(FeatureDef.FT_QA_SETTINGS) ? PROMO_POPUP_COOLDOWN_QA : PROMO_POPUP_COOLDOWN);
    }

    public boolean getPromoDeckBuyer () {
        return getSharedPrefs().getBoolean(PREF_PROMO_DECK_BUYER, false);
    }

    public void setPromoDeckBuyer (boolean promoDeckBuyer) {
        getSharedPrefs().edit().putBoolean(PREF_PROMO_DECK_BUYER, promoDeckBuyer).commit();
    }


    /**
     * Expects four URLs in this order: background, popup background, price button, button cover.
     * Each result is written to its field from the background thread.
     */
    private class AsyncGettingBitmapFromUrl extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            imgPromoBg = downloadImage(params[0]);
            imgPromoPopupBg = downloadImage(params[1]);
            imgPromoPrice = downloadImage(params[2]);
            imgPromoButtonCover = downloadImage(params[3]);
            return null;
        }
    }

    /**
     * Returns null when the connection gives no stream or an IOException occurs, and also when
     * decodeStream cannot decode the data. An inSampleSize of 1 decodes at full size. The stream
     * is closed in every case.
     */
    public static Bitmap downloadImage(String url) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inSampleSize = 1;
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = getHttpConnection(url);
            if (in == null)
                return null;
            bitmap = BitmapFactory.decodeStream(in, null, bmOptions);
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return bitmap;

    }

    /**
     * A malformed URL or a failed openConnection throws IOException to the caller. Failures in the
     * cast, connect or response read are caught and yield null. A non-200 response disconnects and
     * returns null. The caller owns the returned stream and must close it.
     */
    public static InputStream getHttpConnection(String urlString) throws IOException {
        InputStream stream = null;
        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();

        try {
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            httpConnection.setRequestMethod("GET");
            httpConnection.connect();

            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                stream = httpConnection.getInputStream();
            } else {
                httpConnection.disconnect();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("downloadImage" + ex.toString());
        }
        return stream;
    }

    /**
     * Left empty, so activity results are ignored here.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
    }


}
