/*
 * Extends LinkedList of Card with factory helpers, lock helpers and null-returning first and last
 * accessors. withClonedCards builds independent copies, while withCards and withCard share the
 * given references. Each add method can check for repeated references after adding, but only when
 * DEBUG is true.
 */
package com.solvavex.solitaire.game.cards;

import com.solvavex.android.util.GameException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CardSet extends LinkedList<Card> {
    @SafeVarargs
    public static CardSet withClonedCards(List<Card>... list) {
        CardSet cardSet = new CardSet();
        for(List<Card> l : list) {
            for(Card c : l) {
                Card clone = new Card(c.getSuit(), c.getValue());
                clone.setLocked(c.isLocked());
                clone.setVisible(c.isVisible());
                cardSet.add(clone);
            }
        }

        return cardSet;
    }

    @SafeVarargs
    public static CardSet withCards(List<Card>... list) {
        CardSet cardSet = new CardSet();
        for(List<Card> l : list) {
            cardSet.addAll(l);
        }

        return cardSet;
    }

    public static CardSet withCard(Card card) {
        CardSet cardSet = new CardSet();
        cardSet.add(card);

        return cardSet;
    }

    public CardSet() {
        super();
    }

    @SuppressWarnings("unused")
    public CardSet(Collection<? extends Card> cards) {
        super(cards);
    }

    /**
     * Throws GameException carrying the size unless the set holds exactly one card, e.g. for size
     * 0 or 2.
     */
    public Card single() {
        if(!hasSingleCard()) {
            throw new GameException(new Object[]{"Invalid count in set ", size()});
        }

        return getFirst();
    }

    public boolean hasSingleCard() {
        return size() == 1;
    }

    public boolean hasLockedCards() {
        for(Card c : this) {
            if(c.isLocked()) return true;
        }

        return false;
    }

    public void setCardsLocked(boolean isLocked) {
        for(Card c : this) {
            c.setLocked(isLocked);
        }
    }

    /**
     * Both accessors return null on an empty set instead of throwing NoSuchElementException as
     * LinkedList does.
     */
    public Card getLast() {
        return isEmpty() ? null : super.getLast();
    }

    public Card getFirst() {
        return isEmpty() ? null : super.getFirst();
    }

    public void reverse() {
        Collections.reverse(this);
    }

    /**
     * Package-private switch. While false, the duplicate checks in the add methods are skipped;
     * when true, every add pays an extra pass over the whole set.
     */
    boolean DEBUG = false;

    /**
     * Card keeps Object's hashCode, so the HashSet separates cards mainly by identity. Adding the
     * same object twice makes the set smaller than the list and returns true.
     */
    public boolean hasDuplicateRefs() {
        Set<Card> s = new HashSet<>();
        s.addAll(this);

        return s.size() != this.size();
    }

    @Override
    public boolean add(Card card) {
        boolean ret = super.add(card);
        // The element is already in the list when the exception is thrown.
        if(DEBUG && hasDuplicateRefs()) {
            throw new GameException(new Object[]{"Duplicate cards in cardSet " + this});
        }
        return ret;
    }

    @Override
    public void add(int index, Card element) {
        super.add(index, element);
        if(DEBUG && hasDuplicateRefs()) {
            throw new GameException(new Object[]{"Duplicate cards in cardSet " + this});
        }
    }

    @Override
    public boolean addAll(Collection<? extends Card> collection) {
        boolean ret = super.addAll(collection);
        if(DEBUG && hasDuplicateRefs()) {
            throw new GameException(new Object[]{"Duplicate cards in cardSet " + this});
        }
        return ret;
    }

    @Override
    public boolean addAll(int index, Collection<? extends Card> collection) {
        boolean ret = super.addAll(index, collection);
        if(DEBUG && hasDuplicateRefs()) {
            throw new GameException(new Object[]{"Duplicate cards in cardSet " + this});
        }

        return ret;
    }

    @Override
    public void addFirst(Card card) {
        super.addFirst(card);
        if(DEBUG && hasDuplicateRefs()) {
            throw new GameException(new Object[]{"Duplicate cards in cardSet " + this});
        }
    }

    @Override
    public void addLast(Card card) {
        super.addLast(card);
        if(DEBUG && hasDuplicateRefs()) {
            throw new GameException(new Object[]{"Duplicate cards in cardSet " + this});
        }
    }

    @Override
    public int indexOf(Object object) {
        if(object instanceof Card) {
            Card card = (Card) object;
            for (int i = 0; i < size(); i++) {
                if (get(i).equals(card))
                    return i;
            }
        }

        return -1;
    }
}
