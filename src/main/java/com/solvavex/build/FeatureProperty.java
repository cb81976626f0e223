package com.solvavex.build;

/**
 * Conditions a Feature can carry besides its enabled flag. Feature.validate passes only when
 * every condition set on the feature holds.
 */
public enum FeatureProperty {
    /**
     * Long, UTC seconds: the feature holds from this time on.
     */
    start,
    /**
     * Long, UTC seconds: the feature holds until this time.
     */
    end,
    /**
     * String, a PayingStatus name: the user's paying status must be this one.
     */
    payingStatus,
    /**
     * Long, seconds: at least this much time must have passed since the app's first launch.
     */
    minTimeSpent,
    /**
     * String, a version name: the app's version must be older than this one.
     */
    maxVersion
}
