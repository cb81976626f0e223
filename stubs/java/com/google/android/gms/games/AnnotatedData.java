// Stand-in for Play Games v2's AnnotatedData: loaded data and whether it came from a stale cache.
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T data;
    private final boolean stale;

    public AnnotatedData(T data, boolean stale) {
        this.data = data;
        this.stale = stale;
    }

    /** The data; null when there is none (e.g. no score yet). */
    public T get() {
        return data;
    }
}
