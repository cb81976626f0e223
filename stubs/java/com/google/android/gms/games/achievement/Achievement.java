// Stand-in for Play Games v2's Achievement: a snapshot of one achievement of the local player.
package com.google.android.gms.games.achievement;

public final class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String achievementId;
    private final int state;
    private final int currentSteps;

    public Achievement(String achievementId, int state, int currentSteps) {
        this.achievementId = achievementId;
        this.state = state;
        this.currentSteps = currentSteps;
    }

    public String getAchievementId() {
        return achievementId;
    }

    public int getState() {
        return state;
    }

    /** Steps done, for an incremental achievement; 0 for a standard one. */
    public int getCurrentSteps() {
        return currentSteps;
    }

    @Override
    public String toString() {
        return "Achievement{" + achievementId + ", state=" + state + ", steps=" + currentSteps + "}";
    }
}
