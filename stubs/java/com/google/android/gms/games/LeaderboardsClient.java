// Stand-in for Play Games v2's LeaderboardsClient: keeps the local player's best score per
// leaderboard in memory.
package com.google.android.gms.games;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    LeaderboardsClient() {
    }

    /** The player's score, or data holding null when they have none yet. */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int timeSpan,
                                                                                  int collection) {
        if (!LocalPlayGames.isSignedIn()) {
            return Tasks.forException(LocalPlayGames.signInRequired());
        }
        Long score = LocalPlayGames.score(leaderboardId);
        return Tasks.forResult(new AnnotatedData<>(score == null ? null : new LeaderboardScore(score), false));
    }

    /** Ignored while no player is signed in, as the service drops it. */
    public void submitScore(String leaderboardId, long score) {
        if (LocalPlayGames.isSignedIn()) {
            LocalPlayGames.submitScore(leaderboardId, score);
        }
    }
}
