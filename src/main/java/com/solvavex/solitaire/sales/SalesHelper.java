/*
 * Keeps the app's promotional sales in step with a CDN and answers schedule questions about them.
 * On start it can delete the files of sales that ended more than 21 days ago, then it fetches
 * sales.json. The parsed list comes back through the global event bus to onSalesInfo, which
 * replaces mSales, records dropped sales as discarded and queues package ids for download.
 * Packages download one after another: each finished or failed download calls checkDownloadQueue,
 * which starts the next, and each received zip is unzipped into the internal sales directory. The
 * query methods read mSales and combine CDN sales with two fixed non-payer sales timed from
 * install, and mSales is written to SharedPreferences on destroy.
 */
package com.solvavex.solitaire.sales;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.solvavex.android.util.FileUtil;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.MD5;
import com.solvavex.android.util.TimeUtil;
import com.solvavex.android.util.ZipUtil;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.build.UrlConfig;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.events.SalesDataReady;
import com.solvavex.solitaire.helpers.StatsHelper;
import com.solvavex.solitaire.helpers.persistence.SharedPreferencesHelper;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.sales.cdn.SaleInfo;
import com.solvavex.solitaire.sales.cdn.Sales;
import com.solvavex.solitaire.ui.views.CustomWebView;
import com.solvavex.solitaire.ui.views.FontButton;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.Logger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * State is kept in the preference file named by getFile, and events arrive through the bus
 * registration made in init.
 */
public class SalesHelper extends SharedPreferencesHelper {

    public static final String PREFS_SALES = "PREFS_SALES";

    /**
     * JSON of the current sale list; saveLocalSales writes it and getLocalSales reads it, with
     * "[]" when absent.
     */
    public static final String PREF_SALES_JSON = "PREF_SALES_JSON";
    /**
     * JSON of sales that a newer sales.json no longer lists; their active time still counts in
     * getDelayedSecondsSinceInstall, and their files are removed by cleanUp on start.
     */
    public static final String PREF_SALES_JSON_DISCARDED = "PREF_SALES_JSON_DISCARED";
    /**
     * These names are resolved inside a sale's unzipped package directory, or inside its asset
     * directory when the sale has no id.
     */
    public static final String DEFAULT_HTML_FILE_NAME_BUTTON = "offer.button.html";
    public static final String DEFAULT_HTML_FILE_NAME_MODAL = "offer.modal.html";
    public static boolean sLocalDebug = false;
    /**
     * Shared base for the sales.json URL and for package URLs, to which the package name from the
     * JSON is appended directly.
     */
    private static final String BASE_CDN_URL = UrlConfig.CDN_SALES.get();
    private static final String SUFFIX_SALES_JSON = "sales.json";
    private static final String SUFFIX_PACKAGE = ".zip";
    /**
     * Set from preferences in init and replaced only by a valid sales.json in onSalesInfo, so it
     * is a Sales object from construction onward; sale statuses changed here live only in memory
     * until onDestroy saves them.
     */
    private Sales mSales;
    /**
     * Ids still waiting for download; syncPackages fills it and each checkDownloadQueue call
     * removes one id.
     */
    private ArrayBlockingQueue<Long> mDownloadQueue;
    private boolean isSalePlatformDisabled = false;
    // The HTTP library keeps only a weak reference to a response handler, so one nothing else
    // holds may be collected before its callback runs; each is held here until then.
    private final Set<FileAsyncHttpResponseHandler> mPendingResponses = Collections.synchronizedSet(new HashSet<FileAsyncHttpResponseHandler>());

    /**
     * Returns its argument so that a handler can be registered and passed to the client in one
     * expression; each handler's callbacks remove it from the set again.
     */
    private FileAsyncHttpResponseHandler keep(FileAsyncHttpResponseHandler handler) {
        mPendingResponses.add(handler);
        return handler;
    }


    private void setSales(Sales sales) {
        this.mSales = sales;
    }

    private void setDownloadQueue(ArrayBlockingQueue<Long> downloadQueue) {
        this.mDownloadQueue = downloadQueue;
    }

    public SalesHelper(Context context) {
        super(context);
        init();
    }

    /**
     * Cleanup works from the two stored lists before the download starts; the new list arrives
     * later and asynchronously through the bus.
     */
    public void onAppStart() {
        Logger.d("appStart");
        if (Config.enabled(FeatureDef.FT_SALE_CLEAN_UP)) {
            cleanUp(getDiscardedSales());
            cleanUp(getLocalSales());
        }

        doDownloadSalesJson();
    }

    /**
     * Only files are removed here; the entries stay in both stored lists. Example: a sale that
     * ended 22 days ago exceeds the 21-day limit and is deleted, while one that ended 5 days ago
     * is kept and logged with 16 days left.
     */
    private void cleanUp(Sales allSales) {
        if (allSales == null) {
            Logger.d(" no sales ");
            return;
        }
        // getSale can return null for an id in the list, which is skipped rather than stopping the
        // loop.
        for (Long id : allSales.getIdList()) {
            SaleInfo saleInfo = allSales.getSale(id);
            if (saleInfo == null) {
                Logger.d(" no saleInfo  " + id);
                continue;
            }
            if (TimeUtil.getUTCSeconds() - saleInfo.getEnd() > TimeUnit.DAYS.toSeconds(21)) {
                deleteSale(allSales, id);
                Logger.d("deleted sale " + id);
            } else {
                Logger.d("not deleting sale " + id + " still has " + TimeUnit.SECONDS.toDays(TimeUnit.DAYS.toSeconds(21) - (TimeUtil.getUTCSeconds() - saleInfo.getEnd())) + " days left ");
            }
        }
    }

    /**
     * Both the zip and the unzip directory must resolve inside the sales directory before anything
     * is deleted; any exception is sent to Crashlytics and swallowed, so one bad sale does not
     * stop the loop in cleanUp.
     */
    private void deleteSale(Sales allSales, Long id) {
        try {
            if (!hasPackagePathsInSalesDir(allSales, id)) {
                Logger.e("deleteSale package path outside sales directory for sale " + id);
                return;
            }
            File file = new File(getZipFilePath(allSales, id));
            if (file.exists()) {
                file.delete();
            }
            file = new File(getUnzipDirectoryPath(allSales, id));
            FileUtil.deleteRecursive(file);
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    private Long getActiveSaleId(long millis) {
        return this.mSales.getActiveSaleId(millis);
    }

    private Long getUpcomingSaleId(long millis) {
        return this.mSales.getUpcomingSaleId(millis);
    }

    public Long getUpcomingSaleTime() {
        return this.mSales.getUpcomingSaleId(TimeUtil.getUTCSeconds());
    }


    /**
     * Ascending order by start time, using the difference of the two starts cast to int.
     */
    public static void sortByStart(List<SaleInfo> sales) {
        Collections.sort(sales, new Comparator<SaleInfo>() {
            @Override
            public int compare(SaleInfo sale1, SaleInfo sale2) {
                return (int) (sale1.getStart() - sale2.getStart());
            }
        });
    }

    public static void sortByEnd(List<SaleInfo> sales) {
        Collections.sort(sales, new Comparator<SaleInfo>() {
            @Override
            public int compare(SaleInfo sale1, SaleInfo sale2) {
                return (int) (sale1.getEnd() - sale2.getEnd());
            }
        });
    }

    /**
     * Running sales stay in the list; only sales whose end has already passed are removed. Removal
     * is gathered into a second list and applied after the loop, because removing while iterating
     * the same list would throw a ConcurrentModificationException.
     */
    public List<SaleInfo> getUpcomingSales(boolean isPayer) {
        List<SaleInfo> allSales = getAllAvailableSales(isPayer);
        List<SaleInfo> toRemove = null;
        for (SaleInfo saleInfo : allSales) {
            if (saleInfo.getEnd() < TimeUtil.getUTCSeconds()) {
                if (toRemove == null) {
                    toRemove = new ArrayList<>();
                }
                toRemove.add(saleInfo);
            }
        }
        if (toRemove != null) {
            allSales.removeAll(toRemove);
        }
        Logger.d(" " + allSales);
        return allSales;
    }

    @Override
    public String getFile() {
        return PREFS_SALES;
    }

    private void init() {
        setSales(getLocalSales());
        registerOnBus();
    }

    public Set<String> getSkuList() {
        return this.mSales.getSkuList();
    }

    /**
     * A null id makes the other methods look for this sale's HTML in the asset directory for its
     * sku rather than in a downloaded package, and UNZIP_OK lets it pass isUnzipped checks.
     * Example: Day10 with install time T gets start T+864000 and end T+1209600, that is days 10 to
     * 14.
     */
    public SaleInfo getAssetSaleInfo(NonPayerSale nonPayerSale, long appInstallTime) {
        if (nonPayerSale == null) {
            return null;
        }
        if (getContext() == null) {
            return null;
        }
        SaleInfo si = new SaleInfo();
        si.setId(null);
        si.setSku(nonPayerSale.getSku(getContext()));
        si.setSkuOld(nonPayerSale.getOldSku(getContext()));
        si.setStatus(SaleInfo.SaleStatus.UNZIP_OK);
        si.setStart(nonPayerSale.getStartTimeSeconds(appInstallTime));
        si.setEnd(nonPayerSale.getEndTimeSeconds(appInstallTime));
        return si;
    }

    /**
     * Built like the non-payer variant but with no start or end set, so both keep whatever
     * SaleInfo holds by default.
     */
    public SaleInfo getAssetSaleInfo(String sku) {
        if (TextUtils.isEmpty(sku)) {
            return null;
        }
        if (getContext() == null) {
            return null;
        }

        SaleInfo si = new SaleInfo();
        si.setId(null);
        si.setSku(sku);
        si.setSkuOld(sku);
        si.setStatus(SaleInfo.SaleStatus.UNZIP_OK);
        return si;
    }

    public static List<String> getNonPayerOldSkus(Context c) {
        // The array is indexed by NonPayerSale ordinal, so its order must follow the enum
        // constants.
        return Arrays.asList(c.getResources().getStringArray(R.array.store_item_sku_nonpayer_old));
    }

    /**
     * Returns the first constant whose window contains the elapsed time. Example: 12 days gives
     * Day10 (days 10 to 14), 14.5 days gives null because of the gap before day 15, and 16 days
     * gives Day16 (days 15 to 20).
     */
    public NonPayerSale getNonPayerSale(long timeSinceInstallSeconds) {
        for(NonPayerSale sale : NonPayerSale.values()) {
            if (sale.isActive(timeSinceInstallSeconds)) {
                return sale;
            }
        }
        return null;
    }

    /**
     * A null context yields an empty list, not an exception.
     */
    public static List<String> getNonPayerSkus(Context c) {
        if (c == null) {
            return new ArrayList<>();
        }
        return Arrays.asList(c.getResources().getStringArray(R.array.store_item_sku_nonpayer));
    }

    /**
     * Payers get only downloaded, unzipped CDN sales sorted by start; non-payers also get both
     * NonPayerSale entries, which skewSaleSchedule moves around the CDN sales. The list handed to
     * skewSaleSchedule is emptied by it, and the returned list replaces it.
     */
    public List<SaleInfo> getAllAvailableSales(boolean isPayer) {
        List<SaleInfo> availableSales = new ArrayList<>();
        List<SaleInfo> nonPayerSales = new ArrayList<>();
        long nonPayerInstallUTCSecond = StatsHelper.getAppInstallUtcTimeSeconds(getContext());
        if (mSales != null) {
            Logger.d("mSales " + mSales);
            List<SaleInfo> saleInfoList = mSales.getSaleList();
            for (SaleInfo saleInfo : saleInfoList) {
                if (saleInfo.isUnzipped()) {
                    availableSales.add(saleInfo);
                }
            }
            sortByStart(availableSales);
            Logger.d("cdnSales " + availableSales);
        } else {
            Logger.d("mSales null");
        }

        if (!isPayer) {
            for(NonPayerSale sale : NonPayerSale.values()) {
                SaleInfo info = getAssetSaleInfo(sale, nonPayerInstallUTCSecond);
                if (info != null) {
                    nonPayerSales.add(info);
                }
            }
            availableSales = skewSaleSchedule(availableSales, nonPayerSales);
        }

        return availableSales;
    }

    /**
     * @param cdnSales
     * @param nonPayerSales
     *
     * Attempt to skew non payer sale start/end times by overlapping time of a Magic sale on CDN
     * by returning a shared sorted list of cdn and non payer sales
     */
    private List<SaleInfo> skewSaleSchedule(List<SaleInfo> cdnSales, List<SaleInfo> nonPayerSales) {
        // outList starts with every CDN sale, so CDN sales are returned unchanged; only the
        // non-payer SaleInfo objects are modified or split. Each non-payer sale is compared with
        // one block of CDN sales at a time and is pushed past every block it overlaps.
        List<SaleInfo> outList = new ArrayList<>();
        outList.addAll(cdnSales);
        while(nonPayerSales.size() > 0) {
            SaleInfo npSale = nonPayerSales.remove(0);
            long overlapStart = 0;
            long overlapEnd = 0;
            // Takes the leading run of CDN sales that overlap one another as a single block; each
            // block taken is removed from cdnSales, so it is compared only with the non-payer sale
            // that is current when the block is taken.
            while (cdnSales.size() > 0) {
                SaleInfo magic = cdnSales.get(0);
                // After the first sale of the block, the next CDN sale joins only if it overlaps
                // the span gathered so far.
                if (overlapStart > 0 && !overlap(overlapStart, overlapEnd, magic.getStart(), magic.getEnd())) {
                    break;
                }
                // Zero serves as the marker for an empty block, because sale starts are positive
                // UTC seconds.
                if (overlapStart == 0) {
                    overlapStart = magic.getStart();
                }
                // The block end follows the most recently added sale, not the largest end seen.
                overlapEnd = magic.getEnd();
                cdnSales.remove(magic);
            }
            // there is an overlap with CDN sale
            if (overlapStart > 0 && overlap(npSale.getStart(), npSale.getEnd(), overlapStart, overlapEnd)) {
                // The non-payer sale is lengthened by the block's length so that it keeps its
                // running time after being moved past the block. Example in days: non-payer
                // [10,14], block [12,13], offset 1.
                long offset = overlapEnd - overlapStart;
                // When the non-payer sale starts before the block, the part before the block is
                // kept as a separate entry. In the example, [10,12] is added here and the rest
                // becomes [13,15], so 4 days of sale remain in total.
                if (npSale.getStart() < overlapStart) {
                    Long start = npSale.getStart();
                    npSale.setStart(overlapEnd);
                    npSale.setEnd(npSale.getEnd() + offset);
                    SaleInfo first = new SaleInfo();
                    first.setId(null);
                    first.setStart(start);
                    first.setEnd(overlapStart);
                    first.setSku(npSale.getSku());
                    first.setSkuOld(npSale.getOldSku());
                    first.setStatus(SaleInfo.SaleStatus.UNZIP_OK);
                    outList.add(first);
                } else {
                    npSale.setStart(overlapEnd);
                    npSale.setEnd(npSale.getEnd() + offset);
                }
                // The shifted sale goes back to the front so that the next CDN block is checked
                // against its new times before any later non-payer sale is handled.
                nonPayerSales.add(0, npSale);
            } else {
                outList.add(npSale);
            }
        }
        // The split pieces and shifted sales are appended out of order, so the final sort restores
        // start order for getCurrentSale and other callers.
        sortByStart(outList);
        return outList;
    }

    /**
     * Empty or reversed intervals are rejected first. Only strict comparisons follow, so intervals
     * that merely touch, such as (10,12) and (12,14), do not count as overlapping, while (10,14)
     * and (12,13) do.
     */
    public static boolean overlap(long start1, long end1, long start2, long end2) {
       if (start1 >= end1) {
           Logger.d("wrong interval ["+ start1 + " , " + end1 + "]");
           return false;
       }
       if (start2 >= end2) {
           Logger.d("wrong interval ["+ start2 + " , " + end2 + "]");
           return false;
       }
       // start or end of the second interval lies inside the first, or the second covers the first
       if (start2 < end1 && start2 > start1) {
           return true;
       }
       if (end2 < end1 && end2 > start1) {
           return true;
       }
       if (start2 < start1 && end2 > end1) {
           return true;
       }
       return false;
    }

    // check isScheduledSale() before calling this
    public SaleInfo getScheduledSale() {
        return mSales.getSale(getActiveSaleId(TimeUtil.getUTCSeconds()));
    }


    public long getAllScheduledSaleDuration() {
        // Active time of the current CDN sales, counted between install and now.
        long nonPayerInstallUTCSecond = StatsHelper.getAppInstallUtcTimeSeconds(getContext());
        return mSales.getTotalActiveDuration(nonPayerInstallUTCSecond, TimeUtil.getUTCSeconds());
    }

    /**
     * Time since install that did not fall inside any current or discarded CDN sale, never below
     * zero. Example: installed 20 days ago with 3 days of current and 2 days of discarded sale
     * time gives 15 days in seconds. isEligibleForAds compares this with
     * NonPayerSale.getDurationSeconds.
     */
    public long getDelayedSecondsSinceInstall() {
        long nonPayerInstallUTCSecond = StatsHelper.getAppInstallUtcTimeSeconds(getContext());
        long schedulePassed = TimeUtil.getUTCSeconds() - nonPayerInstallUTCSecond;
        //schedulePassed has to account for scheduled sales and their duration
           long totalScheduledDuration = mSales.getTotalActiveDuration(nonPayerInstallUTCSecond, TimeUtil.getUTCSeconds());
        schedulePassed -= totalScheduledDuration;
        schedulePassed -= getDiscardedSales().getTotalActiveDuration(nonPayerInstallUTCSecond, TimeUtil.getUTCSeconds());
        return schedulePassed >= 0 ? schedulePassed : 0;
    }

    /**
     * A sale can be shown once it is unzipped; with the resource-check feature, a CDN sale
     * (non-null id) also needs a non-empty modal HTML file, while asset sales skip that file
     * check.
     */
    public boolean canShowSale(SaleInfo sale) {
        if (sale == null) {
            return false;
        }

        boolean okToShow = sale.isUnzipped();

        if (Config.enabled(FeatureDef.FT_SALE_CHECK_RESOURCE)) {
            if (okToShow && sale.getId() != null) {
                okToShow = okToShow & hasHtml(sale);
            }
        }
        return okToShow;
    }

    private boolean hasHtml(SaleInfo sale) {
        // A null id selects the asset directory for the sku, the same rule that getWebViewUrl and
        // the title methods use.
        String unzipDirectoryPath = sale.getId() != null ? getUnzipDirectoryPath(sale.getId()) : FileUtil.getDirAssets(sale.getSku());
        return hasHtml(unzipDirectoryPath);
    }

    private boolean hasHtml(String path) {
        File modalHtmlFile = new File(path, DEFAULT_HTML_FILE_NAME_MODAL);
        // A zero-length file counts as missing, so a truncated extract is not shown.
        return modalHtmlFile.exists() && modalHtmlFile.length() > 0;
    }

    /**
     * hasSaleInfo is checked first so that the upcoming-id lookup runs only on a list that has
     * entries.
     */
    public boolean isUpcomingSaleAvailable() {
        if (mSales != null && mSales.hasSaleInfo()) {
            return getUpcomingSaleId(TimeUtil.getUTCSeconds()) != null;
        }
        return false;
    }

    private String getSalesInfoUrl() {

        // The current second becomes a rand query value, so each request URL differs and a cache
        // does not return an older sales.json.
        Long timestamp = TimeUtil.getUTCSeconds();
        StringBuffer sb = new StringBuffer(BASE_CDN_URL);
        sb.append(SUFFIX_SALES_JSON).append("?").append("rand=").append(timestamp);
        return sb.toString();

    }

    private String getSalePackageUrl(Long id) {
        return String.format(Locale.US, "%s%s", BASE_CDN_URL, getDevicePackageName(id));
    }

    private String getDevicePackageName(Long id) {
        return getDevicePackageName(mSales, id);
    }

    /**
     * The name comes from the sales JSON and is trimmed, so stray spaces do not reach URLs or file
     * paths.
     */
    private String getDevicePackageName(Sales sales, Long id) {
        String packageName = sales.getPackageName(id);
        return packageName.trim();
    }

    /**
     * Drops a trailing ".zip" to get the extract directory name; for example "offer1.zip" becomes
     * "offer1".
     */
    private String getUnzipDirectoryName(Sales sales, Long id) {
        String s = getDevicePackageName(sales, id);
        if (s.endsWith(SUFFIX_PACKAGE)) {
            s = s.substring(0, s.length() - SUFFIX_PACKAGE.length());
        }

        return s;
    }

    private String getUnzipDirectoryPath(Long id) {
        return getUnzipDirectoryPath(mSales, id);
    }

    private String getUnzipDirectoryPath(Sales sales, Long id) {
        StringBuffer sb = new StringBuffer();
        // The zip and its extract directory sit side by side in the internal sales directory.
        sb.append(FileUtil.getInternalDirSales(getContext()).getAbsoluteFile()).append("/");
        sb.append(getUnzipDirectoryName(sales, id));
        return sb.toString();
    }

    private String getZipFilePath(Long id) {
        return getZipFilePath(mSales, id);
    }

    private String getZipFilePath(Sales sales, Long id) {
        StringBuffer sb = new StringBuffer();
        sb.append(FileUtil.getInternalDirSales(getContext()).getAbsolutePath()).append("/");
        sb.append(getDevicePackageName(sales, id));
        return sb.toString();
    }

    /**
     * Every delete, download and unzip here first checks this, so that a package name from the
     * JSON cannot lead to writes or deletes elsewhere.
     */
    private boolean hasPackagePathsInSalesDir(Sales sales, Long id) {
        return isInsideSalesDir(getZipFilePath(sales, id)) && isInsideSalesDir(getUnzipDirectoryPath(sales, id));
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so a name such as "../x.zip" ends outside
     * and fails. Requiring the base plus a separator also rejects the sales directory itself and
     * any sibling whose name begins with the same text. An IOException counts as outside.
     */
    private boolean isInsideSalesDir(String path) {
        try {
            String baseDir = FileUtil.getInternalDirSales(getContext()).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(baseDir + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void saveLocalSales(Sales sales) {
        if (sales != null && getContext() != null) {
            String salejson = sales.getSaleListJson();
            // commit writes synchronously, so the JSON is on disk when the method returns.
            getSharedPrefs().edit().putString(PREF_SALES_JSON, salejson).commit();
        }
    }

    private Sales getLocalSales() {
        // With no stored value, "[]" gives an empty Sales on a first run.
        String json = getSharedPrefs().getString(PREF_SALES_JSON, "[]");
        return new Sales(json);
    }

    private Sales getDiscardedSales() {
        String json = getSharedPrefs().getString(PREF_SALES_JSON_DISCARDED, "[]");
        return new Sales(json);
    }

    /**
     * Reads the stored discarded list, merges the new sales through addAllUnique and writes the
     * whole list back.
     */
    private void addToDiscardedSales(Sales salesToDiscard) {
        Sales discardedSales = getDiscardedSales();
        discardedSales.addAllUnique(salesToDiscard);
        saveDiscardedSales(discardedSales);
    }

    private void saveDiscardedSales(Sales sales) {
        if (sales != null && getContext() != null) {
            String salejson = sales.getSaleListJson();
            getSharedPrefs().edit().putString(PREF_SALES_JSON_DISCARDED, salejson).commit();
        }
    }

    @Override
    public String toString() {
        if (mSales == null || getContext() == null) {
            return "[no sales!]";
        }
        StringBuffer sb = new StringBuffer();
        sb.append(mSales);
        sb.append("\n\nDISCARDED:").append("\n\n");
        sb.append(getDiscardedSales());
        return sb.toString();
    }



    @Override
    public void onDestroy() {
        // Saves the in-memory list, including statuses set by downloads and unzips, before the
        // base class tears down.
        saveLocalSales(mSales);
        super.onDestroy();
    }

    public boolean isLocalDebug() {
        return false;
    }

    private ArrayBlockingQueue<Long> syncPackages() {
        // Capacity equals the sale count, and each id is added at most once per pass, so add
        // cannot run out of space.
        ArrayBlockingQueue<Long> queue = new ArrayBlockingQueue<Long>(mSales.getSize());
        for (Long id : mSales.getIdList()) {
            // Sales whose paths fall outside the sales directory get no download and no unzip.
            if (!hasPackagePathsInSalesDir(mSales, id)) {
                Logger.e("syncPackages " + id + " package path outside sales directory, skipping");
                continue;
            }
            boolean add = false;
            boolean md5Ok = false;
            // A missing zip is downloaded only while the sale has not ended; if it has ended,
            // nothing is done.
            if (!packageFileExists(id)) {
                //not on disk || error on loading -> status = LOAD_ERROR
                Logger.d("syncPackages " + id + " zipFile doesn't exist.. status = "
                    + mSales.getSale(id).getStatus());
                long end = mSales.getSale(id).getEnd();
                if (end >= TimeUtil.getUTCSeconds()) {
                    //dont bother downloading old packages
                    add = true;
                } else {
                    Logger.d("syncPackages package " + id + " too old ");
                }

            } else {
                String md5 = mSales.getSale(id).getMD5();
                // Without an MD5 in the JSON the existing zip is accepted as it is; with one, a
                // mismatch queues a fresh download over it.
                if (md5 != null && !md5.isEmpty()) {
                    if (!MD5.checkMD5(md5, new File(getZipFilePath(id)))) {
                        //MD5 mismatch
                        Logger.d("syncPackages " + id + " MD5 mismatch.." +
                            " status = " + mSales.getSale(id).getStatus());
                        add = true;
                    } else {
                        md5Ok = true;
                    }
                }

                // An intact zip that has not been extracted yet is unzipped right away on the
                // calling thread, with no download needed.
                if (!add && !mSales.getSale(id).isUnzipped()) {
                    //archive on disk, but not unzipped for example
                    Logger.d("syncPackages " + id + " archive exists " +
                        "but was not unzipped");
                    doUnzipPackage(id);
                }

            }


            if (add) {
                queue.add(id);
            } else {
                Logger.d("syncPackages " + id + " up to date");
            }

        }

        return queue;
    }

    private boolean packageFileExists(Long id) {
        String path = getZipFilePath(id);
        return new File(path).exists();
    }

    private void doDownloadSalesJson() {
        Logger.d("doDownloadSalesJson");
        // The handler is built with a context, so the response body is written to a file it
        // creates, and onSuccess parses that file.
        String[] allowedContentTypes = new String[]{"application/json"};

        new AsyncHttpClient(false, 80, 443).get(getSalesInfoUrl(), keep(new FileAsyncHttpResponseHandler(getContext()) {
            @Override
            public void onSuccess(File response) {
                // Each callback first removes its own handler from the holding set, since the
                // request is over.
                mPendingResponses.remove(this);
                super.onSuccess(response);
                Logger.d("doDownloadSalesJson() onSuccess " + response.getAbsolutePath());
                onJsonFile(response);
            }

            @Override
            public void onFailure(int statusCode, Throwable e, File errorResponse) {
                // A failed request only logs, so mSales stays as loaded from preferences.
                mPendingResponses.remove(this);
                super.onFailure(statusCode, e, errorResponse);
                Logger.e("doDownloadSalesJson()  onFailure status = " + statusCode
                    + " " + e.getMessage());
            }

        }));
    }

    /**
     * Returns early when the context is gone or the package paths fall outside the sales
     * directory; in both cases checkDownloadQueue is not called again from here, so later queued
     * ids stay waiting.
     */
    private void doDownloadSalePackage(final long id) {
        if (getContext() == null) {
            Logger.e("doDownloadSalePackage context released, returning");
            return;
        }
        if (!hasPackagePathsInSalesDir(mSales, id)) {
            Logger.e("doDownloadSalePackage package path outside sales directory for sale " + id);
            return;
        }
        Logger.d("doDownloadSalePackage() " + id);
        String[] allowedContentTypes = new String[]{"application/zip", "application/octet-stream"};

        // The handler writes the body straight to the zip path that syncPackages and
        // doUnzipPackage also use.
        new AsyncHttpClient(false, 80, 443).get(getSalePackageUrl(id), keep(new FileAsyncHttpResponseHandler(new File(getZipFilePath(id))) {
            @Override
            public void onSuccess(File response) {
                mPendingResponses.remove(this);

                Logger.d("doDownloadSalePackage() onSuccess id = " + id + "  " + response.getAbsolutePath());
                // Success does not unzip here; it posts a bus event, and onSalesInfo does the
                // unzip under its lock.
                onPackageZipFileDownloaded(response, id);

            }

            @Override
            public void onFailure(int statusCode, Throwable e, File errorResponse) {
                mPendingResponses.remove(this);
                super.onFailure(statusCode, e, errorResponse);
                Logger.e("doDownloadSalePackage() " + id + " onFailure status = " + statusCode
                    + " " + e.getMessage());
                // The sale is marked LOAD_ERROR and the next queued id is started, so one failure
                // does not stop the rest of the queue.
                mSales.getSale(id).setStatus(SaleInfo.SaleStatus.LOAD_ERROR);
                checkDownloadQueue();
            }
        }));
    }

    /**
     * Any failure reading the file drops this update without changing state. The parsed list is
     * posted on the bus rather than applied here, so onSalesInfo handles it under its synchronized
     * lock.
     */
    private void onJsonFile(File response) {

        String fileContents;
        try {
            fileContents = new String(FileUtil.copyToByteArray(response), "utf-8");
        } catch (IOException e) {
            Logger.e("onJsonFile " + e.getMessage());
            return;
        } catch (Throwable t) {
            return;
        }

        Sales sales = new Sales(fileContents);
        GlobalEventBus.get().post(new SalesDataReady(this, sales));

    }

    private void onPackageZipFileDownloaded(File response, Long id) {

        if (getContext() == null) {
            Logger.e("doDownloadSalePackage context released, returning");
            return;
        }
        if (id == null) {
            Logger.e("doDownloadSalePackage id is null, returning");
            return;
        }

        // The handler was given the expected zip path, so a response at any other path is ignored
        // and no event is posted.
        if (!getZipFilePath(id).equals(response.getAbsolutePath())) {
            Logger.e("doDownloadSalePackage provided file path not valid: expected: " + getZipFilePath(id) + "  provided" + response.getAbsolutePath());
            return;
        }

        GlobalEventBus.get().post(new SalesDataReady(this, id));
    }


    /**
     * Extracts the sale's zip into its directory. Success sets UNZIP_OK and stores the local start
     * time; an IOException sets UNZIP_ERROR. These statuses decide isUnzipped, canShowSale and
     * whether syncPackages unzips again.
     */
    public void doUnzipPackage(Long id) {
        SaleInfo si = mSales.getSale(id);
        if (si == null) {
            Logger.e("doUnzipPackage trying to unzip package for invalid sale ID " + id);
            return;
        }
        // A sale whose paths fall outside the sales directory is marked UNZIP_ERROR, so it is
        // never shown.
        if (!hasPackagePathsInSalesDir(mSales, id)) {
            Logger.e("doUnzipPackage package path outside sales directory for sale " + id);
            si.setStatus(SaleInfo.SaleStatus.UNZIP_ERROR);
            return;
        }
        File outDir = new File(getUnzipDirectoryPath(id));
        // The extract directory is created beforehand so that decompressNative has a place to
        // write.
        if (!outDir.exists()) {
            outDir.mkdirs();
        }
        File zipFile = new File(getZipFilePath(id));
        Logger.d("doUnzipPackage unzip dir " + outDir.getAbsolutePath() + " zip file " + zipFile.getAbsolutePath());
        try {
            ZipUtil.decompressNative(zipFile, outDir);
            Logger.d("doUnzipPackage " + id + " to " + outDir.getAbsolutePath());
            si.setStatus(SaleInfo.SaleStatus.UNZIP_OK);
            si.setLocalStart(TimeUtil.getUTCSeconds());
            Logger.d("unzipped offer " + si);
        } catch (IOException e) {
            e.printStackTrace();
            si.setStatus(SaleInfo.SaleStatus.UNZIP_ERROR);
        }
    }


    @Subscribe
    public synchronized void onSalesInfo(SalesDataReady ev) {

        if (isDestroyed()) {
            Logger.e("onSalesInfo context released, returning");
            return;
        }

        if (ev.getSales() != null) {
            //got sales
            Sales receivedSales = ev.getSales();
            // An invalid sales.json is logged and dropped, keeping the current list and queue.
            if (!receivedSales.isValid()) {
                Logger.e("onSalesInfo INVALID sales.json with " + receivedSales.getIdList().size() + " offers");
            } else {
                //valid JSON
                Logger.d("onSalesInfo loaded sales.json with " + receivedSales.getIdList().size() + " offers");


                // The stored list as last saved; whatever it shares with the new list is removed,
                // and the rest becomes discarded.
                Sales oldSales = getLocalSales();
                // receivedSales.getLocalProperties is given the current list before that list is
                // replaced.
                receivedSales.getLocalProperties(mSales);

                this.setSales(receivedSales);
                oldSales.removeCommonSales(receivedSales);
                addToDiscardedSales(oldSales);

                if (mSales.hasSaleInfo()) {
                    ArrayBlockingQueue<Long> queue = syncPackages();
                    setDownloadQueue(queue);
                }


                // Starts the first download; each completion then starts the next.
                checkDownloadQueue();

            }
        } else if (ev.hasPackageId()) {
            Long id = ev.getPackageId();
            Logger.d("onSalesInfo finished downloading package " + id);
            SaleInfo saleInfo = mSales.getSale(id);
            if (saleInfo == null) {
                return;
            }
            // LOAD_OK is set before unzipping, and doUnzipPackage then moves it to UNZIP_OK or
            // UNZIP_ERROR.
            saleInfo.setStatus(SaleInfo.SaleStatus.LOAD_OK);
            doUnzipPackage(id);
            checkDownloadQueue();
        }
    }

    /**
     * Starts at most one download per call, so downloads run one after another. A destroyed
     * helper, a missing queue or an empty queue each end the chain quietly.
     */
    public void checkDownloadQueue() {

        if (isDestroyed()) {
            return;
        }

        if (mDownloadQueue == null) {
            return;
        }

        if (mDownloadQueue.isEmpty()) {
            Logger.d("checkDownloadQueue Queue EMPTY ");
            return;
        }


        Long id = null;
        try {
            // The emptiness check just above means take returns at once here.
            id = mDownloadQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (id != null) {
            Logger.d("checkDownloadQueue starting download for ID " + id);
            doDownloadSalePackage(id.longValue());
        } else {
            Logger.e("checkDownloadQueue got NULL");
        }


    }

    @Override
    public boolean isGlobal() {
        return false;
    }


    public void setDebug(boolean b) {
        sLocalDebug = b;
    }

    public String getWebViewUrl(SaleInfo saleInfo, boolean isModalUrl) {

        String unzipDirectoryPath = saleInfo.getId() != null ? getUnzipDirectoryPath(saleInfo.getId()) : FileUtil.getDirAssets(saleInfo.getSku());
        StringBuffer url = new StringBuffer("file://");
        String name = isModalUrl ? DEFAULT_HTML_FILE_NAME_MODAL : DEFAULT_HTML_FILE_NAME_BUTTON;
        String fullFilePath = new File(unzipDirectoryPath, name).getAbsolutePath();

        url.append(fullFilePath);
        return url.toString();

    }

    public long getMegaSaleEnd() {
        return MagicHelper.getSaleEnd(getContext());
    }

    public String getSaleTitleOld(SaleInfo saleInfo) {

        // Uses the same directory choice as getWebViewUrl: the package extract for a CDN sale, or
        // the sku's asset directory for an asset sale.
        String unzipDirectoryPath = saleInfo.getId() != null ? getUnzipDirectoryPath(saleInfo.getId()) : FileUtil.getDirAssets(saleInfo.getSku());
        String path = unzipDirectoryPath + "";
        String fullFilePath = new File(path, DEFAULT_HTML_FILE_NAME_MODAL).getAbsolutePath();
        path = "" + fullFilePath;

        File htmlFile = new File(path);
        FileReader fileReader = null;
        try {
            // A missing modal file gives the default title.
            fileReader = new FileReader(htmlFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "Great Magic Sale";
        }
        BufferedReader bufferedReader = new BufferedReader(fileReader);
        StringBuffer htmlText = new StringBuffer();
        String line = null;
        try {
            line = bufferedReader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        while (line != null) {
            htmlText.append(line);
            htmlText.append("\n");
            try {
                line = bufferedReader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String s;
        if (htmlText.toString().contains("class=\"title_zone\">")) {
            Logger.d(
                    "contains title zone at index " + htmlText.toString().lastIndexOf("title_zone\">")
            );

            // Works on a 60-character window that starts one character after the last title_zone
            // marker. Example: class="title_zone">Big Sale</div> gives a window whose last "\">"
            // comes just before Big Sale, and the next "</" ends it, so the title is "Big Sale".
            int matchAt = htmlText.toString().lastIndexOf("class=\"title_zone\">");
            String saleTitle = htmlText.toString().substring(matchAt + 1, Math.min(matchAt + 61, htmlText.length()));

            Logger.d("sale title is " + saleTitle);

            int titleStart = saleTitle.lastIndexOf("\">") + 2;
            int titleEnd = saleTitle.indexOf("</", titleStart);
            // With no closing tag inside the window, the default title is used.
            s = titleEnd >= 0 ? saleTitle.substring(titleStart, titleEnd) : "Great Magic Sale";
        } else {
            s = "Great Magic Sale";
        }
        return s;
    }


    public String getSaleTitle(SaleInfo saleInfo) {
        String title = "Great Magic Sale";

        // Reads the modal HTML with Jsoup and picks a translated title, falling back to English
        // and then to the default text.
        String unzipDirectoryPath = saleInfo.getId() != null ? getUnzipDirectoryPath(saleInfo.getId()) : FileUtil.getDirAssets(saleInfo.getSku());
        String path = unzipDirectoryPath + "";
        String fullFilePath = new File(path, DEFAULT_HTML_FILE_NAME_MODAL).getAbsolutePath();
        path = "" + fullFilePath;

        Document document = null;
        try {
            document = Jsoup.parse(new File(path), "UTF-8", "");


            // The translations are looked for only under the first span inside body.
            Element ptParent = document.select("body").get(0);
            Element ptGrandParent = ptParent.select("span").get(0);

            // each <em> holds a translation, its class name ends with "_" + language code
            Elements children = ptGrandParent.getElementsByTag("em");
            for (Element translationElement : children) {
                // The part of the class name after its first "_" is compared with the device
                // language, and an exact match is returned at once. Example: class "title_de" on a
                // German device returns that element's text; a class with no "_" is compared
                // whole.
                if (translationElement.className().substring(translationElement.className().indexOf("_") + 1,
                        translationElement.className().length()).equals(Locale.getDefault().getLanguage())) {
                    title = translationElement.text();
                    return title;
                }
                // An English entry is remembered but the loop goes on, so a later entry in the
                // device language still wins.
                if (translationElement.className().substring(translationElement.className().indexOf("_") + 1,
                        translationElement.className().length()).equals("en")) {
                    title = translationElement.text();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return title;
    }

    /**
     * Hides the web view and inflates a native sale button into the parent view.
     *
     * @return the sale button
     */
    public FontButton setupNativeSaleBtn(Context context, View layout, View adLayout, View parent, SaleInfo saleInfo) {
        ((CustomWebView) layout.findViewById(R.id.webview)).setVisibility(View.GONE);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns the parent, so the following lookup searches the
        // whole parent for btnSale.
        View btn = li.inflate(R.layout.btn_sale, (ViewGroup) parent, true);
        btn.setVisibility(View.VISIBLE);
        FontButton btnSale = (FontButton) btn.findViewById(R.id.btnSale);
        String btnText = getSaleTitle(saleInfo);
        btnSale.setText(btnText);
        return btnSale;

    }

    /**
     * Without the feature, a non-payer becomes eligible once the sale-free time since install
     * reaches the end of the last NonPayerSale, 20 days. With the feature, every non-payer is
     * eligible at once and a payer never is.
     */
    public boolean isEligibleForAds(boolean payer) {
        boolean ret = !payer && getDelayedSecondsSinceInstall() >= NonPayerSale.getDurationSeconds();
        if (Config.enabled(FeatureDef.FT_BANNER_ADS_AVAILABLE_DURING_NP_SALE)) {
            ret = payer ? false : true;
        }
        return ret;
    }

    public SaleInfo getCurrentSale(boolean payer) {
        // The list is sorted by start, so the first match is the earliest-starting sale that is
        // running now; both bounds are strict.
        List<SaleInfo> upcoming = getUpcomingSales(payer);

        for(SaleInfo si : upcoming) {
            if (si.getStart() < TimeUtil.getUTCSeconds() &&
                si.getEnd() > TimeUtil.getUTCSeconds()) {
                return si;
            }
        }

        return null;
    }

    public boolean isScheduledSale() {
        return mSales != null && mSales.hasSaleInfo() && getActiveSaleId(TimeUtil.getUTCSeconds()) != null;
    }

    /**
     * Fixed sales for non-payers, with windows given in days after install: Day10 runs from day 10
     * to 14 and Day16 from day 15 to 20. The ordinal indexes the sku resource arrays, so
     * reordering constants changes which sku each gets.
     */
    public enum NonPayerSale {
        Day10 (10, 4),
        Day16 (15, 5);

        long startSecondsOffset;
        long endSecondsOffset;

        NonPayerSale(int relativeStartTimeDays, int saleDurationDays) {
            // Both offsets are stored in seconds; the end is start plus duration, e.g. Day16 ends
            // at 20 days, 1728000 seconds.
            this.startSecondsOffset = TimeUnit.DAYS.toSeconds(relativeStartTimeDays);
            this.endSecondsOffset = TimeUnit.DAYS.toSeconds(relativeStartTimeDays + saleDurationDays);
        }

        public String getSku(Context c) {
            List<String> skuList = getNonPayerSkus(c);
            return skuList.get(ordinal());
        }

        public String getOldSku(Context c) {
            List<String> skuList = getNonPayerOldSkus(c);
            return skuList.get(ordinal());
        }

        public boolean isActive(long timeSinceInstallSeconds) {
            // The window is half-open: it includes the start second and excludes the end second.
            return startSecondsOffset <= timeSinceInstallSeconds && endSecondsOffset > timeSinceInstallSeconds;
        }

        public long getStartTimeSeconds(long appInstallTime) {
            return appInstallTime + startSecondsOffset;
        }

        public long getEndTimeSeconds(long appInstallTime) {
            return appInstallTime + endSecondsOffset;
        }

        /**
         * Returns the last constant's end offset, which is the latest end as long as the constants
         * are declared in order of end; with no constants it returns zero.
         */
        public static long getDurationSeconds() {
            if (NonPayerSale.values().length == 0) {
                return 0;
            }
            return NonPayerSale.values()[NonPayerSale.values().length - 1].endSecondsOffset;
        }
    }
}
