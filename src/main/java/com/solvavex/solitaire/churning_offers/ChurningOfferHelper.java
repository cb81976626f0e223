package com.solvavex.solitaire.churning_offers;

import android.content.Context;

import com.solvavex.android.util.TimeUtil;
import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.IntegerDimension;
import com.solvavex.solitaire.helpers.persistence.CooldownHelper;
import com.solvavex.solitaire.magic.MagicHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.Logger;

/**
 * Helper class for the churning offers
 * Class's primary purpose is to know when offer is eligible to show to the player
 */
public class ChurningOfferHelper {

    /**
     * Length of the short cooldown in minutes; churningOfferSeen converts it to milliseconds.
     */
    private static final int COOLDOWN_30_MIN = 30;

    private static ChurningOfferHelper instance;

    public static final String FILE_NAME = "churning_offer";

    /**
     * Both cooldowns live in the same preferences file under different keys, so each has its own
     * end time.
     */
    private CooldownHelper cooldownOffer = new CooldownHelper(FILE_NAME, "cooldown");
    private CooldownHelper cooldown30min = new CooldownHelper(FILE_NAME, "cooldown_30_min");

    public static final IntegerDimension DAYS_SINCE_LAST_PURCHASE = new IntegerDimension(DimensionDef.DimensionId.churning_offers, DimensionDef.IntegerKey.days_since_last_purchase);
    public static final IntegerDimension MAX_MAGIC_INVENTORY = new IntegerDimension(DimensionDef.DimensionId.churning_offers, DimensionDef.IntegerKey.max_magic_inventory);
    public static final IntegerDimension COOLDOWN_DAYS = new IntegerDimension(DimensionDef.DimensionId.churning_offers, DimensionDef.IntegerKey.cooldown_days);

    private PurchaseData lastPurchase;

    private ChurningOfferHelper() {
    }

    /**
     * Creates a singleton instance if not existing
     *
     * @return {@link ChurningOfferHelper singleton} instance
     */
    public static ChurningOfferHelper getInstance() {
        if (instance == null) {
            instance = new ChurningOfferHelper();
        }
        return instance;
    }

    /**
     * Obtain last purchase information from
     * {@link PurchaseHistory purchase history}
     *
     * @param context the context
     */
    public PurchaseData getLastPurchaseInfo(Context context) {
        lastPurchase = PurchaseHistory.getInstance(context).getLastPurchase();
        return lastPurchase;
    }

    /**
     * After churning offer has been seen by player,
     * the offer cooldown and the 30 min cooldown start.
     *
     * @param context the context
     */
    public void churningOfferSeen(Context context) {
        // The offer cooldown is restarted only once the previous one has run out, so repeated
        // views during a running cooldown do not push it further out.
        if (cooldownOffer.isExpired(context)) {
            //starts cooldown to be tomorrow (n+1)
            cooldownOffer.startAtDateTs(context, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1),
                    TimeUnit.DAYS.toMillis(COOLDOWN_DAYS.get()));
        }

        //for debugging purpose
        Date startAt = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm:ss zzz");
        Logger.d("3 days cooldown will start on " + sdf.format(startAt));

        //30 min cooldown
        cooldown30min.start(context, TimeUnit.MINUTES.toMillis(COOLDOWN_30_MIN));
    }

    /**
     * Returns whether magic store offer churning can be shown
     * to a player, based on the following criteria:
     * 1. The offer cooldown, which starts once a player has seen the churning offer, is not running
     * 2. The 30 min cooldown has expired
     * 3. The player has made at least one purchase
     * 4. Magic quantity is less than {@link ChurningOfferHelper#MAX_MAGIC_INVENTORY}
     * 5. From last purchased item more than {@link ChurningOfferHelper#DAYS_SINCE_LAST_PURCHASE} days
     * should have passed
     *
     * @return boolean value telling whether churning offer
     * should be shown to a player after check conditions.
     */
    public boolean canShow(Context context) {

        //checks if in cooldown period
        if (cooldownOffer != null &&
                (cooldownOffer.getEndTime(context) - TimeUnit.DAYS.toMillis(COOLDOWN_DAYS.get())) < System.currentTimeMillis()
                && !cooldownOffer.isExpired(context)) {
            // Reached only when the cooldown window has already begun (end time minus
            // COOLDOWN_DAYS is in the past) and has not ended. Example: seen on day 0 with
            // COOLDOWN_DAYS 3, the window runs from day 1 to day 4, so during day 0 only the 30
            // minute cooldown blocks the offer.
            Logger.d("cooldown has not expired ");
            return false;
        }

        //30 min cooldown check
        if (!cooldown30min.isExpired(context)) {
            Logger.d("30 min cooldown has not expired ");
            return false;
        }

        //Checks if has any lastPurchase
        lastPurchase = getLastPurchaseInfo(context);
        // The offer re-sells the last purchased item, so players with no stored purchase or no sku
        // never see it. This lookup also refreshes the cached lastPurchase field.
        if (lastPurchase == null || lastPurchase.sku == null) {
            Logger.d("lastPurchase is null");
            return false;
        }

        //get available magic count
        int magicCount = MagicHelper.getAvailablePurchasedMagic(context)
                + MagicHelper.getAvailableFreeMagic(context);

        //Checks the magic count
        if (magicCount >= MAX_MAGIC_INVENTORY.get()) {
            // The limit is exclusive: with MAX_MAGIC_INVENTORY 10, a player holding exactly 10
            // magic is not shown the offer.
            Logger.d("magic amount above limit " + magicCount);
            return false;
        }

        //check for time interval after last purchase
        if ((lastPurchase.transactionDate + TimeUnit.DAYS.toSeconds(DAYS_SINCE_LAST_PURCHASE.get()))
                > TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())) {

            //for debugging purpose
            Date purchaseDate = new Date(lastPurchase.transactionDate);
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm:ss zzz");
            // transactionDate is stored in seconds, so the current time is converted to seconds
            // before subtracting.
            int daysPassed = TimeUtil.secondsToDays((int) (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - lastPurchase.transactionDate));
            Logger.d(daysPassed + " days has passed since the last purchase");

            // Example: with DAYS_SINCE_LAST_PURCHASE 7, a purchase at t seconds blocks the offer
            // until t + 604800.
            return false;
        }

        // The cheap cooldown checks run before the database lookup, so most calls return without
        // querying purchases.
        return true;
    }
}
