/*
 * Holds cards in one CardSet as a container that refuses moves, since canAddCards returns false,
 * yet still takes cards directly through addCards without validation. Each add or take reports
 * every card through the inherited broadcast methods, and onActionPerformed signals an empty
 * container before delegating.
 */
package com.solvavex.solitaire.game;

import com.solvavex.solitaire.game.cards.Card;
import com.solvavex.solitaire.game.cards.CardSet;

public class BasicContainer extends CardContainer {
   private CardSet cardSet = new CardSet();

   public BasicContainer() {
   }

   public BasicContainer(CardSet lastRemoved) {
      addCards(lastRemoved);
   }

   @Override
   public Card peekTopCard() {
      return cardSet.getLast();
   }

   @Override
   public CardSet getAllCards() {
      return cardSet;
   }

   @Override
   public boolean canAddCards(CardSet moveTarget) {
      return false;
   }

   @Override
   public void addCards(CardSet cards) {
      addCards(cards, true);
   }

   @Override
   public void addCards(CardSet cards, boolean skipValidation) {
      // Every card is reassigned to this container and broadcast before the batch is appended to
      // the set.
      for (Card c : cards) {
         c.setCardContainer(this);
         broadcastCardAdded(c);
      }
      cardSet.addAll(cards);
   }

   @Override
   public Card takeTopCard() {
      Card top = cardSet.getLast();
      cardSet.remove(top);
      broadcastCardRemoved(top);
      return top;
   }

   @Override
   public CardSet takeCards(CardSet cards) {
      CardSet takeCards = new CardSet();
      for (Card card : cards) {
         // Looks up the stored instance by equality, so the returned set holds this container's
         // own card objects.
         Card found = cardSet.get(cardSet.indexOf(card));
         broadcastCardRemoved(found);
         takeCards.add(found);
      }
      cardSet.removeAll(takeCards);
      return takeCards;
   }

   public CardSet takeAll() {
      CardSet tmp = new CardSet();
      for (Card card : cardSet) {
         broadcastCardRemoved(card);
         tmp.add(card);
      }
      // Clearing after the loop avoids modifying the set while iterating over it.
      cardSet.clear();
      return tmp;
   }

   private void checkEmpty() {
      if (cardSet.isEmpty())
         broadcastContainerEmpty();
   }

   @Override
   public int onActionPerformed() {
      checkEmpty();
      return super.onActionPerformed();
   }
}
