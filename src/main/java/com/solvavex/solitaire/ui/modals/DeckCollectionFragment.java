/*
 * Builds a modal with two tabbed grids of decks: owned decks and decks for sale, both taken from
 * the deck helper held by the nav manager. onCreateView wires the tabs and the close button,
 * restores the tab and dialog kept by setParams and onSaveInstanceState, and sizes the grid
 * columns after the first layout. onResume rebuilds both grids through loadItems, which retries
 * while deck data is still being read. Tapping an owned deck selects it, and tapping a store deck
 * opens a deal dialog. That dialog's confirm event comes back over the event bus to buyItem and,
 * on success, to a post-purchase dialog. setDialogConfirmResult records which dialog is open and
 * attaches listeners that chain the tutorial, purchase and promo dialogs one after another.
 */
package com.solvavex.solitaire.ui.modals;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.churning_offers.PurchaseHistory;
import com.solvavex.solitaire.deck.DeckCollectionHelper;
import com.solvavex.solitaire.events.BuySuccessfulEvent;
import com.solvavex.solitaire.game.events.ConfirmDialogEvent;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.models.DeckCollectionItem;
import com.solvavex.solitaire.ui.anim.AnimationUtils;
import com.solvavex.solitaire.ui.views.DeckButton;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.zenvevik.android.utils.Notifier;

public class DeckCollectionFragment extends AnalyticsFragment {

    Button deckCollectionTab;
    Button deckCollectionTabInactive;
    View deckCollectionTabNewBalloon;
    Button deckStoreTab;
    Button deckStoreTabInactive;
    View deckStoreTabNewBalloon;
    GridLayout deckCollectionViewGroup;
    GridLayout deckStoreViewGroup;
    LinearLayout messageContainer;
    DeckCollectionHelper deckCollectionHelper;

    /**
     * Holds one tile per entry of the helper's collection list, in the same order, so
     * setActiveDeck can reach a deck's tile by its list index.
     */
    List<View> deckCollectionViews;
    List<View> deckStoreViews;

    /**
     * Set once the promo dialog has actually been displayed, so later loadItems passes do not show
     * it again; only the Facebook listeners clear it.
     */
    boolean promoDialogShown = false;
    /**
     * Cleared when the user closes the promo dialog, which stops the chained
     * showNewDeckPromoDialog calls from reopening it.
     */
    boolean promoDialogActive = true;

    /**
     * Guards buyItem so a second tap cannot start another purchase while one is in progress;
     * onBuyCompleted clears it.
     */
    boolean purchaseFlowStarted = false;
    boolean purchasedOrClaimedFree = false;
    boolean clickedBuyButton = false;
    /**
     * Deck id of the last tapped deck or the last deck chosen inside a dialog; 0 means nothing is
     * selected, and the post-purchase listeners reset it to 0.
     */
    int currentSelectedItemId;

    /**
     * The ordinal of this enum is what gets stored in openedDialog and written to the saved-state
     * bundle.
     */
    enum DeckDialog {
        None, Tutorial, Prepurchase, Postpurchase, DeckPromo, Facebook;
        /**
         * values() returns a new array on every call, so the array is cached on first use; an
         * out-of-range index throws ArrayIndexOutOfBoundsException.
         */
        private static DeckDialog[] values = null;
        public static DeckDialog fromInt(int i) {
            if (DeckDialog.values == null) {
                DeckDialog.values = DeckDialog.values();
            }
            return DeckDialog.values[i];
        }
    }

    /**
     * Ordinal of the DeckDialog currently open, kept as an int so it fits in a Bundle; it defaults
     * to 0, which is None.
     */
    int openedDialog;
    /**
     * Ordinal of the Tab last shown; the default 0 is DeckCollection.
     */
    int openedTab;
    /**
     * The dialog currently on screen, which setDialogConfirmResult attaches its listeners to.
     */
    ConfirmDialogFragment dialogFragment;

    enum Tab {
        DeckCollection, DeckStore;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_deck;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The helper has to be set before the tutorial check and the tab selection below, because
        // both read it.
        deckCollectionHelper = getNavManager().getDeckCollectionHelper();

        deckCollectionViewGroup = (GridLayout) view.findViewById(R.id.deckCollection);
        deckStoreViewGroup = (GridLayout) view.findViewById(R.id.deckStore);
        deckCollectionTab = (Button) view.findViewById(R.id.collectionBtn);
        deckCollectionTabInactive = (Button) view.findViewById(R.id.collectionBtnInactive);
        deckCollectionTabNewBalloon = view.findViewById(R.id.collectionBtnNewBalloon);
        deckStoreTab = (Button) view.findViewById(R.id.deckStoreBtn);
        deckStoreTabInactive = (Button) view.findViewById(R.id.deckStoreBtnInactive);
        deckStoreTabNewBalloon = view.findViewById(R.id.deckStoreBtnNewBalloon);
        messageContainer = (LinearLayout) view.findViewById(R.id.messageContainer);

        deckCollectionTabInactive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCollection();
            }
        });
        deckStoreTabInactive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeckStore();
            }
        });

        view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // When the tutorial is pending it takes precedence, and loadItems then skips the promo;
        // the tutorial's close listener shows the promo afterwards instead.
        if (deckCollectionHelper.isTutorialAvailable()) {
            showTutorialDialog();
        }

        // Restores the saved tab. At this point loadItems has not run yet, since it runs from
        // onResume, so the tab shows either the loading message or the not-available message until
        // the grids are filled.
        if (openedTab == Tab.DeckStore.ordinal()) {
            showDeckStore();
        } else {
            showCollection();
        }

        final View contentContainer = view.findViewById(R.id.contentContainer);
        // The container width is still zero before layout, so the sizing waits for the first
        // global layout. The listener then removes itself so the sizing happens only once.
        contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable fires 100 ms later, so it first checks that the fragment
                        // still has a view before touching resources or views.
                        if (isDetached() || getView() == null) {
                            return;
                        }
                        // Each tile takes the deck width plus a small margin on each side. For
                        // example, a deck width of 80 and a margin of 4 give 88; a container of
                        // 400 with padding of 10 on each side leaves 380, and 380 / 88 gives 4
                        // columns by integer division.
                        int deckWidth = (int) getResources().getDimension(R.dimen.deck_collection_deck_width)
                                + ((int) getResources().getDimension(R.dimen.margin_game_small)) * 2;
                        int colCount = (contentContainer.getWidth() - ((int) getResources()
                                .getDimension(R.dimen.panel_padding)) * 2) / deckWidth;
                        deckCollectionViewGroup.setColumnCount(colCount);
                        deckStoreViewGroup.setColumnCount(colCount);
                        ViewGroup.LayoutParams layoutParams = deckCollectionViewGroup.getLayoutParams();
                        // The grid is narrowed to exactly colCount tiles, 4 × 88 = 352 in the
                        // example, so the leftover width does not stretch it.
                        layoutParams.width = deckWidth * colCount;
                        deckCollectionViewGroup.setLayoutParams(layoutParams);
                        // The same LayoutParams instance is handed to both grids, so the
                        // collection and store grids always get the same width.
                        deckStoreViewGroup.setLayoutParams(layoutParams);
                    }
                }, 100);
            }
        });
        // After the fragment is recreated, this picks up whatever dialog the nav manager still
        // shows and re-attaches the listeners that match the restored openedDialog.
        dialogFragment = (ConfirmDialogFragment) getNavManager().getDialogFragment();
        setDialogConfirmResult(DeckDialog.fromInt(openedDialog));
        return view;
    }

    @Override
    protected void setParams(Bundle params) {
        super.setParams(params);
        if (params == null) {
            return;
        }
        if (params.containsKey("openedTab")) {
            openedTab = params.getInt("openedTab", Tab.DeckCollection.ordinal());
        }
        if (params.containsKey("openedDialog")) {
            openedDialog = params.getInt("openedDialog", DeckDialog.None.ordinal());
        }
        if (params.containsKey("currentSelectedItemId")) {
            currentSelectedItemId = params.getInt("currentSelectedItemId", 0);
        }
        if (params.containsKey("promoDialogShown")) {
            promoDialogShown = params.getBoolean("promoDialogShown", false);
        }
        if (params.containsKey("promoDialogActive")) {
            promoDialogActive = params.getBoolean("promoDialogActive", true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the tab, the open dialog, the selection and both promo flags, so a rotation
        // restores the same dialog chain through setParams.
        outState.putInt("openedTab", openedTab);
        outState.putInt("openedDialog", openedDialog);
        outState.putInt("currentSelectedItemId", currentSelectedItemId);
        outState.putBoolean("promoDialogShown", promoDialogShown);
        outState.putBoolean("promoDialogActive", promoDialogActive);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bus registration lasts from here until onDetach, so onConfirmDialogResult only
        // receives events while the fragment is attached.
        GlobalEventBus.get().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        GlobalEventBus.get().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the grids on every resume, so ownership changes made while the fragment was
        // paused appear.
        loadItems();
    }

    @Override
    protected EventDefinitions.Category getCategory() {
        return EventDefinitions.Category.deck;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    private void loadItems() {
        if (getActivity() == null) {
            return;
        }
        // New lists and emptied grids are made before the readiness check, so the lists always
        // match the grid children even when the method returns early to retry.
        deckCollectionViews = new ArrayList<View>();
        deckStoreViews = new ArrayList<View>();
        deckCollectionViewGroup.removeAllViews();
        deckStoreViewGroup.removeAllViews();
        // While the helper is missing or still reading, a loading message is shown and the whole
        // method re-runs every 200 ms until the data is ready or the view is gone.
        if (deckCollectionHelper == null || deckCollectionHelper.isReadingDeckData()) {
            showMessage(R.string.com_facebook_loading, true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isDetached() || getView() == null) {
                        return;
                    }
                    loadItems();
                }
            }, 200);
            return;
        }

        final List<DeckCollectionItem> deckCollectionList = deckCollectionHelper.getDeckCollectionList();
        if (deckCollectionList != null && deckCollectionList.size() > 0) {
            for (int i = 0; i < deckCollectionList.size(); i++) {
                addDeckView(i, deckCollectionList.get(i), deckCollectionViewGroup);
            }
            // Highlighting has to come after the loop, because setActiveDeck needs every
            // collection tile already in deckCollectionViews.
            setActiveDeck(deckCollectionHelper.getSelectedDeck());
        }

        List<DeckCollectionItem> deckStoreList = deckCollectionHelper.getDeckStoreList();
        if (deckStoreList != null && deckStoreList.size() > 0) {
            for (int i = 0; i < deckStoreList.size(); i++) {
                addDeckView(i, deckStoreList.get(i), deckStoreViewGroup);
            }
        }
        // Re-applying the current tab after the grids are filled replaces the loading or
        // not-available message with the state that matches the new tile counts.
        checkNewStatus();
        if (openedTab == Tab.DeckStore.ordinal()) {
            showDeckStore();
        } else {
            showCollection();
        }
        // The promo is shown here only when no tutorial is pending and it has not been shown
        // before; promoDialogActive is forced to true so showNewDeckPromoDialog's own check
        // passes.
        if (!deckCollectionHelper.isTutorialAvailable()) {
            if (deckCollectionHelper.hasPromo() && !promoDialogShown) {
                promoDialogActive = true;
                showNewDeckPromoDialog();
            }
        }
        // Runs after every successful rebuild, so a pending purchase is re-checked each time the
        // screen resumes.
        deckCollectionHelper.checkPendingPurchase();
    }

    /**
     * The container passed in decides the wiring by identity. Collection tiles select a deck and
     * hide the buy button, while store tiles open the deal dialog from both the image and the buy
     * button.
     */
    private View addDeckView(int i, final DeckCollectionItem item, ViewGroup container) {
        View view = inflateView(item, container);

        if (container == deckCollectionViewGroup) {
            deckCollectionViews.add(view);
            view.findViewById(R.id.imgDeck).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickDeckCollection(v, item);
                }
            });
            view.findViewById(R.id.btnBuy).setVisibility(View.GONE);
        } else if (container == deckStoreViewGroup) {
            deckStoreViews.add(view);
            view.findViewById(R.id.imgDeck).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickStoreItem(v, item);
                }
            });
            view.findViewById(R.id.btnBuy).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btnBuy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickStoreItem(v, item);
                }
            });
        }

        container.addView(view);
        return view;
    }

    /**
     * Inflates with attachToRoot false, because addDeckView adds the tile itself. A remote image
     * URL is preferred and loaded asynchronously by Picasso; a local bitmap is used only when
     * there is no URL, and with neither the layout's default look remains.
     */
    private View inflateView(final DeckCollectionItem item, ViewGroup container) {
        if (item == null) {
            return null;
        }
        View view = getActivity().getLayoutInflater().inflate(R.layout.deck, container, false);
        final DeckButton deckButton = (DeckButton) view.findViewById(R.id.imgDeck);
        deckButton.setDeckCollectionItem(item);
        if (item.getCardImageUrl() != null) {
            Picasso.with(getActivity()).load(Uri.parse(item.getCardImageUrl())).into(deckButton);
        } else if (item.getCardImage() != null) {
            deckButton.setBackground(new BitmapDrawable(getResources(), item.getCardImage()));
        }
        // The per-tile "new" balloon follows the item's own flag, while checkNewStatus sets the
        // balloons on the tabs.
        view.findViewById(R.id.newBalloon).setVisibility(item.isNewDeck() ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * The selection is applied before tracking, and the tracking call is wrapped, so an analytics
     * exception is logged to Crashlytics without undoing the selection.
     */
    private void onClickDeckCollection(View view, DeckCollectionItem item) {
        setActiveDeck(item);
        setCurrentSelectedItemId(item.getDeckId());
        try {
            GoogleAnalyticsHandler.trackBaseClick(getCategory(), EventDefinitions.ActionButton.deck, view, item.getDeckId());
        } catch (Exception e){
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    private void onClickStoreItem(View view, DeckCollectionItem item) {
        // The deal dialog is opened before the selection id is stored; onConfirmDialogResult later
        // reads currentSelectedItemId to know which deck to buy.
        showDealDialog(item);
        setCurrentSelectedItemId(item.getDeckId());
        try {
            GoogleAnalyticsHandler.trackBaseClick(getCategory(), EventDefinitions.ActionButton.buy_deck, view, item.getDeckId());
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    public void setCurrentSelectedItemId(int currentSelectedItemId) {
        this.currentSelectedItemId = currentSelectedItemId;
    }

    public int getCurrentSelectedItemId() {
        return currentSelectedItemId;
    }

    /*
     * Highlights the given deck in the collection and stores it as the selected deck.
     */
    private void setActiveDeck(DeckCollectionItem deckItem) {
        // Matching uses == on references, so deckItem has to be the same instance the helper's
        // list holds; an equal copy would highlight nothing but would still be stored as the
        // selected deck.
        List<DeckCollectionItem> deckCollectionList = deckCollectionHelper.getDeckCollectionList();
        if (deckCollectionList == null) {
            return;
        }
        for (int i = 0; i < deckCollectionList.size(); i++) {
            // Every tile's highlight is hidden first and then at most one is shown again, so
            // exactly the matching deck, or none, ends up highlighted.
            deckCollectionViews.get(i).findViewById(R.id.selectHilight).setVisibility(View.GONE);
            if (deckCollectionList.get(i) == deckItem) {
                deckCollectionViews.get(i).findViewById(R.id.selectHilight).setVisibility(View.VISIBLE);
            }
        }
        deckCollectionHelper.setSelectedDeck(deckItem);
    }

    protected void showMessage(boolean show) {
        // Skips the update once the fragment is no longer added, since delayed runnables can call
        // in after detach.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        messageContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected void showMessage(int messageResId, boolean loading) {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        ((TextView) messageContainer.findViewById(R.id.txtMessage)).setText(messageResId);
        // In loading mode the spinner drawable is shown and animated. Otherwise it is made
        // INVISIBLE rather than GONE, so it keeps its space in the layout.
        if (loading) {
            messageContainer.findViewById(R.id.imgLoading).setVisibility(View.VISIBLE);
            AnimationUtils.startAnimationDrawable(messageContainer.findViewById(R.id.imgLoading));
            messageContainer.findViewById(R.id.imgLoading).setVisibility(View.VISIBLE);
        } else {
            messageContainer.findViewById(R.id.imgLoading).setVisibility(View.INVISIBLE);
        }
        showMessage(true);
    }

    protected void hideMessage() {
        showMessage(false);
    }

    /**
     * Only the highlighted tab buttons and the grids swap visibility; the inactive buttons keep
     * their click listeners from onCreateView. The message then shows loading while data is read,
     * not-available when there are no tiles, and is hidden otherwise.
     */
    private void showCollection() {
        openedTab = Tab.DeckCollection.ordinal();
        deckCollectionTab.setVisibility(View.VISIBLE);
        deckStoreTab.setVisibility(View.INVISIBLE);
        deckCollectionViewGroup.setVisibility(View.VISIBLE);
        deckStoreViewGroup.setVisibility(View.GONE);
        if (deckCollectionHelper == null || deckCollectionHelper.isReadingDeckData() == true) {
            showMessage(R.string.com_facebook_loading, true);
            return;
        }
        if (deckCollectionViews == null || deckCollectionViews.size() == 0) {
            showMessage(R.string.deck_not_available, false);
        } else {
            hideMessage();
        }
    }

    /**
     * Mirror of showCollection for the store tab, checking deckStoreViews instead.
     */
    private void showDeckStore() {
        openedTab = Tab.DeckStore.ordinal();
        deckCollectionTab.setVisibility(View.INVISIBLE);
        deckStoreTab.setVisibility(View.VISIBLE);
        deckCollectionViewGroup.setVisibility(View.GONE);
        deckStoreViewGroup.setVisibility(View.VISIBLE);
        if (deckCollectionHelper == null || deckCollectionHelper.isReadingDeckData() == true) {
            showMessage(R.string.com_facebook_loading, true);
            return;
        }
        if (deckStoreViews == null || deckStoreViews.size() == 0) {
            showMessage(R.string.deck_not_available, false);
        } else {
            hideMessage();
        }
    }

    public void showTutorialDialog() {
        // The second tutorial string appears in the body and is also passed separately with the
        // highlight color, so that phrase can be styled within the message.
        String message = getString(R.string.deck_tutorial_detail_1) + "\n\n"
                + getString(R.string.deck_tutorial_detail_2) + " " + getString(R.string.deck_tutorial_detail_3);
        dialogFragment = DeckDialogFragment.get(0, getString(R.string.deck_tutorial_header), message,
                getString(R.string.deck_tutorial_detail_2), R.color.dialog_brown_text_highlight_color,
                null, null, 0, R.drawable.deck_tutorial_image, R.dimen.deck_collection_tutorial_image_height,
                R.dimen.deck_collection_tutorial_image_overflow_margin, null, 0, false,
                null, null, null);
        getNavManager().showDialogFragmentPopup(dialogFragment);
        // The listener attached for Tutorial turns the tutorial flag off when the dialog closes
        // and then chains to the promo dialog.
        setDialogConfirmResult(DeckDialog.Tutorial);
    }

    public void showDealDialog(DeckCollectionItem item) {
        if (item == null) {
            return;
        }
        ArrayList<Integer> deckIdList = new ArrayList<Integer>();
        deckIdList.add(item.getDeckId());
        // Decks with a positive quantity use the deck-with-magic image type, and all others use
        // the plain deck image.
        int imageType = item.getQuantity() > 0 ? DeckDialogFragment.IMG_TYPE_ENUM.deckWithMagic.ordinal() : DeckDialogFragment.IMG_TYPE_ENUM.deck.ordinal();
        // String.format with a null name yields the text "null" as the title. The buy_deck action
        // returns through the event bus to onConfirmDialogResult.
        dialogFragment = DeckDialogFragment.get(0, String.format("%s", item.getName()), null, null, 0,
                item.getPriceDisplay(), null, 0, 0,
                R.dimen.deck_collection_dialog_deal_image_height, 0, deckIdList, imageType, true,
                ConfirmDialogEvent.Action.buy_deck, null, null);
        getNavManager().showDialogFragmentPopup(dialogFragment);
        setDialogConfirmResult(DeckDialog.Prepurchase);
    }

    public void showPurchaseSuccessDialog(final DeckCollectionItem item) {
        if (item == null) {
            return;
        }
        ArrayList<Integer> deckIdList = new ArrayList<Integer>();
        deckIdList.add(item.getDeckId());
        int imageType = DeckDialogFragment.IMG_TYPE_ENUM.deck.ordinal();
        // The post-purchase dialog always uses the plain deck image and an OK button; its
        // listeners clear the selection and chain to the promo.
        dialogFragment = DeckDialogFragment.get(0, getString(R.string.deck_got_new_deck), null, null, 0,
                getString(R.string.prompt_ok), null, 0, 0, R.dimen.deck_collection_dialog_deal_image_height, 0,
                deckIdList, imageType, true, null, null, null);
        getNavManager().showDialogFragmentPopup(dialogFragment);
        setDialogConfirmResult(DeckDialog.Postpurchase);
    }

    public void showNewDeckPromoDialog() {
        // Skipped when there is no promo or when the user already closed the promo in this
        // fragment; an empty promo list leaves allOwned true and so also returns.
        if (deckCollectionHelper.hasPromo() && promoDialogActive) {
            List<DeckCollectionItem> deckList = getNavManager().getDeckCollectionHelper().getPromoDeckList();
            ArrayList<Integer> deckIdList = new ArrayList<Integer>();
            boolean allOwned = true;
            for (DeckCollectionItem item : deckList) {
                deckIdList.add(item.getDeckId());
                if (!item.isOwned()) {
                    allOwned = false;
                }
            }
            if (allOwned) {
                return;
            }
            // Marked as shown only once it is known that at least one promo deck is unowned, so an
            // all-owned promo can still appear later if ownership changes.
            promoDialogShown = true;
            DeckDialogFragment dialogFragment = DeckDialogFragment.get(0, null, null, null, 0,
                    getString(R.string.deck_promo_buy), null, 0, 0, 0, 0,
                    deckIdList, DeckDialogFragment.IMG_TYPE_ENUM.newDeckPromo.ordinal(), false,
                    ConfirmDialogEvent.Action.show_promo_deck_prepurchase, null, null);
            this.dialogFragment = dialogFragment;
            // The current selection is handed to the dialog, and onConfirmDialogResult reads it
            // back through getCurrentSelectedItemId.
            dialogFragment.setCurrentSelectedItemId(currentSelectedItemId);
            getNavManager().showDialogFragmentPopup(this.dialogFragment);
            setDialogConfirmResult(DeckDialog.DeckPromo);
        }
    }

    /**
     * Unlike showNewDeckPromoDialog, this ignores the promo flags and does not call
     * setDialogConfirmResult, so openedDialog and the attached listeners stay as they were.
     */
    public void showDeckBundlePromoDialog() {
        List<DeckCollectionItem> deckList = getNavManager().getDeckCollectionHelper().getPromoDeckList();
        if (deckList == null) {
            return;
        }
        ArrayList<Integer> deckIdList = new ArrayList<Integer>();
        boolean allOwned = true;
        for (DeckCollectionItem item : deckList) {
            deckIdList.add(item.getDeckId());
            if (!item.isOwned()) {
                allOwned = false;
            }
        }
        if (allOwned) {
            return;
        }
        dialogFragment = DeckDialogFragment.get(0, null, null, null, 0,
                getString(R.string.deck_promo_buy), null, 0, 0, 0, 0,
                deckIdList, DeckDialogFragment.IMG_TYPE_ENUM.newDeckPromoPopup.ordinal(), true,
                ConfirmDialogEvent.Action.show_promo_deck_prepurchase, null, null);
        getNavManager().showDialogFragmentPopup(dialogFragment);
    }

    private void checkNewStatus() {
        // The tab balloons come from the helper's own new-deck checks, separate from the per-item
        // flags used in inflateView.
        deckCollectionTabNewBalloon.setVisibility(deckCollectionHelper.hasNewDeckCollection() ? View.VISIBLE : View.GONE);
        deckStoreTabNewBalloon.setVisibility(deckCollectionHelper.hasNewDeckStore() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    protected void onClose() {
        super.onClose();
        // The selected deck is reported only when the collection has more than one tile; the last
        // bought deck id is reset to 0 on every close.
        if (deckCollectionViews.size() > 1) {
            deckCollectionHelper.sendDeckCollectionActivateResult(deckCollectionHelper.getSelectedDeck());
        }
        deckCollectionHelper.setLastBoughtDeckId(0);
    }

    public void buyItem(final DeckCollectionItem item) {
        if (purchaseFlowStarted) {
            return;
        }
        // The purchase is refused while a purchase is pending, deck data is still being read or
        // deck data has not been updated. checkPendingPurchase is called first, so the pending id
        // used in the message reflects that check.
        if (deckCollectionHelper.getPendingPurchaseDeckId() != 0 || deckCollectionHelper.isReadingDeckData() == true
                || deckCollectionHelper.isDeckDataUpdated() == false) {
            deckCollectionHelper.checkPendingPurchase();
            String errMsg = getString(R.string.deck_pending_purchase_error);
            if (deckCollectionHelper.getPendingPurchaseDeckId() != 0) {
                errMsg += "\nPending Purchase Deck ID:" + deckCollectionHelper.getPendingPurchaseDeckId()
                        + "\nUser Facebook ID:" + deckCollectionHelper.getPendingFbId();
            }
            Notifier.alert(getActivity(), errMsg);
            return;
        }
        // Rotation is locked for the whole purchase flow, because onBuyCompleted expects this
        // fragment instance to still be alive; onBuyCompleted unlocks it.
        setCanRotate(false);
        clickedBuyButton = true;
        purchaseFlowStarted = true;
        deckCollectionHelper.buyItem(item, new MagicHelper.PurchaseCallback() {
            @Override
            public void onComplete(Purchase purchase, boolean success) {
                onBuyCompleted(purchase, item, success);
            }
        });
    }

    protected void onBuyCompleted(Purchase purchase, DeckCollectionItem item, boolean success) {
        // Rotation and the purchase guard are restored before any other branch, so every outcome,
        // including a null item, leaves buying possible again.
        setCanRotate(true);
        purchasedOrClaimedFree = success;
        purchaseFlowStarted = false;
        // The failure alert appears even when item is null; the null check comes afterwards.
        if (!purchasedOrClaimedFree && getActivity() != null) {
            Notifier.alert(getActivity(), getString(R.string.purchase_error));
        }
        if (item == null) {
            return;
        }
        if (purchasedOrClaimedFree) {
            GlobalEventBus.get().post(new BuySuccessfulEvent(null));
            PurchaseHistory ph = PurchaseHistory.getInstance(getNavManager().getApplicationContext());
            // The magic count is read from the helper at completion time and stored with the
            // purchase as the quantity before it.
            int quantityBefore = deckCollectionHelper.getAvailableMagic();
            ph.storePurchase(getNavManager().getApplicationContext(), purchase, item, quantityBefore, false);
            AnalyticsHelper.logEvent("deck_store", AnalyticsHelper.getMagicPurchaseParams(item));
            showPurchaseSuccessDialog(item);
        } else {
            GoogleAnalyticsHandler.trackMagicStore(EventDefinitions.ActionBuy.buy_fail, item.getId());
        }
    }

    @Override
    public String getScreenName() {
        return "Deck Collection";
    }

    @Subscribe
    public void onConfirmDialogResult(ConfirmDialogEvent result) {
        // The nav manager's dialog is cast to DeckDialogFragment. A non-zero selection held by
        // that dialog, for example one picked inside the promo dialog, overrides this fragment's
        // selection.
        DeckDialogFragment deckDialogFragment = (DeckDialogFragment) getNavManager().getDialogFragment();
        dialogFragment = deckDialogFragment;
        if (deckDialogFragment != null && deckDialogFragment.getCurrentSelectedItemId() != 0) {
            currentSelectedItemId = deckDialogFragment.getCurrentSelectedItemId();
        }
        switch (result.getAction()) {
            case buy_deck:
                getNavManager().hideDialogFragment();
                // Without a Facebook connection the purchase does not start; a connect dialog
                // opens instead, and its Facebook listeners reload the decks once the connection
                // exists.
                if (getNavManager().getUser_2().isFacebookConnected()) {
                    buyItem(deckCollectionHelper.getDeckById(currentSelectedItemId));
                } else {
                	dialogFragment = performFacebookConnect();
                    setDialogConfirmResult(DeckDialog.Facebook);
                }
                break;

            case show_promo_deck_prepurchase:

                // The promo list is searched for the selected id. With a match, the promo dialog
                // is replaced by the deal dialog for that deck; with no match, including a
                // selection of 0, an info error is alerted.
                for (int i = 0; i < deckCollectionHelper.getPromoDeckList().size(); i++) {
                    DeckCollectionItem item = deckCollectionHelper.getPromoDeckList().get(i);
                    if (item.getDeckId() == currentSelectedItemId) {
                        getNavManager().hideDialogFragment();
                        showDealDialog(deckCollectionHelper.getDeckById(currentSelectedItemId));
                        return;
                    }
                }
                Notifier.alert(getActivity(), getString(R.string.deck_info_error));
                break;

            default:
                break;
        }
    }

    public void setDialogConfirmResult(DeckDialog dialog) {
        // Falls back to the dialog the nav manager shows. With no dialog at all it returns before
        // recording anything, so openedDialog keeps its previous value.
        if (dialogFragment == null) {
            dialogFragment = (DeckDialogFragment) getNavManager().getDialogFragment();
        }
        if (dialogFragment == null) {
            return;
        }
        // The ordinal is recorded before the listeners are attached, so saved state names this
        // dialog. None and any other value are recorded without a listener.
        openedDialog = dialog.ordinal();
        switch (dialog) {
            case Tutorial:
                // Closing the tutorial turns the tutorial off for good and then offers the promo,
                // which loadItems skipped while the tutorial was pending.
                dialogFragment.setConfirmDialogListener(new ConfirmDialogFragment.ConfirmDialogListener() {
                    public void onClose() {
                        deckCollectionHelper.setTutorialAvailable(false);
                        getNavManager().hideDialogFragment();
                        showNewDeckPromoDialog();
                    }
                });
                break;
            case Prepurchase:
                dialogFragment.setConfirmDialogListener(new ConfirmDialogFragment.ConfirmDialogListener() {
                    public void onClose() {
                        getNavManager().hideDialogFragment();
                        showNewDeckPromoDialog();
                    }
                });
                break;
            case Postpurchase:
                // Both the positive action and close clear the selection, so a later promo starts
                // without a preselected deck.
                dialogFragment.setConfirmDialogListener(new ConfirmDialogFragment.ConfirmDialogListener() {
                    @Override
                    public void onPositiveAction() {
                        getNavManager().hideDialogFragment();
                        currentSelectedItemId = 0;
                        showNewDeckPromoDialog();
                    }

                    public void onClose() {
                        getNavManager().hideDialogFragment();
                        currentSelectedItemId = 0;
                        showNewDeckPromoDialog();
                    }
                });
                break;
            case DeckPromo:
                dialogFragment.setConfirmDialogListener(new ConfirmDialogFragment.ConfirmDialogListener() {
                    public void onClose() {
                        // Clearing promoDialogActive keeps later chained calls from reopening the
                        // promo. loadItems resets the flag only while promoDialogShown is false,
                        // so the promo stays suppressed until a Facebook connect clears
                        // promoDialogShown.
                        promoDialogActive = false;
                        getNavManager().hideDialogFragment();
                    }
                });
                break;
            case Facebook:
                dialogFragment.setConfirmDialogListener(new ConfirmDialogFragment.ConfirmDialogListener() {
                    @Override
                    public void onNegativeAction() {
                        // Both the negative action and close reload the decks after a successful
                        // connect, clearing promoDialogShown first so the promo can be offered
                        // again for the newly connected account.
                        getNavManager().hideDialogFragment();
                        if (getNavManager().getUser_2().isFacebookConnected()) {
                            //check promo and reload deck
                            promoDialogShown = false;
                            loadItems();
                        }
                    }
                    @Override
                    public void onClose() {
                        getNavManager().hideDialogFragment();
                        if (getNavManager().getUser_2().isFacebookConnected()) {
                            //check promo and reload deck
                            promoDialogShown = false;
                            loadItems();
                        }
                    }

                });
                break;
            default:
                break;
        }
    }
}
