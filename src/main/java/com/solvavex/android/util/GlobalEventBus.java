package com.solvavex.android.util;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's one event bus. Events may be posted from any thread; subscribers run on the posting
 * thread.
 */
public class GlobalEventBus {

    private static Bus sBus;

    /**
     * The bus, made on first use and again after onDestroy.
     */
    public static synchronized Bus get() {
        if (sBus == null) {
            sBus = new Bus(ThreadEnforcer.ANY);
        }
        return sBus;
    }

    /**
     * Drops the bus with all its registrations; the next get() makes a new, empty one.
     */
    public static synchronized void onDestroy() {
        sBus = null;
    }
}
