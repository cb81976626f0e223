package com.solvavex.solitaire.game;

import com.solvavex.solitaire.game.board.CardPile;
import com.solvavex.solitaire.game.cards.CardSet;

/**
 * One suggestion for the player. Only a MOVE hint names cards and the pile they fit on. glow
 * tells the hint button to light up.
 */
public class Hint {

    public enum HintType {
        MAGNET,
        MOVE,
        DECK,
        MAGIC,
        NEW_GAME
    }

    private final HintType hintType;
    private final CardSet cardSet;
    private final CardPile targetContainer;
    private final boolean glow;

    public Hint(HintType hintType, CardSet cardSet, CardPile targetContainer, boolean glow) {
        this.hintType = hintType;
        this.cardSet = cardSet;
        this.targetContainer = targetContainer;
        this.glow = glow;
    }

    public HintType getHintType() {
        return hintType;
    }

    public CardSet getCardSet() {
        return cardSet;
    }

    public CardPile getTargetContainer() {
        return targetContainer;
    }

    public boolean isGlow() {
        return glow;
    }
}
