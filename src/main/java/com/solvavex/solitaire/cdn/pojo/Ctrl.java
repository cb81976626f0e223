/*
 * Holds one set of update-nagging thresholds and tests day and view counts against them; matches
 * picks the entries that apply to an app version, and compareTo orders the entries.
 */
package com.solvavex.solitaire.cdn.pojo;

import com.solvavex.android.util.Utils;

/**
 * Nagging thresholds for the app versions from minVersion on; an entry without minVersion is the
 * default for every version.
 */
public class Ctrl implements Comparable<Ctrl> {
    String minVersion;
    int daysStage1;
    int daysStage2;
    int daysStage3;
    int viewsStage3;

    public boolean matches(String appVersion) {
        return minVersion == null || Utils.isNewerOrEqual(minVersion, appVersion);
    }

    /**
     * Thresholds are inclusive: with daysStage1 = 3, day 3 is stage 1 and day 2 is not.
     */
    public boolean isStage1(int days) {
        return days >= daysStage1;
    }

    public boolean isStage2(int days) {
        return days >= daysStage2;
    }

    /**
     * Stage 3 needs both counts; enough days with too few views stays below it.
     */
    public boolean isStage3(int days, int views) {
        return days >= daysStage3 && views >= viewsStage3;
    }

    /**
     * The highest minVersion first, the default last.
     */
    @Override
    public int compareTo(Ctrl other) {
        // A null minVersion ranks after any set one, so an ascending sort puts the default last;
        // two defaults compare equal.
        if (minVersion == null) {
            return other.minVersion == null ? 0 : 1;
        }
        if (other.minVersion == null) {
            return -1;
        }
        if (Utils.isVersionNewer(minVersion, other.minVersion)) {
            return 1;
        }
        if (Utils.isVersionNewer(other.minVersion, minVersion)) {
            return -1;
        }
        return 0;
    }

    @Override
    public String toString() {
        return "Ctrl{minVersion=" + minVersion + ", daysStage1=" + daysStage1 + ", daysStage2=" + daysStage2
                + ", daysStage3=" + daysStage3 + ", viewsStage3=" + viewsStage3 + "}";
    }
}
