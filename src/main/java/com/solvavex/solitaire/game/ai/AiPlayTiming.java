package com.solvavex.solitaire.game.ai;

import java.util.Locale;

/**
 * How long the AI of one level takes for each step of its search. Higher levels play faster: a
 * step takes its level-1 time times 100 / (100 + 4 * (level - 1)), so level 17 takes 61% of it and
 * level 100 a fifth. The times handed out are added up per step.
 */
public class AiPlayTiming {

    public enum TimedAction {
        /** thinking before each move */
        BASE(2400),
        /** looking at one card against one place */
        CARDCHECK(25),
        /** sending a card to a foundation */
        FOUNDATION(600),
        /** moving cards onto a pile (charged twice per move) */
        PILE(500),
        /** turning a card of the stock */
        FLIP(500);

        /** time in ms at level 1 */
        final int levelOneMs;

        TimedAction(int levelOneMs) {
            this.levelOneMs = levelOneMs;
        }
    }

    protected final int level;
    private final int[] counts = new int[TimedAction.values().length];
    private final long[] totals = new long[TimedAction.values().length];
    private long totalMs;

    public AiPlayTiming(int level) {
        this.level = AiLevel.checkLevel(level);
    }

    public int getLevel() {
        return level;
    }

    /**
     * Share of the level-1 time a step takes at the given level.
     */
    public static float getSpeedFactor(int level) {
        return 100f / (100f + 4f * (AiLevel.checkLevel(level) - 1));
    }

    /**
     * Returns the time in ms this step takes at this level and adds it to the totals.
     */
    public int addTime(TimedAction action) {
        int ms = Math.round(action.levelOneMs * getSpeedFactor(level));
        counts[action.ordinal()]++;
        totals[action.ordinal()] += ms;
        totalMs += ms;
        return ms;
    }

    /**
     * All time handed out so far, in ms.
     */
    public long getTotalTime() {
        return totalMs;
    }

    public int getCount(TimedAction action) {
        return counts[action.ordinal()];
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.format(Locale.US, "level %d total %d ms", level, totalMs));
        for (TimedAction action : TimedAction.values()) {
            sb.append(String.format(Locale.US, " %s %dx/%d ms", action.name(), counts[action.ordinal()], totals[action.ordinal()]));
        }
        return sb.toString();
    }
}
