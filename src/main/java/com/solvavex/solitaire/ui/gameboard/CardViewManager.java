package com.solvavex.solitaire.ui.gameboard;

import android.view.View;

import com.solvavex.solitaire.game.cards.Card;
import com.solvavex.solitaire.ui.views.CardPileLayout;
import com.solvavex.solitaire.ui.views.PlayingCardView;

/**
 * What the pile views and the animator need from the board screen: card views, card images,
 * touch control and the floating pile layouts used for drags and animations.
 */
public interface CardViewManager {

    PlayingCardView buildViewForCard(Card card);

    CardImageManager getCardImageManager();

    void setDisableTouchEvents(boolean disable);

    void setTouchInterceptListener(View.OnTouchListener listener);

    /**
     * A pile layout placed over the given view in the animation overlay, or null when there is no
     * view to place it over.
     */
    CardPileLayout createPileLayout(View draggedView);
}
