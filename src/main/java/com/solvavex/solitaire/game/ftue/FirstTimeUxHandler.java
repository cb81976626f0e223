package com.solvavex.solitaire.game.ftue;

import android.view.View;

/**
 * Shows the first-time message of a view. consumeClick returns true when the click was taken for
 * the message, so the view's own action must not run.
 */
public interface FirstTimeUxHandler {
    boolean consumeClick(View view, boolean allowWrong);
}
