// Stand-in for the AdWords conversion tracking SDK's AdWordsConversionReporter: keeps the reported
// conversions in memory and sends nothing.
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdWordsConversionReporter {
    private static final List<String> reports = new ArrayList<>();

    private AdWordsConversionReporter() {
    }

    /** A conversion that is not repeatable is reported only once. */
    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
                                              boolean isRepeatable) {
        String report = conversionId + "/" + label + "=" + value;
        synchronized (reports) {
            if (isRepeatable || !reports.contains(report)) {
                reports.add(report);
            }
        }
    }

    /** Stand-in only, for tests: the conversions reported so far, "id/label=value", oldest first. */
    public static List<String> getReports() {
        synchronized (reports) {
            return Collections.unmodifiableList(new ArrayList<>(reports));
        }
    }
}
