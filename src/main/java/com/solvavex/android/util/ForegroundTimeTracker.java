package com.solvavex.android.util;

import android.os.SystemClock;

/**
 * Measures how long something has been on screen. It counts uptime, which stops while the device
 * sleeps, so time with the screen off is left out.
 */
public class ForegroundTimeTracker {

    private long startUptimeMs;

    public ForegroundTimeTracker() {
        start();
    }

    /**
     * Starts counting from now, dropping any time counted so far.
     */
    public void start() {
        startUptimeMs = SystemClock.uptimeMillis();
    }

    public long getElapsedTimeMs() {
        return SystemClock.uptimeMillis() - startUptimeMs;
    }
}
