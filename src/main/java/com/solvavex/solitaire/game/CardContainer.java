package com.solvavex.solitaire.game;

import com.solvavex.solitaire.game.cards.Card;
import com.solvavex.solitaire.game.cards.CardSet;
import com.solvavex.solitaire.game.events.CardAddedEvent;
import com.solvavex.solitaire.game.events.CardRemovedEvent;
import com.solvavex.solitaire.game.events.ContainerEmptyEvent;
import com.solvavex.solitaire.game.events.InvalidateEvent;
import com.solvavex.solitaire.ui.views.CardPileLayout;
import com.squareup.otto.Bus;

/**
 * A place on the board that holds cards. Each subclass keeps its own cards; this base gives them
 * the lock, their own event bus, the broadcasts the pile view listens to and the link to that view.
 */
public abstract class CardContainer {

    /**
     * Returned by onActionPerformed when the container changed nothing itself.
     */
    public static final int RESULT_NONE = 0;

    protected boolean locked = false;

    private final Bus eventBus;
    private CardPileLayout view;

    protected CardContainer() {
        this(true);
    }

    /**
     * A container without a bus broadcasts nothing.
     */
    protected CardContainer(boolean hasEventBus) {
        eventBus = hasEventBus ? new Bus() : null;
    }

    public abstract Card peekTopCard();

    public abstract CardSet getAllCards();

    public abstract boolean canAddCards(CardSet cards);

    public abstract void addCards(CardSet cards);

    public abstract void addCards(CardSet cards, boolean skipValidation);

    public abstract Card takeTopCard();

    public abstract CardSet takeCards(CardSet cards);

    public CardSet takeCards(Card card) {
        return takeCards(CardSet.withCard(card));
    }

    /**
     * Called on both containers once an action has moved the cards. The code returned is handed
     * back to onUndoAction when the action is undone.
     */
    public int onActionPerformed() {
        return RESULT_NONE;
    }

    public void onUndoAction(int result) {
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public Bus getEventBus() {
        return eventBus;
    }

    protected void broadcastCardAdded(Card card) {
        post(new CardAddedEvent(this, card));
    }

    protected void broadcastCardRemoved(Card card) {
        post(new CardRemovedEvent(this, card));
    }

    protected void broadcastContainerEmpty() {
        post(new ContainerEmptyEvent(this));
    }

    /**
     * Tells the view to lay out all cards again, after their order changed without adds or removes.
     */
    public void invalidateContainer() {
        post(new InvalidateEvent(this));
    }

    private void post(Object event) {
        if (eventBus != null) {
            eventBus.post(event);
        }
    }

    public CardPileLayout getView() {
        return view;
    }

    public void setView(CardPileLayout view) {
        this.view = view;
    }

    /**
     * True while the container has a view that is attached to a window.
     */
    public boolean isAttached() {
        return view != null && view.getWindowToken() != null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + getAllCards();
    }
}
