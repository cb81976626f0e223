package com.solvavex.build;

import net.zenvevik.android.utils.Logger;

public class Assert {

    /**
     * Logs the message as an error when the condition is false; the app goes on.
     */
    public static void True(boolean condition, String message) {
        if (!condition) {
            Logger.e("Assertion failed:", message);
        }
    }
}
