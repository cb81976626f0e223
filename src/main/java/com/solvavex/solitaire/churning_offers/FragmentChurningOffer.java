/*
 * Shows the churning offer screen, a magic store page that offers the player's last purchased pack
 * again, with its price and quantity, a greeting, the current magic count and a buy button. When
 * the view is created, the last purchase is loaded from the helper, a view is sent to analytics, a
 * view counter kept in shared preferences is incremented, and the helper's cooldowns are started.
 * A buy click passes the store checks and then goes to the inherited onClickStoreItem. When the
 * purchase completes, the stored view count is sent with the purchase event.
 */
package com.solvavex.solitaire.churning_offers;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.IntegerDimension;
import com.solvavex.build.custom.dimension.LocalizedStringDimension;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.models.MagicStoreItem;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.ui.modals.MagicStoreFragment;
import com.solvavex.solitaire.ui.views.FontTextView;

import net.zenvevik.android.utils.Notifier;

public class FragmentChurningOffer extends MagicStoreFragment {

    /**
     * Shared preferences file and key for the view counter, kept apart from other preferences so
     * the count lives across app restarts.
     */
    private static final String FILE_CHURNING_VIEW_COUNT = "churning_view_count";
    private static final String VIEW_COUNT_KEY = "view_count";

    /**
     * Remote integer that selects the buy button's look; only the value equal to the TRUE ordinal
     * changes the background.
     */
    private static final IntegerDimension BUY_BUTTON_GFX = new IntegerDimension(DimensionDef.DimensionId.churningOfferGfx, DimensionDef.IntegerKey.getBtnArrow);

    RelativeLayout btnBuy;

    ChurningOfferHelper churningOfferHelper;
    PurchaseData data;
    int viewCountUntilPurchase = 0;
    boolean isChurning = false;
    /**
     * Remote localized label for the buy button, resolved with the current context in
     * onViewCreated.
     */
    private LocalizedStringDimension TEXT_BUY_BUTTON = new LocalizedStringDimension(DimensionDef.DimensionId.churningOfferText);

    public static void setViewCount(Context context, int count) {
        context.getSharedPreferences(FILE_CHURNING_VIEW_COUNT, Context.MODE_PRIVATE).edit().putInt(VIEW_COUNT_KEY, count).apply();
    }

    /**
     * Returns 0 before the offer has ever been shown, so the first view stores 1.
     */
    public static int getViewCount(Context context) {
        return context.getSharedPreferences(FILE_CHURNING_VIEW_COUNT, Context.MODE_PRIVATE).getInt(VIEW_COUNT_KEY, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        churningOfferHelper = ChurningOfferHelper.getInstance();

        //Subscribes to events
        GlobalEventBus.get().register(this);
    }

    /**
     * Unregistering is wrapped so that any exception from the bus is sent to Crashlytics instead
     * of crashing while the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            GlobalEventBus.get().unregister(this);
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //obtains the last purchase information
        data = churningOfferHelper.getLastPurchaseInfo(getNavManager());

        //sends GA event of seen by player
        GoogleAnalyticsHandler.trackChurningView(data.sku);

        //increments view count 
        int viewCount = getViewCount(getNavManager()) + 1;
        // The counter grows by one on each view creation, including recreations such as rotation,
        // and is read again when a purchase completes.
        setViewCount(getNavManager(), viewCount);

        //let ChurningOfferHelper start cooldown
        churningOfferHelper.churningOfferSeen(getNavManager());

        //get user
        User user = new User(getNavManager());

        //divides the user's name, obtain first name
        String name = "";
        // Only the text before the first space is used as a first name; a name with no space, such
        // as a single word, leaves name empty and gives the plain greeting.
        if (!TextUtils.isEmpty(user.getName()) && user.getName().contains(" ")) {
            name = (String) user.getName().subSequence(0, user.getName().indexOf(" "));
        }

        TextView tvPrice = (TextView) findViewById(R.id.tvChurningPrice);
        TextView tvWelcome = (TextView) findViewById(R.id.tvWelcomeUser);
        TextView tvMagicLeft = (TextView) findViewById(R.id.tvMagicLeft);

        //set price and magic qty to display text
        tvPrice.setText(String.valueOf(data.displayedPrice));
        TextView tvChurningLastOfferMagicQty = (TextView) findViewById(R.id.tvChurningLastOfferMagicQty);
        tvChurningLastOfferMagicQty.setText(Integer.toString(data.quantity));

        //Welcome text
        if (!TextUtils.isEmpty(name)) {
            // The greeting is appended to the layout's existing text, for example "Welcome" with
            // name "Ann" becomes "Welcome, Ann!".
            tvWelcome.setText(tvWelcome.getText() + ", " + name + "!");
        } else {
            tvWelcome.setText(tvWelcome.getText() + "!");
        }

        //Magic left text
        String part1 = getResources().getString(R.string.txt_churning_magic_remaining_part1);
        // The magic count is free plus purchased magic, the same sum the helper compares against
        // its inventory limit.
        int magicCount = MagicHelper.getAvailableFreeMagic(getNavManager()) + MagicHelper.getAvailablePurchasedMagic(getNavManager());
        String remainingMagic = Integer.toString(magicCount);
        String part2 = getResources().getString(R.string.txt_churning_magic_remaining_part2);
        Spannable magicCountSpan = new SpannableString(part1 + " " + remainingMagic + " " + part2);
        // The colour span covers only the number between the two parts; with part1 of length 8 and
        // 12 magic, the text is part1, a space, "12", a space and part2, so spanStart is 9 and
        // spanEnd is 11.
        int spanStart = part1.length() + 1;
        int spanEnd = part1.length() + 1 + remainingMagic.length();
        magicCountSpan.setSpan(new ForegroundColorSpan(getNavManager().getResources().getColor(R.color.magic_left_churning)), spanStart, spanEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // With zero magic the span text is discarded and a dedicated string resource is shown
        // instead.
        if (magicCount != 0) {
            tvMagicLeft.setText(magicCountSpan);
        } else {
            tvMagicLeft.setText(R.string.txt_churning_zero_magic);
        }

        //get buy button
        btnBuy = (RelativeLayout) findViewById(R.id.btnChurningBuy);

        FontTextView buttonText = (FontTextView) findViewById(R.id.txtChurningBuy);

        buttonText.setText(TEXT_BUY_BUTTON.get(getNavManager()));

        int btnStatus = BUY_BUTTON_GFX.get();
        // Any other dimension value keeps the background set in the layout.
        if (btnStatus == DimensionDef.FeatureIntegerValue.TRUE.ordinal()) {
            btnBuy.setBackgroundResource(R.drawable.bg_btn_churning_get);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_churning_offer;
    }

    /**
     * btnBuy is assigned in onViewCreated, so this listener setup relies on being called after it.
     */
    @Override
    protected void loadItems() {
        // Set Click Listeners
        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is looked up by the last purchase's SKU before the store checks run,
                // but it is only used once both checks pass.
                MagicStoreItem churningItem = getNavManager().getMagicHelper().getMagicItem(data.sku);

                // When billing is unavailable, or store items are not loaded, the player is
                // alerted and a non-fatal exception is logged, and the purchase flow is not
                // started.
                if (!getNavManager().getMagicHelper().isIabAvailable()) {
                    Notifier.alert(getNavManager(), getString(R.string.notifier_text_magic_store_unavailable));
                    AnalyticsHelper.logCrashlyticsException(new RuntimeException("Iab not available"), false);
                    return;
                }

                if (!getNavManager().getMagicHelper().hasStoreItems()) {
                    Notifier.alert(getNavManager(), getString(R.string.notifier_text_no_internet));
                    AnalyticsHelper.logCrashlyticsException(new RuntimeException("Store Items not available"), false);
                    return;
                }

                // A SKU that is not found in the current store items makes the click do nothing.
                if (churningItem != null)
                    onClickStoreItem(v, churningItem);
            }
        });
    }

    /**
     * Calls super implementation and adds churning offer analytics
     *
     * @param purchase    billing purchase
     * @param storeItem   purchased store item
     */
    @Override
    protected void onBuyCompleted(Purchase purchase, MagicStoreItem storeItem, boolean verified) {
        super.onBuyCompleted(purchase, storeItem, verified);
        // The view count read here is the total stored so far, so analytics gets how many times
        // the offer was shown up to this purchase.
        GoogleAnalyticsHandler.trackChurningPurchase(getViewCount(getNavManager()), storeItem.getId());
    }

    @Override
    public String getScreenName() {
        return "Churning Offer Fragment";
    }

    @Override
    public boolean onBackPressed() {
        // Without a navigation manager the back press is not handled and false lets the caller
        // deal with it; otherwise the fragment closes and consumes the event.
        if (getNavManager() == null) {
            return false;
        }

        onClose();

        return true;
    }
}
