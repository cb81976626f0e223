/*
 * Keeps the player's magic balance as separate free and purchased counts in encrypted preferences,
 * plus paying-status, sale, cooldown and reward values in a plain private preferences file. Grants
 * and spending go through addFreeMagic and addMagicPurchased, which clamp the stored count at
 * zero, send the change to MobileSyncHistory, post a MagicAmountChangedEvent on the global bus and
 * report the new total to TwiggyHelper. The time-based rules (free-magic cooldown, sale window,
 * buyer expiry, ads-removal prompt) compare stored stamps with getServerTime and hold back until
 * NTP time has been updated. Subclasses supply buyItem for a concrete store. init must run before
 * getSkuList so that the extra-SKU list exists.
 */
package com.solvavex.solitaire.magic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.amazon.device.iap.model.Receipt;
import com.android.billingclient.api.Purchase;
import com.facebook.appevents.AppEventsLogger;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.TimeUtil;
import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.IntegerDimension;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.EventDefinitions.LabelMagicIn;
import com.solvavex.solitaire.analytics.EventDefinitions.PayingStatus;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.analytics.TwiggyHelper;
import com.solvavex.solitaire.churning_offers.PurchaseData;
import com.solvavex.solitaire.events.MagicAmountChangedEvent;
import com.solvavex.solitaire.events.MegaSaleEvent;
import com.solvavex.solitaire.events.UserDetailsChangedEvent;
import com.solvavex.solitaire.helpers.CurrencyConverter;
import com.solvavex.solitaire.helpers.sdk.GrowMobileSDK;
import com.solvavex.solitaire.models.MagicStoreItem;
import com.solvavex.solitaire.sync.MobileSyncHistory;
import com.solvavex.solitaire.ui.MainActivity;
import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MobileAppTracker;
import com.securepreferences.SecurePreferences;
import com.tozny.crypto.android.AesCbcWithIntegrity;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zenvevik.android.utils.DeviceIDUtils;
import net.zenvevik.android.utils.Logger;

import static com.solvavex.android.util.ReleaseConfig.getPlatform;
import static com.solvavex.android.util.TimeUtil.getNtpTimeUpdated;
import static com.solvavex.android.util.TimeUtil.getServerTime;
import static com.solvavex.build.Config.enabled;
import static com.solvavex.build.FeatureDef.FT_ENABLE_DOLPHIN_SALE_PACKAGE;
import static com.solvavex.build.FeatureDef.FT_FACEBOOK_APP_EVENTS;
import static com.solvavex.build.FeatureDef.FT_GROWMOBILE;
import static com.solvavex.build.FeatureDef.FT_QA_SETTINGS;
import static com.solvavex.build.FeatureDef.FT_TUNE;

/**
 * Instance methods read preferences through the Activity passed to the constructor, and
 * claimFreeMagic, adsRemovePrompt and activateSale cast it to MainActivity. The static twins take
 * any Context for callers that hold no instance.
 */
public abstract class MagicHelper {

    /**
     * The ADD_MAGIC_* strings are passed as the mode argument of the add methods, which forward it
     * unchanged to TwiggyHelper.TrackMagicAmountChanged.
     */
    public static final String ADD_MAGIC_XPROMO = "xpromo";
    public static final String ADD_MAGIC_FREE_REWARD = "reward";
    public static final String ADD_MAGIC_TEST = "test_add_magic";
    public static final String ADD_MAGIC_PAYMENT = "payment";
    public static final String ADD_MAGIC_SKIP_COOLDOWN = "skip_cooldown";
    public static final String ADD_MAGIC_CLAIM_FREE_MAGIC = "claim_free_magic";
    public static final String ADD_MAGIC_CARD_FLIP = "card_flip";
    public static final String ADD_MAGIC_TOURNAMENT_START = "tournament_start";

    /**
     * Pack quantity that marks a buyer as a dolphin in updatePayingStatus when no usable USD price
     * could be worked out.
     */
    public static final int MIN_PACK_SIZE_DOLPHIN = 10;
    /**
     * Threshold in cents, read from a build dimension and divided by 100 before it is compared
     * with a USD price.
     */
    public static final IntegerDimension MIN_PACK_VALUE_DOLPHIN = new IntegerDimension(DimensionDef.DimensionId.dolphin_conversion, DimensionDef.IntegerKey.minPackValueDolphinCents);
    public static final int FREE_MAGIC_AT_REGISTRATION = 5;
    /**
     * Each duration or cooldown has a QA twin that is used when FT_QA_SETTINGS is enabled. They
     * are added to or compared with getServerTime values, so they share its unit.
     */
    public static final int SALE_COOLDOWN = 86400000;
    public static final int SALE_COOLDOWN_QA = 900000;
    public static final long BUYER_STATUS_DURATION = 2592000000l;
    public static final long BUYER_STATUS_DURATION_QA = 600000l;
    private static final int FIRST_SALE_GAMES = 5;
    /**
     * Default for the tourney tick count read by lessThanOrEqualUntilMegaSale when nothing has
     * been stored yet.
     */
    private static final int SALE_TOURNEYS = 1;
    public static final int SALE_DURATION = 3600000;
    public static final int SALE_DURATION_QA = 300000;
    public static final int ADS_REMOVE_COOLDOWN = 43200000;
    public static final int ADS_REMOVE_COOLDOWN_QA = 600000;

    // Key used to get info from shared preferences
    private static final String FILE_PREFS_MAGIC = "magic_prefs";
    /**
     * These two keys hold the balances in the secure preferences. A plain-file copy under the same
     * key is moved over and deleted the first time a balance is read.
     */
    private static final String PREF_MAGIC_FREE = "magic_free";
    private static final String PREF_MAGIC_PURCHASED = "magic";
    /**
     * Added to the server time on each claim to give the next moment free magic can be claimed.
     */
    public static final int FREE_MAGIC_COOLDOWN = 86400000;
    private static final String PREF_NEXT_FREE_MAGIC = "next_claim";
    /**
     * Paying-status flags and every key below are kept in the plain magic_prefs file, not the
     * encrypted one.
     */
    private static final String PREF_BUYER = "user_byer";
    private static final String PREF_DOLPHIN = "user_dolphin";

    private static final String PREF_LAST_BOUGHT_TIMESTAMP = "last_bought_timestamp";
    private static final String PREF_NEXT_SALE = "next_sale";
    private static final String PREF_SALE_END_TIMESTAMP = "sale_end";
    private static final String PREF_SALE_TICKS_GAME = "sale_ticks_game";
    private static final String PREF_SALE_TICKS_TOURNEY = "sale_ticks_tourney";
    private static final String PREF_LAST_ADS_REMOVE = "last_ads_remove";
    private static final String PREF_MAGIC_REWARD_INVITE = "magic_reward_invite";
    private static final String PREF_MAGIC_REWARD_LEADERBOARD = "magic_reward_leaderboard";
    private static final String PREF_CURRENT_ROUND_USED_MAGIC = "current_round_used_magic";
    private static final String PREF_USED_MAGIC_INGAME = "used_magic_ingame";

    protected Activity act;
    protected boolean iabAvailable = false;
    protected StoreItemsHelper storeItemsHelper;
    /**
     * Set by init and appended to the resource SKU list in getSkuList, so it can stay null if init
     * was never called.
     */
    private Set<String> scheduledSku;
    /**
     * Extra SKUs registered at runtime. It is null until init or addExtraSku runs, and getSkuList
     * needs it to be non-null.
     */
    private List<String> skuListExtra;
    /**
     * In-memory only, so it is lost when the instance is recreated. claimFreeMagic resets it.
     */
    private boolean pendingFreeMagic;

    /**
     * Built once by whichever getSecurePrefs overload runs first and shared by every instance and
     * static method afterwards, so the first caller's Context is the one the encrypted store is
     * tied to.
     */
    private static SharedPreferences securePrefs;

    public MagicStoreItem getMagicItem(String sku) {
        return storeItemsHelper.getStoreItem(sku);
    }

    public void setPendingFreeMagic(boolean b) {
        pendingFreeMagic = b;
    }

    public boolean isFreeMagicPending() {
        return pendingFreeMagic;
    }

    /**
     * The label becomes the region argument as "magic_" plus its name. If adding the magic throws,
     * the method returns false and skips the Google Analytics free-magic tracking.
     */
    public boolean addReward(int quantity, LabelMagicIn label) {
        try {
            String event = "magic_" + label.toString();
            addFreeMagic(quantity, MagicHelper.ADD_MAGIC_FREE_REWARD, event);
        } catch (Exception e1) {
            return false;
        }
        GoogleAnalyticsHandler.trackMagicInFree(label, quantity);
        return true;
    }

    public Activity getActivity() {
        return act;
    }

    protected void setActivity(Activity act) {
        this.act = act;
    }

    public StoreItemsHelper getStoreItemsHelper() {
        return storeItemsHelper;
    }

    public void setStoreItemsHelper(StoreItemsHelper storeItemsHelper) {
        this.storeItemsHelper = storeItemsHelper;
    }

    /**
     * Starts with an empty StoreItemsHelper, which init(Set, StoreItemsHelper) may replace later.
     */
    public MagicHelper(Activity act) {
        setActivity(act);
        storeItemsHelper = new StoreItemsHelper();
    }

    public void init(Set<String> scheduledSku, StoreItemsHelper storeItemsHelper) {
        this.storeItemsHelper = storeItemsHelper;
        init(scheduledSku);
    }

    /**
     * Calling init again replaces the scheduled SKUs and empties any extra SKUs added since the
     * last call.
     */
    public void init(Set<String> scheduledSku) {
        this.scheduledSku = scheduledSku;
        clearExtraSku();
    }

    public void refresh() {

    }

    // Initialize an in app purchase transaction; the result is reported through the callback
    public abstract void buyItem(MagicStoreItem item, PurchaseCallback callback);

    // Handles the response to an in app purchase transaction (if required)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        return;
    }

    public boolean isIabAvailable() {
        return iabAvailable;
    }

    public List<String> getSkuList() {

        // The list is built in a fixed order: payer SKUs, non-payer SKUs, scheduled SKUs, dolphin
        // sale SKUs if enabled, zero-magic offers, upsell offers, decks, then runtime extras.
        // Duplicates are kept.
        List<String> skuList = new ArrayList<String>(Arrays.asList(getActivity().getResources().getStringArray(R.array.store_item_sku)));

        List<String> skuListNonpayer = new ArrayList<String>(Arrays.asList(getActivity().getResources().getStringArray(R.array.store_item_sku_nonpayer)));
        skuList.addAll(skuListNonpayer);

        if (scheduledSku != null) {
            skuList.addAll(scheduledSku);
        }

        if (enabled(FT_ENABLE_DOLPHIN_SALE_PACKAGE)) {
            skuList.addAll(new ArrayList<String>(Arrays.asList(getActivity().getResources().getStringArray(R.array.store_item_dolphin_sale))));
        }

        skuList.addAll(new ArrayList<String>(Arrays.asList(getActivity().getResources().getStringArray(R.array.store_item_sku_offer_zero_magic))));
        skuList.addAll(new ArrayList<String>(Arrays.asList(getActivity().getResources().getStringArray(R.array.store_item_sku_offer_upsell))));
        skuList.addAll(new ArrayList<String>(Arrays.asList(getActivity().getResources().getStringArray(R.array.store_deck))));

        // Throws if neither init nor addExtraSku has created skuListExtra yet.
        skuList.addAll(skuListExtra);

        return skuList;
    }

    /**
     * Retrieve magic store item
     *
     * @return A List of MagicStoreItem or null if not defined
     */
    public List<MagicStoreItem> getStoreItems() {
        // The list depends on the current sale window and dolphin status, so the same helper can
        // return different items from call to call.
        return storeItemsHelper.getStoreItems(isSaleActive(), isUserDolphin());
    }

    public List<MagicStoreItem> getZeroMagicStoreItems() {
        return storeItemsHelper.getZeroMagicStoreItems(isUserDolphin());
    }

    public List<MagicStoreItem> getUpsellStoreItems() {
        return storeItemsHelper.getUpsellItems(isUserDolphin());
    }

    public boolean hasStoreItems() {
        // getStoreItems runs twice here, once for the null check and once for the size, and the
        // two calls can differ if the sale window closes in between.
        return isIabAvailable() && storeItemsHelper.isStoreItemsReady() && getStoreItems() != null && getStoreItems().size() != 0;
    }

    /**
     * Broadcast Event when Magic Amount Change
     *
     * @param isUsing flag passed to the event
     */
    private void broadcastMagicAmountChanged(boolean isUsing) {
        // Callers pass true only when a purchased balance grows. Spending, free-magic changes and
        // server overwrites all post false.
        GlobalEventBus.get().post(new MagicAmountChangedEvent(this, isUsing));
    }

    private SharedPreferences getSharedPrefs() {
        return getSharedPrefs(getActivity());
    }

    private static SharedPreferences getSharedPrefs(Context context){
        return context.getSharedPreferences(FILE_PREFS_MAGIC, Context.MODE_PRIVATE);
    }

    /**
     * Get or create an instance of secured shared preferences
     *
     * @return SecuredPreferences
     */
    private SharedPreferences getSecurePrefs() {
        // Tries to recover the keys that encrypted existing values so stored balances stay
        // readable. If none are found, a SecurePreferences built from the device salt is created
        // instead.
        if (securePrefs == null) {
            Boolean prefsCreated = false;
            AesCbcWithIntegrity.SecretKeys keys = getSharedPrefsKeys(getActivity());
            if (keys != null) {
                securePrefs = new SecurePreferences(getActivity(), keys, null);
                prefsCreated = true;
            }

            if (!prefsCreated) {
                securePrefs = new SecurePreferences(getActivity(), DeviceIDUtils.getDefaultSalt(getActivity()));
            }
        }
        return securePrefs;
    }

    /**
     * Same lazy creation as the instance overload, but usable from static methods. Both overloads
     * fill the same static field.
     */
    private static SharedPreferences getSecurePrefs(Context context){
        if (securePrefs == null) {
            Boolean prefsCreated = false;
            AesCbcWithIntegrity.SecretKeys keys = getSharedPrefsKeys(context);
            if (keys != null) {
                securePrefs = new SecurePreferences(context, keys, null);
                prefsCreated = true;
            }

            if (!prefsCreated) {
                securePrefs = new SecurePreferences(context, DeviceIDUtils.getDefaultSalt(context));
            }
        }
        return securePrefs;
    }


    /**
     * An empty or null value is returned unchanged rather than as null, so getSharedPrefsKeys
     * treats it as a successful decryption. A wrong key surfaces as GeneralSecurityException and
     * yields null.
     */
    private static String checkDecryptionWorks(String magicFreeKey, AesCbcWithIntegrity.SecretKeys secretKeys) {
        if (TextUtils.isEmpty(magicFreeKey)) {
            return magicFreeKey;
        }

        try {
            return AesCbcWithIntegrity.decryptString(new AesCbcWithIntegrity.CipherTextIvMac(magicFreeKey), secretKeys);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Gets decryption keys from prefs.
     * <p/>
     * Looks through all prefs to try find right secret keys to decrypt existing values
     *
     * @see AesCbcWithIntegrity.SecretKeys
     */
    private static AesCbcWithIntegrity.SecretKeys getSharedPrefsKeys(Context context) {
        // The keys are looked for in the app's default preferences file, named after the package
        // plus "_preferences".
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

        // The stored free-magic value under its hashed key is the probe used to test each
        // candidate key. If it is absent (null), the first parseable key is accepted.
        String key = preferences.getString(SecurePreferences.hashPrefKey(PREF_MAGIC_FREE), null);

        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            String value = entry.getValue().toString();
            String[] encryptedValues = value.split(":");
            // Only values with exactly one colon are tried as serialized keys; everything else is
            // skipped.
            if (encryptedValues.length != 2) {
                continue;
            }

            try {
                AesCbcWithIntegrity.SecretKeys keys = AesCbcWithIntegrity.keys(value);
                String freeMagic = checkDecryptionWorks(key, keys);

                // For example, when the probe value exists, a candidate is returned only if it
                // decrypts the probe. When no probe is stored, the first parseable candidate wins.
                // Null means nothing matched.
                if (freeMagic != null || key == null) {
                    return keys;
                }
            } catch (GeneralSecurityException e) {
                continue;
            }
        }

        return null;
    }

    /**
     * check if Free Magic cooldown is finished or not
     *
     * @return boolean
     */
    public static boolean isFreeMagicAvailable(Context context) {
        // Answers false when there is no Context or when time is not yet synced, so a claim cannot
        // be offered on an unsynced clock.
        if (context == null || !getNtpTimeUpdated()) {
            return false;
        }

        // A stored 0 means no claim has ever been made, or the cooldown was reset by
        // resetFreeMagic.
        Long nextClaim = context.getSharedPreferences(FILE_PREFS_MAGIC, Context.MODE_PRIVATE).getLong(PREF_NEXT_FREE_MAGIC, 0);
        if (nextClaim == 0) {
            return true;
        }

        // Strictly greater, so at the exact moment stored as the next claim time it is still
        // unavailable.
        return (getServerTime() > nextClaim);
    }

    public static boolean shouldPromptFreeMagic(Context context) {
        // Same test as isFreeMagicAvailable, except that a missing Context or an unsynced clock
        // gives true, so prompting leans towards showing.
        if (context == null || !getNtpTimeUpdated()) {
            return true;
        }

        Long nextClaim = context.getSharedPreferences(FILE_PREFS_MAGIC, Context.MODE_PRIVATE).getLong(PREF_NEXT_FREE_MAGIC, 0);
        if (nextClaim == 0) {
            return true;
        }

        return (getServerTime() > nextClaim);
    }

    /**
     * Used to claim free magic add one magic and register
     * the cooldown time-stamp
     */
    public void claimFreeMagic() {

        // only claim after server sync
        if (!getNtpTimeUpdated()) {
            return;
        }

        // The pending flag is cleared and the next claim time is written before the magic is
        // added, so a second claim made while the write is still pending already sees the new
        // cooldown.
        setPendingFreeMagic(false);

        SharedPreferences prefs = getSharedPrefs();
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // For example, a claim at server time T makes isFreeMagicAvailable answer true only once
        // server time passes T + FREE_MAGIC_COOLDOWN. apply writes the value to disk
        // asynchronously.
        prefsEditor.putLong(PREF_NEXT_FREE_MAGIC, getServerTime() + FREE_MAGIC_COOLDOWN);
        prefsEditor.apply();

        AnalyticsHelper.logEvent("free_magic_claimed", AnalyticsHelper.getMagicClaimedParams(1));
        // Always grants exactly one free magic, through the same path as other free grants, so the
        // event, sync and tracking all fire.
        addFreeMagic(1, MagicHelper.ADD_MAGIC_CLAIM_FREE_MAGIC, "magic");

        // The Activity is cast to MainActivity to read the current game round for tracking.
        if (getActivity() != null) {
            GoogleAnalyticsHandler.trackMagicInClaim(((MainActivity) getActivity()).getCurrentGameRound(), 1);
        }
    }


    /**
     * return total magic available
     *
     * @return int
     */
    public int getAvailableMagic() {
        // Each getter may first migrate or seed its secure-preference value, so the first call on
        // a new install writes FREE_MAGIC_AT_REGISTRATION and 0.
        return getAvailableFreeMagic(getActivity()) + getAvailablePurchasedMagic(getActivity());
    }


    /**
     * get available free magic
     *
     * @return int
     */
    public static int getAvailableFreeMagic(Context context) {

        // Migration: a value only in the plain file is copied into the secure store and the plain
        // key is then deleted. The copy is committed before the removal, so the count exists in at
        // least one of the two stores at every step.
        if ((!getSecurePrefs(context).contains(PREF_MAGIC_FREE))
                &&  getSharedPrefs(context).contains(PREF_MAGIC_FREE)
                ){
            getSecurePrefs(context).edit().putInt(PREF_MAGIC_FREE, getSharedPrefs(context).getInt(PREF_MAGIC_FREE, FREE_MAGIC_AT_REGISTRATION)).commit();
            getSharedPrefs(context).edit().remove(PREF_MAGIC_FREE).commit();
        } else if (!getSecurePrefs(context).contains(PREF_MAGIC_FREE) && !getSharedPrefs(context).contains(PREF_MAGIC_FREE)){
            // if user start new game for the first time give him 5 magic
            getSecurePrefs(context).edit().putInt(PREF_MAGIC_FREE, FREE_MAGIC_AT_REGISTRATION).commit();
        }

        // After the branches above, the key exists in the secure store, so the default is only a
        // fallback.
        return getSecurePrefs(context).getInt(PREF_MAGIC_FREE, FREE_MAGIC_AT_REGISTRATION);
    }

    /**
     * get available purchased magic
     *
     * @return int
     */
    public static int getAvailablePurchasedMagic(Context context) {

        // Same migration and seeding as the free count, with 0 as the starting value for purchased
        // magic.
        if ((!getSecurePrefs(context).contains(PREF_MAGIC_PURCHASED))
                && getSharedPrefs(context).contains(PREF_MAGIC_PURCHASED)){
            getSecurePrefs(context).edit().putInt(PREF_MAGIC_PURCHASED, getSharedPrefs(context).getInt(PREF_MAGIC_PURCHASED, 0)).commit();
            getSharedPrefs(context).edit().remove(PREF_MAGIC_PURCHASED).commit();
        } else if (!getSecurePrefs(context).contains(PREF_MAGIC_PURCHASED) && !getSharedPrefs(context).contains(PREF_MAGIC_PURCHASED)) {
            // a new user starts with no purchased magic
            getSecurePrefs(context).edit().putInt(PREF_MAGIC_PURCHASED, 0).commit();
        }

        return getSecurePrefs(context).getInt(PREF_MAGIC_PURCHASED, 0);
    }

    /**
     * Checks if user has used magic in current game
     * @return true if used magic, false if not used magic
     */
    public boolean hasUsedMagicInGame() {
        // Kept in the plain file, so the flag survives restarts until setMagicUsedInGame(false)
        // clears it.
        return getSharedPrefs().getBoolean(PREF_USED_MAGIC_INGAME, false);
    }

    /**
     * Set User Has Used Magic in Game
     */
    public void setMagicUsedInGame(boolean status) {
        // commit writes synchronously, so a read right after this call already sees the new flag.
        SharedPreferences.Editor prefsEditor = getSharedPrefs().edit();
        prefsEditor.putBoolean(PREF_USED_MAGIC_INGAME, status);
        prefsEditor.commit();
    }

    /**
     * Get count of magic used in current round
     */
    public int getCurrentRoundMagic() {
        return getSharedPrefs().getInt(PREF_CURRENT_ROUND_USED_MAGIC, 0);
    }

    /**
     * Set count of magic used in current round
     */
    public void setCurrentRoundMagic(int amount) {
        SharedPreferences.Editor editor = getSharedPrefs().edit();
        editor.putInt(PREF_CURRENT_ROUND_USED_MAGIC, amount);
        editor.commit();
    }

    /**
     * Increment count of magic used in current round
     */
    public void incrementCurrentRoundMagic(int amount) {
        int currentRoundMagic = getCurrentRoundMagic();
        // Reads and writes through two separate preference operations, so for example a stored 2
        // plus 3 becomes 5.
        setCurrentRoundMagic(currentRoundMagic + amount);
    }

    /**
     * use one Magic to solve game deal
     *
     * @return boolean
     */
    public boolean useMagic(String mode, String region) {

        Activity activity = getActivity();

        // A use always costs one unit, and the item is built with a negative quantity so the
        // shared add path subtracts it.
        int magicUsage = 1;
        // The check uses the combined total, so returning true means one unit was taken from one
        // of the two pools.
        if (getAvailableMagic() > 0) {

            MagicStoreItem item = new MagicStoreItem("oneUnitItem");
            item.setQuantity(-magicUsage);

            // first spend free magic if available
            // then turn to purchased magic
            if (MagicHelper.getAvailableFreeMagic(activity) > 0) {
                // Free magic is spent first. For example, with free 0 and purchased 3, the else
                // branch lowers purchased to 2 and leaves the paying status untouched, because the
                // quantity is negative.
                addFreeMagic(-magicUsage, mode, region);
            } else {
                addMagicPurchased(item, mode, region);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * change the purchased magic amount by the item quantity;
     * a positive quantity also updates the paying status
     *
     * @param item
     */
    public void addMagicPurchased(MagicStoreItem item, String mode, String region) {

        // The quantity is signed: positive for a purchase, negative when useMagic spends purchased
        // magic.
        int amount = item.getQuantity();

        Activity activity = getActivity();

        // track magic purchase
        GoogleAnalyticsHandler.trackMagicInPurchase(amount);

        int purchased = MagicHelper.getAvailablePurchasedMagic(activity);
        purchased = purchased + amount;
        // Clamped at zero. For example, a balance of 1 changed by -3 is stored as 0, although the
        // raw sum is what gets logged.
        getSecurePrefs().edit().putInt(PREF_MAGIC_PURCHASED, purchased > 0 ? purchased : 0).commit();

        // Only a positive quantity marks the user as a buyer and refreshes the timestamp that
        // buyer expiry is measured from.
        if(item.getQuantity() > 0){
            updatePayingStatus(item);
            setLastBoughtTimestamp(getServerTime());
        }

        MobileSyncHistory.getInstance(activity).sendEvent("purchasedMagic", amount);
        Logger.d("send magic purchased changed event to eventQueue. Amount "+amount);

        Logger.i("Purchased magic amount changed by", amount, "new value:", purchased);

        // A positive change posts isUsing true. A zero or negative change posts false.
        if(amount > 0) {
            broadcastMagicAmountChanged(true);
        } else {
            broadcastMagicAmountChanged(false);
        }

        // The reported total is read after the write, so it already reflects the new balance.
        TwiggyHelper.TrackMagicAmountChanged(amount, getAvailableMagic(), mode, region);
    }
    public void addFreeMagic(int amount, String mode, String region) {

        Activity activity = getActivity();

        // The free-magic counterpart of addMagicPurchased: the same clamp and sync steps, but no
        // paying-status update, and the event always posts false.
        int free = MagicHelper.getAvailableFreeMagic(activity);
        free = free + amount;
        getSecurePrefs().edit().putInt(PREF_MAGIC_FREE, free > 0 ? free : 0).commit();

        MobileSyncHistory.getInstance(activity).sendEvent("freeMagic", amount);
        Logger.d("send magic free changed event to eventQueue. Amount "+amount);

        Logger.i("Free magic amount changed by", amount, "new value:", free);
        broadcastMagicAmountChanged(false);

        TwiggyHelper.TrackMagicAmountChanged(amount, getAvailableMagic(), mode, region);
    }

    /**
     * Writes the secure prefs that the counts are read from, as the add methods do.
     */
    public void setMagicPurchasedFromServer(int amount) {
        // Overwrites the balance instead of adding to it, clamping negatives to 0. No sync history
        // event or Twiggy report is sent, so a server value is not echoed back.
        getSecurePrefs().edit().putInt(PREF_MAGIC_PURCHASED, amount > 0 ? amount : 0).commit();
        Logger.i("Purchased magic amount from server is set at", amount, "new value:", amount);
        broadcastMagicAmountChanged(false);
    }

    public void setMagicFreeFromServer(int amount) {
        // Same overwrite and clamp as the purchased setter, applied to the free count.
        getSecurePrefs().edit().putInt(PREF_MAGIC_FREE, amount > 0 ? amount : 0).commit();
        Logger.i("Free magic amount from server is set at", amount, "new value:", amount);
        broadcastMagicAmountChanged(false);
    }

    public void addTestMagic(int amount) {
        // Goes through the normal free-magic path, so a test grant syncs and tracks like any
        // other.
        addFreeMagic(amount, ADD_MAGIC_TEST, "test");
    }

    /**
     * Dolphin is checked before payer because a dolphin also counts as a buyer. Neither flag set,
     * or expired status, gives non_payer.
     */
    public static PayingStatus getStatus(Context context) {
        PayingStatus status = PayingStatus.non_payer;
        if (isUserDolphin(context)) {
            status = PayingStatus.dolphin;
        }else if(isUserBuyer(context)){
            status = PayingStatus.payer;
        }
        return status;
    }


    public boolean isUserBuyer() {
        if(checkBuyerStatusExpired()){
            return false;
        }

        // The dolphin flag is also accepted here, but only once the buyer flag has passed the
        // expiry check above.
        return (getSharedPrefs().getBoolean(PREF_BUYER, false) || getSharedPrefs().getBoolean(PREF_DOLPHIN, false));
    }

    public static boolean isUserBuyer(Context context) {
        if(checkBuyerStatusExpired(context)){
            return false;
        }

        return (context.getSharedPreferences(FILE_PREFS_MAGIC, Context.MODE_PRIVATE).getBoolean(PREF_BUYER, false) || context.getSharedPreferences(FILE_PREFS_MAGIC, Context.MODE_PRIVATE).getBoolean(PREF_DOLPHIN, false));
    }

    public boolean isUserDolphin() {
        if(checkBuyerStatusExpired()){
            return false;
        }

        // checkBuyerStatusExpired answers true whenever the buyer flag is false, so this returns
        // true only when both flags are set and still valid.
        return getSharedPrefs().getBoolean(PREF_DOLPHIN, false);
    }

    public static boolean isUserDolphin(Context context) {
        if(checkBuyerStatusExpired(context)){
            return false;
        }

        return context.getSharedPreferences(FILE_PREFS_MAGIC, Context.MODE_PRIVATE).getBoolean(PREF_DOLPHIN, false);
    }

    /**
     * The analytics status change and the UserDetailsChangedEvent are only issued when the flag is
     * set. Clearing it writes the preference and nothing else.
     */
    public void setUserBuyer(boolean status) {
        SharedPreferences.Editor prefsEditor = getSharedPrefs().edit();
        prefsEditor.putBoolean(PREF_BUYER, status);
        prefsEditor.commit();
        if (status) {
            GoogleAnalyticsHandler.setPayingStatus(PayingStatus.payer);
            GlobalEventBus.get().post(new UserDetailsChangedEvent(this).setPayingStatus(PayingStatus.payer));
        }
    }

    public void setUserDolphin(boolean status) {
        SharedPreferences.Editor prefsEditor = getSharedPrefs().edit();
        prefsEditor.putBoolean(PREF_DOLPHIN, status);
        prefsEditor.commit();
        if (status) {
            GoogleAnalyticsHandler.setPayingStatus(PayingStatus.dolphin);
            GlobalEventBus.get().post(new UserDetailsChangedEvent(this).setPayingStatus(PayingStatus.dolphin));

        }
    }

    /**
     * Expired means "not currently a valid buyer": it is true when the buyer flag is unset and
     * also when the purchase window has passed.
     */
    public boolean checkBuyerStatusExpired(){
        boolean isBuyer = getSharedPrefs().getBoolean(PREF_BUYER, false);

        // if user is not buyer
        if(!isBuyer){
            return true;
        }

        // server time not synced yet
        if(!getNtpTimeUpdated()){
            // Before sync the status is kept as it is, so an unsynced clock never drops a buyer.
            return  false;
        }

        // get buyer duration
        long duration = BUYER_STATUS_DURATION;
        if(enabled(FT_QA_SETTINGS)) {
            duration = BUYER_STATUS_DURATION_QA;
        }

        // if this is not true then expiration period has not passed
        if(getSharedPrefs().getLong(PREF_LAST_BOUGHT_TIMESTAMP, 0) + duration >= getServerTime()){
            // For example, with the last purchase at L, the status holds while L + duration is at
            // least the server time. A missing timestamp counts as 0.
            return false;
        }

        // otherwise this is buyers expiration
        setUserBuyer(false);
        // The instance check clears both flags on expiry, so later checks take the not-buyer
        // branch straight away.
        setUserDolphin(false);

        return true;
    }

    /**
     * Same decision as the instance method, but it only reports expiry and leaves both flags in
     * place.
     */
    public static boolean checkBuyerStatusExpired(Context context){
        boolean isBuyer = context.getSharedPreferences(FILE_PREFS_MAGIC, Context.MODE_PRIVATE).getBoolean(PREF_BUYER, false);

        // if user is not buyer
        if(!isBuyer){
            return true;
        }

        // server time not synced yet
        if(!getNtpTimeUpdated()){
            return  false;
        }

        // get buyer duration
        long duration = BUYER_STATUS_DURATION;
        if(enabled(FT_QA_SETTINGS)) {
            duration = BUYER_STATUS_DURATION_QA;
        }

        // if this is not true then expiration period has not passed
        if(context.getSharedPreferences(FILE_PREFS_MAGIC, Context.MODE_PRIVATE).getLong(PREF_LAST_BOUGHT_TIMESTAMP, 0) + duration >= getServerTime()){
            return false;
        }

        return true;
    }

    /**
     * The status is matched by PayingStatus ordinal. It only ever sets a flag to true, ignores
     * other ids, posts no bus event and does not write the purchase timestamp.
     */
    public static void setUserPayingStatus(Context context, int statusId) {
        if (statusId == PayingStatus.payer.ordinal()) {
            getSharedPrefs(context).edit().putBoolean(PREF_BUYER, true).commit();
            GoogleAnalyticsHandler.setPayingStatus(PayingStatus.payer);
        } else if (statusId == PayingStatus.dolphin.ordinal()) {
            getSharedPrefs(context).edit().putBoolean(PREF_DOLPHIN, true).commit();
            GoogleAnalyticsHandler.setPayingStatus(PayingStatus.dolphin);
        }
    }

    /**
     * Buyer expiry counts from this value, so it should hold a server time like the one
     * addMagicPurchased passes in.
     */
    public void setLastBoughtTimestamp(long currentTime){
        getSharedPrefs().edit().putLong(PREF_LAST_BOUGHT_TIMESTAMP, currentTime).commit();
    }

    public boolean isUserNonPayer() {
        return !isUserBuyer();
    }

    /**
     * Static twin of isSaleActive that reads the sale end through the given Context.
     */
    public static boolean isSaleActive(Context context) {

        // only after server sync
        if (!TimeUtil.getNtpTimeUpdated()) {
            return false;
        }

        // Active only when the end lies in the future but no further ahead than one sale duration.
        // An end of 0 or one set more than a duration ahead reads as inactive.
        long diffTime = getSaleEnd(context) - getServerTime();
        return diffTime > 0 && diffTime <= getSaleDuration();
    }

    public boolean isSaleActive() {

        // only after server sync
        if (!getNtpTimeUpdated()) {
            return false;
        }

        // Right after activateSale the difference equals the duration, so the sale is active. It
        // ends once server time reaches the stored end.
        long diffTime = getSaleEnd() - getServerTime();
        return diffTime > 0 && diffTime <= getSaleDuration();
    }

    public boolean isSaleCooldownFinished() {

        // only after server sync
        if (!getNtpTimeUpdated()) {
            return false;
        }

        // A stored 0, meaning never set, gives a negative difference, so the cooldown counts as
        // finished.
        long diffTime = getNextSale() - getServerTime();

        // roll over
        if (diffTime > getSaleCooldown()) {
            // If the next sale lies more than one cooldown ahead, for example after a clock
            // change, it is pulled back to now plus one cooldown and the call answers false.
            getSharedPrefs().edit().putLong(PREF_NEXT_SALE, TimeUtil.getServerTime() + MagicHelper.getSaleCooldown()).commit();
            return false;
        }

        return diffTime <= 0;
    }

    public long getSaleEnd() {
        return getSaleEnd(getActivity());
    }

    public static long getSaleEnd(Context context) {
        return getSharedPrefs(context).getLong(PREF_SALE_END_TIMESTAMP, 0);
    }

    public long getNextSale() {
        return getNextSale(getActivity());
    }

    public static long getNextSale(Context context) {
        return getSharedPrefs(context).getLong(PREF_NEXT_SALE, 0);
    }

    /**
     * 0 when the popup has never been shown, so the first synced check passes once server time
     * exceeds one cooldown.
     */
    public long getLastAdsRemovePopup() {
        return getSharedPrefs(getActivity()).getLong(PREF_LAST_ADS_REMOVE, 0);
    }

    public boolean adsRemovePrompt() {

        // The Activity is cast to MainActivity. No prompt is shown during FTUE or before time
        // sync.
        if (((MainActivity) getActivity()).isFTUE()) {
            return false;
        }

        // only after server sync
        if (!getNtpTimeUpdated()) {
            return false;
        }

        int cooldown = ADS_REMOVE_COOLDOWN;
        if (enabled(FT_QA_SETTINGS)) {

            cooldown = ADS_REMOVE_COOLDOWN_QA;
        }

        // A true answer records the current server time, so a second call made right after answers
        // false until the cooldown passes again.
        if (getServerTime() > getLastAdsRemovePopup() + cooldown) {

            // update the pref
            getSharedPrefs().edit().putLong(PREF_LAST_ADS_REMOVE, TimeUtil.getServerTime()).commit();

            return true;
        }

        return false;
    }

    public static boolean lessThanOrEqualUntilMegaSale(Context context, int tourneys) {
        // With no stored count, SALE_TOURNEYS (1) is used, so any tourneys value of 1 or more
        // answers true.
        int megaSaleTourneys = getSharedPrefs(context).getInt(PREF_SALE_TICKS_TOURNEY, SALE_TOURNEYS);
        return megaSaleTourneys <= tourneys;
    }

    /**
     * Needs a MainActivity and a synced clock, and does nothing while a sale is already active, so
     * repeated calls cannot extend a running sale.
     */
    public void activateSale() {
        // not during FTUE, and only after server sync
        if (((MainActivity) getActivity()).isFTUE()) {
            return;
        }

        if (!getNtpTimeUpdated()) {
            return;
        }

        // The sale end and the next-sale time are both measured from the same moment, so the next
        // sale cannot start before the cooldown runs out, and isSaleCooldownFinished sees no
        // rollover.
        if(!isSaleActive()) {
            // set sale
            getSharedPrefs().edit().putLong(PREF_SALE_END_TIMESTAMP, TimeUtil.getServerTime() + getSaleDuration()).commit();

            // set cooldown, to serve dismiss without roll over
            getSharedPrefs().edit().putLong(PREF_NEXT_SALE, TimeUtil.getServerTime() + getSaleCooldown()).commit();

            // The event is posted only when a new sale was actually started.
            GlobalEventBus.get().post(new MegaSaleEvent(this, true));
        }
    }

    /**
     * Callback for buyItem that reports a Play Billing Purchase and whether the purchase
     * succeeded.
     */
    public interface PurchaseCallback {
        public void onComplete(Purchase purchase, boolean success);
    }

    // Reports a completed purchase to the enabled trackers
    public static void trackPurchase(Context activity, MagicStoreItem item, Object purchase, boolean success) {

        // Third-party tracking is wrapped so that any exception is logged and sent to Crashlytics,
        // and the Google Analytics and Twiggy reports below still run.
        try {
            String currencyCode = item.getCurrency();
            double price = item.getPriceValue();
            // Revenue trackers are skipped when the currency is empty or the price is not
            // positive.
            if (!TextUtils.isEmpty(currencyCode) && price > 0) {

                // GrowMobile
                if (enabled(FT_GROWMOBILE)) {
                    GrowMobileSDK.reportInAppPurchase(currencyCode, (float) price);
                }

                // facebook tracking
                if (enabled(FT_FACEBOOK_APP_EVENTS) && activity instanceof MainActivity) {
                    AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                    BigDecimal revenue = BigDecimal.valueOf(price);
                    // The code is upper-cased first. An unknown code makes Currency.getInstance
                    // throw, which the catch below absorbs.
                    Currency currency = Currency.getInstance(currencyCode.toUpperCase());
                    logger.logPurchase(revenue, currency);
                }

                if (enabled(FT_TUNE) && activity instanceof MainActivity) {
                    MobileAppTracker mt = ((MainActivity)activity).getMobileTracker();
                    if(mt != null) {
                        MATEvent matEvent = new MATEvent("purchase")
                                .withRevenue(price)
                                .withCurrencyCode(currencyCode);
                        // Play Billing purchases and PurchaseData both attach their JSON and
                        // signature as the receipt. Other purchase types are measured without one.
                        if (purchase instanceof com.android.billingclient.api.Purchase) {
                            com.android.billingclient.api.Purchase googlePurchase = (com.android.billingclient.api.Purchase) purchase;
                            matEvent = matEvent.withReceipt(googlePurchase.getOriginalJson(),
                                    googlePurchase.getSignature());
                        }else if(purchase instanceof PurchaseData){
                            matEvent = matEvent.withReceipt(((PurchaseData) purchase).purchaseJSON,
                                    ((PurchaseData) purchase).purchaseSignature);
                        }
                        mt.measureEvent(matEvent);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.e(ex);
            AnalyticsHelper.logCrashlyticsException(ex);
        }

        // Runs for every call regardless of success or price. The success flag is only passed
        // through to the tracker.
        GoogleAnalyticsHandler.trackMagicBought("Magic Store", item, true, success);
        GoogleAnalyticsHandler.trackMagicStore(EventDefinitions.ActionBuy.bought, item.getId());

        // Amazon receipts and Play Billing purchases are told apart by type. Any other object
        // skips Twiggy and e-commerce tracking. For Play Billing only the first SKU is reported.
        if (purchase instanceof Receipt) {
            Receipt amazonPurchase = (Receipt) purchase;
            TwiggyHelper.TrackPurchaseCompleted(item, amazonPurchase.getSku(), amazonPurchase.getReceiptId(), getPlatform(), "receipt");
            GoogleAnalyticsHandler.doTrackEccomerce(item, amazonPurchase, getPlatform());
        }
        else if (purchase instanceof com.android.billingclient.api.Purchase) {
            com.android.billingclient.api.Purchase googlePurchase = (com.android.billingclient.api.Purchase) purchase;
            TwiggyHelper.TrackPurchaseCompleted(item, googlePurchase.getSkus().get(0), googlePurchase.getOrderId(), getPlatform(), "purchase");
            GoogleAnalyticsHandler.doTrackEccomerce(item, googlePurchase, getPlatform());
        }
    }

    /**
     * Called only for positive purchase quantities. The buyer flag is always set first, and
     * dolphin status is added on top when the purchase is large enough.
     */
    private void updatePayingStatus(MagicStoreItem item) {
        /**
         * set user as buyer at the first purchase
         */
        setUserBuyer(true);

        Double priceUSD = null;
        try {
            priceUSD = CurrencyConverter.convertToUSD(item.getCurrency(), item.getPriceValue());
            int minPackValueDolphin = MIN_PACK_VALUE_DOLPHIN.get();
            Logger.d("minPackValueDolphin " + minPackValueDolphin);
            // For example, if the dimension yields 1000, the threshold is 10.00, so a pack
            // converting to 10.00 USD or more marks a dolphin.
            if (priceUSD >= minPackValueDolphin / 100f) {
                setUserDolphin(true);
            }
        } catch (Exception ex) {
            // A failed conversion leaves priceUSD null. So does a null result, because unboxing it
            // in the comparison throws and is caught here.
            AnalyticsHelper.logCrashlyticsException(ex);
        }
        // fall back to the pack size when the USD price is unknown
        if ((priceUSD == null || priceUSD < 0)
                && item.getQuantity() >= MIN_PACK_SIZE_DOLPHIN) {
            // The quantity test runs only when no non-negative USD price is known. For example, a
            // 10-unit pack with an unconvertible currency still marks a dolphin.
            setUserDolphin(true);
        }
    }

    public static int getPendingRewardInvite(Context context) {
        return getSharedPrefs(context).getInt(PREF_MAGIC_REWARD_INVITE, 0);
    }

    public static void setPendingRewardInvite(Context context, int numberOfFriends) {
        getSharedPrefs(context).edit().putInt(PREF_MAGIC_REWARD_INVITE, numberOfFriends).apply();
    }

    /**
     * Each rank has its own key: the constant, an underscore and the rank number. Unset ranks read
     * as 0.
     */
    public static int getPendingRewardLeaderboard(Context context, int rank) {
        return getSharedPrefs(context).getInt(PREF_MAGIC_REWARD_LEADERBOARD + "_" + rank, 0);
    }

    public static void setPendingRewardLeaderboard(Context context, int rank, int number) {
        getSharedPrefs(context).edit().putInt(PREF_MAGIC_REWARD_LEADERBOARD + "_" + rank, number).apply();
    }

    public static void resetFreeMagic(Context context) {
        // Writing 0 makes isFreeMagicAvailable answer true as soon as time is synced.
        getSharedPrefs(context).edit().putLong(PREF_NEXT_FREE_MAGIC, 0).apply();
    }

    /**
     * Both getters choose the QA value when FT_QA_SETTINGS is enabled, matching the other cooldown
     * checks.
     */
    public static int getSaleDuration() {
        return enabled(FT_QA_SETTINGS) ? SALE_DURATION_QA : SALE_DURATION;
    }

    public static int getSaleCooldown() {
        return enabled(FT_QA_SETTINGS) ? SALE_COOLDOWN_QA : SALE_COOLDOWN;
    }

    /**
     * Uses the last item in the current store list, so its result changes with the sale and
     * dolphin state. A quantity of 0 gives an infinite or NaN result rather than an exception.
     */
    public double getBasePricePerMagic() {
        List<MagicStoreItem> items = getStoreItems();

        if (items != null && !items.isEmpty()) {
            // For example, a last item priced 4.99 for 50 units gives 0.0998 per magic.
            return (items.get(items.size() - 1).getPriceValue() / items.get(items.size() - 1).getQuantity());
        }

        return 0;
    }

    /**
     * Creates the list on first use and returns false for a SKU that is already registered, so
     * getSkuList never gets the same extra twice.
     */
    public boolean addExtraSku(String sku) {
        if (skuListExtra == null) {
            skuListExtra = new ArrayList<>();
        }

        if (!skuListExtra.contains(sku)) {
            skuListExtra.add(sku);
            return true;
        }

        return false;
    }

    public void clearExtraSku() {
        if (skuListExtra == null) {
            skuListExtra = new ArrayList<>();
        }
        // Empties the list without replacing it, so the list object itself survives the call.
        skuListExtra.clear();
    }
}
