package com.solvavex.solitaire.game.ai;

import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.IntegerDimension;

/**
 * Rules for the AI opponents' levels. Levels run from 1 to 100; a higher level plays faster (see
 * AiPlayTiming).
 */
public class AiLevel {

    public static final int MIN_LEVEL = 1;
    public static final int MAX_LEVEL = 100;

    /** Level steps between the rounds of a tourney: the first is easier, the final harder. */
    public static final int ROUND_STEP = 2;

    /** When above 0, the level given after the initial estimation instead of the estimate. */
    public static final IntegerDimension FIXED_FINAL_ESTIMATE = new IntegerDimension(DimensionDef.DimensionId.ai_level, DimensionDef.IntegerKey.useDefaultValue);
    /** Added to the estimate at the end of the initial estimation. */
    public static final IntegerDimension MODIFIER_FINAL_ESTIMATE = new IntegerDimension(DimensionDef.DimensionId.ai_level, DimensionDef.IntegerKey.startingLevelAlteration);

    public static int checkLevel(int level) {
        return Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, level));
    }

    /**
     * While the user's level is being estimated every round is played at the user's level.
     */
    public static int firstRound(int userLevel, boolean aiSequence) {
        return checkLevel(aiSequence ? userLevel : userLevel - ROUND_STEP);
    }

    public static int secondRound(int userLevel, boolean aiSequence) {
        return checkLevel(userLevel);
    }

    public static int thirdRound(int userLevel, boolean aiSequence) {
        return checkLevel(aiSequence ? userLevel : userLevel + ROUND_STEP);
    }

    /**
     * Change of the user's level after a game: one up after a win, one down otherwise.
     */
    public static int update(boolean playerWin) {
        return playerWin ? 1 : -1;
    }

    /**
     * Moves the current level half way towards the level estimated from one game.
     */
    public static int estimated(int offset, int estimatedLevel) {
        return checkLevel(offset + (estimatedLevel - offset) / 2);
    }
}
