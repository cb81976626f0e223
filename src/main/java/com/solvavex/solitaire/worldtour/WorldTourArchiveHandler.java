/*
 * Downloads numbered world-tour zip archives from a CDN, unpacks them into the internal world-tour
 * directory, and stores the city data each one carries. checkQueue drives the process. After
 * canStart has checked free space, network and status, it walks archive indices from
 * checkedArchiveIndex + 1 up to an index derived from the number of jpg slices on disk, and loads
 * the first archive that is outdated or missing slices. loadArchive downloads it into the cache
 * dir, onFileLoaded unzips and parses it on a background task, and a CountryDataEvent is then
 * posted through the handler. The status field and checkedArchiveIndex are shared between these
 * callbacks and the next checkQueue call.
 */
package com.solvavex.solitaire.worldtour;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.solvavex.android.util.FileUtil;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.ZipUtil;
import com.solvavex.async.SimpleTask;
import com.solvavex.build.Assert;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.build.UrlConfig;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.helpers.persistence.SharedPreferencesHelper;
import com.solvavex.solitaire.worldtour.event.CountryDataEvent;
import com.solvavex.solitaire.worldtour.model.CityInfo;
import com.solvavex.solitaire.worldtour.model.WorldTourMock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zenvevik.android.utils.ConnectivityUtils;
import net.zenvevik.android.utils.Logger;

/**
 * Implements loading of worldTour archives/zip files from remote server, and inflates data in local storage.
 */
public class WorldTourArchiveHandler {
    /**
     * Name of the shared preferences file behind sharedPreferencesHelper.
     */
    public static final String FILE_NAME = "wt_archive";
    /**
     * Key under which onFileLoaded stores the index after the archive it just unpacked.
     */
    public static final String PREF_CURRENT_INDEX = "curent_index";
    /**
     * Slice images are named prefix + number + ".jpg", and stripping both gives the slice number,
     * e.g. "slice7.jpg" gives 7.
     */
    public static final String IMG_PREFIX = "slice";

    /**
     * Chosen once at class load: the QA feature flag selects the QA CDN. Archive names are
     * appended to it with no separator.
     */
    public static final String BASE_CDN_URL = Config.enabled(FeatureDef.FT_QA_SETTINGS)
            ? UrlConfig.CDN_WT_ARCHIVE_QA.get()
            : UrlConfig.CDN_WT_ARCHIVE.get();
    /**
     * JSON file expected at the top level of the unpacked directory.
     */
    public static final String JSON_FILE = "data.json";

    Context context;
    SharedPreferencesHelper sharedPreferencesHelper;

    /**
     * Maps slice number to file name and is rebuilt on every getAvailableSlices call.
     */
    Hashtable<Integer, String> sliceTable = new Hashtable<>();

    /**
     * The no-argument Handler binds to the looper of the constructing thread, and download results
     * are posted back through it.
     */
    public WorldTourArchiveHandler(Context c, WorldTour worldTour) {
        context = c;
        sharedPreferencesHelper = new SharedPreferencesHelper(c, FILE_NAME);
        this.worldTour = worldTour;
        this.handler = new Handler();
    }

    /**
     * Only loading blocks canStart; the other values are only recorded and logged.
     */
    enum Status {
        idle,
        loading,
        download_error,
        unzip_error,
        not_found
    }

    private Status status = Status.idle;
    /**
     * Highest archive index already handled. checkQueue resumes after it, and the load callbacks
     * set it on both success and failure.
     */
    private int checkedArchiveIndex = 0;
    private final WorldTour worldTour;
    private Handler handler;

    public int getCheckedArchiveIndex() {
        return checkedArchiveIndex;
    }

    public void setCheckedArchiveIndex(int checkedArchiveIndex) {
        this.checkedArchiveIndex = checkedArchiveIndex;
    }

    private Context getContext() {
        return this.context;
    }


    /**
     * Converts bytes to whole megabytes by long division before the float conversion, so
     * 26,214,400 bytes gives exactly 25 and fails; at least 26 MB are needed.
     */
    private boolean hasEnoughSpaceOnDevice() {
        long bFree = FileUtil.FreeMemory();
        float mB = bFree / (1024 * 1024);
        boolean hasEnoughSpaceOnSdCard = mB > 25f;

        Logger.d("has free space  ? " + hasEnoughSpaceOnSdCard + " " + (mB > 500f ? "500+MB"
                : (mB > 100f ? "100+MB"
                : (mB > 50f ? "50+MB"
                : (mB > 25f ? "25+MB"
                : (mB > 10f ? "10+MB"
                : (mB > 0f ? "0+MB" : "no_info")))))));

        return hasEnoughSpaceOnSdCard;
    }


    /**
     * returns current index
     *
     * @return index of current, where current is the next archive to be loaded
     */
    public int getCurrentIndex() {
        // Countries come from slices / 2. For example, 8 slices give 4 countries (even), so 4/2+1
        // = 3; 10 slices give 5 countries (odd), so 5/2+2 = 4.
        int available = getAvailableCountries();
        int calculatedIndex = available % 2 == 0 ? available / 2 + 1 : available / 2 + 2;
        return calculatedIndex;
    }


    public int getAvailableCountries() {
        // Two slices per country with integer division, so an odd slice count rounds down.
        return getAvailableSlices() / 2;
    }


    public int getAvailableSlices() {
        // The null check below still returns 0 if the assertion does not stop execution.
        Assert.True(getContext() != null, " no context ");
        if (getContext() == null) {
            return 0;
        }

        File destinationDir = FileUtil.getInternalDirWorldTour(getContext());
        String[] files = destinationDir.list();
        // Cleared before the null check so that an unlistable directory leaves the table empty.
        sliceTable.clear();
        if (files == null) {
            return 0;
        }
        int total = 0;
        // This total counts every jpg name and is only logged; the returned counter is what
        // callers get.
        for (String next : files) {
            if (next.contains(".jpg")) {
                total++;
            }
        }
        int counter = 0;
        for (int i = 0; i < files.length; i++) {
            // The cap compares the position i in the directory listing, not the parsed slice
            // number. With 3 max archives, maxSlices is 12, so positions 0 through 12 are
            // considered.
            int maxCountries = worldTour.worldTourPlayerInfo.getMaxArchives() * 2;
            int maxSlices = maxCountries * 2;
            if (i > maxSlices) {
                continue;
            }
            String next = files[i];
            if (next.contains(".jpg")) {
                try {
                    // Names containing ".jpg" that do not parse are reported to crash analytics
                    // and not counted.
                    Integer index = Integer.parseInt(next.replace(IMG_PREFIX, "").replace(".jpg", ""));
                    Logger.d("adding index " + index + " " + next);
                    sliceTable.put(index, next);
                    counter++;
                } catch (Exception e) {
                    AnalyticsHelper.logCrashlyticsException(e);
                }
            }
        }
        Logger.d("total slices " + total);

        return counter;
    }


    /**
     * Country n owns slice numbers (n-1)*4+1 through n*4, e.g. country 3 owns 9 to 12. It is
     * incomplete when fewer than four of these are found, or when the directory cannot be listed,
     * but never when there is no context.
     */
    public boolean archiveIsIncomplete(int targetCountry) {

        Assert.True(getContext() != null, " no context ");
        if (getContext() == null) {
            return false;
        }

        File destinationDir = FileUtil.getInternalDirWorldTour(getContext());
        String[] files = destinationDir.list();
        if (files == null) {
            return true;
        }
        int lowSliceIndexThreshold = (targetCountry - 1) * 4 + 1;
        int highSliceIndexThreshold = targetCountry * 4;
        int total = 0;
        for (int i = 0; i < files.length; i++) {
            String next = files[i];
            if (next.contains(".jpg")) {
                try {
                    Integer index = Integer.parseInt(next.replace(IMG_PREFIX, "").replace(".jpg", ""));
                    if (index >= lowSliceIndexThreshold && index <= highSliceIndexThreshold) {
                        total++;
                    }
                } catch (Exception e) {
                    AnalyticsHelper.logCrashlyticsException(e);
                }
            }
        }

        if (total < 4) {
            return true;
        }

        return false;
    }

    /**
     * apply() writes the value asynchronously without reporting failure.
     */
    private void setCurrentIndex(int value) {
        SharedPreferences prefs = sharedPreferencesHelper.getSharedPrefs();
        prefs.edit().putInt(PREF_CURRENT_INDEX, value).apply();
    }


    /**
     * The switch has no actions, so only the field and the log line take effect.
     */
    private void setStatus(Status status) {
        this.status = status;

        Logger.d(" " + status.name());

        if (getContext() == null) {
            return;
        }

        switch (status) {
            case loading:
                break;
            case download_error:
                break;
            case unzip_error:
                break;
        }

    }

    /**
     * Error statuses do not block a new start; only loading, missing context, low space or no
     * network do.
     */
    public boolean canStart() {
        if (getContext() == null) {
            return false;
        }

        if (!hasEnoughSpaceOnDevice()) {
            return false;
        }

        boolean valid = ConnectivityUtils.hasNetworkConnection(getContext());

        if (valid) {
            Logger.d("status " + status);
            valid = status != Status.loading;
        }

        return valid;
    }


    /**
     * Loads the next archive that is outdated or incomplete, downloading it from the remote server and later
     * unzipping it in internal storage
     */
    public boolean checkQueue() {
        if (!canStart()) {
            return false;
        }

        int currentIndex = getCurrentIndex();
        int targetIndex = getCheckedArchiveIndex() + 1;
        for (int i = targetIndex; i <= currentIndex; i++) {
            // Treats each archive as spanning 30 levels: archive i starts at level (i-1)*30+1, so
            // archive 3 starts at 61, and the loop stops once that passes the player's max level.
            int maxSlices = 2 * 15;
            int maxLevel = (i - 1) * maxSlices + 1;
            if (maxLevel > worldTour.worldTourPlayerInfo.getMaxLevel()) {
                break;
            }

            // Skips an archive unless both versions exist and the local one is older, or its
            // slices are incomplete. A missing version alone never forces a reload.
            Integer localVersion = worldTour.getArchiveVersion(i);
            Integer remoteVersion = worldTour.worldTourPlayerInfo.getArchiveVersions().get(i);
            if (!(localVersion != null && remoteVersion != null && localVersion < remoteVersion)
                    && !archiveIsIncomplete(i)) {
                continue;
            }

            // The remote version is stored before downloading, so a failed download still leaves
            // the newer version recorded.
            if (remoteVersion != null) {
                worldTour.setArchiveVersion(i, remoteVersion); //i is the index of the archive associated with the version
            }
            // Only one archive is loaded per call; the next call continues past the index the
            // callback records.
            loadArchive(i);
            return true;
        }

        // Nothing pending: every index up to the current one is marked checked, and an event with
        // null data is posted.
        checkedArchiveIndex = getCurrentIndex();
        GlobalEventBus.get().post(new CountryDataEvent(this, null));
        return true;
    }


    private void loadArchive(final int index) {
        // Loading blocks canStart until onFileLoaded or onFailure sets another status.
        setStatus(Status.loading);

        String fileUrl = getPackageUrl(index, getContext());
        // The temp file is named archive_N.zip, and onFileLoaded recovers N from this name.
        File tempFile = new File(getContext().getCacheDir(), getPackageZipName(index));

        Logger.d("url " + fileUrl + " tempFile " + tempFile.getAbsolutePath());

        // HTTP on port 80 and HTTPS on port 443.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.get(fileUrl, new FileAsyncHttpResponseHandler(tempFile) {
            @Override
            public void onSuccess(final File file) {
                super.onSuccess(file);
                // Unzipping and parsing run on SimpleTask. The index update and the event post
                // happen through handler, so subscribers receive the event on the handler's
                // thread.
                new SimpleTask(new Runnable() {
                    @Override
                    public void run() {
                        final CountryDataEvent event = new CountryDataEvent(this, onFileLoaded(file));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                checkedArchiveIndex = index;
                                GlobalEventBus.get().post(event);
                            }
                        });
                    }
                }).execute();
            }

            @Override
            public void onFailure(int statusCode, Throwable error, File file) {
                Logger.d("statusCode " + statusCode + " e " + error.getMessage());
                if (statusCode == 404) {
                    setStatus(Status.not_found);
                } else {
                    setStatus(Status.download_error);
                }
                // The failed index is still marked checked so checkQueue moves on.
                // onFileLoaded(null) returns null at once, so the event carries no data.
                checkedArchiveIndex = index;
                GlobalEventBus.get().post(new CountryDataEvent(this, onFileLoaded(null)));
            }
        });
    }

    /**
     * unzips the downloaded archive into internal storage and stores the city data it contains
     *
     * @param file the downloaded archive
     */
    private WorldTourMock onFileLoaded(File file) {
        Context context = getContext();
        if (context == null || file == null) {
            Logger.e("onFileLoaded context released, returning");
            return null;
        }
        // Returns -1 when the name has no usable digits.
        int archiveIndex = getIndexFromFile(file);

        if (archiveIndex < 0) {
            Logger.d("bad package index ");
            setStatus(Status.download_error);
            return null;
        }

        File destinationDir = FileUtil.getInternalDirWorldTour(getContext());
        if (!destinationDir.exists()) {
            boolean success = destinationDir.mkdirs();
            Logger.d("destinationDir mkdirs " + success);
        }

        Logger.d("unzip dir " + destinationDir.getAbsolutePath() + " zip file " + file.getAbsolutePath());
        WorldTourMock worldTourMock = null;
        try {
            // Unpacks into the same directory whose jpg listing drives the slice counts and
            // completeness checks.
            ZipUtil.decompressNative(file, destinationDir);
            String[] files = destinationDir.list();

            Logger.d("archive has files " + files.length);

            String json = getStringFromFile(new File(destinationDir, JSON_FILE).getAbsolutePath());
            Logger.d("json " + json);
            worldTourMock = WorldTourMock.fromJson(json);
            List<CityInfo> cityList = worldTourMock.getCityList();
            // The database is updated before the player info; the finally block closes the db
            // helper whatever happens.
            worldTour.getDbHelper().updateCountryInfo(cityList);
            worldTour.worldTourPlayerInfo.addCityInfos(cityList);

            // calculate the next archive to be loaded
            int nextArchiveIndex = archiveIndex + 1;

            //remember index of next archive
            setCurrentIndex(nextArchiveIndex);

            // Idle lets canStart allow the next download.
            setStatus(Status.idle);
        } catch (Exception e) {
            Logger.d("ex " + e.getMessage());
            AnalyticsHelper.logCrashlyticsException(e);
            setStatus(Status.unzip_error);
            return null;
        } finally {
            // The temp zip is deleted on both the success and the error path.
            file.delete();
            worldTour.getDbHelper().close();
        }

        return worldTourMock;
    }

    /**
     * get json from input stream
     */
    public static String convertStreamToString(java.io.InputStream is)
            throws Exception {
        // Reads line by line and ends each line with "\n", so CRLF becomes LF, non-empty input
        // always ends in a newline, and an empty stream gives "". Closing the reader also closes
        // the stream passed in.
        java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * get json from the file at the given path
     */

    public static String getStringFromFile(String filePath) throws Exception {
        // The bytes are decoded with the platform default charset through InputStreamReader.
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }


    /**
     * Gets the URL of an archive at given index
     *
     * @param index
     * @param context
     * @return The url
     */
    public static String getPackageUrl(int index, Context context) {
        // For index 4 this yields BASE_CDN_URL followed by "archive_4.zip".
        return String.format(Locale.US, "%s%s", BASE_CDN_URL, getPackageZipName(index));
    }


    public static String getDensityDir(Context context) {
        return ResolutionCategory.getCategory(context);
    }


    /**
     * Provides the name of an archive at given index
     *
     * @param index
     * @return the name
     */
    public static String getPackageZipName(int index) {
        // Locale.US keeps the digits ASCII whatever the device locale, which matches the \d+
        // parsing in getIndexFromFile.
        return String.format(Locale.US, "archive_%d.zip", index);
    }

    /**
     * Takes the first run of digits, e.g. "archive_12.zip" gives 12. No digits, or a number too
     * large for int, gives -1.
     */
    private static int getIndexFromFile(File file) {
        String fileName = file.getName();

        Pattern p = Pattern.compile("\\d+");   // the pattern to search for
        Matcher m = p.matcher(fileName);
        if (m.find()) {
            int packageIndex = -1;
            try {
                packageIndex = Integer.parseInt(m.group());
            } catch (NumberFormatException e) {
                Logger.e("invalid index in package name");
            }

            if (packageIndex < 0)
                return -1;

            return packageIndex;
        }

        return -1;
    }

    /**
     * cleans data inflated in internal storage by the archive system, consists mainly of pictures
     */
    public void clearInternalFiles() {
        // Slice counts and completeness checks are read from this directory's listing, so clearing
        // it changes which archives checkQueue downloads next.
        FileUtil.delFilesOnly(FileUtil.getInternalDirWorldTour(getContext()));
    }
}
