package com.solvavex.solitaire.ui.gameboard;

import static com.solvavex.solitaire.game.GameModelTestBase.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.game.CardContainer;
import com.solvavex.solitaire.game.board.CardPile;
import com.solvavex.solitaire.game.board.Foundation;
import com.solvavex.solitaire.game.board.SolitaireBoard;
import com.solvavex.solitaire.game.cards.Card;
import com.solvavex.solitaire.game.events.GameStateChangedEvent;
import com.solvavex.solitaire.game.events.ScoreChangedEvent;
import com.solvavex.solitaire.game.ftue.FtueHelper;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.ui.modals.EndgameFragment;
import com.solvavex.solitaire.ui.modals.MagicStoreFragment;
import com.solvavex.solitaire.ui.views.CardPileLayout;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * The board screen (GameFragment) as a player reaches it: the main menu's Play button starts the
 * tourney flow, the offers on the way are closed, the bracket counts down and the first round is
 * dealt in R.id.gameContainer. Cards are touched through the activity like a finger: a quick
 * release is a tap, a slower one after a move a drag.
 *
 * The first round of a new player's first tourney is the fixed shuffle 23016 (piles bottom to top):
 * AC | AS KD | 5S 6H QH | 10H 2S 10C 4S | 8S 8C 2C 4C 9D | KS 10S 4H 3H 7H 6C |
 * 4D 2D KC QD QS 10D 7C; the stock deals 6S 8H 6D 5H 5C 9H 7D JS 7S 3D JD JH AD ...
 * The magnet is on by default, so AC goes up as the round starts.
 */
public class GameBoardTest extends AppTestBase {

    private MainActivity activity;

    /** A player who has seen the first-time tips: they would hold the first touches. */
    @Before
    public void tipsSeen() {
        FtueHelper ftue = new FtueHelper(context());
        int[] tips = {R.id.btnOpenMenu, R.id.btnEndGame, R.id.deckFaceDownReservedId, R.id.btnHint, R.id.btnUndo,
                R.id.btnAddMagic, R.id.btnMagic, R.id.anyCardViewReservedId, R.id.btnFacebook,
                R.id.btnFacebookFreeMagic, R.id.btnMegaSale, R.id.iconMainMenuBottomSettings,
                R.id.iconMainMenuBottomStore, R.id.btnMagnet, R.id.iconMainMenuBottomHelp,
                R.id.iconMainMenuBottomQuit, R.id.ftueSingleScore, R.id.ftueDoubleScore, R.id.btnSound};
        for (int tip : tips) {
            ftue.consumeClick(tip);
        }
    }

    @Test
    public void aTourneyRoundIsDealtOnBothBoardsAndPlayedByDragTapAndStock() throws Exception {
        startRound();
        // the player's board: seven piles of 1..7 (AC already went up), 24 in the stock
        for (int i = 1; i < 7; i++) {
            assertEquals(i + 1, pile(i).getAllCards().size());
            assertEquals(i + 1, pileView(i).getChildCount() - 1);
        }
        assertTrue(pile(0).isEmpty());
        assertEquals("AC", names(foundation(3).getAllCards()));
        assertEquals(24, stock().getAllCards().size());
        assertEquals("2", text(R.id.txtPlayerScore));
        // the opponent's board: its four foundations, filled by its AI as it plays
        ViewGroup opponent = activity.findViewById(R.id.opFoundationContainer);
        assertEquals(4, opponent.getChildCount());
        assertTrue(((CardPileLayout) opponent.getChildAt(0)).getCardContainer() instanceof Foundation);
        assertTrue(opponent.isShown());

        // Hint: KD would go on the empty pile; both are lifted out, then put back
        activity.findViewById(R.id.btnHint).performClick();
        ViewGroup overlay = activity.findViewById(R.id.animationOverlay);
        assertEquals(2, overlay.getChildCount());
        assertEquals("AS", names(pile(1).getAllCards()));
        run(5000);
        assertEquals(0, overlay.getChildCount());
        assertEquals("AS KD", names(pile(1).getAllCards()));

        // drag KD onto the empty pile; AS turns up and the magnet sends it up
        drag(card(pile(1), "KD"), pileView(0));
        assertEquals("KD", names(pile(0).getAllCards()));
        assertEquals("AS", names(foundation(1).getAllCards()));
        assertTrue(pile(1).isEmpty());

        // QH fits nowhere: a tap leaves it where it is, and a drop on KD is put back
        tap(card(pile(2), "QH"));
        assertEquals("5S 6H QH", names(pile(2).getAllCards()));
        drag(card(pile(2), "QH"), pileView(0));
        assertEquals("5S 6H QH", names(pile(2).getAllCards()));
        assertSame(pileView(2), card(pile(2), "QH").getCardView().getParent());
        assertEquals("KD", names(pile(0).getAllCards()));
        // cards on a foundation stay there
        tap(card(foundation(3), "AC"));
        assertEquals("AC", names(foundation(3).getAllCards()));

        // three cards from the stock; 6D goes on 7C at a tap
        for (int i = 0; i < 3; i++) {
            click(activity.findViewById(R.id.deckFaceDownReservedId));
        }
        assertEquals("6S 8H 6D", names(waste().getAllCards()));
        tap(card(waste(), "6D"));
        assertEquals("4D 2D KC QD QS 10D 7C 6D", names(pile(6).getAllCards()));
        assertEquals("6S 8H", names(waste().getAllCards()));
        // Undo puts it back
        click(activity.findViewById(R.id.btnUndo));
        assertEquals("6S 8H 6D", names(waste().getAllCards()));
        assertEquals("7C", names(pile(6).getFaceUpCards()));
        assertSame(activity.findViewById(R.id.deckFaceUpReservedId), card(waste(), "6D").getCardView().getParent());

        File png = screenshot(activity, "target/screens/game-board.png");
        assertTrue(png.length() > 0);
    }

    @Test
    public void theMagnetSendsFittingCardsUpAfterEachActionWhileItIsOn() throws Exception {
        startRound();
        assertEquals("AC", names(foundation(3).getAllCards()));

        click(activity.findViewById(R.id.btnMagnet));
        drag(card(pile(1), "KD"), pileView(0));
        assertEquals("AS", names(pile(1).getAllCards()));
        assertTrue(foundation(1).isEmpty());

        // switched on again, it sends AS up at once
        click(activity.findViewById(R.id.btnMagnet));
        assertEquals("AS", names(foundation(1).getAllCards()));
        // and AD as soon as the stock turns it (13th card)
        for (int i = 0; i < 12; i++) {
            click(activity.findViewById(R.id.deckFaceDownReservedId));
        }
        assertTrue(foundation(2).isEmpty());
        click(activity.findViewById(R.id.deckFaceDownReservedId));
        assertEquals("AD", names(foundation(2).getAllCards()));
        assertEquals(12, waste().getAllCards().size());
    }

    @Test
    public void magicRevealsTheLowestFaceDownCardForOneMagicAndWithNoneOpensTheStore() throws Exception {
        startRound();
        assertEquals("5", text(R.id.btnMagic));
        int faceDown = faceDownCards();

        // AS under KD is the lowest face-down card; out on the waste, the magnet sends it up
        click(activity.findViewById(R.id.btnMagic));
        assertEquals("4", text(R.id.btnMagic));
        assertEquals(faceDown - 1, faceDownCards());
        assertEquals("KD", names(pile(1).getAllCards()));
        assertEquals("AS", names(foundation(1).getAllCards()));

        // then 2S, 2C (both go up too), 2D and 3H
        for (int i = 0; i < 4; i++) {
            click(activity.findViewById(R.id.btnMagic));
        }
        assertEquals("0", text(R.id.btnMagic));
        assertEquals(faceDown - 5, faceDownCards());
        assertEquals("2D 3H", names(waste().getAllCards()));

        click(activity.findViewById(R.id.btnMagic));
        assertEquals(faceDown - 5, faceDownCards());
        assertTrue(texts(activity.getWindow().getDecorView()).toString(),
                settleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Modal") instanceof MagicStoreFragment, 5000));
    }

    @Test
    public void whenTheStuckOpponentsCountdownRunsOutTheEndGameScreenShowsBothScores() throws Exception {
        startRound();
        // the AI gets stuck on this deal after some 160 s; the player then has 2 minutes
        for (int s = 0; s < 200 && !activity.findViewById(R.id.countdownContainer).isShown(); s++) {
            run(1000);
        }
        assertEquals(activity.getString(R.string.game_opponent_stuck), text(R.id.txtCountdownMessage));
        String opponentScore = text(R.id.txtOpScore);
        assertEquals("2", text(R.id.txtPlayerScore));
        screenshot(activity, "target/screens/game-countdown.png");
        for (int s = 0; s < 130 && board() != null; s++) {
            run(1000);
        }
        assertEndGameScreen("2", opponentScore);
        screenshot(activity, "target/screens/end-game.png");
    }

    @Test
    public void endingTheGameWhileAheadStartsTheCountdownAndTheAiForfeitsWithinHalfAMinute() throws Exception {
        startRound();
        twoPassesThroughTheStock();
        int player = Integer.parseInt(text(R.id.txtPlayerScore));
        int opponent = Integer.parseInt(text(R.id.txtOpScore));
        assertTrue(player + " against " + opponent, player > opponent);

        click(activity.findViewById(R.id.btnEndGame));
        assertEquals(activity.getString(R.string.prompt_title_new_game), text(R.id.txtTitle));
        click(activity.findViewById(R.id.btnCancel));
        assertTrue(activity.findViewById(R.id.countdownContainer).isShown());
        assertEquals(activity.getString(R.string.game_wait_opponent), text(R.id.txtCountdownMessage));
        assertFalse(activity.findViewById(R.id.btnEndGame).isEnabled());

        run(19000);
        assertNotNull("not before 20 s", board());
        for (int s = 0; s < 12 && board() != null; s++) {
            run(1000);
        }
        // the AI played on meanwhile: its total is the one the round ended with
        int opponentAtEnd = activity.getGameResult().getOpponentResult().getTotalPoints();
        assertTrue(opponentAtEnd >= opponent);
        assertEndGameScreen(String.valueOf(player), String.valueOf(opponentAtEnd));
    }

    @Test
    public void givingUpWhileBehindEndsTheRoundAtOnce() throws Exception {
        startRound();
        twoPassesThroughTheStock();
        for (int s = 0; s < 120 && Integer.parseInt(text(R.id.txtOpScore)) <= Integer.parseInt(text(R.id.txtPlayerScore)); s++) {
            run(1000);
        }
        String player = text(R.id.txtPlayerScore);
        String opponent = text(R.id.txtOpScore);
        assertTrue(player + " against " + opponent, Integer.parseInt(opponent) > Integer.parseInt(player));

        click(activity.findViewById(R.id.btnEndGame));
        assertEquals(activity.getString(R.string.prompt_title_quit), text(R.id.txtTitle));
        click(activity.findViewById(R.id.btnCancel));
        assertEndGameScreen(player, opponent);
    }

    @Test
    public void whenTheOpponentsBoardReportsItsWinTheRoundEndsAtOnce() throws Exception {
        startRound();
        BoardsSeen boards = new BoardsSeen();
        GlobalEventBus.get().register(boards);
        for (int s = 0; s < 30 && boards.opponent == null; s++) {
            run(1000);
        }
        assertNotNull("the AI scored", boards.opponent);
        String opponentScore = text(R.id.txtOpScore);
        // what its board posts once all four kings are up (see game.ScoreTest)
        GlobalEventBus.get().post(new GameStateChangedEvent(boards.opponent, GameStateChangedEvent.GameState.STATE_WIN));
        assertEndGameScreen("2", opponentScore);
    }

    @Test
    public void theFirstScoreCalloutStaysUpThroughATouchInItsTwoSecondsAndATouchAfterThemHidesIt() throws Exception {
        activity = startApp();
        // this player has seen every tip but the score callouts
        activity.getmFtueHelper().getEntity(R.id.ftueSingleScore).setConsumed(false);
        activity.getmFtueHelper().getEntity(R.id.ftueDoubleScore).setConsumed(false);
        startRound(activity);
        // the magnet sends AC up as the round starts: the callout shows by the score
        assertTrue("the callout shows", settleUntil(() -> activity.findViewById(R.id.rlBubbleContainer) != null, 20000));
        View callout = activity.findViewById(R.id.rlBubbleContainer);
        assertEquals(List.of(activity.getString(R.string.ftue_message_double_score)), texts(callout));
        int[] at = centre(callout);
        touch(MotionEvent.ACTION_DOWN, at);
        touch(MotionEvent.ACTION_UP, at);
        assertNotNull("a touch at once leaves it up", activity.findViewById(R.id.rlBubbleContainer));

        settle(2500);
        assertNotNull(activity.findViewById(R.id.rlBubbleContainer));
        touch(MotionEvent.ACTION_DOWN, at);
        touch(MotionEvent.ACTION_UP, at);
        assertNull("a touch after 2.5 s hides it", activity.findViewById(R.id.rlBubbleContainer));
    }

    // ---------------------------------------------------------------------------------------------

    /** Draws through the stock twice: then the player may end the game. */
    private void twoPassesThroughTheStock() {
        View endGame = activity.findViewById(R.id.btnEndGame);
        assertFalse(endGame.isEnabled());
        for (int i = 0; i < 60 && !endGame.isEnabled(); i++) {
            click(activity.findViewById(R.id.deckFaceDownReservedId));
        }
        assertTrue(endGame.isEnabled());
        assertTrue(stock().getAllCards().size() > 0);
    }

    private int faceDownCards() {
        int count = 0;
        for (int i = 0; i < 7; i++) {
            count += pile(i).getFaceDownCards().size();
        }
        return count;
    }

    /** The end-game screen has replaced the board and, once it has counted, shows both totals. */
    private void assertEndGameScreen(String playerScore, String opponentScore) throws InterruptedException {
        assertTrue(settleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Modal") instanceof EndgameFragment, 5000));
        assertEquals(null, board());
        EndgameFragment end = (EndgameFragment) activity.getSupportFragmentManager().findFragmentByTag("Modal");
        settle(3000);
        List<String> shown = texts(end.getView());
        int you = shown.indexOf("You");
        int them = shown.indexOf("Opponent");
        assertTrue(shown.toString(), you >= 0 && them > you);
        assertEquals(shown.toString(), playerScore, shown.get(you + 1));
        assertEquals(shown.toString(), opponentScore, shown.get(them + 1));
    }

    private void startRound() throws Exception {
        activity = startApp();
        startRound(activity);
        assertTrue("the board shows", settleUntil(() -> pileView(0) != null, 20000));
        run(1000);
    }

    private GameFragment board() {
        Fragment fragment = in(activity, R.id.gameContainer);
        return fragment instanceof GameFragment ? (GameFragment) fragment : null;
    }

    private CardPileLayout pileView(int index) {
        ViewGroup piles = activity.findViewById(R.id.pileContainer);
        return piles == null ? null : (CardPileLayout) piles.getChildAt(index);
    }

    private CardPile pile(int index) {
        return (CardPile) pileView(index).getCardContainer();
    }

    private Foundation foundation(int index) {
        ViewGroup foundations = activity.findViewById(R.id.foundationContainer);
        return (Foundation) ((CardPileLayout) foundations.getChildAt(index)).getCardContainer();
    }

    private CardContainer stock() {
        return ((CardPileLayout) activity.findViewById(R.id.deckFaceDownReservedId)).getCardContainer();
    }

    private CardContainer waste() {
        return ((CardPileLayout) activity.findViewById(R.id.deckFaceUpReservedId)).getCardContainer();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Card card(CardContainer container, String name) {
        for (Card card : container.getAllCards()) {
            if (names(List.of(card)).equals(name)) {
                return card;
            }
        }
        throw new AssertionError(name + " not in " + container);
    }

    /** A quick touch on the card. */
    private void tap(Card card) {
        int[] at = centre(card.getCardView());
        touch(MotionEvent.ACTION_DOWN, at);
        touch(MotionEvent.ACTION_UP, at);
        run(1500);
    }

    /** Touches the card, moves it over the target and lets go after a moment. */
    private void drag(Card card, View target) throws InterruptedException {
        int[] from = centre(card.getCardView());
        int[] to = centre(target);
        touch(MotionEvent.ACTION_DOWN, from);
        touch(MotionEvent.ACTION_MOVE, to);
        Thread.sleep(300);
        touch(MotionEvent.ACTION_UP, to);
        run(1500);
    }

    private void click(View view) {
        assertNotNull(view);
        view.performClick();
        run(600);
    }

    private static int[] centre(View view) {
        assertNotNull("no view", view);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    private void touch(int action, int[] at) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0], at[1], 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Runs the main looper for this long of its own clock, at once (animations, the AI, timers). */
    private static void run(long millis) {
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The opponent's board, as the sender of its score changes (the player's has the piles shown). */
    public final class BoardsSeen {
        SolitaireBoard opponent;

        @Subscribe
        public void onScore(ScoreChangedEvent event) {
            SolitaireBoard board = (SolitaireBoard) event.sender;
            if (board.getPiles().get(0) != pile(0)) {
                opponent = board;
            }
        }
    }
}
