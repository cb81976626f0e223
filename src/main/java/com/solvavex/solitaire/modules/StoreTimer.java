/*
 * Runs the store's 30-second countdown and decides when a simulated pause may be offered during a
 * game. Each onGameStarted call advances a game counter persisted in the "store_timer"
 * preferences. Once the counter reaches 20, checkFillRate caps how many pauses go to 4k and non-4k
 * games per cycle, and after a pause the counter restarts from 6 to 15. If a pause is allowed and
 * gems suffice, onSimulatedPauseAllowed schedules start() at a random moment 35 to 160 seconds
 * into the game. Ticks publish TimerEvents with the time left on the global event bus, and an
 * event with zero marks the end; startFromStore runs the same countdown without the chance of an
 * early finish.
 */
package com.solvavex.solitaire.modules;

import android.content.Context;
import android.os.Handler;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.PausableTimer;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.events.TimerEvent;
import com.solvavex.solitaire.helpers.persistence.SharedPreferencesHelper;

import java.util.Random;

import net.zenvevik.android.utils.Logger;

public class StoreTimer extends SharedPreferencesHelper{
    /**
     * Countdown length in ms passed to every PausableTimer created by start().
     */
    public static final long DEFAULT_WAIT_TIME = 30 * 1000;

    private long gameStartTime;
    /**
     * Window for the simulated start, in ms since the game started: 35000 up to 160000.
     */
    public static final int MIN_START_TIME = 35000;
    public static final int MAX_START_TIME = MIN_START_TIME + 125000;


    /**
     * In the last 7000 ms of a simulated countdown, each tick ends the run when Math.random()
     * exceeds 0.5, an even chance per tick.
     */
    public static final int MIN_EARLY_END_MS = 7000;
    public static final float MIN_RAND_EARLY_END = 0.5f;
    /**
     * Last reported time left; isRunning reads it, so it is 0 before the first tick and after any
     * finish.
     */
    long remaining = 0;
    PausableTimer timer;

    private static final String PREF_GAMES = "games";
    private static final String PREF_LAST_PAUSE = "last_pause";
    private static final String PREF_GAMES_4KGAMES = "games_4k";
    private static final String PREF_GAMES_NO4KGAMES = "games_no4k";

    /**
     * Also the default for the stored game counter, so a fresh install needs 15 games to reach 20
     * and the 16th is the first that can get a pause.
     */
    public static final int MIN_GAMES_PLAYED_INTERVAL = 5;
    public static final int MAX_GAMES_PLAYED_INTERVAL = 15;
    public static final int MIN_GAMES_BETWEEN_PAUSES = 5;


    private boolean simulated;
    private boolean hasStarted;

    /**
     * Per-cycle pause caps; both counters go back to 0 once 6 and 4 pauses have been counted.
     */
    public static final int FILL_RATE_4K = 6;
    public static final int FILL_RATE_NO4K = 4;
    public static final int FILL_SUM = 10;

    private static final String FILE_NAME = "store_timer";

    /**
     * Set per game by the counter check and cleared when the game ends; shouldStart() further
     * requires the FT_STORE_AI_PAUSE_SIMULATION feature flag.
     */
    boolean shouldStart;

    public boolean shouldStart() {
        return shouldStart
                && Config.enabled(FeatureDef.FT_STORE_AI_PAUSE_SIMULATION);

    }

    public long getRemaining() {
        return remaining;
    }

    /**
     * The no-argument Handler binds to the constructing thread's Looper; it delays onStartTimer.
     */
    Handler mHandler = new Handler();

    public StoreTimer(Context context) {
        super(context);
    }

    /**
     * Also ends any game state: removes a pending start and publishes a zero-remaining event.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        onGameEnded();
    }

    /**
     * Cancels any previous countdown first so only one timer posts events at a time.
     */
    public void start() {
        stopTimer();
        timer = new PausableTimer(DEFAULT_WAIT_TIME, 500) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Only simulated runs can end early; the forced onFinish publishes the zero event
                // just as a natural end does.
                if (isSimulated() && shouldFinishEarly(millisUntilFinished)) {
                    cancel();
                    onFinish();
                    return;
                }

                remaining = millisUntilFinished;
                GlobalEventBus.get().post(new TimerEvent(StoreTimer.this, remaining));

            }

            @Override
            public void onFinish() {
                finish();
            }
        };
        timer.start();
    }


    private boolean shouldFinishEarly(long millisUntilFinished) {
        if (millisUntilFinished < MIN_EARLY_END_MS) {
            double rand = Math.random();
            Logger.d("chance to finish early " + rand);
            return (rand > MIN_RAND_EARLY_END);
        }

        return false;
    }


    /**
     * Publishes a zero-remaining event even if no timer was running.
     */
    public void stop() {
        Logger.d("stop");
        stopTimer();
        finish();
    }

    private void finish() {

        Logger.d("finish " + remaining);
        remaining = 0;
        GlobalEventBus.get().post(new TimerEvent(this, remaining));
    }

    private void stopTimer() {
        if (timer != null)
            timer.cancel();
        timer = null;
    }

    @Override
    public boolean isGlobal() {
        return true;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    private void setShouldStart(boolean b) {
        shouldStart = b;
    }

    @Override
    public String getFile() {
        return FILE_NAME;
    }

    /**
     * Counts the game and records its start time, which onSimulatedPauseAllowed uses to place the
     * delayed start.
     */
    public void onGameStarted(boolean is4kgame) {
        boolean canStart = incGames(is4kgame);
        Logger.d("canStart " + canStart + " games " + getGames());
        setShouldStart(canStart);
        gameStartTime = System.currentTimeMillis();
    }

    public void onSimulatedPauseAllowed(boolean sufficientAmountOfGems) {
        if (sufficientAmountOfGems) {
            if (!shouldStart())
                return;

            // Skips scheduling once a simulated run has started.
            if (hasStarted)
                return;

            setSimulated(true);

            // Example: a draw of 60000 ms with 20000 ms already played gives a 40000 ms delay; a
            // draw that has already passed starts at once.
            int startTime = (MIN_START_TIME + (int)(Math.random() * (MAX_START_TIME - MIN_START_TIME)));
            int timePassed = (int) (System.currentTimeMillis() - gameStartTime);
            int startIn = startTime - timePassed;
            if(startIn < 0){
                startIn = 0;
            }

            Logger.d("will start in " + startIn);
            mHandler.postDelayed(onStartTimer, startIn);

        } else {
            // Too few gems withdraws the permission and cancels any start already scheduled.
            setShouldStart(false);
            mHandler.removeCallbacks(onStartTimer);

        }
    }

    Runnable onStartTimer = new Runnable() {
        @Override
        public void run() {
            // Checked again at run time because the game may have ended or the flag changed during
            // the delay.
            if (!shouldStart())
                return;

            if (!isRunning()&& !hasStarted) {
                hasStarted = true;
                start();
            }
        }
    };

    public void onGameEnded() {
        Logger.d(" " + remaining);
        setShouldStart(false);
        mHandler.removeCallbacks(onStartTimer);
        stop();
    }

    /**
     * nextInt(15 - 5) yields 0 to 9, so the counter restarts at 6 to 15 and the next pause check
     * comes on the 6th to 15th following game.
     */
    private int getNextPause() {
       int diff =  (new Random()).nextInt(MAX_GAMES_PLAYED_INTERVAL - MIN_GAMES_BETWEEN_PAUSES);
        return MAX_GAMES_PLAYED_INTERVAL - diff;
    }


    /**
     * Runs 500 made-up games and logs how many pauses each kind would get; it advances the stored
     * counters through incGames.
     */
    public void testPauseFIll() {
        int g4k = 0;
        int no4K = 0;
        int shown = 0;
        int shownNo4k = 0;
        for (int i = 0; i < 500; i++) {

            boolean is4k = (i % 3 != 0 && (new Random()).nextInt(4) == 0);
            boolean canShow = incGames(is4k);

            if (is4k) {
                ++g4k;
                if (canShow) {
                    ++shown;
                }
            } else {
                ++no4K;
                if (canShow)
                    ++shownNo4k;
            }
        }

        Logger.d("4k: " + g4k + " no4K " + no4K + " shown: " + shown + " and no4k " + shownNo4k );

    }

    // A pause may be shown once the game counter reaches 20; afterwards the counter restarts from a random value
    private boolean incGames(boolean is4kgame) {
        int games = getGames();
        boolean canShow = false;
        int nextPause = getNextPause();
        // Below 20 a game only advances the counter; at 20 or more the counter stays put until
        // checkFillRate allows a pause, so each later game is checked again.
        if (games < 20) {
            ++games;
        } else {
            canShow = checkFillRate(is4kgame,getGames4k(),getGamesNo4K());
            if(canShow){
                games = nextPause;
            }

        }
        setGames(games);
        return canShow;
    }

  // Allows up to FILL_RATE_4K pauses in 4k games and FILL_RATE_NO4K in the others per cycle
  private boolean checkFillRate(boolean is4kgame, int g4k, int no4k){
      // Example: with g4k at 6 and no4k at 3, a non-4k game is allowed, no4k becomes 4, and both
      // reset to 0; a 4k game while g4k is already 6 is refused until the non-4k side also fills.
      boolean canShow = false;
      if(is4kgame && g4k < FILL_RATE_4K){
         ++g4k;
          canShow = true;
      }else if(!is4kgame && no4k < FILL_RATE_NO4K){
          ++no4k;
          canShow = true;
      }

      if(g4k == FILL_RATE_4K && no4k == FILL_RATE_NO4K){
          g4k = no4k = 0;
      }

      Logger.d(" 4k " + g4k + " no4k " + no4k);
      setGames4k(g4k);
      setGamesNo4k(no4k);
      return canShow;
  }

    private int getGames() {
        return getSharedPrefs().getInt(PREF_GAMES, MIN_GAMES_PLAYED_INTERVAL);
    }

    private int getGames4k() {
        return getSharedPrefs().getInt(PREF_GAMES_4KGAMES, 0);
    }

    private void setGames4k(int games4k) {
        // commit() writes synchronously, so the count is stored before the next game reads it.
        getSharedPrefs().edit().putInt(PREF_GAMES_4KGAMES, games4k).commit();
    }

    private int getGamesNo4K() {
        return getSharedPrefs().getInt(PREF_GAMES_NO4KGAMES, 0);
    }

    private void setGamesNo4k(int no4k) {
        getSharedPrefs().edit().putInt(PREF_GAMES_NO4KGAMES, no4k).commit();
    }



    private int lastPause() {
        return getSharedPrefs().getInt(PREF_LAST_PAUSE, 0);
    }

    private void setLastPause(int nPauses) {
        getSharedPrefs().edit().putInt(PREF_LAST_PAUSE, nPauses).commit();
    }

    private void setGames(int games) {
        // Logs 20 - games, the number of increments left before the next check.
        Logger.d("Next pause in " + (20 - games) + " games");
        getSharedPrefs().edit().putInt(PREF_GAMES, games).commit();
    }

    /**
     * Based on remaining, so a timer that has been created but has not yet ticked reads as not
     * running.
     */
    public boolean isRunning() {
        return getRemaining() > 0;
    }

    public void setSimulated(boolean simulated) {
        this.simulated = simulated;
    }


    public boolean isSimulated(){
        return simulated;
    }

    /**
     * Starts a countdown on demand; it is not simulated, so it cannot end early by chance.
     */
    public void startFromStore(){
        setShouldStart(true);
        setSimulated(false);
        start();
    }
}
