package com.solvavex.solitaire.ui.gameboard;

import com.solvavex.solitaire.R;

//pile background images
public enum PileBackground {
    /**
     * The second argument is the tablet image; here each pile passes the same image for both.
     */
    KING(R.drawable.bg_card_playfield, R.drawable.bg_card_playfield),
    ACE_OPPONENTS(R.drawable.bg_opponent_foundation, R.drawable.bg_opponent_foundation),
    ACE_PLAYERS(R.drawable.bg_player_foundation, R.drawable.bg_player_foundation),
    DECK_REFRESH(R.drawable.bg_table_deck_right, R.drawable.bg_table_deck_right),
    DECK_PILE(R.drawable.bg_table_deck_left, R.drawable.bg_table_deck_left);

    int resId;
    int tabletResId;

    PileBackground(int id, int tabletResId) {
        this.resId = id;
        this.tabletResId = tabletResId;
    }

    /**
     * @return image resource id of this pile for the given manager
     */
    public int getResId(CardImageManager manager) {
        //large card manager uses the tablet image
        if (manager instanceof CardImageManagerLarge) {
            // Also taken for subclasses of CardImageManagerLarge. A null manager falls through to
            // resId, since instanceof is false for null.
            return tabletResId;
        }

        //default return image
        return resId;
    }


}
