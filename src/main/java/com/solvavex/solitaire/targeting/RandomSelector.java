/*
 * Draws a fresh random number on each select call, so repeated calls can disagree; every draw is
 * logged with its result and chance.
 */
package com.solvavex.solitaire.targeting;

import net.zenvevik.android.utils.Logger;

/**
 * Selects with the given chance, from 0 (never) to 1 (always).
 */
public class RandomSelector implements ISelection {
    float chance;

    public RandomSelector(float chance) {
        this.chance = chance;
    }

    @Override
    public boolean select() {
        boolean selected = Math.random() < chance;
        Logger.d("random selection " + selected + " chance " + chance);
        return selected;
    }
}
