package com.solvavex.solitaire.game.enums;

/**
 * Card ranks, ace low. intValue runs from 1 (ace) to 13 (king).
 */
public enum CardValue {
    ACE(1, "A"),
    TWO(2, "2"),
    THREE(3, "3"),
    FOUR(4, "4"),
    FIVE(5, "5"),
    SIX(6, "6"),
    SEVEN(7, "7"),
    EIGHT(8, "8"),
    NINE(9, "9"),
    TEN(10, "10"),
    JACK(11, "J"),
    QUEEN(12, "Q"),
    KING(13, "K");

    public final int intValue;
    private final String label;

    CardValue(int intValue, String label) {
        this.intValue = intValue;
        this.label = label;
    }

    /**
     * True when this rank comes right after the other one, e.g. a 5 is next to a 4.
     */
    public boolean isNext(CardValue other) {
        return other != null && intValue == other.intValue + 1;
    }

    @Override
    public String toString() {
        return label;
    }
}
