/*
 * Snapshots a running Game so it can be restored later through Game.init(GameState, ...), and
 * carries related match data such as the result, tourney and store helper. save copies each board
 * into a new player-less SolitaireBoard via saveState. It also keeps a stripped Game holding only
 * the state, plus the start time and countdown flag.
 */
package com.solvavex.solitaire.game;

import com.solvavex.solitaire.game.board.SolitaireBoard;
import com.solvavex.solitaire.game.events.GameResultEvent;
import com.solvavex.solitaire.magic.StoreItemsHelper;
import com.solvavex.solitaire.tourney.Tourney;

public class GameState {
   private SolitaireBoard playerBoard;
   private SolitaireBoard opponentBoard;

   StoreItemsHelper storeItemsHelper;
   Game savedGame;
   private GameResultEvent gameResult;
   private long start;
   private boolean countdownStarted;

   Tourney tourney;

   public GameState save(Game game) {
      // The fresh Game stores only the state; its boards, AI and score helper stay unset.
      savedGame = new Game();
      savedGame.set(game.getState());
      saveGame(game);
      return this;
   }

   public GameResultEvent getGameResult() {
      return gameResult;
   }

   public void setGameResult(GameResultEvent gameResult) {
      this.gameResult = gameResult;
   }

   /**
    * A game still in init does not count as saved.
    */
   public boolean hasSavedGame() {
      return savedGame != null && savedGame.isReady() && playerBoard != null && opponentBoard != null;
   }

   public Tourney getTourney() {
      return tourney;
   }

   public Game getGame() {
      return savedGame;
   }

   /**
    * Only the game and boards are dropped; start, countdown flag, result, tourney and store helper
    * remain.
    */
   public void clearGame() {
      savedGame = null;
      playerBoard = null;
      opponentBoard = null;
   }

   private void saveGame(Game game) {
      playerBoard = new SolitaireBoard(null);
      game.getPlayerBoard().saveState(playerBoard);

      opponentBoard = new SolitaireBoard(null);
      game.getOpponentBoard().saveState(opponentBoard);

      setStart(game.getStart());
      setCountdownStart(game.getCountdownStart());
   }

   /**
    * Returns this so calls can be chained.
    */
   public GameState setTourney(Tourney tourney) {
      this.tourney = tourney;
      return this;
   }

   public SolitaireBoard getPlayerBoard() {
      return playerBoard;
   }

   public SolitaireBoard getOpponentBoard() {
      return opponentBoard;
   }

   public StoreItemsHelper getStoreItemsHelper() {
      return storeItemsHelper;
   }

   public void setStoreItemsHelper(StoreItemsHelper storeItemsHelper) {
      this.storeItemsHelper = storeItemsHelper;
   }

   public long getStart() {
      return start;
   }

   public void setStart(long start) {
      this.start = start;
   }

   public boolean getCountdownStart() {
      return countdownStarted;
   }

   public void setCountdownStart(boolean countdownStarted) {
      this.countdownStarted = countdownStarted;
   }

}
