/*
 * Wraps one leaderboard reply: the player list plus remaining time, week number, reward, cache
 * flags and status. Its null-safe getters turn a missing players array into an empty one and
 * missing numbers into 0. Lookups such as getCurrentPlayer and indexOf run over that list. The
 * nested PendingWins keeps wins earned locally, each stamped with a time. Wins newer than the last
 * refresh can then be added to the display, and those older than a server reply can be dropped.
 */
package com.solvavex.solitaire.leaderboard.model;

import android.text.TextUtils;

import com.solvavex.solitaire.models.User;

import java.util.ArrayList;
import java.util.List;

import net.zenvevik.android.utils.Logger;

/**
 * Class of a leaderboard response.
 */
public class LeaderboardResponse {

    LeaderboardPlayer[] players;

    /**
     * Boxed and returned as is, so callers get null when the reply carried no value.
     */
    Long remainingTime;

    LeaderboardPlayer old_rank;

    boolean mobileCache;

    Integer week_number;

    Integer magicReward;

    Boolean cached;

    Integer status;

    /**
     * Set only through setTimeStamp, not taken from the reply fields above.
     */
    private long timestamp;

    public void setPlayers(LeaderboardPlayer[] players) {
        this.players = players;
    }

    public boolean isMobileCache() {
        return mobileCache;
    }

    public void setMobileCache(boolean mobileCache) {
        this.mobileCache = mobileCache;
    }

    /**
     * False for a null or empty array and also when any slot is null. When it returns true,
     * callers can walk getPlayers without null checks.
     */
    public boolean hasData() {
        boolean hasData = players != null && players.length > 0;

        if (hasData) { // check for gaps in the array
            for (LeaderboardPlayer player : players) {
                if (player == null) {
                    return false;
                }
            }
        }

        return hasData;
    }

    /**
     * Hands back the field itself, so writes to the returned array change this response. A fresh
     * empty array stands in for null so loops need no check.
     */
    public LeaderboardPlayer[] getPlayers() {
        if (players == null) {
            return new LeaderboardPlayer[0];
        }
        return players;
    }

    /**
     * True unless some entry is above or below the player, so an empty list also counts as a top
     * list. A null slot would throw here, which hasData detects.
     */
    public boolean isTopLeaderboard() {
        for (LeaderboardPlayer player : getPlayers()) {
            if (player.getRankType() == LeaderboardPlayer.RankType.above || player.getRankType() == LeaderboardPlayer.RankType.below)
                return false;
        }
        return true;
    }

    public Long getRemainingTime() {
        return remainingTime;
    }

    public Boolean getCached() {
        return cached;
    }

    public Integer getStatus() {
        return status;
    }

    /**
     * Tries three rules in order and stops at the first hit. First an entry typed current, then a
     * Facebook id equal to the user's, then a uuid equal to the user's session id. Both sides must
     * be non-empty, so two blank ids never match. For example, if no entry is typed current and
     * entry B shares the Facebook id, B is returned even when another entry's uuid matches the
     * session.
     */
    public LeaderboardPlayer getCurrentPlayer(User user) {

        // try to get current player from type
        for (LeaderboardPlayer player : getPlayers())
            if (player.getRankType() == LeaderboardPlayer.RankType.current)
                return player;

        // try fb
        for (LeaderboardPlayer player : getPlayers())
            if (!TextUtils.isEmpty(player.getFacebookId()) &&
                    !TextUtils.isEmpty(user.getFacebookId()) &&
                    user.getFacebookId().equals(player.getFacebookId()))
                return player;

        // try session id
        for (LeaderboardPlayer player : getPlayers())
            if (!TextUtils.isEmpty(player.getUUID()) &&
                    !TextUtils.isEmpty(user.getSessionId()) &&
                    user.getSessionId().equals(player.getUUID()))
                return player;

        // No entry matched under any of the three rules.
        return null;
    }

    // return -1 for not found
    public int indexOf(LeaderboardPlayer player) {
        if (null == player)
            return -1;

        // Uses equals, which LeaderboardPlayer doesn't override, so only the very same instance is
        // found. The result is its array position.
        int i = 0;
        for (LeaderboardPlayer p : getPlayers())
            if (player.equals(p)) return i;
            else i++;
        return -1;
    }

    public int getMagicReward() {
        // A reply without a reward reads as 0.
        return (null != magicReward) ? magicReward : 0;
    }

    public int getWeekNumber() {
        // A reply without a week number reads as 0.
        return (week_number != null) ? week_number : 0;
    }

    public LeaderboardPlayer getOldRank() {
        return old_rank;
    }

    public long getTimeStamp() {
        return timestamp;
    }


    public void setTimeStamp(long timeStamp) {
        this.timestamp = timeStamp;
    }

    public void setOldRank(LeaderboardPlayer player) {
        this.old_rank = player;
    }

    /**
     * One batch of locally earned wins and the time it was recorded.
     */
    public static class CachedLocalWins {
        int wins;
        long timestamp;

        public int getWins() {
            return wins;
        }

        public void setWins(int wins) {
            this.wins = wins;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public String toString() {
            return "wins " + wins + " ts " + timestamp;
        }
    }

    /*
    stores local wins the user earned locally but not sent to server until they
    refreshed the leaderboard
 */
    public static class PendingWins {
        /**
         * Stays null until the first addWins. Both query methods treat null as an empty list.
         */
        List<CachedLocalWins> cachedLocalWins;

        public List<CachedLocalWins> getCachedLocalWins() {
            return cachedLocalWins;
        }

        public void setCachedLocalWins(List<CachedLocalWins> cachedLocalWins) {
            this.cachedLocalWins = cachedLocalWins;
        }

        /**
         * delete any cached local wins we stored that were sent to the server,
         * which should be everything older than the date of our response from the server
         *
         * @param ts
         * @return true if something was removed
         */
        public boolean deleteOlderThan(long ts) {
            if (null == cachedLocalWins) return false;

            Logger.d(cachedLocalWins);
            // Matches are collected first and removed afterwards, because removing inside the
            // for-each would throw ConcurrentModificationException.
            List<CachedLocalWins> toRemove = new ArrayList<>();
            for (CachedLocalWins cachedWins : cachedLocalWins)
                if (cachedWins.getTimestamp() < ts) toRemove.add(cachedWins);
            Logger.d("removing " + toRemove);

            return cachedLocalWins.removeAll(toRemove);
        }

        /**
         * @param timeStamp - timestamp when user last refreshed leaderboard
         * @return number of local wins to add to leaderboard display
         */
        public int getWinsNewerThan(long timeStamp) {
            if (null == cachedLocalWins)
                return 0;

            Logger.d(cachedLocalWins);
            int count = 0;
            for (CachedLocalWins cachedLocalWins : cachedLocalWins) {
                // Inclusive bound, matching deleteOlderThan, which keeps entries equal to ts. With
                // (100, 2 wins), (200, 3) and (300, 1) and timeStamp 200, the result is 4.
                if (cachedLocalWins.getTimestamp() >= timeStamp)
                    count = count + cachedLocalWins.getWins();
            }
            return count;
        }

        /**
         * Creates the list on first use. Entries with the same timestamp are not merged; each is
         * kept and counted separately.
         */
        public void addWins(long timestamp, int wins) {
            if (cachedLocalWins == null)
                cachedLocalWins = new ArrayList<>();
            CachedLocalWins cached = new CachedLocalWins();
            cached.setTimestamp(timestamp);
            cached.setWins(wins);
            cachedLocalWins.add(cached);
        }

    }
}
