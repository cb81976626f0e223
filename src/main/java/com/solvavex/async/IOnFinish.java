package com.solvavex.async;

/**
 * Called once when an operation is done, with its result.
 */
public interface IOnFinish<T> {
    void onFinish(T result);
}
