/*
 * Decides whether the current moment falls within a window around the time of day of any of a set
 * of epoch-second timestamps, ignoring the date. select takes the gap between now and each
 * timestamp and reduces it modulo one day. It then folds the gap so times just before and just
 * after the timestamp's time of day count alike, and stops at the first timestamp closer than the
 * window.
 */
package com.solvavex.solitaire.targeting;

import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.IntegerDimension;

import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.Logger;

public class TimeSelector implements ISelection {
    public static final IntegerDimension SELECTION_INTERVAL = new IntegerDimension(DimensionDef.DimensionId.selection_test, DimensionDef.IntegerKey.selectionIntervalSeconds);
    /**
     * Holds the window in seconds, since it is compared against dayDelta, which is in seconds.
     */
    long deltaMilis;
    long[] selectionTimeStampsSeconds;

    public TimeSelector(long[] selectionTimeStampsSeconds) {
        this.deltaMilis = SELECTION_INTERVAL.get();
        this.selectionTimeStampsSeconds = selectionTimeStampsSeconds;
    }
    /**
     * The dimension value read first is replaced by deltaSeconds, so this form takes its window
     * from the caller.
     */
    public TimeSelector(long[] selectionTimeStampsSeconds, long deltaSeconds) {
        this.deltaMilis = SELECTION_INTERVAL.get();;
        this.selectionTimeStampsSeconds = selectionTimeStampsSeconds;
        this.deltaMilis= deltaSeconds;
    }

    @Override
    public boolean select() {
        boolean selected = false;
        long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        // A null array means no selection. An empty array also ends with false because the loop
        // body never runs.
        if (selectionTimeStampsSeconds == null) {
            Logger.d("not selected: no time stamps provided ");
            return selected;
        }
        for (long timestamp : selectionTimeStampsSeconds) {
            // Taking the absolute value makes timestamps in the future behave like those in the
            // past.
            long delta = Math.abs(now - timestamp);
            long dayDelta = delta % TimeUnit.DAYS.toSeconds(1);
            dayDelta = Math.min(dayDelta, TimeUnit.DAYS.toSeconds(1) - dayDelta);

            // Only the time of day counts. For example, timestamps 90000 s apart leave 3600 s,
            // which an interval of 7200 selects. Being 60 s short of the timestamp's time of day
            // leaves 86340, which counts as 60 and is selected.
            if (dayDelta < deltaMilis) {
                selected=true;
                Logger.d("selected on " + timestamp);
                break;
            } else {
                Logger.d("not selected: " + delta % TimeUnit.DAYS.toSeconds(1) + " seconds difference ");
            }
        }
        return selected;
    }
}
