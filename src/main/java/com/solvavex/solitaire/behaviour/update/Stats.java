package com.solvavex.solitaire.behaviour.update;

import java.util.ArrayList;
import java.util.List;

/**
 * Update nagging statistics, kept as JSON in the nagging prefs: the sessions played since an update
 * was offered and the times (ms) the nagging screen was viewed.
 */
public class Stats {
    int sessions;
    List<Long> views = new ArrayList<>();

    public int getSessions() {
        return sessions;
    }

    /**
     * All views, or only those from fromTime (ms) on.
     */
    public int getViews(long fromTime, boolean totalViews) {
        if (totalViews) {
            return views.size();
        }
        int count = 0;
        for (long time : views) {
            if (time >= fromTime) {
                count++;
            }
        }
        return count;
    }
}
