package com.solvavex.solitaire.game.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * Timing of one AI run that also remembers when (in AI time) each card went to a foundation, so a
 * human game on the same deal can be measured against it.
 */
public class AiPlayTimingResult extends AiPlayTiming {

    private final List<Long> foundationTimes = new ArrayList<>();

    public AiPlayTimingResult(int level) {
        super(level);
    }

    @Override
    public int addTime(TimedAction action) {
        int ms = super.addTime(action);
        if (action == TimedAction.FOUNDATION) {
            foundationTimes.add(getTotalTime());
        }
        return ms;
    }

    public int getFoundationCards() {
        return foundationTimes.size();
    }

    /**
     * The level whose AI would have sent the human's foundation cards in the human's time. The AI
     * time for that many cards is taken from this run (its own pace when it sent fewer), and turned
     * into a level through the speed factor. Without foundation cards on either side the lowest
     * level is returned.
     */
    public int getEstimatedAiLevel(long gameDurationMs, int foundationCards, float lastFoundationCardTimeMs) {
        float humanMs = lastFoundationCardTimeMs > 0 ? lastFoundationCardTimeMs : gameDurationMs;
        if (foundationCards <= 0 || foundationTimes.isEmpty() || humanMs <= 0) {
            return AiLevel.MIN_LEVEL;
        }
        float aiMs;
        if (foundationCards <= foundationTimes.size()) {
            aiMs = foundationTimes.get(foundationCards - 1);
        } else {
            aiMs = foundationTimes.get(foundationTimes.size() - 1) / (float) foundationTimes.size() * foundationCards;
        }
        // ms at this level -> ms at level 1, then the level whose factor gives the human's ms
        float levelOneMs = aiMs / getSpeedFactor(level);
        float factor = humanMs / levelOneMs;
        int estimated = Math.round(1 + (1f / factor - 1f) * 25f);
        return AiLevel.checkLevel(estimated);
    }
}
