/*
 * Lists the four suits, each with a fixed integer code that selects its color and its display
 * symbol.
 */
package com.solvavex.solitaire.game.enums;

public enum Suit {
    SPADES(0),
    DIAMONDS(1),
    HEARTS(2),
    CLUBS(3);

    public enum Color {
        BLACK,
        RED
    }

    private final int value;

    private Suit(int value) {
        this.value = value;
    }

    public Color getColor() {
        // Codes 1 and 2 are red, 0 and 3 black; the trailing return is reached only by a code
        // outside 0 to 3, which no constant uses.
        switch (value) {
            case 1:
            case 2:
                return Color.RED;
            case 0:
            case 3:
                return Color.BLACK;
        }

        return Color.BLACK;
    }

    public String toString() {
        switch(value) {
            case 0: return "♠";
            case 1: return "♦";
            case 2: return "♥";
            case 3: return "♣";
        }

        return "unset";
    }
}
