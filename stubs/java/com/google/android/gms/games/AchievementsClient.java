// Stand-in for Play Games v2's AchievementsClient: the game's achievements
// (stubs/data/play-games.properties) and the local player's progress, kept in memory.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
    private final Context context;

    AchievementsClient(Context context) {
        this.context = context;
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        if (!LocalPlayGames.isSignedIn()) {
            return Tasks.forException(LocalPlayGames.signInRequired());
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(LocalPlayGames.achievements(context)), false));
    }

    /** An intent for the achievements screen; the stand-in has no such screen of its own to show. */
    public Task<Intent> getAchievementsIntent() {
        if (!LocalPlayGames.isSignedIn()) {
            return Tasks.forException(LocalPlayGames.signInRequired());
        }
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }

    /** Ignored while no player is signed in, as the service drops it. */
    public void unlock(String id) {
        if (LocalPlayGames.isSignedIn()) {
            LocalPlayGames.unlock(context, id);
        }
    }

    /** Ignored while no player is signed in, as the service drops it. */
    public void increment(String id, int numSteps) {
        if (LocalPlayGames.isSignedIn()) {
            LocalPlayGames.increment(context, id, numSteps);
        }
    }
}
