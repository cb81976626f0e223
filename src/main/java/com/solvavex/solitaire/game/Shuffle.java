package com.solvavex.solitaire.game;

/**
 * The id of a deal (it seeds Deck.shuffle) and whether it comes from the 4k table.
 */
public class Shuffle {
    private final boolean is4K;
    private final int value;

    public Shuffle(boolean is4K, int value) {
        this.is4K = is4K;
        this.value = value;
    }

    public int getShuffle() {
        return value;
    }

    public boolean is4K() {
        return is4K;
    }

    @Override
    public String toString() {
        return value + (is4K ? " 4k" : "");
    }
}
