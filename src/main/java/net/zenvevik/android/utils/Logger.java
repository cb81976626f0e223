package net.zenvevik.android.utils;

import android.util.Log;

/**
 * Logcat logging for the app. Every method takes any number of values, which are joined with
 * spaces, so Logger.i("User level:", 3) logs "User level: 3". A Throwable among the values adds
 * its stack trace. The tag is the simple name of the calling class.
 */
public class Logger {

    private static volatile boolean sEnabled = true;

    /**
     * Turns all logging on or off. It is on until this is called.
     */
    public static void setLoggingEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void v(Object... values) {
        log(Log.VERBOSE, values);
    }

    public static void d(Object... values) {
        log(Log.DEBUG, values);
    }

    public static void i(Object... values) {
        log(Log.INFO, values);
    }

    public static void e(Object... values) {
        log(Log.ERROR, values);
    }

    private static void log(int priority, Object[] values) {
        if (!sEnabled) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        Throwable throwable = null;
        if (values == null) {
            sb.append("null");
        } else {
            for (Object value : values) {
                if (throwable == null && value instanceof Throwable) {
                    throwable = (Throwable) value;
                }
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(value);
            }
        }
        if (throwable != null) {
            sb.append('\n').append(Log.getStackTraceString(throwable));
        }
        Log.println(priority, getTag(), sb.toString());
    }

    /**
     * The first stack frame outside this class is the caller.
     */
    private static String getTag() {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            String className = element.getClassName();
            if (!className.equals(Logger.class.getName())) {
                String simpleName = className.substring(className.lastIndexOf('.') + 1);
                int inner = simpleName.indexOf('$');
                return inner > 0 ? simpleName.substring(0, inner) : simpleName;
            }
        }
        return Logger.class.getSimpleName();
    }
}
