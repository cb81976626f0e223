/*
 * Downloads numbered zip packages of opponent avatar images from a CDN one at a time, unpacks
 * them, passes each image to FileAvatar and flags the matching player in the opponents database.
 * checkQueue first checks canStart, which covers the feature flag, free space, network, a monthly
 * mobile traffic cap, database readiness and a persisted cooldown. It then has loadArchive fetch
 * package N, N being the index stored in this helper's preferences. The download callback runs
 * onFileLoaded through a SimpleTask, which advances N on success, while setStatus turns each
 * failure into a cooldown or a skipped index.
 */
package com.solvavex.solitaire.modules;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.solvavex.android.util.FileUtil;
import com.solvavex.android.util.ZipUtil;
import com.solvavex.async.SimpleTask;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.build.UrlConfig;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.helpers.persistence.CooldownHelper;
import com.solvavex.solitaire.helpers.persistence.SharedPreferencesHelper;
import com.solvavex.solitaire.models.Player;
import com.solvavex.solitaire.tourney.OpponentsDbHelper;
import com.solvavex.solitaire.tourney.avatar.handler.BaseAvatar;
import com.solvavex.solitaire.tourney.avatar.handler.FileAvatar;
import com.solvavex.solitaire.tourney.avatar.handler.IAvatar;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zenvevik.android.utils.ConnectivityUtils;
import net.zenvevik.android.utils.Logger;

public class AvatarPackageHandler  extends SharedPreferencesHelper
{
    /**
     * Prefix of every package URL; getPackageUrl appends the density directory directly after it,
     * adding no separator of its own.
     */
    public static final String BASE_CDN_URL = UrlConfig.CDN_AVATAR.get();
    public static final String PACKAGE_NAME = "opponents";
    /**
     * Preference key for the next package index; it starts at 0 and only grows, either after a
     * successful unpack in onFileLoaded or through unzip_error in setStatus.
     */
    public static final String PREF_CURRENT_INDEX ="current_archive_index";
    /**
     * Start time of the current 30-day traffic window; TRAFFIC_DATA and TRAFFIC_WIFI hold the
     * bytes downloaded over mobile data and over Wi-Fi within that window.
     */
    public static final String TRAFFIC_MONTH_START ="traffic_month_start";
    public static final String TRAFFIC_DATA =	"traffic_data";
    public static final String TRAFFIC_WIFI =	"traffic_wifi";

    public static final String FILE_NAME = "avatarPackages";

    /**
     * Kept only in memory: loading makes canStart refuse, while the error states leave their
     * lasting effect through setStatus.
     */
    private enum Status
    {
        idle,
        loading,
        download_error,
        unzip_error,
        not_found,
    }
    private Status status = Status.idle;
    /**
     * Start time of the current download, used to report the duration after a successful unpack.
     */
    private long dlTimeMs = 0;

    @Override
    public String getFile() {
        return FILE_NAME;
    }

    @Override
    public boolean isGlobal() {
        return false;
    }

    /**
     * Persisted cooldown; while it runs canStart refuses. It is started for a day after a download
     * error and for a week after a 404.
     */
    private CooldownHelper cooldownDownload;

    public AvatarPackageHandler(Context context)
    {
        super(context);
        cooldownDownload =  new CooldownHelper(FILE_NAME,"packageCooldown");
    }

    /**
     * For index 3 this is BASE_CDN_URL, then the density directory for the current device, then
     * "/opponents_3.zip".
     */
    private String getPackageUrl(int currentIndex)
    {
        return String.format(Locale.US,"%s%s/%s",BASE_CDN_URL,getDensityDir(),getPackageZipName(currentIndex));
    }

    private String getPackageZipName(int currentIndex)
    {
        return String.format(Locale.US,"%s.zip",getPackageDirName(currentIndex));
    }

    private String getPackageDirName(int currentIndex)
    {
        return String.format(Locale.US,"%s_%d",PACKAGE_NAME,currentIndex);
    }

    /**
     * Starts at most one download per call and retries nothing itself, so callers must call it
     * again to fetch the next package or to retry after a cooldown.
     */
    public void checkQueue()
    {
        if(!canStart())
        {
            return;
        }
        loadArchive(getCurrentIndex());
    }

    /**
     * Adds fileLength to the Wi-Fi or mobile counter. If more than 30 days have passed since
     * TRAFFIC_MONTH_START, both counters are zeroed and the window restarts now, and because the
     * start defaults to 0 the very first call always resets. Example: 1,000,000 bytes over mobile
     * with 2,000,000 already stored in the window leaves TRAFFIC_DATA at 3,000,000.
     */
    private void updateTrafficData(long fileLength, boolean isWifi)
    {
        final String pref_name = isWifi ? TRAFFIC_WIFI : TRAFFIC_DATA;
        long saveValue = getTrafficData(isWifi);
        long trafficStart = getSharedPrefs().getLong(TRAFFIC_MONTH_START,0);

        if(System.currentTimeMillis() - trafficStart > TimeUnit.DAYS.toMillis(30))
        {
            //reset traffic data
            getSharedPrefs().edit().putLong(TRAFFIC_MONTH_START,System.currentTimeMillis()).putLong(TRAFFIC_DATA,0).putLong(TRAFFIC_WIFI,0).apply();
            saveValue = 0;
        }
        long totalTrafic = saveValue + fileLength;
        getSharedPrefs().edit().putLong(pref_name,totalTrafic).apply();
    }

    private long getTrafficData(boolean isWifi)
    {
        final String pref_name = isWifi ? TRAFFIC_WIFI : TRAFFIC_DATA;
        return getSharedPrefs().getLong(pref_name,0);
    }


    /**
     * The cap is checked only while a mobile data connection is reported, and only the mobile
     * counter is compared, against 2.5 * 1024 * 1024 = 2,621,440 bytes. A stored 3,000,000
     * therefore blocks starting on data, and the counter drops only when updateTrafficData finds
     * the 30-day window expired.
     */
    private boolean isTrafficRestricted()
    {
        boolean restricted = false;
        if(ConnectivityUtils.hasDataConnection(getContext()))
        {
            long totalTraffic = getTrafficData(false);
            // monthly mobile data limit: 2.5 MB
            if(totalTraffic > 2.5f * 1024.0f * 1024.0f)
            {
                restricted = true;
            }
            if(restricted)
            {
                Logger.d("Data traffic exceeded " + totalTraffic);
            }
        }
        return restricted;
    }

    /**
     * The && chain short-circuits, so isOpponentsDBReady, which opens the database, runs only when
     * the earlier checks pass. Even then a status of loading refuses, which keeps two downloads of
     * the same index from overlapping.
     */
    private boolean canStart()
    {
        boolean can = false;
        if( Config.enabled(FeatureDef.FT_CDN_AVATAR_ONTHEFLY) &&
            getContext() != null && hasEnoughSpaceOnDevice() &&
            ConnectivityUtils.hasNetworkConnection(getContext()) &&
            !isTrafficRestricted() &&
            isOpponentsDBReady() &&
            cooldownDownload.isExpired(getContext()))
        {
            Logger.d("status " + status);
            if(status != Status.loading)
            {
                can = true;
            }
        }

        return can;
    }

    private boolean hasEnoughSpaceOnDevice()
    {
        // The division truncates before the comparison, so the result must reach 26 whole units of
        // 1024*1024 to pass.
        long freeSpaceMB = FileUtil.FreeMemory() / (1024 * 1024);
        return freeSpaceMB > 25f;
    }

    private boolean isOpponentsDBReady()
    {
        boolean isReady = false;
        // A short-lived helper is opened just for this query and closed right after.
        OpponentsDbHelper tempDbHelper = new OpponentsDbHelper(getContext());
        isReady = tempDbHelper.canDownloadPackage();
        Logger.d("is db ready ? " + isReady);
        tempDbHelper.close();
        return isReady;
    }




    private void loadArchive(int currentIndex)
    {
        // Set before the request so canStart refuses further starts until a callback changes the
        // status.
        setStatus(Status.loading);
        dlTimeMs = System.currentTimeMillis();

        String packageUrl = getPackageUrl(currentIndex);
        // The zip is written to the cache directory under the package's zip name, and onFileLoaded
        // later reads the index back from that name.
        File tempFile = new File(getContext().getCacheDir(),getPackageZipName(currentIndex));

        Logger.d("url " + packageUrl + " tempFile " + tempFile.getAbsolutePath());

        AsyncHttpClient client = new AsyncHttpClient(false,80,443);
        client.get(packageUrl, new FileAsyncHttpResponseHandler(tempFile)
        {
            @Override
            public void onSuccess(final File file)
            {
                super.onSuccess( file);

                // Unpacking and the database updates are run through a SimpleTask rather than
                // directly inside the response callback.
                SimpleTask task = new SimpleTask(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        onFileLoaded(file);
                    }
                });
                task.execute();
            }

            @Override
            public void onFailure(int statusCode, Throwable e, File response)
            {
                Logger.d("statusCode " + statusCode + " e " + e.getMessage());
                // A 404 means the package is not there, which starts the week-long cooldown; any
                // other failure starts the one-day cooldown. The index is unchanged in both cases,
                // so the same package is requested again later.
                if(statusCode == 404)
                {
                    setStatus(Status.not_found);
                }
                else
                {
                    setStatus(Status.download_error);
                }
            }
        });
    }

    /**
     * Returns the first run of digits in the file name, or -1 when there is none or it does not
     * fit an int. Example: "opponents_12.zip" gives 12, and the prefix built by getPackageDirName
     * contains no digits.
     */
    private int getIndexFromFile(File packageFile)
    {
        int index = -1;
        String packageName = packageFile.getName();
        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(packageName);
        if(m.find())
        {
            try
            {
                index = Integer.parseInt(m.group());
            }
            catch (NumberFormatException nfe)
            {
                Logger.e("invalid index in package name");
                index = -1;
            }
            if(index < 0)
            {
                return -1;
            }
        }
        return index;
    }

    /**
     * Returns true only after every entry has been processed and the index advanced.
     */
    private boolean onFileLoaded(File file) 
    {
        // The context may already be released by the time the task runs.
        if(getContext() == null || file == null)
        {
            Logger.e("onFileLoaded context released, returning");
            return false;
        }
        // The bytes count against Wi-Fi if a Wi-Fi connection is present at this moment, and
        // otherwise against mobile data.
        updateTrafficData(file.length(),ConnectivityUtils.hasWifiConnection(getContext()));

        int currentIndex = getIndexFromFile(file);
        // A name with no usable index counts as a download error and starts the one-day cooldown.
        if(currentIndex < 0)
        {
            Logger.d("bad package index ");
            setStatus(Status.download_error);
            return false;
        }

        Context context = getContext();
        OpponentsDbHelper dbHelper = new OpponentsDbHelper(context);
        // Stays high for an empty archive; otherwise it takes the density of the last avatar
        // processed, which is only used for analytics.
        IAvatar.Density density = IAvatar.Density.high;
        String dirPath = String.format(Locale.US,"%s/%s",
                FileUtil.getInternalDirAvatars(getContext()),
                getPackageDirName(currentIndex));

        File destinationDir = new File(dirPath);
        if(!destinationDir.exists())
        {
            Logger.d("destinationDir mkdirs " + destinationDir.mkdirs());
        }


        Logger.d("unzip dir " + destinationDir.getAbsolutePath() + " zip file " + file.getAbsolutePath());
        try
        {
            // Any exception from here on, including one thrown during avatar processing, ends in
            // unzip_error, which skips this package by advancing the index.
            ZipUtil.decompressNative(file,destinationDir);
            Logger.d("archive has files " + destinationDir.list().length);
            for(String s : destinationDir.list())
            {
                Player player = new Player();
                // Each entry name with ".jpg" removed is used as the player's Facebook id, and the
                // database is updated only when FileAvatar accepts the image.
                player.setFacebookId(s.replace(".jpg",""));

                FileAvatar avt = new FileAvatar(player, getContext(), IAvatar.ProfileSize.large);
                density = avt.getDensity();
                File unzippedFile = new File(destinationDir,s);
                if(avt.processNewAvatarImage(unzippedFile))
                {
                    dbHelper.updateHasAvatar(player,true);
                }
            }


            // The index is advanced before reporting, so the next checkQueue asks for the
            // following package.
            setCurrentIndex(currentIndex + 1);
            setStatus(Status.idle);
            GoogleAnalyticsHandler.trackAvatarDownload(density,currentIndex, ConnectivityUtils.hasDataConnection(getContext()));
            // dlTimeMs is set in loadArchive, so this reports the time from the request to the
            // finished unpack.
            if(dlTimeMs > 0)
            {
                GoogleAnalyticsHandler.trackAvatarDownloadTime(System.currentTimeMillis() - dlTimeMs);
            }
        }
        catch(Exception ex)
        {
            Logger.d("ex " + ex.getMessage());
            AnalyticsHelper.logCrashlyticsException(ex);
            setStatus(Status.unzip_error);
            return false;
        }
        finally
        {
            // Runs on both success and failure of the unpack, deleting the downloaded zip and the
            // unpacked directory and closing the database.
            file.delete();
            FileUtil.deleteRecursive(destinationDir);

            dbHelper.close();

        }
        return true;
    }

    /**
     * The directory always uses the large profile size, combined with the density detected for
     * this device.
     */
    private String getDensityDir()
    {
        IAvatar.Density density = IAvatar.Density.get(getContext());
        IAvatar.ProfileSize bigSize = IAvatar.ProfileSize.large;
        return BaseAvatar.getDirName(density,bigSize);
    }

    /**
     * Some states also change persisted state: download_error starts a one-day cooldown, not_found
     * starts a week-long one, and unzip_error advances the stored index so the broken package is
     * skipped. Without a context the status is still recorded, but these effects are skipped.
     */
    private void setStatus(Status status) 
    {
        this.status = status;
        Logger.d(" " + status.name());
        if(getContext() == null)
        {
            return;
        }
        switch (status)
        {
            case loading:
                
                break;
            case download_error:
                cooldownDownload.start(getContext(),CooldownHelper.COOLDOWN_DAY);
                break;
            case unzip_error:
                setCurrentIndex(getCurrentIndex() + 1);
                break;
            case not_found:
                cooldownDownload.start(getContext(),CooldownHelper.COOLDOWN_WEEK);
                break;
            default:

                break;
        }
    }

    /**
     * Persists across launches in this helper's preference file and defaults to 0.
     */
    private int getCurrentIndex()
    {
        return getSharedPrefs().getInt(PREF_CURRENT_INDEX,0);
    }

    private void setCurrentIndex(int index)
    {
        getSharedPrefs().edit().putInt(PREF_CURRENT_INDEX,index).apply();
    }
}
