package com.solvavex.solitaire.game;

/**
 * Points of one action, or the running total of a board: points for cards sent to a foundation,
 * the bonus for being first with a card, and the bonus for finishing all four foundations.
 */
public class ActionScore {
    public int basePoints;
    public int bonusPoints;
    public int winBonus;

    public int getTotal() {
        return basePoints + bonusPoints + winBonus;
    }

    @Override
    public String toString() {
        return getTotal() + " (" + basePoints + " + " + bonusPoints + " + " + winBonus + ")";
    }
}
