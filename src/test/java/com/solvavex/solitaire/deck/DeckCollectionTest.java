/*
 * Drives the deck collection screen through the full app against the test server: decks are read,
 * shown in collection and store grids, selected, activated and offered for purchase.
 * startWithDecks waits for the store and the helper's store items. openDecks then opens the screen
 * from the main menu and clears its first-visit dialog. The tests read the server's recorded
 * requests and its shared player record to see what the app sent.
 */
package com.solvavex.solitaire.deck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.game.events.ConfirmDialogEvent;
import com.solvavex.solitaire.magic.StoreSupport;
import com.solvavex.solitaire.models.DeckCollectionItem;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.ui.modals.DeckCollectionFragment;
import com.solvavex.solitaire.ui.modals.DeckDialogFragment;
import com.solvavex.solitaire.ui.modals.FacebookConnectFragment;
import com.solvavex.solitaire.magic.googleiabutils.BillingClientLifeCycle;
import com.solvavex.stubs.server.GameStore;
import com.solvavex.stubs.server.Request;
import com.solvavex.solitaire.models.User;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeckCollectionTest extends AppTestBase {
    /** The Facebook stand-in's player (stubs/data/facebook-account.json). */
    private static final String FACEBOOK_ID = "100000000000001";

    @Before
    public void setUp() throws Exception {
        StoreSupport.reset();
    }

    private MainActivity startWithDecks() throws Exception {
        MainActivity activity = startApp();
        // Both the store and the deck store items must be ready within 10000 ms of settling, or
        // the test fails here.
        assertTrue(settleUntil(() -> StoreSupport.storeReady(activity)
                && activity.getDeckCollectionHelper().getStoreItemsHelper().isStoreItemsReady(), 10000));
        return activity;
    }

    /** Opens the deck screen from the menu's button, which reads the decks from the server again. */
    private DeckCollectionFragment openDecks(MainActivity activity) throws Exception {
        DeckCollectionHelper helper = activity.getDeckCollectionHelper();
        activity.findViewById(R.id.btnMainMenuDeck).performClick();
        // The click starts a fresh read, and the screen is only taken once the data is marked
        // updated and no read is running, so its grids match the server's current record.
        assertTrue(settleUntil(() -> helper.isDeckDataUpdated() && !helper.isReadingDeckData(), 5000));
        settle(300);
        // The first visit explains the screen in a dialog.
        if (dialog(activity) != null) {
            click(dialog(activity), R.id.btnClose);
            settle(300);
        }
        // Whatever modal shows once the dialog is gone is cast to the deck screen, so any other
        // modal makes this throw.
        return (DeckCollectionFragment) modal(activity);
    }

    private static List<String> names(List<DeckCollectionItem> decks) {
        List<String> names = new ArrayList<>();
        for (DeckCollectionItem deck : decks) {
            names.add(deck.getName());
        }
        return names;
    }

    private static View deckView(DeckCollectionFragment decks, int grid, int index) {
        return ((ViewGroup) decks.getView().findViewById(grid)).getChildAt(index);
    }

    /**
     * Keeps the POSTs to the deck endpoint whose data form field holds the action as a quoted
     * string, for example "activate". Counts taken before and after an action show whether the app
     * sent one.
     */
    private static List<Request> deckPosts(String action) {
        List<Request> posts = new ArrayList<>();
        for (Request r : server.getRequests("/api/v2/MobileDeck")) {
            if (r.isPost() && r.form("data").contains("\"" + action + "\"")) {
                posts.add(r);
            }
        }
        return posts;
    }

    @Test
    public void theServersDecksShowAndTheOneSelectedBecomesActiveWithItsBack() throws Exception {
        // A Facebook player whose server record owns two decks.
        new User(context()).setFacebookId(FACEBOOK_ID);
        GameStore.Player player = server.getStore().player(FACEBOOK_ID);
        // The player record is changed under the store's lock, as is the later read of activeDeck,
        // since the server reaches the same store while serving the app.
        synchronized (server.getStore()) {
            player.ownedDecks.clear();
            player.ownedDecks.add(199);
            player.ownedDecks.add(201);
            player.activeDeck = 199;
        }
        MainActivity activity = startWithDecks();
        DeckCollectionHelper helper = activity.getDeckCollectionHelper();
        DeckCollectionFragment decks = openDecks(activity);
        // Owned decks 199 and 201 show as Solitaire Arena and Ruby, and the one unowned deck,
        // Emerald, is in the store. Each grid holds one view per list entry.
        assertEquals("[Solitaire Arena, Ruby]", names(helper.getDeckCollectionList()).toString());
        assertEquals("[Emerald]", names(helper.getDeckStoreList()).toString());
        assertEquals(2, ((ViewGroup) decks.getView().findViewById(R.id.deckCollection)).getChildCount());
        assertEquals(1, ((ViewGroup) decks.getView().findViewById(R.id.deckStore)).getChildCount());

        // Tapping the second collection deck (201) moves the highlight to it and writes 201 under
        // selected_deck in deck_prefs at once, before anything is posted.
        deckView(decks, R.id.deckCollection, 1).findViewById(R.id.imgDeck).performClick();
        assertTrue(deckView(decks, R.id.deckCollection, 1).findViewById(R.id.selectHilight).isShown());
        assertFalse(deckView(decks, R.id.deckCollection, 0).findViewById(R.id.selectHilight).isShown());
        assertEquals(201, context().getSharedPreferences("deck_prefs", 0).getInt("selected_deck", 0));
        screenshot(activity, "target/screens/decks-selected.png");

        // The activation is posted only when the screen closes, so the count from before the close
        // is compared with later counts.
        int activations = deckPosts("activate").size();
        click(decks, R.id.btnClose);
        assertTrue(settleUntil(() -> deckPosts("activate").size() > activations, 3000));
        settle(300);
        synchronized (server.getStore()) {
            assertEquals(Integer.valueOf(201), player.activeDeck);
        }
        // The game draws card backs from the selected deck's image, fetched here.
        assertTrue(settleUntil(() -> helper.getSelectedDeck().getCardImage() != null, 3000));
        // The selected deck stays 201, and its back image was fetched from the deck_201 path.
        assertEquals(201, helper.getSelectedDeck().getDeckId());
        assertTrue(server.getRequests("/mobile/images/deck_201.jpg").size() > 0);
    }

    @Test
    public void buyingADeckAsksForFacebookFirstThenGoesTheUnpaidWay() throws Exception {
        MainActivity activity = startWithDecks();
        DeckCollectionHelper helper = activity.getDeckCollectionHelper();
        DeckCollectionFragment decks = openDecks(activity);
        // The store tab here lists Ruby and Emerald, so index 1 below is Emerald.
        click(decks, R.id.deckStoreBtnInactive);
        assertEquals("[Ruby, Emerald]", names(helper.getDeckStoreList()).toString());
        screenshot(activity, "target/screens/decks-store.png");

        // Emerald: its deal dialog, then the buy.
        deckView(decks, R.id.deckStore, 1).findViewById(R.id.btnBuy).performClick();
        settle(300);
        assertTrue(texts(dialog(activity).getView()).contains("Emerald"));
        // For a player not yet connected, confirming the deal opens the connect dialog instead of
        // buying. The test waits for the connection before closing that dialog.
        click(dialog(activity), R.id.btnConfirm);
        settle(300);
        assertTrue(dialog(activity) instanceof FacebookConnectFragment);
        assertTrue(settleUntil(() -> activity.getUser_2().isFacebookConnected(), 3000));
        click(dialog(activity), R.id.btnClose);
        // Connecting brings a new read of the decks, so the store grid must be back to two views
        // before the second buy taps the same position.
        assertTrue(settleUntil(() -> !helper.isReadingDeckData() && decks.getView() != null
                && ((ViewGroup) decks.getView().findViewById(R.id.deckStore)).getChildCount() == 2, 5000));

        int before = activity.getMagicHelper().getAvailableMagic();
        int purchases = deckPosts("purchase").size();
        deckView(decks, R.id.deckStore, 1).findViewById(R.id.btnBuy).performClick();
        settle(300);
        click(dialog(activity), R.id.btnConfirm);
        settle(300);
        // The second confirm makes Emerald, deck 202, the billing client's purchase item.
        assertEquals(202, ((DeckCollectionItem) BillingClientLifeCycle.getInstance(null, null).purchaseItem).getDeckId());
        // Pausing and resuming with no completed purchase must change nothing: no purchase post,
        // no magic spent, the same store list and no pending purchase deck id.
        controller.pause().resume();
        settle(500);
        assertEquals(purchases, deckPosts("purchase").size());
        assertEquals(before, activity.getMagicHelper().getAvailableMagic());
        assertEquals("[Ruby, Emerald]", names(helper.getDeckStoreList()).toString());
        assertEquals(0, helper.getPendingPurchaseDeckId());
    }

    @Test
    public void aPromoDialogGivenADeckOutsideThePromoFramesOnlyThePromoDecksAndKeepsTheSelection() throws Exception {
        MainActivity activity = startWithDecks();
        DeckCollectionHelper helper = activity.getDeckCollectionHelper();
        // Reads the deck data again and waits until 301 counts as a promo deck, so the dialog can
        // tell promo decks from the others.
        helper.readDeckCollectionData(true);
        assertTrue(settleUntil(() -> helper.isPromoDeck(helper.getDeckById(301)), 5000));
        // Ruby (201) is a store deck; the event's promo deck is Amethyst (301), chosen before.
        ArrayList<Integer> ids = new ArrayList<>(Arrays.asList(201, 301));
        // Of the ids given, 201 is not a promo deck. With 301 selected beforehand, the grid must
        // hold just one entry with its selection frame activated.
        DeckDialogFragment promo = DeckDialogFragment.get(0, null, null, null, 0, "Buy", null, 0, 0, 0, 0,
                ids, DeckDialogFragment.IMG_TYPE_ENUM.newDeckPromo.ordinal(), false,
                ConfirmDialogEvent.Action.show_promo_deck_prepurchase, null, null);
        promo.setCurrentSelectedItemId(301);
        activity.showDialogFragmentPopup(promo);
        settle(300);

        ViewGroup grid = promo.getView().findViewById(R.id.promoDeckList);
        assertEquals(1, grid.getChildCount());
        assertTrue(grid.getChildAt(0).findViewById(R.id.promoSelectFrameLeft).isActivated());
    }
}
