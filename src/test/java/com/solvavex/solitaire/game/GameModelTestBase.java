package com.solvavex.solitaire.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.game.board.CardPile;
import com.solvavex.solitaire.game.board.Foundation;
import com.solvavex.solitaire.game.board.SolitaireBoard;
import com.solvavex.solitaire.game.cards.Card;
import com.solvavex.solitaire.game.cards.CardSet;
import com.solvavex.solitaire.game.events.DeckEmptyEvent;
import com.solvavex.solitaire.game.events.DeckResetEvent;
import com.solvavex.solitaire.game.events.GameStateChangedEvent;
import com.solvavex.solitaire.game.events.ScoreChangedEvent;
import com.solvavex.solitaire.models.Player;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The game model as GameFragment joins it, without the app around it: Game.init deals both boards
 * from one shuffle (its AiPlayer needs the main looper), the player's moves go through
 * PlayerAction and SolitaireBoard.performActionAnimated as the card touch listener makes them (no
 * animator: the action runs at once), and the global bus is watched for what the board screen
 * listens to.
 *
 * Deals used (piles bottom to top, the stock drawn from its end):
 * shuffle 2: 7C | 2D AH | JH 6D 5S | JD 2S 5C 8C | 2H KD 10D 5H 4D | 7D 5D QD 8D 10H 4S |
 * 9C JC KC JS 3S QC 6H; stock ... 9D QS 2C KS 6C.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class GameModelTestBase {

    private final EventLog eventLog = new EventLog();
    protected Game game;
    protected Player player;
    protected Player opponent;

    @Before
    public void freshBus() {
        GlobalEventBus.onDestroy();
        GlobalEventBus.get().register(eventLog);
    }

    @After
    public void endGame() {
        if (game != null) {
            game.endGame();
        }
    }

    protected <T> List<T> events(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object event : eventLog.events) {
            if (type.isInstance(event)) {
                found.add(type.cast(event));
            }
        }
        return found;
    }

    /** A round as GameFragment.setupGame starts it: both boards from one shuffle, the AI not yet running. */
    protected Game deal(int shuffle, int aiLevel) {
        player = new Player("You");
        opponent = new Player("Opponent");
        opponent.setLevel(aiLevel);
        game = new Game();
        game.init(player, opponent, new Shuffle(false, shuffle));
        return game;
    }

    protected SolitaireBoard playerBoard() {
        return game.getPlayerBoard();
    }

    protected CardPile pile(SolitaireBoard board, int index) {
        return board.getPiles().get(index);
    }

    /** The card named like "AH", "10S" or "KD" wherever it is on the board. */
    protected static Card card(SolitaireBoard board, String name) {
        String wanted = name.substring(0, name.length() - 1) + "♠♦♥♣".charAt("SDHC".indexOf(name.charAt(name.length() - 1)));
        CardSet all = new CardSet();
        for (CardPile pile : board.getPiles()) {
            all.addAll(pile.getAllCards());
        }
        for (CardContainer foundation : board.getFoundations()) {
            all.addAll(foundation.getAllCards());
        }
        all.addAll(board.getWorkingDeck().getFaceDownContainer().getAllCards());
        all.addAll(board.getWorkingDeck().getFaceUpContainer().getAllCards());
        for (Card card : all) {
            if (card.toString().equals(wanted)) {
                return card;
            }
        }
        throw new AssertionError(name + " not on the board");
    }

    /** Names of the cards, bottom to top, as "AH 2D". */
    public static String names(List<Card> cards) {
        StringBuilder sb = new StringBuilder();
        for (Card card : cards) {
            sb.append(sb.length() > 0 ? " " : "").append(card.toString()
                    .replace('♠', 'S').replace('♦', 'D').replace('♥', 'H').replace('♣', 'C'));
        }
        return sb.toString();
    }

    /**
     * A drag as GameFragment's card touch makes it: on touch down the card and those above it are
     * taken from their container into a drag action; on release they go to the target when it is
     * free (a foundation always is) and takes them, else back where they were. Returns whether
     * they were dropped.
     */
    protected static boolean drag(SolitaireBoard board, Card card, CardContainer target) {
        PlayerAction action = pickUp(card);
        return action != null && drop(board, action, target);
    }

    /** A quick tap: as a drag, but the board picks the target for the picked-up cards. */
    protected static boolean tap(SolitaireBoard board, Card card) {
        PlayerAction action = pickUp(card);
        return action != null && drop(board, action, board.findFittingContainer(action.getCards()));
    }

    private static PlayerAction pickUp(Card card) {
        CardContainer origin = card.getCardContainer();
        CardSet cards = origin.takeCards(card);
        return cards.isEmpty() ? null : PlayerAction.getDrag(origin, cards);
    }

    private static boolean drop(SolitaireBoard board, PlayerAction action, CardContainer target) {
        boolean refused = target == null || (target.isLocked() && !(target instanceof Foundation));
        if (refused || !target.canAddCards(action.getCards())) {
            action.revertAction();
            return false;
        }
        action.setTargetContainer(target);
        board.performActionAnimated(action, null);
        return true;
    }

    /** Runs the main looper for this long of its own clock, at once. */
    protected static void play(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** What the global bus carried (Otto finds subscribers only on the registered object's own class). */
    public static final class EventLog {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void onGameState(GameStateChangedEvent event) {
            events.add(event);
        }

        @Subscribe
        public void onScore(ScoreChangedEvent event) {
            events.add(event);
        }

        @Subscribe
        public void onDeckReset(DeckResetEvent event) {
            events.add(event);
        }

        @Subscribe
        public void onDeckEmpty(DeckEmptyEvent event) {
            events.add(event);
        }
    }
}
