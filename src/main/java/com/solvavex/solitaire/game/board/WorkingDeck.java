/*
 * Models a draw pile as two BasicContainers, one face-down and one face-up. turnCard moves one
 * card from face-down to face-up, and reset moves the whole face-up pile back once face-down runs
 * out. Both moves are wrapped in PlayerAction objects and handed to the board's performAction or
 * performActionAnimated. The deck listens on both containers' buses: an added card takes the
 * visibility of the container it lands in. When the face-up pile empties and nothing else remains,
 * a DeckEmptyEvent goes to the global bus.
 */
package com.solvavex.solitaire.game.board;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.game.BasicContainer;
import com.solvavex.solitaire.game.PlayerAction;
import com.solvavex.solitaire.game.cards.Card;
import com.solvavex.solitaire.game.cards.CardSet;
import com.solvavex.solitaire.game.events.ActionHistoryChangedEvent;
import com.solvavex.solitaire.game.events.CardAddedEvent;
import com.solvavex.solitaire.game.events.ContainerEmptyEvent;
import com.solvavex.solitaire.game.events.DeckEmptyEvent;
import com.solvavex.solitaire.game.events.DeckResetEvent;
import com.squareup.otto.Subscribe;

import net.zenvevik.android.utils.Logger;

public class WorkingDeck {
    private BasicContainer faceUpContainer;
    private BasicContainer faceDownContainer;
    /**
     * Count of completed resets; rises by one per successful reset and is copied by the cloning
     * constructor.
     */
    private int passes;

    private SolitaireBoard gameBoard;
    /**
     * Cards in flight during reset or turnCard. isEmpty reports false while this is nonzero, so an
     * empty-container event raised halfway through a move does not post DeckEmptyEvent.
     */
    private int transitionCards = 0;


    public WorkingDeck(CardSet cards, SolitaireBoard gameBoard) {
        faceUpContainer = new BasicContainer();
        faceDownContainer = new BasicContainer();

        faceDownContainer.addCards(cards);

        faceDownContainer.getEventBus().register(this);
        faceUpContainer.getEventBus().register(this);

        this.gameBoard = gameBoard;
        passes = 0;
    }

    /**
     * Cards are cloned rather than shared. The copy registers on its own new containers' buses and
     * points at the given parent board.
     */
    public WorkingDeck(WorkingDeck clone, SolitaireBoard parent) {
        faceUpContainer = new BasicContainer(CardSet.withClonedCards(
                clone.getFaceUpContainer().getAllCards()));

        faceDownContainer = new BasicContainer(CardSet.withClonedCards(
                clone.getFaceDownContainer().getAllCards()));

        faceDownContainer.getEventBus().register(this);
        faceUpContainer.getEventBus().register(this);
        gameBoard = parent;

        passes = clone.getPasses();
    }



    public BasicContainer getFaceUpContainer() {
        return faceUpContainer;
    }

    public BasicContainer getFaceDownContainer() {
        return faceDownContainer;
    }

    @Subscribe
    public void onCardAdded(CardAddedEvent evt) {
        // Visibility follows the receiving container: face-down hides the card, face-up shows it,
        // and other senders are ignored.
        if(evt.sender == faceDownContainer) {
            evt.card.setVisible(false);
        } else if(evt.sender == faceUpContainer) {
            evt.card.setVisible(true);
        }
    }

    @Subscribe
    public void onContainerEmpty(ContainerEmptyEvent evt) {
        // Only the face-up pile emptying can signal exhaustion, and only when face-down is empty
        // and no cards are in flight.
        if(evt.sender == faceUpContainer && isEmpty()) {
            GlobalEventBus.get().post(new DeckEmptyEvent(this));
        }
    }

    public int getPasses() {
        return passes;
    }

    /**
     * Returns false with passes unchanged when face-up is empty. Example: with 5 face-up cards,
     * transitionCards becomes 5, all 5 move as one reset action, passes rises by 1, and
     * transitionCards drops back to 0.
     */
    public boolean reset() {
        if(faceUpContainer.getAllCards().isEmpty())
            return false;

        transitionCards = faceUpContainer.getAllCards().size();

        CardSet set = faceUpContainer.takeAll();

        PlayerAction resetAction = PlayerAction.getReset(
                faceDownContainer, faceUpContainer, set);
        resetAction.setOriginContainer(faceUpContainer);
        resetAction.setCards(set);
        resetAction.setTargetContainer(faceDownContainer);
        gameBoard.performAction(resetAction);

        // The list from getAllCards is reversed in place after the move. invalidateContainer
        // follows so the container acts on the new order.
        faceDownContainer.getAllCards().reverse();
        faceDownContainer.invalidateContainer();

        passes++;

        transitionCards = 0;
        // Posted only after transitionCards is back to 0, so a listener calling isEmpty sees the
        // settled state.
        GlobalEventBus.get().post(new DeckResetEvent(this, passes));
        GlobalEventBus.get().post(new ActionHistoryChangedEvent(gameBoard));

        return true;
    }

    /**
     * With face-down empty, this calls reset and returns false even if cards were recycled.
     * Otherwise it returns true, also when takeTopCard yields null.
     */
    public boolean turnCard(boolean animated) {
        if(faceDownContainer.getAllCards().isEmpty()) {
            reset();
            return false;
        }

        transitionCards = 1;
        Card c = faceDownContainer.takeTopCard();
        if(c != null) {
            PlayerAction flipAction = PlayerAction.getFlip(
                    faceDownContainer, faceUpContainer, c);

            if(animated) {
                // Face-up stays locked while the animation runs; the completion callback unlocks
                // it.
                faceUpContainer.setLocked(true);
                Logger.d("Adding action " + flipAction);
                gameBoard.performActionAnimated(flipAction, new Runnable() {
                    @Override
                    public void run() {
                        faceUpContainer.setLocked(false);
                    }
                });
            } else {
                gameBoard.performAction(flipAction);
            }
        }

        // Cleared right after the action is handed over, so in the animated case this runs before
        // the unlock callback.
        transitionCards = 0;

        return true;
    }


    public CardSet getTopVisibleCard() {
        return CardSet.withCard(faceUpContainer.peekTopCard());
    }

    public boolean isEmpty() {
        return faceDownContainer.getAllCards().isEmpty() &&
                faceUpContainer.getAllCards().isEmpty() &&
                transitionCards == 0;
    }
}
