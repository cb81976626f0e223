/*
 * Builds and runs the magic store screen. On each resume it rebuilds one row per store item from
 * the magic helper. When free magic is available, the last paid row is swapped for a free-claim
 * row. While items or network time are not ready, it retries once a second. Rows show an icon, a
 * quantity, a buy or claim button and an optional badge whose computed bonus or discount is
 * snapped to a fixed list of percentages. Buy taps go through buyItem and finish in
 * onBuyCompleted. Closing reports analytics and may route to a buy-intention sale.
 */
package com.solvavex.solitaire.ui.modals;

import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.TimeUtil;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.churning_offers.PurchaseHistory;
import com.solvavex.solitaire.events.BuySuccessfulEvent;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.models.MagicStoreItem;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.sales.BuyIntentionSale;
import com.solvavex.solitaire.ui.anim.AnimationUtils;

import java.util.List;
import java.util.Locale;

import net.zenvevik.android.utils.ConnectivityUtils;
import net.zenvevik.android.utils.Notifier;

public class MagicStoreFragment extends AnalyticsFragment implements EventDefinitions {
    /**
     * Static, so it is shared by every store instance: the category of the last store that was not
     * a buy-intention screen, returned by getBuyIntentionCategory when a buy-intention purchase
     * succeeds.
     */
    private static Category sLastStore;
    private boolean isSale;
    /**
     * Row icons by row index; getImageResource clamps any index past the end to the last entry, so
     * row 7 uses the same icon as row 4.
     */
    private int[] iconResIds = new int[]{
            R.drawable.icon_store_magic_5_new,
            R.drawable.icon_store_magic_4_new,
            R.drawable.icon_store_magic_3_new,
            R.drawable.icon_store_magic_2_new,
            R.drawable.icon_store_magic_1_new
    };
    /**
     * Percentages a saving-more badge may show; getClosestSavingMoreValue snaps a computed
     * discount to one of them.
     */
    private int[] savingMoreValues = new int[]{69, 60, 50, 37};
    /**
     * Percentages an extra-free badge may show on mega days, used by getClosestExtraFreeValue.
     */
    private int[] extraFreeValues = new int[]{100, 40, 20};
    protected MagicHelper magicHelper;
    /**
     * True while a paid purchase is running so buyItem ignores further taps; cleared by loadItems
     * and onBuyCompleted.
     */
    protected boolean purchaseFlowStarted;
    /**
     * When true, trackBuyIntention skips tracking and reports no intention; set from the
     * free-magic check in onActivityCreated and from each purchase result.
     */
    protected boolean purchasedOrClaimedFree = false;
    protected LinearLayout itemContainer;
    protected LinearLayout messageContainer;
    /**
     * Becomes true on the first paid buy tap and is never reset here, so a later close still
     * counts as a buy intention.
     */
    protected boolean clickedBuyButton = false;

    public MagicStoreFragment() {
    }

    /**
     * A one-unit item marked free, which makes getRowView inflate the free row layout and buyItem
     * take the claim path.
     */
    private MagicStoreItem getFreeStoreItem() {
        MagicStoreItem o = new MagicStoreItem();
        o.setFree(true);
        o.setQuantity(1);
        return o;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_store;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        itemContainer = findViewById(R.id.itemContainer, LinearLayout.class);
        messageContainer = findViewById(R.id.messageContainer, LinearLayout.class);

        // Close goes through onBackPressed so the close analytics and buy-intention routing run.
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Paired with the unregister in onDetach; both must stay so a detached store stops
        // receiving bus events.
        GlobalEventBus.get().register(this);
        // Must be set before onResume, because loadItems reads magicHelper.
        magicHelper = getNavManager().getMagicHelper();
        purchasedOrClaimedFree = MagicHelper.isFreeMagicAvailable(getActivity());

    }

    @Override
    public void onDetach() {
        super.onDetach();

        GlobalEventBus.get().unregister(this);
    }

    /**
     * Skips tracking and returns false once a purchase or free claim is recorded; otherwise sends
     * the intention to analytics and the nav manager, then returns clickedBuyButton, which
     * onBackPressed uses to decide whether to offer the buy-intention sale.
     */
    public boolean trackBuyIntention() {
        if (purchasedOrClaimedFree)
            return false;

        GoogleAnalyticsHandler.trackBuyIntention(clickedBuyButton, getCategory());

        if (getNavManager() != null) {
            getNavManager().onBuyIntention(clickedBuyButton);
        }

        return clickedBuyButton;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume keeps the prices, sale icon and free-claim state current
        // after the screen was hidden.
        loadItems();
    }


    @Override
    protected Category getCategory() {
        return Category.store;

    }

    /**
     * Both checks below run in order: if items are ready but network time is not yet synced, rows
     * are added and then hidden again by the loading message until a retry succeeds.
     */
    protected void loadItems() {

        // Clears any stale in-progress flag so buttons work again after the screen returns.
        purchaseFlowStarted = false;

        if (magicHelper.isSaleActive()) {
            findViewById(R.id.imgModalIcon, ImageView.class).setImageResource(R.drawable.icon_modal_store_ms);
        } else {
            findViewById(R.id.imgModalIcon, ImageView.class).setImageResource(R.drawable.icon_modal_store);
        }

        // Old rows are removed first so repeated calls from retries, resumes or a free claim never
        // duplicate rows.
        itemContainer.removeAllViews();

        // Show the store rows once the store items are loaded
        if (magicHelper.getStoreItemsHelper().isStoreItemsReady()) {
            showMessage(false);
            List<MagicStoreItem> items = magicHelper.getStoreItems();
            boolean isFreeMagicAvailable = MagicHelper.isFreeMagicAvailable(getActivity());

            int count = items.size();
            // The free row replaces the last paid item rather than being added. With 5 items and
            // free magic available, rows 0 to 3 show items 0 to 3, row 4 is the free item and item
            // 4 is not shown.
            if (isFreeMagicAvailable) count--;

            for (int i = 0; i < count; i++) {
                View row = getRowView(i, items.get(i), items.size());
                // Height 0 with weight 1 splits the container height equally among the rows.
                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                itemContainer.addView(row);
            }

            if (isFreeMagicAvailable) {
                // The full list size is still passed as count, so in the 5-item example row 3
                // keeps its saving-more badge.
                View row = getRowView(count, getFreeStoreItem(), items.size());
                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                itemContainer.addView(row);
            }
        }

        // Handle being unable to load items or time not being sync'd yet
        if (!TimeUtil.getNtpTimeUpdated() || !magicHelper.getStoreItemsHelper().isStoreItemsReady()) {
            // Retries every second while attempts remain, showing the loading text and spinner
            // meanwhile.
            if (hasRetryCountRemaining()) {
                decrementRetryCount();
                showMessage(R.string.com_facebook_loading, true);

                // Let it fail and try again in a second
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached during the one-second delay, and
                        // loadItems touches its views.
                        if (!isDetached() && getView() != null) {
                            loadItems();
                        }
                    }
                }, 1000);
            } else {
                // Attempts are used up: the not-available message stays without the spinner and a
                // non-fatal exception is logged.
                showMessage(R.string.notifier_text_magic_store_loading, false);
                AnalyticsHelper.logCrashlyticsException(
                        new RuntimeException("Store Items not available"), false);
            }
        }
    }

    /**
     * Exactly one of the message panel and the item rows is visible afterwards; does nothing
     * before the views are bound.
     */
    protected void showMessage(boolean show) {
        if (messageContainer == null) {
            return;
        }

        messageContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        itemContainer.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * The spinner is made invisible rather than gone when not loading, so the message layout keeps
     * its space.
     */
    protected void showMessage(int message, boolean loading) {

        if (messageContainer == null) {
            return;
        }

        TextView tv = messageContainer.findViewById(R.id.txtMessage);
        tv.setText(message);

        showMessage(true);

        if (loading) {
            messageContainer.findViewById(R.id.imgLoading).setVisibility(View.VISIBLE);
            AnimationUtils.startAnimationDrawable(messageContainer.findViewById(R.id.imgLoading));
        } else {
            messageContainer.findViewById(R.id.imgLoading).setVisibility(View.INVISIBLE);
        }
    }

    protected View inflateView(int i, final MagicStoreItem item) {

        // Inflated with attachToRoot false because loadItems sets layout params and adds the row
        // itself.
        return item.isFree() ?
                getActivity().getLayoutInflater().inflate(R.layout.item_store_row_free, itemContainer, false) :
                getActivity().getLayoutInflater().inflate(R.layout.item_store_row, itemContainer, false);
    }

    protected int getImageResource(int i) {
        return i < iconResIds.length ? iconResIds[i] : iconResIds[iconResIds.length - 1];
    }

    protected void onClickStoreItem(View v, MagicStoreItem item) {
        // The purchase starts before analytics, and analytics failures are caught and logged so
        // they cannot interrupt a buy.
        buyItem(item);

        try {
            GoogleAnalyticsHandler.trackBaseClick(getCategory(), item.isFree() ? ActionButton.claim : ActionButton.buy, v, item.getQuantity());
            GoogleAnalyticsHandler.trackMagicStore(ActionBuy.buy, item.getId());
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    protected String getBuyNowText(MagicStoreItem item) {
        // Two lines: the localized buy-now text over the item's display price; Locale.US keeps the
        // format independent of the device locale.
        return String.format(Locale.US, "%s\n%s", getString(R.string.buy_now), item.getPriceDisplay());
    }


    /**
     * Fills the row at index i; count is the full store list size and decides which row gets no
     * saving-more badge.
     */
    private View getRowView(int i, final MagicStoreItem item, int count) {

        View v = inflateView(i, item);
        int iconRes = getImageResource(i);
        ((ImageView) v.findViewById(R.id.imgItemIcon)).setImageResource(iconRes);

        ((TextView) v.findViewById(R.id.txtMagicQuantity)).setText(String.valueOf(item.getQuantity()));

        // Paid rows show the price on the button; a free row is only restyled when Facebook is
        // already connected, dropping the button's compound drawables and centring the text.
        if (!item.isFree()) {
            ((Button) v.findViewById(R.id.btnBuyMagic)).setText(getBuyNowText(item));
        } else if (getNavManager().getUser_2().isFacebookConnected()) {
            ((Button) v.findViewById(R.id.btnBuyMagic)).setCompoundDrawables(null, null, null, null);
            ((Button) v.findViewById(R.id.btnBuyMagic)).setGravity(Gravity.CENTER);
        }

        v.findViewById(R.id.btnBuyMagic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickStoreItem(v, item);
            }
        });
        // The quantity is stored as the button's tag; the listener passes this same button on as
        // v.
        v.findViewById(R.id.btnBuyMagic).setTag(String.valueOf(item.getQuantity()));

        TextView txtMagicQuantityDebug = (TextView) v.findViewById(R.id.txtMagicQuantityDebug);
        // Looked up with a null check, so row layouts without this view still work.
        if (txtMagicQuantityDebug != null) {
            txtMagicQuantityDebug.setText(String.valueOf(item.getQuantity()));
        }

        TextView txtExtraFree = (TextView) v.findViewById(R.id.txtExtraFree);
        TextView txtOriginalQuantity = (TextView) v.findViewById(R.id.txtOriginalQuantity);

        // Example: quantity 140 over original 100 gives 40 * 100 / 100 = 40, shown as 40; quantity
        // 119 gives 19 after integer division, snapped to 20.
        if (item.isMegaDay()) {
            if (item.getQuantity() > item.getOriginalQuantity()) {
                // Reached only when quantity exceeds original quantity, so the result is positive;
                // the original quantity must be nonzero for the division.
                int extraComputed = (item.getQuantity() - item.getOriginalQuantity()) * 100 / item.getOriginalQuantity();
                int extraRounded = getClosestExtraFreeValue(extraComputed, 2);
                txtExtraFree.setText(extraRounded + "%\nEXTRA\nFREE");
                txtExtraFree.setVisibility(View.VISIBLE);

                txtOriginalQuantity.setText(String.valueOf(item.getOriginalQuantity()));
                // Adds strike-through while keeping the view's existing paint flags.
                txtOriginalQuantity.setPaintFlags(txtOriginalQuantity.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                txtOriginalQuantity.setVisibility(View.VISIBLE);
            } else {
                txtExtraFree.setVisibility(View.INVISIBLE);
                txtOriginalQuantity.setVisibility(View.GONE);
            }
        } else {
            // get closest saving more that is in the list
            if (i < count - 1) {
                double basePrice = magicHelper.getBasePricePerMagic() * item.getQuantity();
                double savingMore = (basePrice - item.getPriceValue()) * 100.0 / basePrice;
                int savingMoreRounded = getClosestSavingMoreValue(savingMore, 2);
                txtExtraFree.setText("SAVING\nMORE\n" + String.valueOf(savingMoreRounded) + "%");
                txtExtraFree.setVisibility(View.VISIBLE);
            } else {
                txtExtraFree.setVisibility(View.INVISIBLE);
            }

            txtOriginalQuantity.setVisibility(View.GONE);
        }

        if (txtExtraFree.getVisibility() == View.VISIBLE) {
            // Only the first row's badge uses the larger text size.
            if (i == 0) {
                txtExtraFree.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.text_size_extra_free_large));
            } else {
                txtExtraFree.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.text_size_extra_free));
            }
        }
        return v;
    }


    @Override
    public boolean onBackPressed() {

        // Close analytics are sent first, and any failure is logged without stopping the close.
        try {
            GoogleAnalyticsHandler.trackMagicStore(getNavManager().getCurrentGameRound(),
                    ActionStore.close, getLabel(), getNavManager().getMagicHelper().getAvailableMagic()
            );
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }

        // let other views track before showing the other screen
        if (trackBuyIntention() &&
                Config.enabled(FeatureDef.FT_STORE_BUY_INTENTION) &&
                BuyIntentionSale.getInstance().canShow(getNavManager())) {
            // Reached only when all three checks pass. trackBuyIntention is the first operand, so
            // it runs on every close even if the feature flag or sale check would fail.
            navigationEvent(NavDef.Event.finish, NavDef.Event.store_sale_buy_intention);
            return true;
        }

        return super.onBackPressed();
    }

    public LabelStore getLabel() {
        // The analytics label comes from the runtime subclass; a plain store reports normal.
        LabelStore label = LabelStore.normal;
        if (this instanceof MagicStoreZeroFragment) {
            label = LabelStore.zeromagic;
        } else if (this instanceof MagicStoreUpsellFragment) {
            label = LabelStore.upsell;
        } else if (this instanceof SalesFragment) {
            label = LabelStore.sale;
        }
        return label;
    }

    /**
     * Given saving more value, find closest one
     */
    private int getClosestSavingMoreValue(double savingMore, double tolerance) {

        // The first value is always taken as the starting point; later ones replace it only if
        // closer and within tolerance. Example: 59.2 starts at 69 (difference 9.8), 60 (difference
        // 0.8) replaces it, and 50 and 37 do not, giving 60.
        double closestDifference = -1d;
        int closestIndex = -1;
        for (int i = 0; i < savingMoreValues.length; i++) {
            double difference = Math.abs(savingMore - savingMoreValues[i]);
            if (closestDifference < 0d ||
                    (difference < closestDifference && difference < tolerance)) {
                closestIndex = i;
                closestDifference = difference;
            }
        }

        return closestIndex >= 0 ? savingMoreValues[closestIndex] : (int) Math.round(savingMore);
    }

    private int getClosestExtraFreeValue(double extraFree, double tolerance) {

        // Same search over the extra-free list: 38.5 starts at 100 (difference 61.5), 40
        // (difference 1.5) replaces it, and 20 (difference 18.5) does not, giving 40.
        double closestDifference = -1d;
        int closestIndex = -1;
        for (int i = 0; i < extraFreeValues.length; i++) {
            double difference = Math.abs(extraFree - extraFreeValues[i]);
            if (closestDifference < 0d ||
                    (difference < closestDifference && difference < tolerance)) {
                closestIndex = i;
                closestDifference = difference;
            }
        }

        return closestIndex >= 0 ? extraFreeValues[closestIndex] : (int) Math.round(extraFree);
    }

    public void buyItem(final MagicStoreItem item) {
        // While a paid flow is running, taps are ignored so a double tap cannot start a second
        // billing flow.
        if (purchaseFlowStarted) {
            return;
        }

        if (item.isFree()) {

            // Free claims need a network connection; without one a toast is shown and nothing else
            // happens.
            if (!ConnectivityUtils.hasNetworkConnection(getContext())) {
                Toast.makeText(getNavManager(), "No internet connection", Toast.LENGTH_LONG).show();
                return;
            }

            // With Facebook connected, the claim happens now and the rows are rebuilt to reflect
            // it; otherwise the claim is marked pending before Facebook connect starts.
            if (getNavManager().getUser_2().isFacebookConnected()) {
                magicHelper.claimFreeMagic();

                // visually update that we claimed free magic
                loadItems();

                ConfirmDialogFragment csf = ConfirmDialogFragment.get(R.string.success_title,
                        R.string.success_claim_free_magic, 0, 0, 0, R.string.prompt_return,
                        0, 0, 0, null, null, null);
                getNavManager().showDialogFragmentPopup(csf);
            } else {
                magicHelper.setPendingFreeMagic(true);
                performFacebookConnect();
            }
        } else {
            // Rotation stays locked until onBuyCompleted unlocks it, and both flags are set before
            // the billing call so a fast second tap is ignored.
            setCanRotate(false);

            clickedBuyButton = true;
            purchaseFlowStarted = true;
            magicHelper.buyItem(item, new MagicHelper.PurchaseCallback() {
                @Override
                public void onComplete(Purchase purchaseData, boolean purchased) {
                    onBuyCompleted(purchaseData, item, purchased);
                }
            });
        }
    }

    /**
     * Always unlocks rotation and clears the in-progress flag, then stores the result in
     * purchasedOrClaimedFree, which trackBuyIntention reads on close.
     */
    protected void onBuyCompleted(Purchase purchaseData, MagicStoreItem item, boolean purchased) {
        setCanRotate(true);
        purchasedOrClaimedFree = purchased;
        purchaseFlowStarted = false;

        if (!purchased && getActivity() != null) {
            Notifier.alert(getActivity(), getString(R.string.purchase_error));
        }

        if (purchased) {

            // On success, steps run in this order: the optional upsell navigation, the bus event,
            // the purchase history entry with the current available magic count, then analytics.
            if (Config.enabled(FeatureDef.FT_OFFER_UPSELL)) {
                onUpsell();
            }

            GlobalEventBus.get().post(new BuySuccessfulEvent(null));

            PurchaseHistory instance = PurchaseHistory.getInstance(getNavManager().getApplicationContext());
            int available = magicHelper.getAvailableMagic();
            instance.storePurchase(getNavManager().getApplicationContext(),
                    purchaseData, item, available, false);

            AnalyticsHelper.logEvent("magic_store", AnalyticsHelper.getMagicPurchaseParams(item));

            // A buy-intention screen credits the purchase to the store category kept in
            // sLastStore.
            if (isBuyIntention()) {
                //Google Analytics flags
                GoogleAnalyticsHandler.trackBuyIntentionBought(getBuyIntentionCategory());
            }
        } else {
            // Failed to buy
            GoogleAnalyticsHandler.trackMagicStore(ActionBuy.buy_fail, item.getId());
        }
    }

    protected boolean isBuyIntention() {
        // False for the plain store; true marks a buy-intention screen, which changes
        // setBuyIntentionCategory and the success analytics in onBuyCompleted.
        return false;
    }

    protected void setBuyIntentionCategory() {
        // Buy-intention screens never overwrite the stored category, so it keeps naming the store
        // that came before them.
        if (!isBuyIntention()) {
            sLastStore = getCategory();
        }
    }

    protected Category getBuyIntentionCategory() {
        return sLastStore;
    }

    private void onUpsell() {
        //Dont navigate to Upsell if the list is empty
        if (getNavManager() != null && getNavManager().getMagicHelper().getUpsellStoreItems() != null
                && getNavManager().getMagicHelper().getUpsellStoreItems().size() != 0) {
            navigationEvent(NavDef.Event.finish, NavDef.Event.store_upsell);
        }
    }

    @Override
    public String getScreenName() {
        return "Magic Store";
    }
}
