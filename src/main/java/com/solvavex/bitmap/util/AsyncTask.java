package com.solvavex.bitmap.util;

/**
 * The app's AsyncTask: the platform one, under a name of the app's own.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
