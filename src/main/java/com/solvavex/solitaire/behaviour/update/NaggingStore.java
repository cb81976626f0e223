/*
 * Store-driven variant: the stage is always Stage1, and whether to prompt rests on the end-game
 * restriction and the Play Store helper's own check.
 */
package com.solvavex.solitaire.behaviour.update;

import com.solvavex.solitaire.helpers.GooglePlayStoreHelper;
import com.solvavex.solitaire.ui.MainActivity;

public class NaggingStore extends Nagging {
    protected NaggingStore(MainActivity mainActivity) {
        super(mainActivity);
    }

    @Override
    public UpdateStage getNaggingStage(boolean endGame) {
        return UpdateStage.Stage1;
    }

    @Override
    public boolean canShowNagging(boolean endGame) {
        return !hasRestriction(endGame) && GooglePlayStoreHelper.canShowNagging(getActivity());
    }
}
