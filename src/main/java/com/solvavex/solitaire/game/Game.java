/*
 * Sets up and runs one match between the player's board and an AI-driven opponent board, either
 * from a fresh shuffle or from a saved GameState. Both setups create one ScoreHelper shared by the
 * two boards and an AiPlayer bound to the opponent board. pause, resume and endGame then forward
 * to the boards and that AI. State moves from init to ready to over through set, and timing is
 * measured against a start value.
 */
package com.solvavex.solitaire.game;

import android.os.SystemClock;

import com.solvavex.solitaire.game.ai.AiPlayer;
import com.solvavex.solitaire.game.board.SolitaireBoard;
import com.solvavex.solitaire.game.cards.Deck;
import com.solvavex.solitaire.game.helpers.ScoreHelper;
import com.solvavex.solitaire.models.Player;

import net.zenvevik.android.utils.Logger;

public class Game {
   /**
    * Static, so it holds the shuffle of the most recent init across all Game instances.
    */
   public static int shuffleValue;
   private SolitaireBoard playerBoard;
   private SolitaireBoard opponentBoard;

   private AiPlayer aiPlayer;
   private long start;
   private State state = State.init;
   private boolean isRunning = false;
   private ScoreHelper scoreHelper;
   private boolean countdownStarted = false;

   public State getState() {
      return state;
   }

   public enum State {
      init, ready, over
   }

   public void init(Player player, Player opponent, Shuffle shuffle) {
      Deck deck1 = new Deck(), deck2= new Deck();

      shuffleValue = shuffle.getShuffle();
      Logger.d("Shuffle "+shuffle);
      deck1.shuffle(shuffle.getShuffle());
      deck2.shuffle(shuffle.getShuffle());

      playerBoard = new SolitaireBoard(player);
      opponentBoard = new SolitaireBoard(opponent);

      // Created before initBoard because initBoard hands it to each board.
      scoreHelper = new ScoreHelper(playerBoard, opponentBoard);

      initBoard(playerBoard, deck1);
      initBoard(opponentBoard, deck2);
      aiPlayer = new AiPlayer(opponentBoard, opponent.getLevel());
      state = State.init;
   }

   public void init(GameState gameState, Player player, Player opponent) {
      playerBoard = gameState.getPlayerBoard();
      playerBoard.setPlayer(player);

      opponentBoard = gameState.getOpponentBoard();
      opponentBoard.setPlayer(opponent);

      scoreHelper = new ScoreHelper(playerBoard, opponentBoard);
      playerBoard.setScoreHelper(scoreHelper);
      opponentBoard.setScoreHelper(scoreHelper);

      aiPlayer = new AiPlayer(opponentBoard, opponentBoard.getPlayer().getLevel());

      // The state comes from the Game stored by GameState.save, so restoring requires that save
      // ran first.
      state= gameState.getGame().state;
      setStart(gameState.getStart());
      setCountdownStart(gameState.getCountdownStart());
   }

   private void initBoard(SolitaireBoard board, Deck deck) {
      board.initBoard(deck);
      board.setScoreHelper(scoreHelper);
   }

   public SolitaireBoard getPlayerBoard() {
      return playerBoard;
   }

   public SolitaireBoard getOpponentBoard() {
      return opponentBoard;
   }

   /**
    * Does nothing once over; otherwise requires a prior init, which creates aiPlayer.
    */
   public void pause() {
      if (isOver())
         return;
      isRunning = false;
      if (playerBoard != null) {
         playerBoard.onPause();
      }
      if (opponentBoard != null) {
         opponentBoard.onPause();
      }
      aiPlayer.stop();
   }

   public void resume() {
      if (isOver())
         return;
      isRunning = true;
      if (playerBoard != null) {
         playerBoard.onResume();
      }
      if (opponentBoard != null) {
         opponentBoard.onResume();
      }
      aiPlayer.start();
   }


   public void endGame() {
      isRunning = false;
      aiPlayer.endGame();
   }

   public void setStart(long start) {
      this.start = start;
   }

   public long getStart() {
      return start;
   }

   public boolean getCountdownStart() {
      return countdownStarted;
   }

   public void setCountdownStart(boolean countdownStarted) {
      this.countdownStarted = countdownStarted;
   }

   /**
    * start must come from SystemClock.elapsedRealtime for the difference to be a duration in
    * milliseconds.
    */
   public long getTotalDuration() {
      return SystemClock.elapsedRealtime() - start;
   }

   public long getPlayDuration() {
      return getTotalDuration();
   }

   /**
    * isRunning starts false, so a new game reports paused until resume is called.
    */
   public boolean isPaused() {
      return !isRunning;
   }

   public boolean isOver() {
      return state == State.over;
   }

   public void set(State s) {
      state = s;
   }

   /**
    * True for both ready and over; only init counts as not ready.
    */
   public boolean isReady() {
      return state != State.init;
   }
}
