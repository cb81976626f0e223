package com.solvavex.solitaire.tourney;

import android.content.Context;
import android.view.View;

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
import com.solvavex.solitaire.ui.modals.EndgameFragment;
import com.solvavex.solitaire.ui.modals.FreeMagicFragment;
import com.solvavex.solitaire.ui.modals.SalesFragment;
import com.solvavex.solitaire.ui.modals.TourneyRoundFragment;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app run from MainActivity for the tourney and menu screens: where each layer (board, modal,
 * dialog, nagging) holds which screen, the menu's tourney start, the start flow's optional screens
 * and a round ended as the board ends it.
 */
public abstract class TourneyTestBase extends AppTestBase {

    protected MainActivity activity;

    @Before
    public void freshOpponents() {
        // Opponents are served once each until 90% are used: every test starts from the seeded set.
        context().deleteDatabase(OpponentsDbHelper.DB_NAME);
    }

    /**
     * Each test is a new process: the app's process-wide caches (the magic kept in the secure
     * preferences of the first context, the update nagging bound to the first activity) are
     * dropped before it, and after it for the tests that follow.
     */
    @Before
    @After
    public void freshProcess() throws Exception {
        for (String[] cache : new String[][]{{"com.solvavex.solitaire.magic.MagicHelper", "securePrefs"},
                {"com.solvavex.solitaire.behaviour.update.Nagging", "mInstance"}}) {
            Field field = Class.forName(cache[0]).getDeclaredField(cache[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** A player past the first-time experience (5 games won): the tourney wait applies. */
    protected static void pastFtue() {
        new TourneyHelper(context()).setGamesWins(5);
    }

    protected Fragment board() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.gameContainer);
    }

    protected Fragment modal() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.modalContainer);
    }

    protected Fragment dialog() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.dialogContainer);
    }

    protected Fragment nagging() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.naggingContainer);
    }

    /** The view of that id in the fragment's own view (ids repeat across layers). */
    protected static <T extends View> T view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    protected static void click(Fragment fragment, int id) {
        View v = view(fragment, id);
        if (v == null) {
            throw new AssertionError(fragment + " has no " + fragment.getResources().getResourceEntryName(id));
        }
        v.performClick();
    }

    protected static boolean shown(Fragment fragment, int id) {
        View v = fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(id);
        return v != null && v.isShown();
    }

    /** Where the app is: its navigation stack and the screens of each layer. */
    protected String where() {
        return "stack " + activity.getNavigation().getStack() + ", board " + board() + ", modal " + modal()
                + ", dialog " + dialog() + ", nagging " + nagging();
    }

    protected boolean await(BooleanSupplier condition) throws InterruptedException {
        return settleUntil(condition, 15000);
    }

    /** The menu's tourney button; past the FTUE it opens the chooser, whose tourney button starts. */
    protected void clickStartTourney() throws InterruptedException {
        activity.findViewById(R.id.btnMainMenuStartTourney).performClick();
        settle(200);
        View chooser = activity.findViewById(R.id.btnMainMenuPlayTournament);
        if (chooser != null && chooser.isShown()) {
            chooser.performClick();
        }
    }

    /** A button of the menu's bottom menu, opened first. */
    protected void openFromBottomMenu(int button) throws InterruptedException {
        activity.findViewById(R.id.btnMainMenuOpenBottomMenu).performClick();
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
        Fragment[] closed = {null};
        boolean reached = await(() -> {
            Fragment m = modal();
            if (m != null && m.isResumed() && !met.contains(m.getClass())) {
                met.add(m.getClass());
            }
            if ((m instanceof SalesFragment || m instanceof FreeMagicFragment) && m != closed[0] && m.isResumed()) {
                closed[0] = m;
                activity.onBackPressed();
            }
            return target.isInstance(m) && m.isResumed();
        });
        if (!reached) {
            throw new AssertionError("no " + target.getSimpleName() + " after " + met + ", stack " + activity.getNavigation().getStack());
        }
        return met;
    }

    /** From the menu to the first round's board. */
    protected GameFragment startTourneyToBoard() throws InterruptedException {
        clickStartTourney();
        throughStartFlowTo(TourneyRoundFragment.class);
        if (!await(() -> board() instanceof GameFragment && board().isResumed())) {
            throw new AssertionError("no board, stack " + activity.getNavigation().getStack());
        }
        return (GameFragment) board();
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

    /** Runs until the end-game screen's Continue shows. */
    protected EndgameFragment awaitContinue() throws InterruptedException {
        if (!await(() -> modal() instanceof EndgameFragment && shown(modal(), R.id.btnContinue))) {
            throw new AssertionError("no Continue, modal " + modal());
        }
        return (EndgameFragment) modal();
    }
}
