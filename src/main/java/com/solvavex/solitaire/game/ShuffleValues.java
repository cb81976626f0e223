/*
 * Holds a pool of shuffle numbers split by index: the first `numValues4k` entries form the 4k
 * group and the rest the non-4k group. `getRandomShuffle` rolls against a percentage to pick a
 * group, picks a random index within it and reports the choice to analytics. A non-positive value
 * at the chosen index falls back to `randomShuffle`. The package-private fields are filled
 * directly by the loader.
 */
package com.solvavex.solitaire.game;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;

import net.zenvevik.android.utils.Logger;

public class ShuffleValues {

    public static final int MIN_SHUFFLE_VALUE = 1;
    public static final int MAX_SHUFFLE_VALUE = 65000;

    int[] values;
    int numValues4k;

    public boolean hasData() {
        // Requires both groups to be non-empty and the first entry of each group to be positive,
        // which rejects a header-only or zero-filled file.
        return values != null && values.length > 0 && numValues4k > 0 && numValues4k < values.length && values[0] > 0 && values[numValues4k] > 0;
    }

    private int getRandomShuffleId4K() {
        // Returns an index from 0 to `numValues4k - 1`.
        return (int) (Math.random() * numValues4k);
    }

    private int getRandomShuffleIdNot4K() {
        // Returns an index from `numValues4k` to `values.length - 1`.
        return numValues4k + (int) (Math.random() * (values.length - numValues4k));
    }

    private int getRandomShuffleId() {
        return (int) (Math.random() * (values.length - 1));
    }

    public Shuffle getRandomShuffle(int chance, String round) {
        // `chance` is clamped to 0..100 and compared with a roll in [0, 100): chance 30 with roll
        // 42.7 picks the non-4k group, and chance 100 always picks the 4k group.
        chance = Math.max(0, Math.min(chance, 100));
        int shuffleNo;
        double dice = Math.random() * 100;

        boolean values4K = dice < chance;

        if (values4K) {
            shuffleNo = getRandomShuffleId4K();
            Logger.d("using 4k  id " + shuffleNo + " for dice " + dice + " of chance " + chance);
            GoogleAnalyticsHandler.track(EventDefinitions.Category.distribution_shuffle, "4k", round, chance);
        } else {
            shuffleNo = getRandomShuffleIdNot4K();
            Logger.d("using no_4k  id " + shuffleNo + " for dice " + dice + " " + chance);
            GoogleAnalyticsHandler.track(EventDefinitions.Category.distribution_shuffle, "no_4k", round, chance);
        }
        boolean chosen4K = shuffleNo < numValues4k;
        int value = shuffleNo < values.length ? values[shuffleNo] : 0;
        // Catches slots left at 0 when the file had fewer values than its header declared.
        if (value <= 0) {
            String error = "Shuffle value corrupted at index " + shuffleNo + "returning random shuffle ";
            Logger.d(error);
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException(error));
            return randomShuffle();
        }
        Logger.d("returning shuffle " + value + " is4K " + chosen4K + " for chance " + dice);
        return new Shuffle(chosen4K, value);
    }

    public static Shuffle randomShuffle() {
        // Yields 1 to 64999, marked as not 4k.
        return new Shuffle(false, (int) (Math.random() * (MAX_SHUFFLE_VALUE - 1)) + 1);
    }
}
