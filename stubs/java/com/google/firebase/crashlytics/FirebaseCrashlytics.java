// Stand-in for Firebase Crashlytics: keeps log lines, recorded exceptions, custom keys and the
// user id in memory and sends nothing.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    /** Like the real log, only the newest lines and exceptions are kept. */
    private static final int KEEP = 1000;

    private static FirebaseCrashlytics instance;

    private final List<String> logLines = new ArrayList<>();
    private final List<Throwable> exceptions = new ArrayList<>();
    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private String userId;
    private boolean collectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    /** Kept either way; the flag only says whether reports would be sent. */
    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void log(String message) {
        if (logLines.size() == KEEP) {
            logLines.remove(0);
        }
        logLines.add(message);
    }

    /** A null throwable is ignored. */
    public synchronized void recordException(Throwable throwable) {
        if (throwable != null) {
            if (exceptions.size() == KEEP) {
                exceptions.remove(0);
            }
            exceptions.add(throwable);
        }
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized void setUserId(String identifier) {
        userId = identifier;
    }

    /** Stand-in only, for tests: the log lines so far, oldest first. */
    public synchronized List<String> getLogLines() {
        return Collections.unmodifiableList(new ArrayList<>(logLines));
    }

    /** Stand-in only, for tests: the exceptions recorded so far, oldest first. */
    public synchronized List<Throwable> getRecordedExceptions() {
        return Collections.unmodifiableList(new ArrayList<>(exceptions));
    }

    /** Stand-in only, for tests: the custom keys set so far. */
    public synchronized Map<String, String> getCustomKeys() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(customKeys));
    }

    /** Stand-in only, for tests: the user id last set. */
    public synchronized String getUserId() {
        return userId;
    }

    /** Stand-in only, for tests: whether collection is on. */
    public synchronized boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }

    /** Stand-in only, for tests: forgets everything kept so far. */
    public synchronized void clear() {
        logLines.clear();
        exceptions.clear();
        customKeys.clear();
        userId = null;
    }
}
