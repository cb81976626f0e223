/*
 * Drives a computer opponent through a solitaire game on one SolitaireBoard, scheduling each step
 * on an Android Handler. nextMove builds a fresh AiAction, and findMove searches for a foundation,
 * pile-to-pile or deck move while every check adds simulated thinking time to the action's delay.
 * onMoveFound then posts onPerformMove after that delay, and once the board has animated the move
 * the loop either calls nextMove again or reports a win. When no move is found, onStuck reports a
 * loss through the callback, forfeits, or posts a stuck event. Without a callback, a STOP event
 * from another board starts a 20 to 30 second forfeit timer, and its due time is stored on the
 * player so a new AiPlayer can resume it.
 */
package com.solvavex.solitaire.game.ai;

import android.os.Handler;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.game.CardContainer;
import com.solvavex.solitaire.game.board.CardPile;
import com.solvavex.solitaire.game.board.Foundation;
import com.solvavex.solitaire.game.board.SolitaireBoard;
import com.solvavex.solitaire.game.cards.CardSet;
import com.solvavex.solitaire.game.enums.CardValue;
import com.solvavex.solitaire.game.events.GameStateChangedEvent;
import com.solvavex.solitaire.game.events.ObviousMovesEvent;
import com.squareup.otto.Subscribe;

import net.zenvevik.android.utils.Logger;

public class AiPlayer {
    /**
     * Upper bound for a forfeit delay restored from a stored due time; for example, a remaining
     * 45000 ms is cut to 30000.
     */
    private static final int MAX_GIVEUP_TIME = 30 * 1000;
    private static final int MIN_GIVEUP_TIME = 20 * 1000;
    /**
     * Set the first time checkObviousMovesDone fires, so ObviousMovesEvent is posted at most once
     * per AiPlayer.
     */
    private boolean obviousMoves = false;

    /**
     * Action built by the current search; nextMove replaces it on every step, and onPerformMove
     * and its animation callback read it later.
     */
    private AiAction currentAction;

    /**
     * Cleared by stop; nextMove, onMoveFound and onPerformMove all check it, so a stopped player
     * drops any step still pending.
     */
    private boolean playing = false;
    /**
     * Set when another board's STOP starts the forfeit timer; it makes onStuck forfeit at once
     * instead of posting STUCK.
     */
    private boolean forfeitTimerStarted = false;
    /**
     * Set by endGame, after which start never resumes this player.
     */
    private boolean gameOver = false;

    /**
     * Carried between searches: findPileToPileMove resumes from its cursor, and findMove reads its
     * flags to pick the search order.
     */
    Move move = new Move(0,0);

    private boolean moveLogs = false;
    /**
     * When true, onMoveFound performs each move without waiting for its computed delay.
     */
    private boolean timeRun = false;

    private long startTime;
    /**
     * Measured from start until a win or until onStuck.
     */
    private long executionTime;

    private class Move {

        /**
         * Moves the cursor one pair past the pair just used, so the next search does not retry
         * that pair first. j wraps to 0 and i advances at 7, and i wraps to 0 at 7. Example: (2,
         * 6) becomes (3, 0), while (6, 6) becomes (7, 0) and then (0, 0).
         */
        public void nextP2P() {
            j++;
            if (j >= 7) {
                i++;
                j = 0;
            }
            if (i >= 7) {
                i = 0;
                j = 0;
            }
            hadP2PMove = true;
        }

        int i;
        int j;

        boolean hadP2FMove = false;
        boolean hadD2FMove = false;
        boolean hadD2PMove = false;
        boolean hadP2PMove = false;

        private Move(int i, int j)  {
            this.i = i; this.j = j;
        }
    }
    private int level;
    private SolitaireBoard gameBoard;
    private AiStatusCallback statusCallback;

    /**
     * The no-argument constructor binds it to the constructing thread's looper, so every runnable
     * in this class runs on that thread.
     */
    private Handler handler;

    AiPlayTiming playTiming;


    public SolitaireBoard getGameBoard() {
        return gameBoard;
    }

    public AiPlayTiming getPlayTiming() {
        return playTiming;
    }

    public interface AiStatusCallback {
        void onFinished(boolean wins, AiPlayer player);
    }

    private Runnable onNextMove = new Runnable() {
        @Override
        public void run() {
            nextMove();
        }
    };

    /**
     * Posts STOP with this board as sender. This player ignores it in onGameStateChanged, but any
     * other registered AiPlayer on a different board with no callback starts its own forfeit
     * timer.
     */
    private Runnable onForfeitGame = new Runnable() {
        @Override
        public void run() {
            GlobalEventBus.get().post(new GameStateChangedEvent(gameBoard, GameStateChangedEvent.GameState.STATE_STOP));
        }
    };

    /**
     * Runs after the move's delay and checks playing and stuck again, since either may have
     * changed during the wait. After the animation, no win continues with nextMove, and a win
     * records executionTime and reports to the callback. An exception during or after the
     * animation ends the game through onStuck.
     */
    private Runnable onPerformMove = new Runnable() {
        @Override
        public void run() {
            if (playing && !gameBoard.getPlayer().isStuck()) {
                try {
                    gameBoard.performActionAnimated(currentAction, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (moveLogs) Logger.d("onActionAnimated " + currentAction.toString());
                                boolean opponentWon = gameBoard.checkWin();

                                if (!opponentWon) {
                                    nextMove();
                                } else  {
                                    executionTime = System.currentTimeMillis() - startTime;
                                    if (moveLogs) Logger.d("Opponent WON " + executionTime);

                                    if (statusCallback != null)
                                        statusCallback.onFinished(true, AiPlayer.this);
                                }
                            } catch (Exception e) {
                                AnalyticsHelper.logCrashlyticsException(e);
                                onStuck();
                            }
                        }
                    });
                } catch (Exception e) {
                    AnalyticsHelper.logCrashlyticsException(e);
                    onStuck();
                }
            }
        }
    };

    private Runnable onObviousMove = new Runnable() {
        @Override
        public void run() {
            GlobalEventBus.get().post(new ObviousMovesEvent(AiPlayer.this));
        }
    };

    public AiPlayer(SolitaireBoard board, int level) {
        this.gameBoard = board;
        this.level = level;
        this.handler = new Handler();
        this.counterTurnCard = 0;
        // counterCardsToGoUp starts at 9 and is only ever incremented, so only counterTurnCard can
        // hold back checkObviousMovesDone.
        this.counterCardsToGoUp = 9;
        playTiming = new AiPlayTimingResult(level);
        Logger.d("AiPlayer level " + level);

        // check if there is a scheduled forfeit timer
        long scheduledTime = board.getPlayer().getScheduledForfeitUTC();
        // A due time already past is ignored; a future one resumes with the remaining time, e.g.
        // due in 12000 ms schedules the forfeit 12000 ms from now.
        if (scheduledTime > System.currentTimeMillis()) {
            long time = scheduledTime - System.currentTimeMillis();
            setupForfeitTimer(time);
        }
    }


    public AiPlayer setCallback(AiStatusCallback callback) {
        this.statusCallback = callback;
        return this;
    }

    /**
     * Does nothing while already playing or after endGame. It registers on the event bus so
     * onGameStateChanged receives STOP events, and it posts the first nextMove to run later on the
     * handler's looper.
     */
    public void start() {
        if (!isPlaying() && !gameOver) {
            Logger.d("Start", this, level);
            playing = true;
            this.startTime = System.currentTimeMillis();
            handler.post(onNextMove);
            GlobalEventBus.get().register(this);
        }
    }

    /**
     * Removes only a pending onPerformMove; a pending forfeit timer stays until endGame removes
     * it. Unregister failures are logged rather than thrown.
     */
    public void stop() {
        Logger.d("Stop", this, level);
        playing = false;

        // in case there is a time scheduled
        handler.removeCallbacks(onPerformMove);

        try {
            GlobalEventBus.get().unregister(this);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    public void endGame() {
        this.gameOver = true;
        stop();
        stopForfeitTimer();
    }

    public boolean isPlaying() {
        return playing;
    }

    @Subscribe
    public void onGameStateChanged(GameStateChangedEvent event) {
        // With a callback set, other boards' STOP events are ignored entirely.
        if (statusCallback != null) return;

        if (event.sender != gameBoard && event.state == GameStateChangedEvent.GameState.STATE_STOP) {
            // Only the first STOP from a different board starts the timer; later ones do not
            // restart it.
            if (!forfeitTimerStarted) {
                forfeitTimerStarted = true;
                setupForfeitTimer();
            }
        }
    }


    private void setupForfeitTimer() {
       setupForfeitTimer(0);
    }

    private void setupForfeitTimer(long previousScheduledTime) {
        // A fresh delay is 20000 ms plus a rounded random part from 0 to 10000 ms, so 20000 to
        // 30000 ms; a positive previous time replaces it, clamped to 0..MAX_GIVEUP_TIME.
        long time = (int) Math.round(Math.random() * 10_000) + 20 * 1000;
        if (previousScheduledTime > 0) {
            time = Math.max(0, Math.min(MAX_GIVEUP_TIME, previousScheduledTime));
        }
        Logger.v("AI will end game in", time);
        handler.postDelayed(onForfeitGame, time);

        // The due time is stored as an absolute clock time, which the constructor turns back into
        // a remaining delay.
        gameBoard.getPlayer().setScheduledForfeitUTC(System.currentTimeMillis() + time);
    }

    private void stopForfeitTimer() {
        handler.removeCallbacks(onForfeitGame);
    }


    protected void setActionParams(CardContainer origin, CardContainer target, CardSet cardSet) {
        currentAction.setOriginContainer(origin);
        currentAction.setCards(cardSet);
        currentAction.setTargetContainer(target);
    }

    /**
     * Needs currentAction, so it is only called during a search started by nextMove. Failed checks
     * also add time, so a move found after a long scan waits longer before it is performed.
     */
    protected void markTime(AiPlayTiming.TimedAction action) {
        int delay = playTiming.addTime(action);
        currentAction.addDelay(delay);

        if (moveLogs) Logger.d("foundation Move " + currentAction.getDelay());

    }

    public long getExecutionTime() {
        return executionTime;
    }

    private void nextMove() {
        if (!playing || gameBoard.getPlayer().isStuck()) return;

        // Each step starts from zero delay plus BASE time; checkObviousMovesDone then runs whether
        // or not a move was found.
        currentAction = new AiAction();
        currentAction.setDelay(0);
        markTime(AiPlayTiming.TimedAction.BASE);
        currentAction.setTakeCards(true);

        if (findMove()) {
            onMoveFound();
        } else{
            onStuck();
        }

        checkObviousMovesDone();
    }

    private void onStuck() {
        executionTime = System.currentTimeMillis() - startTime;
        Logger.d("Opponent stuck " + executionTime);

        // With a callback, a loss is reported; otherwise, if the forfeit timer was started, the
        // delayed forfeit is cancelled and run at once; otherwise STUCK is posted for this board.
        if (statusCallback != null) {
            statusCallback.onFinished(false, AiPlayer.this);
        } else if (forfeitTimerStarted){
            stopForfeitTimer();
            handler.post(onForfeitGame);
        } else {
            GlobalEventBus.get().post(new GameStateChangedEvent(gameBoard, GameStateChangedEvent.GameState.STATE_STUCK));
        }
    }

    private void onMoveFound() {
        if (!playing || gameBoard.getPlayer().isStuck()) return;

        int delay  = currentAction.getDelay();
        // The delay is still accumulated in timeRun mode, but the move is posted immediately.
        if (timeRun) {
            handler.post(onPerformMove);
        } else {
            handler.postDelayed(onPerformMove, delay);
        }

        if (level > 0 && !timeRun && moveLogs) Logger.d("Move found: ", currentAction);
    }


    /**
     * After a pile-to-pile move, pile moves and the deck are tried before foundations; after a
     * foundation move, foundations are tried first. Every path ends with the full order of
     * foundations, piles and deck, so a failing search can scan the same sources twice and add
     * their time twice.
     */
    protected boolean findMove() {
        boolean foundMove;

        // do any P2P moves that might give opening
        if (move.hadP2PMove) {
            foundMove = findPileToPileMove();
            if (foundMove) return true;
            foundMove = findSolutionInDeck();
            if (foundMove) return true;
        }

        // before making P2P move try to do all P2F which might give a move to play
        if (move.hadP2FMove || move.hadD2FMove) {
            foundMove = findCardsToGoUp();
            if (foundMove) return true;
            foundMove = findPileToPileMove();
            if (foundMove) return true;
            foundMove = findSolutionInDeck();
            if (foundMove) return true;
        }

        foundMove = findCardsToGoUp();
        if (foundMove) return true;
        foundMove = findPileToPileMove();
        if (foundMove) return true;
        foundMove = findSolutionInDeck();
        if (foundMove) return true;

        return false;
    }

    public AiPlayer setTimeRun(boolean timeRun) {
        this.timeRun = timeRun;
        return this;
    }

    public boolean isTimeRun() {
        return timeRun;
    }

    /**
     * Pile tops come first in board order, then the deck's top visible card, and the first
     * foundation that accepts wins. A miss at each stage clears that stage's flag, and a full miss
     * counts one in counterCardsToGoUp.
     */
    private boolean findCardsToGoUp() {
        for (int i = 0; i < gameBoard.getPiles().size(); i++) {
            CardPile pile = gameBoard.getPiles().get(i);

            markTime(AiPlayTiming.TimedAction.CARDCHECK);
            CardSet topCard = CardSet.withCard(pile.peekTopCard());
            if (!pile.isEmpty()) {
                for (Foundation foundation : gameBoard.getFoundations()) {
                    markTime(AiPlayTiming.TimedAction.CARDCHECK);
                    if (foundation.canAddCards(topCard)) {
                        markTime(AiPlayTiming.TimedAction.FOUNDATION);
                        setActionParams(pile, foundation, topCard);

                        if(moveLogs) Logger.d("findCardsToGoUp P2F ");

                        move.hadP2FMove = true;
                        return true;
                    }
                }
            }
        }

        move.hadP2FMove = false;

        CardSet topDeckCard = gameBoard.getWorkingDeck().getTopVisibleCard();
        if ( topDeckCard.single() != null) {
            markTime(AiPlayTiming.TimedAction.CARDCHECK);
            for (Foundation foundation : gameBoard.getFoundations()) {
                markTime(AiPlayTiming.TimedAction.CARDCHECK);
                if (foundation.canAddCards(topDeckCard)) {
                    markTime(AiPlayTiming.TimedAction.FOUNDATION);
                    setActionParams(gameBoard.getWorkingDeck().getFaceUpContainer(), foundation, topDeckCard);
                    if(moveLogs) Logger.d("findCardsToGoUp D2F ");

                    move.hadD2FMove = true;
                    return true;
                }
            }
        }
        move.hadD2FMove = false;

        counterCardsToGoUp++;

        return false;
    }

    /**
     * For each pair, i's whole face-up run is tried onto j, then j's run onto i, so the last pile
     * can still act as a source through the reverse case. A hit advances the cursor with nextP2P;
     * two passes without a hit leave the cursor at (0, 0) and clear hadP2PMove.
     */
    private boolean findPileToPileMove() {

        // two passes: the first resumes from the last position, the second starts over from the first pile
        for (int z = 2; z > 0; z--) {
            for (; move.i < gameBoard.getPiles().size() - 1; move.i++) { // do not verify last pile
                CardPile from = gameBoard.getPiles().get(move.i); // choose pile to move the card from
                // A j left at the pile count by the previous row restarts at 0, so each new row
                // scans from the first pile.
                move.j = move.j >= gameBoard.getPiles().size() ? 0: move.j;


                for (; move.j < gameBoard.getPiles().size(); move.j++) { // choose second pile to compare with
                    markTime(AiPlayTiming.TimedAction.CARDCHECK);
                    if (move.i == move.j ) { // can not p2p to it's own pile
                        continue;
                    }

                    CardPile to = gameBoard.getPiles().get(move.j);

                    if (!from.isEmpty() &&
                            to.canAddCards(from.getFaceUpCards())) {
                        if ((!to.isEmpty() ||
                                !from.getFaceDownCards().isEmpty() ||
                                from.getFaceUpCards().getFirst().getValue() != CardValue.KING)) // skip moving a bare king stack to an empty pile
                        {

                            markPileTime();

                            setActionParams(from, to, from.getFaceUpCards());
                            if(moveLogs) Logger.d("P2P " + move.i + " " + move.j);

                            move.nextP2P();
                            return true;
                        }
                    }
                    if (!to.isEmpty() &&
                            from.canAddCards(to.getFaceUpCards())) {

                        // Same bare-king rule with the roles swapped: skip when from is empty and
                        // to holds only a king-led face-up run.
                        if ((!from.isEmpty() ||
                                !to.getFaceDownCards().isEmpty() ||
                                to.getFaceUpCards().getFirst().getValue() != CardValue.KING)) {

                            markPileTime();

                            // reversed
                            setActionParams(to, from, to.getFaceUpCards());
                            if(moveLogs) Logger.d("P2P reverse " + move.i + " " + move.j);

                            move.nextP2P();
                            return true;
                        }
                    }


                }

            }
            move.i = 0;
            move.j = 0;
        }

        move.hadP2PMove = false;
        return false;
    }

    /**
     * A pile move is charged one PILE unit, or two when the play-time boost feature is enabled.
     */
    private void markPileTime() {
        markTime(AiPlayTiming.TimedAction.PILE);

        if (Config.enabled(FeatureDef.FT_AI_PLAY_TIME_BOOST)) {
            markTime(AiPlayTiming.TimedAction.PILE);
        }
    }


    /**
     * Turns the working deck one card at a time, testing each visible card against foundations
     * first and then piles. The deck really turns, so a found move uses the card now on top. A
     * failed search stops once the starting card is back on top, and each turn adds FLIP and
     * CARDCHECK time.
     */
    private boolean findSolutionInDeck() {
        CardSet initialCard = gameBoard.getWorkingDeck().getTopVisibleCard();
        // The starting card trivially matches before any turn, so the first check is skipped. If
        // single() is null at the start and after one turn, both sides are null and the search
        // ends.
        boolean firstLoop = true;
        do {
            CardSet deckCard = gameBoard.getWorkingDeck().getTopVisibleCard();
            if (deckCard.single() != null) {
                markTime(AiPlayTiming.TimedAction.CARDCHECK);
                for (Foundation foundation : gameBoard.getFoundations()) {

                    markTime(AiPlayTiming.TimedAction.CARDCHECK);

                    if (foundation.canAddCards(deckCard)) {
                        markTime(AiPlayTiming.TimedAction.FOUNDATION);
                        setActionParams(gameBoard.getWorkingDeck().getFaceUpContainer(), foundation, deckCard);

                        if(moveLogs) Logger.d("findSolutionInDeck D2F ");

                        return true;
                    }
                }

                for (CardPile cardPile : gameBoard.getPiles()) {
                    markTime(AiPlayTiming.TimedAction.CARDCHECK);

                    if (cardPile.canAddCards(deckCard)) {
                        markPileTime();
                        setActionParams(gameBoard.getWorkingDeck().getFaceUpContainer(), cardPile, deckCard);
                        if(moveLogs) Logger.d("findSolutionInDeck D2P ");
                        return true;
                    }
                }
            }

            // stop once the deck has cycled back to the card we started with
            if (!firstLoop &&
                 gameBoard.getWorkingDeck().getTopVisibleCard().single() == initialCard.single()) {
                return false;
            }
            gameBoard.getWorkingDeck().turnCard(false);
            markTime(AiPlayTiming.TimedAction.FLIP);
            markTime(AiPlayTiming.TimedAction.CARDCHECK);
            counterTurnCard++;

            firstLoop = false;
        } while (true);
    }
    /**
     * Counts deck turns across all searches and is never reset; the first turn lets
     * checkObviousMovesDone fire.
     */
    private int counterTurnCard;
    private int counterCardsToGoUp;

    private void checkObviousMovesDone() {
        // Fires at the end of the first nextMove after at least one deck turn has happened.
        if (counterTurnCard == 0 || counterCardsToGoUp == 0) return;

        if (!obviousMoves) {
            obviousMoves = true;
            handler.post(onObviousMove);
        }
    }
}
