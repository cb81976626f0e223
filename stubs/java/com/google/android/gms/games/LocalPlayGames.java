// Stand-in support for Play Games v2 (no counterpart in it): the local games service the clients
// share, kept in memory: whether the SDK is set up, whether the one local player is signed in,
// their achievements and their leaderboard scores. Nothing leaves the machine.
package com.google.android.gms.games;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;

import com.solvavex.stubs.StubData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The game's achievements and the player come from stubs/data/play-games.properties. An
 * achievement is named there by the app's string resource that holds its id, as the Play
 * Console's games-ids resources name them.
 */
final class LocalPlayGames {
    static final String FILE = "play-games.properties";
    private static final String TAG = "PlayGamesStandIn";

    private static boolean initialized;
    private static boolean signedIn;
    private static Player player;
    /** Achievement id to its definition and progress, by the keys of the file; null until first read. */
    private static Map<String, Progress> achievements;
    private static final Map<String, Long> scores = new HashMap<>();

    private LocalPlayGames() {
    }

    static synchronized void initialize() {
        initialized = true;
    }

    /** Signs the player out and forgets their achievement progress and scores. */
    static synchronized void reset() {
        signedIn = false;
        achievements = null;
        scores.clear();
    }

    /** Signs the local player in; false when the SDK was not set up. */
    static synchronized boolean signIn() {
        if (initialized) {
            signedIn = true;
        }
        return signedIn;
    }

    static synchronized boolean isSignedIn() {
        return signedIn;
    }

    static synchronized Player player() {
        if (player == null) {
            Properties p = StubData.properties(FILE);
            player = new Player(p.getProperty("player.id", "g00000000000000000001").trim());
        }
        return player;
    }

    static ApiException signInRequired() {
        return new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "The local player is not signed in."));
    }

    static synchronized Long score(String leaderboardId) {
        return scores.get(leaderboardId);
    }

    /** Keeps the better (higher) score, as a leaderboard does. */
    static synchronized void submitScore(String leaderboardId, long score) {
        Long best = scores.get(leaderboardId);
        if (best == null || score > best) {
            scores.put(leaderboardId, score);
        }
    }

    static synchronized List<Achievement> achievements(Context context) {
        List<Achievement> list = new ArrayList<>();
        for (Map.Entry<String, Progress> e : definitions(context).entrySet()) {
            Progress p = e.getValue();
            list.add(new Achievement(e.getKey(), p.unlocked ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED,
                    p.steps));
        }
        return list;
    }

    static synchronized void unlock(Context context, String id) {
        Progress p = definitions(context).get(id);
        if (p == null) {
            Log.w(TAG, "unlock: the game has no achievement " + id);
            return;
        }
        p.unlocked = true;
        if (p.totalSteps > 0) {
            p.steps = p.totalSteps;
        }
    }

    static synchronized void increment(Context context, String id, int numSteps) {
        Progress p = definitions(context).get(id);
        if (p == null || p.totalSteps == 0) {
            Log.w(TAG, "increment: the game has no incremental achievement " + id);
            return;
        }
        p.steps = Math.min(p.totalSteps, p.steps + Math.max(0, numSteps));
        if (p.steps == p.totalSteps) {
            p.unlocked = true;
        }
    }

    /**
     * Reads the definitions once: "achievement.<resource name or id>=standard" or
     * "=incremental <total steps>".
     */
    private static Map<String, Progress> definitions(Context context) {
        if (achievements == null) {
            achievements = new LinkedHashMap<>();
            Properties p = StubData.properties(FILE);
            List<String> keys = new ArrayList<>(p.stringPropertyNames());
            Collections.sort(keys);
            for (String key : keys) {
                if (!key.startsWith("achievement.")) {
                    continue;
                }
                String name = key.substring("achievement.".length());
                String[] kind = p.getProperty(key).trim().split("\\s+");
                int total = kind[0].equals("incremental") ? Integer.parseInt(kind[1]) : 0;
                achievements.put(resolve(context, name), new Progress(total));
            }
        }
        return achievements;
    }

    private static String resolve(Context context, String name) {
        int res = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return res != 0 ? context.getString(res) : name;
    }

    private static final class Progress {
        final int totalSteps;
        int steps;
        boolean unlocked;

        Progress(int totalSteps) {
            this.totalSteps = totalSteps;
        }
    }
}
