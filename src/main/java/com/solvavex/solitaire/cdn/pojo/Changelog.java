package com.solvavex.solitaire.cdn.pojo;

import com.solvavex.android.util.Utils;

/**
 * The changes of one version, one description per locale.
 */
public class Changelog implements Comparable<Changelog> {
    String version;
    Change[] changes;

    static class Change {
        String locale;
        String description;
    }

    /**
     * The description for the locale, or null when there is none.
     */
    public String getMatchingDescription(String locale) {
        if (changes == null) {
            return null;
        }
        for (Change change : changes) {
            if (change.locale != null && change.locale.equals(locale)) {
                return change.description;
            }
        }
        return null;
    }

    /**
     * Newest version first.
     */
    @Override
    public int compareTo(Changelog other) {
        if (Utils.isVersionNewer(version, other.version)) {
            return 1;
        }
        if (Utils.isVersionNewer(other.version, version)) {
            return -1;
        }
        return 0;
    }
}
