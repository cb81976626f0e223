package net.zenvevik.core.utils;

/**
 * Plain Java logging for code that does not depend on Android: messages go to standard output,
 * errors with their stack trace to standard error.
 */
public class Logger {

    public static void d(String message) {
        System.out.println(message);
    }

    public static void e(Exception e) {
        e.printStackTrace();
    }
}
