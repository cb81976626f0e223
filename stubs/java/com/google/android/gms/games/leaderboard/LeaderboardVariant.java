// Stand-in for Play Games v2's LeaderboardVariant: the time span and collection constants. The
// stand-in keeps one all-time score per leaderboard, so every variant reads the same score.
package com.google.android.gms.games.leaderboard;

public final class LeaderboardVariant {
    public static final int TIME_SPAN_ALL_TIME = 2;
    public static final int COLLECTION_PUBLIC = 0;

    private LeaderboardVariant() {
    }
}
