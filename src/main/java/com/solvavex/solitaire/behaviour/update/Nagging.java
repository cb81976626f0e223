/*
 * Decides whether to prompt the player to update the app, and tracks whether that prompt is on
 * screen. get lazily creates one shared instance. It picks the CDN-driven or store-driven subclass
 * from build feature flags, or falls back to this class, whose defaults never offer a prompt.
 * Callers query canShowNagging or getNaggingStage, call applyNagging when the prompt appears and
 * closeNagging when it goes away; subclasses read the showingNagging flag these toggle. Show
 * counters live in a private preferences file opened through the activity.
 */
package com.solvavex.solitaire.behaviour.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.helpers.persistence.SharedPreferencesHelper;
import com.solvavex.solitaire.ui.MainActivity;

public class Nagging extends SharedPreferencesHelper {
    private static final String FILE_PREFS_NAGGING = "nagging_prefs";
    protected static final String PREF_NEW_VERSION = "newVersion";
    protected static final String PREF_STATS = "stats";
    protected static final String PREF_LAST_TIME_SHOWN = "lastTimeShownNagging";
    protected static final String PREF_TIMES_SHOWN = "timesShownNagging";

    private static Nagging mInstance;
    protected boolean active;
    protected long startTime;
    protected long endTime;
    protected long naggingCooldown;
    protected int limit;
    protected String imageUrl;
    protected String version;
    protected boolean forceUpdate;
    protected boolean showingNagging;


    protected Stats mStats;
    MainActivity mainActivity;

    protected Nagging(MainActivity mainActivity) {
        super(mainActivity);
        this.mainActivity = mainActivity;
    }

    /**
     * True only for an end-game check while the end-game display feature is disabled; NaggingStore
     * uses it to block the prompt after a game.
     */
    protected boolean hasRestriction(boolean isEndGame) {
        if (isEndGame) {
            return !Config.enabled(FeatureDef.FT_NAGGING_DISPLAY_ENDGAME);
        }
        return false;
    }

    /**
     * If init returns null because the activity was null, mInstance stays null and the next call
     * tries again.
     */
    public static Nagging get(MainActivity mainActivity) {
        if (mInstance == null) {
            mInstance = init(mainActivity);
        }
        return mInstance;
    }

    private static Nagging init(MainActivity mainActivity) {
        if (mainActivity == null) {
            return null;
        }

        // The CDN flag takes precedence when both flags are enabled.
        if (Config.enabled(FeatureDef.FT_NAGGING_CDN_CONTROL)) {
            return new NaggingCDN(mainActivity);
        } else if (Config.enabled(FeatureDef.FT_NAGGING_STORE_CHECK)) {
            return new NaggingStore(mainActivity);
        } else {
            return new Nagging(mainActivity);
        }
    }

    public void checkNaggingData(boolean showNagging) {
       // do nothing
    }

    public boolean canShowNagging(boolean isEndGame) {
        // do nothing default
        return false;
    }

    public UpdateStage getNaggingStage(boolean endGame) {
        // do nothing default
        return UpdateStage.NO_UPDATE;
    }

    protected MainActivity getActivity() {
        return mainActivity;
    }

    public void applyNagging() {
        showingNagging = true;
    }

    public void closeNagging() {
        showingNagging = false;
    }

    public boolean isShowingNagging() {
        return showingNagging;
    }

    /**
     * Escalation levels in rising order; NaggingCDN yields only NO_UPDATE, Stage1 or Stage3, while
     * Update.getStage can yield any of them.
     */
    public enum UpdateStage {
        NO_UPDATE,
        Stage1,
        Stage2,
        Stage3
     }

    @Override
    public String getFile() {
        return "naggingBehaviour";
    }

    @Override
    public boolean isGlobal() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this getActivity returns null, which NaggingCDN's request callback and
        // canShowNagging check before touching the activity.
        mainActivity = null;
    }

    public void onScreenView(boolean replace) {
    }

    public boolean checkUpdateWasPerformed() {
        return false;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public SharedPreferences getSharedPrefs() {
        return getSharedPrefs(getActivity());
    }

    private static SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences(FILE_PREFS_NAGGING, Context.MODE_PRIVATE);
    }
    public boolean isReadingUpdateData() {
        return false;
    }
}
