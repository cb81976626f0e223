package com.solvavex.solitaire.ui.gameboard;

import android.content.Context;

/**
 * Card images for large tablets (the tablet card pack). The pile backgrounds switch to their
 * tablet images for it (PileBackground); the card art is the same set of drawables.
 */
public class CardImageManagerLarge extends CardImageManager {

    public CardImageManagerLarge(Context context) {
        super(context);
    }
}
