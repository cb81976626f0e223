/*
 * Picks deal numbers ("shuffles") for a three-round tourney and keeps a persistent position in a
 * fixed list of them. The constructor builds the pool of values once: a remotely configured file
 * in internal storage (downloaded by a service if absent), then the bundled CSV asset, and if
 * neither yields valid data the pool stays empty. Callers then ask `getFixedShuffleValues`, which
 * hands out the fixed list three at a time and advances the stored index, and falls back to
 * `getShuffleValues` once that list is exhausted. `getShuffleValues` draws from the pool with
 * per-round odds from remote config, or fully random values when the pool is empty.
 */
package com.solvavex.solitaire.game;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solvavex.android.util.FileUtil;
import com.solvavex.async.AsyncCallback;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.build.UrlConfig;
import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.IntegerDimension;
import com.solvavex.build.custom.dimension.StringDimension;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.game.ai.AiPlayTimingResult;
import com.solvavex.solitaire.service.GPService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;

import net.zenvevik.android.utils.Logger;

public class ShuffleIdHelper {

    public static final String DIR_SHUFFLE = "shuffle";
    public static final String PREF_FILE = "shuffle";

    public static final String PREF_KEY_SHUFFLE_FILE = "file_name";
    private static final String SHUFFLE_CSV_FILE = "shuffle_index.csv";

    public static final StringDimension FILE_SHUFFLE = new StringDimension(DimensionDef.DimensionId.shuffle_ids, DimensionDef.StringKey.filename);
    public static final IntegerDimension ROUND_1_SHUFFLE_DISTRIBUTION_4K = new IntegerDimension(DimensionDef.DimensionId.tourney_shuffle_distribution_4k, DimensionDef.IntegerKey.round_1);
    public static final IntegerDimension ROUND_2_SHUFFLE_DISTRIBUTION_4K = new IntegerDimension(DimensionDef.DimensionId.tourney_shuffle_distribution_4k, DimensionDef.IntegerKey.round_2);
    public static final IntegerDimension ROUND_3_SHUFFLE_DISTRIBUTION_4K = new IntegerDimension(DimensionDef.DimensionId.tourney_shuffle_distribution_4k, DimensionDef.IntegerKey.round_3);


    // Shuffles handed out in order, three per tourney, before random ones are used
    private static final int[] FIXED_SHUFFLE = new int[]{
            23016,
            383,
            289,
            188,
            4,
            124,
            7,
            441,
            468,
            888,
            952,
            1099,
            1131,
            1146,
            1302,
            1447,
            2227,
            16168,
            31757,
            47113,
            47853,
            53870,
            57128,
            64457
    };

    /**
     * Starts empty so `hasData()` is false until a file or asset load succeeds; it is only
     * replaced by a load that passes `hasData()`.
     */
    ShuffleValues values = new ShuffleValues();
    private Context context;

    public ShuffleIdHelper(Context context) {
        this.context = context;
        // Name of the file adopted on an earlier run; empty when none has been adopted yet.
        String oldFile = getSharedPrefs().getString(PREF_KEY_SHUFFLE_FILE, "");
        String file = FILE_SHUFFLE.get();

        // File logic
        if (Config.enabled(FeatureDef.FT_SHUFFLE_FROM_FILE) && !TextUtils.isEmpty(file) && !oldFile.equals(file)) {
            File f = new File(FileUtil.getInternalDir(context, DIR_SHUFFLE), file);
            if (f.exists()) {
                Logger.d("remote file already downloaded " + file);
                getSharedPrefs().edit().putString(PREF_KEY_SHUFFLE_FILE, file).apply();
                oldFile = file;
            } else {
                Logger.d("remote file doesn't exist, downloading " + file);
                Intent intent = GPService.getDownloadFileIntent(context, UrlConfig.CDN_SHUFFLE.get() + file, f.getAbsolutePath());
                // On API 26 and above a background app must start services through
                // `startForegroundService`.
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }

            }
        }
        // `oldFile` is either the previously stored name or the new one adopted just above.
        if (Config.enabled(FeatureDef.FT_SHUFFLE_FROM_FILE) && !TextUtils.isEmpty(oldFile)) {
            Logger.d("try load shuffles from file " + oldFile);
            ShuffleValues loadedValues = loadIdsFromFile(context, oldFile);

            if (loadedValues.hasData()) {
                this.values = loadedValues;
                Logger.d("loaded shuffles from file " + oldFile);
                GoogleAnalyticsHandler.trackShuffleFile(oldFile);
            } else { // invalid file reset it to none so we load it on next start
                getSharedPrefs().edit().putString(PREF_KEY_SHUFFLE_FILE, "").apply();
                new File(FileUtil.getInternalDir(context, DIR_SHUFFLE), oldFile).delete();
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException(" invalid file " + oldFile + ", retry"));
            }
        }


        // Covers three cases: the feature is off, no file name is stored, or the file failed
        // validation.
        if (!values.hasData()) {
            Logger.d("try load shuffles from asset ");
            ShuffleValues loadedValues = loadAssetIds(context);
            if (loadedValues.hasData()) {
                this.values = loadedValues;
                Logger.d("loaded shuffles from assets " + oldFile);
            }
        }
    }

    private SharedPreferences getSharedPrefs() {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Position in `FIXED_SHUFFLE`, stored in preferences so it survives restarts; it only changes
     * through `incIndexTourney`.
     */
    public int getIndex() {
        return getSharedPrefs().getInt("index", 0);
    }

    private void setIndex(int index) {
        // `commit()` writes synchronously, so a repeated read right after sees the new index.
        getSharedPrefs().edit().putInt("index", index).commit();
    }

    /**
     * Advances by three because each tourney consumes three fixed shuffles, one per round.
     */
    public void incIndexTourney() {
        setIndex(getIndex() + 3);
    }

    private Shuffle getFixedShuffle(int position) {
        // The modulo keeps `position + 1` and `position + 2` inside the array; with 24 entries and
        // an index that moves in steps of three from zero, a triple never wraps.
        return new Shuffle(true, FIXED_SHUFFLE[position % FIXED_SHUFFLE.length]);
    }

    private ShuffleValues loadIdsFromFile(Context context, String fileName) {
        long time = System.currentTimeMillis();

        File file = new File(FileUtil.getInternalDir(context, DIR_SHUFFLE), fileName);
        InputStream input;
        try {
            input = new FileInputStream(file);
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
            return new ShuffleValues();
        }
        return readShuffleIds(input);
    }

    private ShuffleValues loadAssetIds(Context context) {
        AssetManager am = context.getAssets();
        InputStream is;
        try {
            is = am.open(SHUFFLE_CSV_FILE);
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
            return new ShuffleValues();
        }
        return readShuffleIds(is);
    }

    /**
     * The stream is closed in the `finally` block whatever happens. A parse error stops reading
     * but keeps whatever was filled so far, and `hasData()` later decides whether that is usable.
     */
    private ShuffleValues readShuffleIds(InputStream is) {
        ShuffleValues retValues = new ShuffleValues();
        if (is == null) {
            return retValues;
        }
        long time = System.currentTimeMillis();
        BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));

        // first line: number of values, second line: number of 4k values, then the values
        String line;
        int count = 0;
        try {
            while ((line = br.readLine()) != null) {
                int value = Integer.parseInt(line);
                if (count == 0) {
                    // The header size is capped at `MAX_SHUFFLE_VALUE`; a header of 70000
                    // allocates 65000 slots, and slots the file never fills stay 0.
                    retValues.values = new int[Math.min(value, ShuffleValues.MAX_SHUFFLE_VALUE)];
                } else if (count == 1) {
                    retValues.numValues4k = value;
                } else if (retValues.values != null && count - 2 < retValues.values.length) {
                    retValues.values[count - 2] = value;
                } else {
                    // Lines beyond the declared count end the read.
                    break;
                }
                count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsHelper.logCrashlyticsException(e);
        } finally {
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Logger.d("finished loading ids " + (System.currentTimeMillis() - time));
        return retValues;
    }

    /**
     * False once eight tourneys have consumed all 24 fixed entries.
     */
    public boolean hasFixedShuffle() {
        int index = getIndex();
        return index < FIXED_SHUFFLE.length;
    }

    public Shuffle[] getFixedShuffleValues() {
        int index = getIndex();

        if (index >= FIXED_SHUFFLE.length) {
            return getShuffleValues();
        } else {
            // Example: index 0 returns entries 0, 1, 2 and stores 3; at index 21 it returns 21,
            // 22, 23 and stores 24, after which this method delegates to `getShuffleValues`.
            Shuffle[] values = {getFixedShuffle(index), getFixedShuffle(index + 1), getFixedShuffle(index + 2)};
            Logger.d("returning " + Arrays.toString(values));
            incIndexTourney();
            return values;
        }
    }

    public ShuffleValues getAssetValues() {
        return values;
    }

    /**
     * Each round has its own percentage chance, read from remote config, of drawing from the 4k
     * group.
     */
    public Shuffle[] getShuffleValues() {
        if (values.hasData()) {
            Shuffle[] values = {
                    this.values.getRandomShuffle(ROUND_1_SHUFFLE_DISTRIBUTION_4K.get(), "round_1"),
                    this.values.getRandomShuffle(ROUND_2_SHUFFLE_DISTRIBUTION_4K.get(), "round_2"),
                    this.values.getRandomShuffle(ROUND_3_SHUFFLE_DISTRIBUTION_4K.get(), "round_3")};
            Logger.d("returning values " + Arrays.toString(values));
            return values;
        } else {
            Shuffle[] values = {
                    ShuffleValues.randomShuffle(),
                    ShuffleValues.randomShuffle(),
                    ShuffleValues.randomShuffle()};
            Logger.d("returning random " + Arrays.toString(values));
            return values;
        }
    }

    /**
     * Times an AI run of shuffle 233 on a `PlaySequence` and logs the elapsed whole seconds when
     * it finishes.
     */
    public void testSingle() {
        final long time = System.currentTimeMillis();
        int shuffle = 233;
        PlaySequence task = new PlaySequence(shuffle, 50, new AsyncCallback<AiPlayTimingResult>() {
            @Override
            public void onFinish(AiPlayTimingResult result) {
                Logger.d("test single shuffle " + shuffle + " " + (System.currentTimeMillis() - time) / 1000);
            }
        });
        task.start();
    }

    /**
     * Runs the AI across the loaded pool and logs the total elapsed seconds when all shuffles
     * finish.
     */
    public void test() {
        final long time = System.currentTimeMillis();

        PlaySequence task = new PlaySequence(values, 50, new AsyncCallback<AiPlayTimingResult>() {
            @Override
            public void onFinish(AiPlayTimingResult result) {
                Logger.d("testAllShuffles DONE " + (System.currentTimeMillis() - time) / 1000);
            }
        }, 0);
        task.startAllShuffles();
    }

}
