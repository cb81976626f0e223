/*
 * Shows a three-row magic store screen. Once the store items helper reports ready, loadItems fills
 * the three fixed rows of the layout from the zero-magic item list, or from the regular list when
 * the zero list does not hold exactly three items. While the store is not ready, it shows a
 * loading message and calls itself again after a second, as long as the inherited retry count
 * allows; after that it shows an error message. Each row gets an icon, a quantity, buy text, a tag
 * and a click handler that hands its item to onClickStoreItem. The containers are looked up in
 * onViewCreated, and loadItems and showMessage read them.
 */
package com.solvavex.solitaire.ui.modals;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvavex.android.util.Utils;
import com.solvavex.build.Config;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.models.MagicStoreItem;

import java.util.List;

public class MagicStoreZeroFragment extends MagicStoreFragment {

    TextView mTitle;
    private RelativeLayout bodyContainer;
    private RelativeLayout itemContainer;

    /**
     * Row icons by position. Index 0 holds 0, so the first row gets no icon, and on phones
     * getRowView hides that row's image view.
     */
    private int[] iconResIds = {0, R.drawable.icon_store_magic_4, R.drawable.icon_store_magic_1};
    /**
     * Row view ids inside itemContainer, indexed by row position 0 to 2. loadItems and getRowView
     * both rely on this order.
     */
    public static final int[] childIds = {R.id.row_1, R.id.row_2, R.id.row_3};
    private int[] itemResIds = {R.drawable.bg_store_item_1, R.drawable.bg_store_item_2, R.drawable.bg_store_item_3};
    /**
     * The tablet backgrounds differ from the phone set only for the first row.
     */
    private int[] itemResIdsTablet = {R.drawable.bg_store_item_1_tablet, R.drawable.bg_store_item_2, R.drawable.bg_store_item_3};

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_store_zero;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        bodyContainer = findViewById(R.id.bodyContainer, RelativeLayout.class);
        itemContainer = findViewById(R.id.items, RelativeLayout.class);
        messageContainer = findViewById(R.id.messageContainer, LinearLayout.class);
        findViewById(R.id.bodyContainer).setBackgroundResource(R.drawable.bg_modal_body);

        mTitle = findViewById(R.id.bodyTitle, TextView.class);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On small screens or in landscape the body title is hidden to save room. The null check
        // covers the case where onViewCreated did not find the title view.
        if (Utils.isSmall(getActivity()) || Utils.isLandscape(getActivity())) {

            if (mTitle != null) {
                mTitle.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private List<MagicStoreItem> getStoreItems() {
        return magicHelper.getZeroMagicStoreItems();
    }

    @Override
    protected void loadItems() {
        //flag to see if the user spent money
        purchaseFlowStarted = false;
        //Check if item store is ready
        if (magicHelper.getStoreItemsHelper().isStoreItemsReady()) {
            List<MagicStoreItem> items = getStoreItems();
            // The screen needs exactly three items, one per fixed row. Any other count switches to
            // the regular packages and reports a RuntimeException through AnalyticsHelper, so the
            // fallback stays visible.
            if (items.size() != 3) {
                items = magicHelper.getStoreItems();
                AnalyticsHelper.logCrashlyticsException(new RuntimeException("Zero Magic Store Items not available, defaulting to regular packages"));
            }
            // Position i picks the row id, the background and the icon from arrays of length
            // three, so i must stay within 0 to 2.
            for (int i = 0; i < 3; i++) {
                View row = getRowView(i, items.get(i));
                row.setBackgroundResource(Config.isUiTablet(getActivity()) ? itemResIdsTablet[i] : itemResIds[i]);
                //Mark the middle product as the popular one
                if (i == 1) {
                    row.findViewById(R.id.sepparator_1).setVisibility(View.VISIBLE);
                    row.findViewById(R.id.sepparator_2).setVisibility(View.VISIBLE);
                    row.findViewById(R.id.sepparator_3).setVisibility(View.VISIBLE);
                    row.findViewById(R.id.textPopular).setVisibility(View.VISIBLE);
                }
            }
        } else {
            //Retry if the retry count has not been exceeded
            if (hasRetryCountRemaining()) {
                //decrement the retry count
                decrementRetryCount();
                // The retry reruns loadItems after 1000 ms. It does so only if the fragment is not
                // detached and still has a view, because loadItems reads views that are gone after
                // teardown.
                showMessage(R.string.com_facebook_loading, true);
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (!isDetached() && getView() != null) {
                            loadItems();
                        }
                    }
                }, 1000);
            }
            //Put up an error msg here that explains the situation
            else {
                // The retries are used up, so this is the final state: a non-loading message is
                // shown and the failure is reported through AnalyticsHelper.
                showMessage(R.string.notifier_text_magic_store_loading, false);
                AnalyticsHelper.logCrashlyticsException(new RuntimeException("Store Items not available"), false);
            }
        }
    }

    @Override
    protected void showMessage(boolean isLoading) {
        // messageContainer is set in onViewCreated, so a call before then does nothing. Loading
        // shows the message and hides the body; false does the reverse.
        if (messageContainer == null) {
            return;
        }
        messageContainer.setVisibility((isLoading) ? View.VISIBLE : View.GONE);
        bodyContainer.setVisibility((!isLoading) ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getScreenName() {
        return "Magic Store Zero";
    }

    @Override
    protected int getImageResource(int position) {
        // Positions past the end of the array reuse the last icon. For example, position 5 returns
        // iconResIds[2].
        if (position < iconResIds.length) {
            return iconResIds[position];
        } else {
            return iconResIds[iconResIds.length - 1];
        }
    }

    private View getRowView(int index, final MagicStoreItem item) {
        // The row is an existing view in the layout, not an inflated one. Each call fills it
        // again, and this row is what loadItems gives a background.
        View row = itemContainer.findViewById(childIds[index]);

        int imgResId = getImageResource(index);
        // An id of 0 means no icon. On a tablet the image view is then left as the layout has it,
        // and on other devices it is hidden.
        if (imgResId != 0) {
            ImageView img = (ImageView) row.findViewById(R.id.imgItemIcon);
            img.setImageResource(imgResId);
        } else if (!Config.isUiTablet(getNavManager())) {
            row.findViewById(R.id.imgItemIcon).setVisibility(View.GONE);
        }

        TextView textMagic = (TextView) row.findViewById(R.id.txtMagicQuantity);
        textMagic.setText(String.valueOf(item.getQuantity()));

        Button btnBuy = (Button) row.findViewById(R.id.btnBuyMagic);
        btnBuy.setText(getBuyNowText(item));

        // The buy button's tag carries the item quantity as a string, alongside the click listener
        // below.
        row.findViewById(R.id.btnBuyMagic).setTag(String.valueOf(item.getQuantity()));

        //For debugging we will show the item quantity in the text box
        TextView textMagicDebug = (TextView) row.findViewById(R.id.txtMagicQuantityDebug);
        if (textMagicDebug != null) {
            textMagicDebug.setText(String.valueOf(item.getQuantity()));
        }

        // The listener captures this row's item, so a click passes that item to onClickStoreItem
        // together with the button.
        row.findViewById(R.id.btnBuyMagic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickStoreItem(v, item);
            }
        });
        return row;
    }

    @Override
    protected EventDefinitions.Category getCategory() {
        return EventDefinitions.Category.store_zerom;
    }

}
