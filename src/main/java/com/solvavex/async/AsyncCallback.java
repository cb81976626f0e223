package com.solvavex.async;

/**
 * Receives the result of background work on the main thread.
 */
public interface AsyncCallback<T> {
    void onFinish(T result);
}
