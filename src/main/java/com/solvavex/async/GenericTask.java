package com.solvavex.async;

import android.os.AsyncTask;

/**
 * Runs an AsyncRequest off the main thread and hands its result to the callback on the main
 * thread.
 */
public class GenericTask<T> {

    private final AsyncCallback<T> callback;

    public GenericTask(AsyncCallback<T> callback) {
        this.callback = callback;
    }

    public void execute(final AsyncRequest<T> request) {
        new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... params) {
                return request.execute();
            }

            @Override
            protected void onPostExecute(T result) {
                if (callback != null) {
                    callback.onFinish(result);
                }
            }
        }.execute();
    }
}
