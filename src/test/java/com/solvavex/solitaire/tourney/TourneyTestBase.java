package com.solvavex.solitaire.tourney;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.game.events.GameResultEvent;
import com.solvavex.solitaire.models.GameResult;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.navigation.NavManager;
import com.solvavex.solitaire.navigation.event.NavEvent;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.ui.gameboard.GameFragment;
import com.solvavex.solitaire.ui.modals.CooldownOptionsFragment;
import com.solvavex.solitaire.ui.modals.EndgameFragment;
import com.solvavex.solitaire.ui.modals.TourneyRoundFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app run from MainActivity for the tourney and menu screens: where each layer (board, modal,
 * dialog, nagging) holds which screen, the start flow's optional screens, the wait screen and a
 * round ended as the board ends it.
 */
public abstract class TourneyTestBase extends AppTestBase {

    protected MainActivity activity;

    /** A player past the first-time experience (5 games won): the tourney wait applies. */
    protected static void pastFtue() {
        new TourneyHelper(context()).setGamesWins(5);
    }

    protected Fragment board() {
        return in(activity, R.id.gameContainer);
    }

    protected Fragment modal() {
        return modal(activity);
    }

    protected Fragment dialog() {
        return dialog(activity);
    }

    protected Fragment nagging() {
        return in(activity, R.id.naggingContainer);
    }

    /** Where the app is: its navigation stack and the screens of each layer. */
    protected String where() {
        return "stack " + activity.getNavigation().getStack() + ", board " + board() + ", modal " + modal()
                + ", dialog " + dialog() + ", nagging " + nagging();
    }

    protected boolean await(BooleanSupplier condition) throws InterruptedException {
        return settleUntil(condition, 15000);
    }

    /** A button of the menu's bottom menu, opened first. */
    protected void openFromBottomMenu(int button) throws InterruptedException {
        openBottomMenu(activity);
        if (!await(() -> activity.findViewById(button).isShown() && activity.findViewById(button).isEnabled())) {
            throw new AssertionError("bottom menu not open");
        }
        activity.findViewById(button).performClick();
    }

    /**
     * Runs until the modal is of the class, closing with back the start flow's optional screens
     * (sale, daily free magic) on the way; answers the screens met, in order.
     */
    protected List<Class<?>> throughStartFlowTo(Class<?> target) throws InterruptedException {
        List<Class<?>> met = new ArrayList<>();
        boolean reached = settleThroughOffers(activity, () -> {
            Fragment m = modal();
            if (m != null && m.isResumed() && !met.contains(m.getClass())) {
                met.add(m.getClass());
            }
            return target.isInstance(m) && m.isResumed();
        }, 15000);
        if (!reached) {
            throw new AssertionError("no " + target.getSimpleName() + " after " + met + ", stack " + activity.getNavigation().getStack());
        }
        return met;
    }

    /** From the menu to the first round's board. */
    protected GameFragment startTourneyToBoard() throws InterruptedException {
        clickStartTourney(activity);
        throughStartFlowTo(TourneyRoundFragment.class);
        return awaitBoard(activity);
    }

    /** At the wait screen, as a lost tourney leaves the player past the FTUE. */
    protected CooldownOptionsFragment waiting() throws Exception {
        pastFtue();
        activity = startApp();
        activity.getTourneyHelper().setTourneyWon(false);
        activity.getTourneyHelper().startTourneyWait();
        clickStartTourney(activity);
        throughStartFlowTo(CooldownOptionsFragment.class);
        return (CooldownOptionsFragment) modal();
    }

    /**
     * Ends the current round as the board does when the player ends it: the result (scores
     * only; the end-game screen decides win or loss) is handed to the activity, the end-game
     * state cleared and end_game posted by the board.
     */
    protected void endRound(int playerPoints, int opponentPoints) {
        Tourney tourney = activity.getCurrentTourney();
        GameResult player = new GameResult(activity.getUser_2());
        player.setTotalPoints(playerPoints);
        player.setPoints(playerPoints);
        GameResult opponent = new GameResult(tourney.getCurrentUserMatch().getPlayers().get(1));
        opponent.setTotalPoints(opponentPoints);
        opponent.setPoints(opponentPoints);
        Fragment sender = board();
        activity.setGameResult(new GameResultEvent(sender)
                .setGameStatus(GameResultEvent.GameStatus.FORFEIT)
                .setRound(tourney.getCurrentRound())
                .setPlayerResult(player)
                .setOpponentResult(opponent)
                .setTourney(tourney));
        context().getSharedPreferences(EndgameFragment.PREF_ENDGAME, Context.MODE_PRIVATE).edit().clear().commit();
        NavManager.post(new NavEvent(sender, NavDef.Event.end_game));
    }
}
