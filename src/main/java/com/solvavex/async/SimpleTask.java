package com.solvavex.async;

import android.os.AsyncTask;

/**
 * Runs a Runnable off the main thread. Override onPostExecute to act on the main thread when it
 * is done.
 */
public class SimpleTask extends AsyncTask<Void, Void, Void> {

    private final Runnable runnable;

    public SimpleTask(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    protected Void doInBackground(Void... params) {
        runnable.run();
        return null;
    }
}
