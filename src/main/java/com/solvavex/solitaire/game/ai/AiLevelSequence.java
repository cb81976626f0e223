package com.solvavex.solitaire.game.ai;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.solvavex.solitaire.models.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's initial AI level estimation: one estimate per game of the first games, kept in the
 * user's preferences. It is finished after three estimates; the result is their average.
 */
public class AiLevelSequence {

    public static final int ESTIMATES = 3;

    private static final String PREF_ESTIMATES = "ai_sequence_estimates";
    private static final String PREF_SAVED_LEVEL = "ai_sequence_level";

    private final User user;

    public AiLevelSequence(User user) {
        this.user = user;
    }

    private SharedPreferences prefs() {
        return user.getSharedPrefs();
    }

    private List<Integer> getEstimates() {
        List<Integer> estimates = new ArrayList<>();
        String stored = prefs().getString(PREF_ESTIMATES, "");
        if (!TextUtils.isEmpty(stored)) {
            for (String value : stored.split(",")) {
                estimates.add(Integer.parseInt(value));
            }
        }
        return estimates;
    }

    private void storeEstimates(List<Integer> estimates) {
        prefs().edit().putString(PREF_ESTIMATES, TextUtils.join(",", estimates)).commit();
    }

    public boolean isFinished() {
        return getEstimates().size() >= ESTIMATES;
    }

    /**
     * Number of estimates made so far, 0 before the first.
     */
    public int getCurrentEstimateIndex() {
        return getEstimates().size();
    }

    /**
     * Stores the estimate of one game and returns the average of the estimates so far.
     */
    public int onAiEstimate(int estimate) {
        List<Integer> estimates = getEstimates();
        if (estimates.size() < ESTIMATES) {
            estimates.add(estimate);
            storeEstimates(estimates);
        }
        int sum = 0;
        for (int value : estimates) {
            sum += value;
        }
        return Math.round(sum / (float) estimates.size());
    }

    /**
     * The most recent estimate, or 0 before the first.
     */
    public int getLastEstimate() {
        List<Integer> estimates = getEstimates();
        return estimates.isEmpty() ? 0 : estimates.get(estimates.size() - 1);
    }

    public void saveEstimates(int[] values) {
        List<Integer> estimates = new ArrayList<>();
        for (int value : values) {
            estimates.add(value);
        }
        storeEstimates(estimates);
    }

    /**
     * The user's level from before the estimation started.
     */
    public void saveLevel(int level) {
        prefs().edit().putInt(PREF_SAVED_LEVEL, level).commit();
    }

    public int savedLevel() {
        return prefs().getInt(PREF_SAVED_LEVEL, user.getLevel());
    }
}
