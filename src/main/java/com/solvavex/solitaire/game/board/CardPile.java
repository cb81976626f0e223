/*
 * Models a tableau column in solitaire: face-down cards lie under a run of face-up cards, and the
 * last face-up card is the playable top. Every card that arrives gets this pile as its container
 * and is broadcast. canAddCards accepts a king on an empty pile, or else a run whose first card's
 * value the top card's isNext accepts and whose colour differs. onActionPerformed flips the last
 * face-down card when no face-up card remains, and returns a code that onUndoAction later uses to
 * hide that card again.
 */
package com.solvavex.solitaire.game.board;

import com.solvavex.android.util.GameException;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.game.CardContainer;
import com.solvavex.solitaire.game.cards.Card;
import com.solvavex.solitaire.game.cards.CardSet;
import com.solvavex.solitaire.game.enums.CardValue;

import java.util.Arrays;

public class CardPile extends CardContainer {

    /**
     * Result code that onActionPerformed returns after a flip; onUndoAction matches it to know the
     * flip must be reversed.
     */
    private static final int RESULT_CARD_TURNED = 1;

    private int pileIndex;
    private CardSet faceDownCards;
    private CardSet faceUpCards;

    /**
     * Both sets are adopted as given and each card is pointed at this pile, but nothing is
     * broadcast and card visibility is left as it is.
     */
    public CardPile(int pileIndex, CardSet faceDownCards, CardSet faceUpCards){
        this.pileIndex = pileIndex;

        this.faceDownCards = faceDownCards;
        for (Card card:faceDownCards){
            card.setCardContainer(this);
        }

        this.faceUpCards = faceUpCards;
        for (Card card:faceUpCards){
            card.setCardContainer(this);
        }
    }

    public CardPile(int pileIndex){
        this.pileIndex = pileIndex;
        faceDownCards = new CardSet();
        faceUpCards = new CardSet();
    }

    public int getPileIndex(){
        return pileIndex;
    }

    public CardSet getFaceDownCards(){
        return faceDownCards;
    }

    public CardSet getFaceUpCards(){
        return faceUpCards;
    }

    /**
     * Each card is given this container and broadcast before the whole batch is appended to the
     * end of the face-down set; visibility is not changed.
     */
    public void addFaceDown(Card ... cards){
        for (Card card:cards){
            card.setCardContainer(this);
            broadcastCardAdded(card);
        }
        faceDownCards.addAll(Arrays.asList(cards));
    }

    public boolean isEmpty(){
        return faceDownCards.isEmpty() && faceUpCards.isEmpty();
    }

    /**
     * Appends all face-down cards after the current face-up ones, keeping their order; it neither
     * broadcasts nor changes visibility.
     */
    public void turnAll(){
        faceUpCards.addAll(faceDownCards);
        faceDownCards.clear();
    }

    /**
     * Flips only when the face-up run is empty; the last face-down card becomes visible and the
     * first face-up card. Dealing three cards face down and calling this leaves two hidden and the
     * third showing. Returns whether a flip happened.
     */
    public boolean turnTop(){
        if (faceUpCards.isEmpty() && !faceDownCards.isEmpty()){
            Card card = faceDownCards.removeLast();
            card.setVisible(true);
            faceUpCards.addFirst(card);
            return true;
        }
        return false;
    }

    @Override
    public CardSet getAllCards() {
        return CardSet.withCards(faceDownCards, faceUpCards);
    }

    @Override
    public Card peekTopCard() {
        // Returns null when nothing is face up, even if face-down cards remain.
        if (faceUpCards.isEmpty()){
            return null;
        }
        return faceUpCards.getLast();
    }

    @Override
    public boolean canAddCards(CardSet cards){
        // The set's first card is the bottom of the moved run and must fit onto this pile's top
        // card.
        Card topCard = cards.getFirst();
        if (topCard == null){
            return false;
        }
        if (isEmpty()){
            return topCard.getValue() == CardValue.KING;
        } else {
            // The null check covers a pile that still has face-down cards but no face-up run.
            Card pileTopCard = faceUpCards.getLast();
            return pileTopCard != null &&
                    pileTopCard.getValue().isNext(topCard.getValue()) &&
                    topCard.getSuit().getColor() != pileTopCard.getSuit().getColor();
        }
    }

    @Override
    public void addCards(CardSet cards){
        addCards(cards, false);
    }

    @Override
    public void addCards(CardSet cards, boolean skipValidation){
        // Unlike Foundation, a failed check is only logged to Crashlytics and the cards are still
        // added below.
        if (!skipValidation && !canAddCards(cards)){
            Object[] params = {
                    "Invalid cards",
                    cards,
                    "added to pile",
                    this.toString()};
            AnalyticsHelper.logCrashlyticsException(new GameException(params));
        }
        for (Card card:cards){
            card.setCardContainer(this);
            broadcastCardAdded(card);
        }
        faceUpCards.addAll(cards);
    }

    @Override
    public Card takeTopCard(){
        Card card = faceUpCards.removeLast();
        broadcastCardRemoved(card);
        return card;
    }

    @Override
    public CardSet takeCards(CardSet cards){
        // The first requested card is looked up in the face-up run, and it and every card above it
        // are taken, whatever else the passed set holds. With face-up 9, 8, 7 and a request
        // starting at 8, the result is 8, 7. An unknown card yields an empty set.
        int index = faceUpCards.indexOf(cards.getFirst());
        if (index == -1){
            return new CardSet();
        }
        CardSet result = new CardSet();
        for (int i = index; i < faceUpCards.size(); i++){
            Card card = faceUpCards.get(i);
            result.add(card);
            broadcastCardRemoved(card);
        }
        // Removal happens after the loop so the indexes used while iterating stay valid.
        faceUpCards.removeAll(result);
        return result;
    }

    @Override
    public int onActionPerformed(){
        if (turnTop()){
            return RESULT_CARD_TURNED;
        }
        return super.onActionPerformed();
    }

    @Override
    public void onUndoAction(int result) {
        if (result == RESULT_CARD_TURNED){
            try {
                // turnTop put the flipped card first in the face-up run, so it is taken from
                // there, hidden and put back at the end of the face-down set; any exception is
                // logged instead of thrown.
                Card card = faceUpCards.removeFirst();
                card.setVisible(false);
                faceDownCards.addLast(card);
            } catch (Exception e){
                AnalyticsHelper.logCrashlyticsException(e);
            }
        }
    }

    @Override
    public String toString(){
        // Face-down cards are prefixed "d:" and face-up cards "u:", listed bottom to top.
        StringBuilder sb = new StringBuilder();
        for (Card card:faceDownCards){
            sb.append("d:");
            sb.append(card.toString());
            sb.append(" ");
        }
        for (Card card:faceUpCards){
            sb.append("u:");
            sb.append(card.toString());
            sb.append(" ");
        }
        return sb.toString();
    }
}
