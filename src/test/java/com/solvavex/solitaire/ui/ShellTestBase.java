package com.solvavex.solitaire.ui;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.ui.modals.MainMenuFragment;

/** Steps of the shell's tests: the screens in the containers, the bottom menu, a game. */
abstract class ShellTestBase extends AppTestBase {

    static Fragment in(MainActivity a, int container) {
        return a.getSupportFragmentManager().findFragmentById(container);
    }

    /**
     * Clicks the main menu's bottom-menu button, once the menu has been laid out (its first layout
     * closes the bottom menu), and waits until the menu's settings button shows.
     */
    static void openBottomMenu(MainActivity a) throws InterruptedException {
        if (!settleUntil(() -> in(a, R.id.gameContainer) instanceof MainMenuFragment
                && in(a, R.id.gameContainer).getView() != null && in(a, R.id.gameContainer).getView().getWidth() > 0, 2000)) {
            throw new AssertionError("no main menu");
        }
        a.findViewById(R.id.btnMainMenuOpenBottomMenu).performClick();
        View settings = a.findViewById(R.id.btnSettings);
        if (!settleUntil(() -> settings.isShown() && settings.isEnabled(), 1000)) {
            throw new AssertionError("the bottom menu did not open");
        }
    }

    /** Starts a tourney from the main menu, closing the offers on the way, until its game shows. */
    static void startGame(MainActivity a) throws InterruptedException {
        context().deleteDatabase("opponents.db");
        a.findViewById(R.id.btnMainMenuStartTourney).performClick();
        long end = System.currentTimeMillis() + 10000;
        while (!a.isGameStarted() && System.currentTimeMillis() < end) {
            Fragment modal = in(a, R.id.modalContainer);
            View close = modal != null && modal.getView() != null ? modal.getView().findViewById(R.id.btnClose) : null;
            if (close != null && close.isShown()) {
                close.performClick();
            }
            settle(100);
        }
        if (!settleUntil(() -> a.isGameStarted() && a.getModalFragment() == null, 3000)) {
            throw new AssertionError("no game started");
        }
    }
}
