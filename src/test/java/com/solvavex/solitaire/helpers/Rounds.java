package com.solvavex.solitaire.helpers;

import androidx.fragment.app.Fragment;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.game.Game;
import com.solvavex.solitaire.game.board.SolitaireBoard;
import com.solvavex.solitaire.game.events.ConfirmDialogEvent;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.ui.gameboard.GameFragment;
import com.solvavex.solitaire.ui.modals.EndgameFragment;
import com.solvavex.solitaire.ui.modals.FreeMagicFragment;
import com.solvavex.solitaire.ui.modals.MainMenuFragment;
import com.solvavex.solitaire.ui.modals.SalesFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Test support for the social and Play Games tests: starts the app to its main menu and plays a
 * tourney round from there to its end screen, with the player ahead on points.
 */
public final class Rounds {
    private Rounds() {
    }

    /**
     * Starts the app as a returning player does and waits for the main menu, rather than for a
     * fixed time.
     */
    public static MainActivity launch(Settler settler) throws Exception {
        StatsHelper.setFirstLaunchVersion(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (!settler.until(() -> shown(activity, MainMenuFragment.class) != null, 3000)) {
            throw new AssertionError("no main menu");
        }
        return activity;
    }

    /** The fragment of the given class now shown, or null. */
    public static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * From the main menu: Play, each offer shown before the round (free magic, a sale) dismissed as
     * the player dismisses it, with Back, until the round's game is shown.
     */
    public static GameFragment startRound(MainActivity activity, Settler settler) throws Exception {
        activity.findViewById(R.id.btnMainMenuStartTourney).performClick();
        long end = System.currentTimeMillis() + 8000;
        while (shown(activity, GameFragment.class) == null) {
            if (System.currentTimeMillis() > end) {
                StringBuilder sb = new StringBuilder();
                for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                    sb.append(f.getClass().getSimpleName()).append(' ');
                }
                throw new AssertionError("no game shown: " + sb);
            }
            if (shown(activity, FreeMagicFragment.class) != null || shown(activity, SalesFragment.class) != null) {
                activity.onBackPressed();
            }
            settler.until(() -> false, 300);
        }
        return shown(activity, GameFragment.class);
    }

    /** Puts the player ahead on points and ends the game with its score screen. */
    public static EndgameFragment winRound(MainActivity activity, GameFragment gameFragment, Settler settler) throws Exception {
        Field field = GameFragment.class.getDeclaredField("game");
        field.setAccessible(true);
        Game game = (Game) field.get(gameFragment);
        SolitaireBoard player = game.getPlayerBoard();
        player.getBoardTotalScore().basePoints = game.getOpponentBoard().getBoardTotalPoints() + 20;
        GlobalEventBus.get().post(new ConfirmDialogEvent(activity, ConfirmDialogEvent.Action.show_score));
        if (!settler.until(() -> shown(activity, EndgameFragment.class) != null
                && activity.findViewById(R.id.btnContinue).getVisibility() == android.view.View.VISIBLE, 8000)) {
            throw new AssertionError("no end screen with Continue");
        }
        return shown(activity, EndgameFragment.class);
    }

    /** AppTestBase.settleUntil, handed in by the test. */
    public interface Settler {
        boolean until(java.util.function.BooleanSupplier condition, long maxMs) throws InterruptedException;
    }
}
