/*
 * Shows a single upsell offer in place of the item list. loadItems takes the first upsell item
 * from the shared magic helper, or the first regular store item when there are none. It caches
 * that item and writes its quantity, original quantity and price into the layout. The buy button
 * uses the inherited purchase path, and a successful purchase closes the screen through
 * onBackPressed.
 */
package com.solvavex.solitaire.ui.modals;

import android.os.Bundle;
import android.text.Spannable;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.models.MagicStoreItem;

import java.util.List;

import net.zenvevik.android.utils.Logger;
import net.zenvevik.android.utils.Notifier;

public class MagicStoreUpsellFragment extends MagicStoreFragment {

    View btnBuyMagic;
    /**
     * Set once by loadItems and then kept, so later resumes do not change the offer; while null,
     * the buy button shows an unavailable alert instead.
     */
    MagicStoreItem storeItem;

    @Override
    public String getScreenName() {
        return "Magic Store Upsell";
    }

    public MagicStoreUpsellFragment() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_store_upsell;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setExtraText();

        btnBuyMagic = findViewById(R.id.btnBuyMagic);
        btnBuyMagic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (storeItem != null) {
                    onClickStoreItem(btnBuyMagic, storeItem);
                } else if (getNavManager() != null) {
                    Notifier.alert(getNavManager(), getString(R.string.notifier_text_magic_store_unavailable));
                }
            }
        });
    }

    @Override
    public void onResume() {
        Logger.d("onResume");
        // super.onResume calls the overridden loadItems, so the item is cached before the open
        // event is tracked.
        super.onResume();

        if (getNavManager() != null && getNavManager().getMagicHelper() != null) {
            GoogleAnalyticsHandler.trackMagicStore(getNavManager().getCurrentGameRound(),
                    EventDefinitions.ActionStore.open, EventDefinitions.LabelStore.upsell,
                    getNavManager().getMagicHelper().getAvailableMagic()
            );
        }
    }

    @Override
    protected void onBuyCompleted(Purchase purchaseData, MagicStoreItem item, boolean purchased) {
        super.onBuyCompleted(purchaseData, item, purchased);

        // once bought, close upsell
        if (purchased) {
            // The closing trackBuyIntention returns false because purchasedOrClaimedFree was just
            // set to true, so no buy-intention sale is offered.
            onBackPressed();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected void loadItems() {

        if (storeItem != null) {
            return;
        }

        purchaseFlowStarted = false;

        List<MagicStoreItem> items = magicHelper.getUpsellStoreItems();

        // Falls back to the regular list when there are no upsell items; the first item of the
        // chosen list becomes the offer.
        if (items.size() == 0) {
            // use regular items
            items = magicHelper.getStoreItems();
        }

        // cache upsell item
        storeItem = items.get(0);

        applyStoreItem(storeItem);
    }

    protected void applyStoreItem(MagicStoreItem item) {
        if (item == null) return;
        TextView tv = (TextView) getView().findViewById(R.id.txtMagicQuantity);
        tv.setText(String.valueOf(item.getQuantity()));

        tv = (TextView) getView().findViewById(R.id.txtMagicQuantityOld);
        tv.setText(String.valueOf(item.getOriginalQuantity()));

        tv = (TextView) getView().findViewById(R.id.txtPrice);
        tv.setText(item.getPriceDisplay());
    }

    protected void setExtraText() {
        String full = getResources().getString(R.string.store_magic_upsell_extra);
        TextView txtExtra = (TextView) getView().findViewById(R.id.txtExtra);
        Spannable spanText = Spannable.Factory.getInstance().newSpannable(full);
        // The first four characters get the TxtPlus100 style and the rest TxtExtra, so the string
        // resource must be at least four characters long.
        spanText.setSpan(new TextAppearanceSpan(getView().getContext(), R.style.TxtPlus100), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new TextAppearanceSpan(getView().getContext(), R.style.TxtExtra), 4, full.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtExtra.setText(spanText, TextView.BufferType.SPANNABLE);
    }

    @Override
    protected EventDefinitions.Category getCategory() {
        return EventDefinitions.Category.store_upsell;
    }

    @Override
    public boolean trackBuyIntention() {
        // Without a buy tap nothing is tracked, and close falls through to the normal back
        // handling.
        if (clickedBuyButton) {
            return super.trackBuyIntention();
        }

        return false;
    }
}
