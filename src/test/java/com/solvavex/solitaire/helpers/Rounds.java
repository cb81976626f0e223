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

import java.lang.reflect.Field;

/**
 * Test support for the social and Play Games tests: plays a tourney round from the main menu to its
 * end screen, with the player ahead on points.
 */
public final class Rounds {
    private Rounds() {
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
     * From the main menu: Play, the free-magic prompt closed, the round's game shown; the player is
     * put ahead by points and the game ended as the end-game dialog's "show score" ends it.
     */
    public static GameFragment startRound(MainActivity activity, Settler settler) throws Exception {
        activity.findViewById(R.id.btnMainMenuStartTourney).performClick();
        settler.until(() -> shown(activity, FreeMagicFragment.class) != null || shown(activity, GameFragment.class) != null, 3000);
        FreeMagicFragment freeMagic = shown(activity, FreeMagicFragment.class);
        if (freeMagic != null) {
            freeMagic.getView().findViewById(R.id.btnClose).performClick();
        }
        if (!settler.until(() -> shown(activity, GameFragment.class) != null, 5000)) {
            StringBuilder sb = new StringBuilder();
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) sb.append(f.getClass().getSimpleName()).append(' ');
            throw new AssertionError("no game shown: " + sb);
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
