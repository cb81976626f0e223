/*
 * Plays solitaire deals headlessly with an AiPlayer on freshly dealt boards and reports results
 * through an AsyncCallback. start plays one game at the current level with the oneLevel callback.
 * The allLevels callback instead climbs level by level up to maxLevel collecting timings, and
 * allShuffles walks through an array of shuffle values at one level. Each new game stops and ends
 * the previous AiPlayer, and the running flag lets stop() silence callbacks from games still
 * finishing.
 */
package com.solvavex.solitaire.game;

import android.util.Log;

import com.solvavex.async.AsyncCallback;
import com.solvavex.solitaire.game.ai.AiLevel;
import com.solvavex.solitaire.game.ai.AiPlayTiming;
import com.solvavex.solitaire.game.ai.AiPlayTimingResult;
import com.solvavex.solitaire.game.ai.AiPlayer;
import com.solvavex.solitaire.game.board.SolitaireBoard;
import com.solvavex.solitaire.game.cards.Deck;
import com.solvavex.solitaire.models.Player;

import java.util.ArrayList;
import java.util.List;

import net.zenvevik.android.utils.Logger;

public class PlaySequence {
   int shuffle;
   AiPlayer aiPlayer;
   AsyncCallback<AiPlayTimingResult> onPlayEnd;
   int currentLevel;
   List<AiPlayTiming> playTimings = new ArrayList<>();
   boolean running = false;

   private final int maxLevel;
   private AsyncCallback<AiPlayTimingResult> onSequenceFinished;
   private AiPlayTimingResult aiPlayResult;

   /**
    * Used only when the level-range constructor gets a null callback; it records the result for
    * hasFinished, hasResults and getResult.
    */
   private final AsyncCallback<AiPlayTimingResult> defaultEndSequence = new AsyncCallback<AiPlayTimingResult>() {
      @Override
      public void onFinish(AiPlayTimingResult result) {
         sequenceFinished = true;
         aiPlayResult = result;
      }
   };

   private boolean sequenceFinished;
   private int[] shuffleArray;
   private int numValues4k;
   private int currentShuffleIndex;

   /**
    * maxLevel equals level here, so allLevels would end after its first game.
    */
   public PlaySequence(int shuffle, int level, AsyncCallback<AiPlayTimingResult> onPlayEnd) {
      this.shuffle = shuffle;
      this.onPlayEnd = onPlayEnd;

      currentLevel = level;
      maxLevel = level;
      sequenceFinished = false;
   }

   public PlaySequence(int shuffle, int level, int maxLevel, AsyncCallback<AiPlayTimingResult> onPlayEnd) {
      this.shuffle = shuffle;
      if (onPlayEnd == null)
         this.onPlayEnd = defaultEndSequence;
      else
         this.onPlayEnd = onPlayEnd;
      currentLevel = level;
      this.maxLevel = maxLevel;
      sequenceFinished = false;
   }

   /**
    * index must be within the array; the shuffle at index is played first and currentShuffleIndex
    * points one past it, with maxLevel set to AiLevel.MAX_LEVEL.
    */
   public PlaySequence(ShuffleValues shuffleValues, int level, AsyncCallback<AiPlayTimingResult
         > onPlayEnd, int index) {
      this.shuffleArray = shuffleValues.values;
      this.numValues4k = shuffleValues.numValues4k;
      currentLevel = level;
      maxLevel = AiLevel.MAX_LEVEL;
      shuffle = shuffleArray[index];
      this.currentShuffleIndex = index + 1;
      this.onPlayEnd = onPlayEnd;
   }

   public boolean hasFinished() {
      return sequenceFinished;
   }

   public boolean hasResults() {
      return aiPlayResult != null;
   }

   public void start() {
      running = true;
      startAiPlay(shuffle, currentLevel, oneLevel);
   }

   /**
    * Clearing aiPlayer means a later start does not call endGame on the AI already stopped here.
    */
   public void stop() {
      running = false;
      if (aiPlayer != null) {
         aiPlayer.stop();
         aiPlayer = null;
      }
   }

   AiPlayer.AiStatusCallback allLevels = new AiPlayer.AiStatusCallback() {
      @Override
      public void onFinished(boolean result, AiPlayer player) {
         // Results arriving after stop() are ignored.
         if (!running)
            return;
         Logger.d((result ? "WON" : "LOST") + " shuffle " + shuffle + " level " + currentLevel + " in " + player
               .getExecutionTime() + " timings " + player.getPlayTiming());
         // Timings accumulate in playTimings; onPlayEnd receives null at the end, so callers read
         // the list instead.
         playTimings.add(player.getPlayTiming());
         if (currentLevel < maxLevel) {
            // Pre-increment passes the value after the increment. For example, currentLevel
            // 3 plays level 4 and leaves currentLevel at 4.
            startAiPlay(shuffle, ++currentLevel, allLevels);
         } else {
            if (onPlayEnd != null)
               onPlayEnd.onFinish(null);
         }
      }
   };

   AiPlayer.AiStatusCallback oneLevel = new AiPlayer.AiStatusCallback() {
      @Override
      public void onFinished(boolean result, AiPlayer player) {
         if (!running)
            return;
         Logger.d((result ? "WON" : "LOST") + " shuffle " + shuffle + " level " + currentLevel + " in " + player
               .getExecutionTime() + " t " + player.getPlayTiming());
         // The single game's timing is passed on as an AiPlayTimingResult.
         AiPlayTimingResult playTiming = (AiPlayTimingResult) player.getPlayTiming();

         if (onPlayEnd != null)
            onPlayEnd.onFinish(playTiming);
      }
   };

   public void startAllShuffles() {

   }

   StringBuilder sb = new StringBuilder();

   AiPlayer.AiStatusCallback allShuffles = new AiPlayer.AiStatusCallback() {
      @Override
      public void onFinished(boolean result, AiPlayer player) {
         if (!running)
            return;
         Log.d("AiDebug", player.getPlayTiming() + " " + shuffle);

         // currentShuffleIndex - 1 is the shuffle just played; entries below numValues4k are
         // logged when the AI loses them.
         if (currentShuffleIndex - 1 < numValues4k && !result) {
            Logger.d(" shuffle " + shuffleArray[currentShuffleIndex - 1] + " at index " + (currentShuffleIndex - 1) + " " +
                  "was 4K but " +
                  "Ai lost");
         }
         // For example, starting at index 0 plays the value at index 0 with currentShuffleIndex at
         // 1, then plays index 1 and moves it to 2, until the array is exhausted and onPlayEnd
         // gets null.
         if (currentShuffleIndex < shuffleArray.length) {
            shuffle = shuffleArray[currentShuffleIndex++];

            startAiPlay(shuffle, currentLevel, allShuffles);
         } else {
            if (onPlayEnd != null)
               onPlayEnd.onFinish(null);
         }
      }
   };

   /**
    * Every game starts from a freshly dealt board for a new Player, so no board state carries
    * between levels or shuffles.
    */
   private void startAiPlay(int shuffleArray, int level, AiPlayer.AiStatusCallback callback) {
      Deck deck = new Deck();
      Logger.d("shuffle " + shuffleArray);
      deck.shuffle(shuffleArray);
      SolitaireBoard board = new SolitaireBoard(new Player());
      board.initBoard(deck);

      if (aiPlayer != null) {
         aiPlayer.stop();
         aiPlayer.endGame();
      }

      aiPlayer = new AiPlayer(board, level);
      aiPlayer.setCallback(callback);
      aiPlayer.setTimeRun(true);
      aiPlayer.start();
   }


   public AiPlayTimingResult getResult() {
      return aiPlayResult;
   }
}
