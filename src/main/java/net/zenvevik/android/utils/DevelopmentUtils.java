package net.zenvevik.android.utils;

import android.app.Activity;
import android.os.Debug;
import android.view.WindowManager;

public class DevelopmentUtils {

    /**
     * True while a debugger is attached.
     */
    public static boolean isInDebugMode() {
        return Debug.isDebuggerConnected();
    }

    /**
     * With on, the activity turns the screen on when shown and keeps it on; with off, both flags
     * are cleared and the screen times out as usual.
     */
    public static void turnScreenOn(Activity activity, boolean on) {
        int flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        if (on) {
            activity.getWindow().addFlags(flags);
        } else {
            activity.getWindow().clearFlags(flags);
        }
    }
}
