/*
 * Models one suit's foundation stack, whose suit follows from its index (0 hearts, 1 spades, 2
 * diamonds, 3 clubs). It is built one card at a time: an ace first, then each card whose value the
 * top card's isNext accepts. It stays locked, because the constructor sets locked and setLocked
 * ignores every call. An invalid add throws GameException unless validation is skipped, and
 * saveState fills another foundation with cloned cards for board snapshots.
 */
package com.solvavex.solitaire.game.board;

import com.solvavex.android.util.GameException;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.game.CardContainer;
import com.solvavex.solitaire.game.Game;
import com.solvavex.solitaire.game.cards.Card;
import com.solvavex.solitaire.game.cards.CardSet;
import com.solvavex.solitaire.game.enums.CardValue;
import com.solvavex.solitaire.game.enums.Suit;

public class Foundation extends CardContainer {

    private int foundationIndex;
    private Suit suit;
    private CardSet cardSet;

    public Foundation(int foundationIndex){
        this.foundationIndex = foundationIndex;
        cardSet = new CardSet();
        // Indexes outside 0 to 3 leave suit null.
        switch (foundationIndex){
            case 0:
                suit = Suit.HEARTS;
                break;
            case 1:
                suit = Suit.SPADES;
                break;
            case 2:
                suit = Suit.DIAMONDS;
                break;
            case 3:
                suit = Suit.CLUBS;
                break;
        }
        // Sets the inherited lock once; the empty setLocked override below keeps it set.
        locked = true;
    }

    /**
     * Replaces the copy's cards with clones and points them at the copy; the copy's suit and index
     * come from its own constructor, so it must be built with the same index.
     */
    public void saveState(Foundation copy){
        copy.cardSet = CardSet.withClonedCards(cardSet);
        for (Card card:copy.cardSet){
            card.setCardContainer(copy);
        }
    }

    public int getFoundationIndex(){
        return foundationIndex;
    }

    public Suit getSuit(){
        return suit;
    }

    public boolean isEmpty(){
        return cardSet.isEmpty();
    }

    @Override
    public Card peekTopCard() {
        // Returns cardSet.getLast() with no empty check, unlike CardPile which returns null
        // itself.
        return cardSet.getLast();
    }

    @Override
    public CardSet getAllCards(){
        return cardSet;
    }

    @Override
    public boolean canAddCards(CardSet cards){
        // Only single cards move to a foundation; a run of several is refused.
        if (!cards.hasSingleCard()){
            return false;
        }
        Card card = cards.single();
        if (card == null){
            AnalyticsHelper.logCrashlyticsException(new GameException("Cardset contains null reference"));
            return false;
        }
        if (card.getSuit() != suit){
            return false;
        }
        if (cardSet.isEmpty()){
            return card.getValue() == CardValue.ACE;
        } else {
            Card topCard = cardSet.getLast();
            return card.getValue().isNext(topCard.getValue());
        }
    }

    @Override
    public void addCards(CardSet cards){
        addCards(cards, false);
    }

    @Override
    public void addCards(CardSet cards, boolean skipValidation){
        if (!skipValidation && !canAddCards(cards)){
            Object[] params = {
                    "Invalid cards " + Game.shuffleValue,
                    cards,
                    "added to foundation",
                    this.toString()};
            // An invalid move throws here, unlike CardPile, and the message carries
            // Game.shuffleValue.
            throw new GameException(params);
        }
        Card card =cards.single();
        card.setCardContainer(this);
        cardSet.add(card);
        broadcastCardAdded(card);
    }

    @Override
    public Card takeTopCard() {
        Card card = cardSet.removeLast();
        broadcastCardRemoved(card);
        return card;
    }

    @Override
    public CardSet takeCards(CardSet cards){
        // Succeeds only when the requested first card equals the current top; otherwise it returns
        // null, where CardPile returns an empty set.
        if (!cards.getFirst().equals(peekTopCard())){
            return null;
        }
        return CardSet.withCard(takeTopCard());
    }

    /**
     * True when a king is on top; checkWin needs this for all four foundations.
     */
    public boolean isComplete(){
        return !cardSet.isEmpty() && cardSet.getLast().getValue() == CardValue.KING;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder("Foundation ");
        sb.append(suit);
        sb.append(foundationIndex);
        sb.append(": ");
        for (Card card:cardSet){
            sb.append(card.toString());
            sb.append(" ");
        }
        return sb.toString();
    }

    @Override
    public void setLocked(boolean locked) {
        //foundations are always locked
    }

}
