/*
 * Holds one leaderboard entry, with its rank and score stored as strings and converted to numbers
 * only when read. A missing or unparseable value reads as -1, and a parse failure is also reported
 * to crash analytics. The rank type says whether the entry is the viewing player, a top entry, or
 * a neighbour above or below. LeaderboardResponse uses it to find the current player and to tell a
 * top list from a neighbourhood list.
 */
package com.solvavex.solitaire.leaderboard.model;

import com.solvavex.solitaire.analytics.AnalyticsHelper;

/**
 * Class for a player record returned by the leaderboard.
 */
public class LeaderboardPlayer {

    public enum RankType {
        top,
        current,
        above,
        below
    }

    String rank;
    String score;
    String displayName;
    RankType rankType;
    String fbID;

    String uuid;

    /**
     * Returns -1 both when no rank is set and when the text doesn't parse. For example, "12" gives
     * 12, while "12a" is logged and gives -1.
     */
    public long getRank() {

        if (null == rank)
            return -1;
        long longRank = -1;
        try {
            longRank = Long.parseLong(rank);
        } catch (NumberFormatException e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
        return longRank;
    }

    public String getUUID() {
        return uuid;
    }

    /**
     * Same scheme as getRank but with int range, so text beyond it, such as "3000000000", throws
     * inside parseInt and reads as -1.
     */
    public int getScore() {

        if (null == score)
            return -1;

        int intScore = -1;
        try {
            intScore = Integer.parseInt(score);
        } catch (NumberFormatException e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
        return intScore;
    }

    public RankType getRankType() {
        return rankType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFacebookId() {
        return fbID;
    }

    public boolean isCurrent() {
        return rankType == RankType.current;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public void setScore(String score) {
        this.score = score;
    }

    /**
     * True only when both values parse to non-negative numbers, so a null, garbled or negative
     * string in either field makes it false.
     */
    public boolean hasRankAndScore() {
        return getScore() >= 0 && getRank() >= 0;
    }

    public void setRankType(RankType rankType) {
        this.rankType = rankType;
    }

    @Override
    public String toString() {
        return "rT " + rankType + " rank " + rank + " score " + score + " name " + displayName + " fb " + fbID;
    }


    class Rank {
        RankType rankType;
        String score;

        public RankType getRankType() {
            return rankType;
        }

        /**
         * Unlike the outer getScore, a missing score here reads as 0, while unparseable text still
         * reads as -1.
         */
        public Integer getScore() {
            Integer rScore = -1;
            if (null == score) return 0;
            try {
                rScore = Integer.parseInt(score);
            } catch (NumberFormatException e) {
                AnalyticsHelper.logCrashlyticsException(e);
            }
            return rScore;
        }
    }

}
