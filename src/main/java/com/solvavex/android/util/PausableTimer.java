package com.solvavex.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A countdown like CountDownTimer that can also be paused and resumed. It is used from the main
 * thread, where onTick and onFinish run too. The timer counts as running from start() until it
 * finishes or is cancelled, paused or not.
 */
public abstract class PausableTimer {

    private final long millisInFuture;
    private final long countDownInterval;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private long stopTimeInFuture;
    private long remaining;
    private boolean running;
    private boolean paused;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running || paused) {
                return;
            }
            long left = stopTimeInFuture - SystemClock.elapsedRealtime();
            if (left <= 0) {
                running = false;
                remaining = 0;
                onFinish();
                return;
            }
            remaining = left;
            onTick(left);
            // onTick may have cancelled or paused the timer.
            if (running && !paused) {
                handler.postDelayed(this, Math.min(countDownInterval, left));
            }
        }
    };

    /**
     * @param millisInFuture    the length of the countdown
     * @param countDownInterval the time between onTick calls
     */
    public PausableTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
        this.remaining = millisInFuture;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    /**
     * Starts the countdown from its full length; the first onTick follows at once.
     */
    public void start() {
        handler.removeCallbacks(tick);
        running = true;
        paused = false;
        remaining = millisInFuture;
        stopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
        handler.post(tick);
    }

    /**
     * Stops the countdown for good; onFinish is not called.
     */
    public void cancel() {
        handler.removeCallbacks(tick);
        running = false;
        paused = false;
    }

    /**
     * Holds the countdown where it is. Does nothing unless it is running.
     */
    public void pause() {
        if (!running || paused) {
            return;
        }
        handler.removeCallbacks(tick);
        remaining = Math.max(0, stopTimeInFuture - SystemClock.elapsedRealtime());
        paused = true;
    }

    /**
     * Goes on from where pause() held it. Does nothing unless it is paused.
     */
    public void resume() {
        if (!running || !paused) {
            return;
        }
        paused = false;
        stopTimeInFuture = SystemClock.elapsedRealtime() + remaining;
        handler.post(tick);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The time left in ms: the full length before start(), 0 once finished.
     */
    public long getRemaining() {
        if (running && !paused) {
            return Math.max(0, stopTimeInFuture - SystemClock.elapsedRealtime());
        }
        return remaining;
    }
}
