package com.solvavex.async;

/**
 * Work that GenericTask runs off the main thread.
 */
public interface AsyncRequest<T> {
    T execute();
}
