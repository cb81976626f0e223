/*
 * Collects device identifiers, locale and screen details, and reports app events (open, action,
 * purchase, ad view, offer wall) as signed GET requests to a tracking endpoint. The static report
 * methods build event-specific query parameters and hand them to the single shared instance, which
 * queues them on a small scheduled thread pool. Each queued request assembles the full URL at send
 * time from lazily cached device fields plus an advertising id that a background task resolves
 * once. Failed sends are re-queued with a doubling delay shared by all requests. initialize must
 * run before any report or device-info call.
 */
package com.solvavex.solitaire.helpers.sdk;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class GrowMobileSDK {
    private static String GROW_MOBILE_API_URL = "https://api.growmobile.com/tracking";

    /**
     * Timeouts are in seconds and are multiplied by 1000 before being passed to HttpURLConnection.
     */
    private static final int GROW_MOBILE_CONNECT_TIMEOUT_INTERVAL = 60;
    private static final int GROW_MOBILE_READ_TIMEOUT_INTERVAL = 10;
    /**
     * Retry delays are in seconds: the delay starts at 4, is multiplied by 2 after each failed
     * send, and is capped at 512.
     */
    private static final int GROW_MOBILE_RETRY_EXPONENTIAL_DELAY = 2;
    private static final int GROW_MOBILE_RETRY_INITIAL_DELAY = 4;
    private static final int GROW_MOBILE_RETRY_MAX_DELAY = 512;
    /**
     * Used in two roles: as the outstanding-request count above which a failed request is dropped,
     * and as the seconds of delay for requests queued before the advertising id is known.
     */
    private static final int GROW_MOBILE_RETRY_THRESHOLD = 5;
    /**
     * Seconds within which a repeat reportOpen call is ignored.
     */
    private static final int GROW_MOBILE_RETENTION_THRESHOLD = 300;
    private static final int GROW_MOBILE_THREAD_POOL_SIZE = 2;

    /**
     * Number of requests queued or in flight; changed only through the synchronized
     * updateRequestCount, which keeps it at zero or above.
     */
    private int outstandingRequests = 0;
    /**
     * Shared by every request, so one success resets the backoff for all pending retries.
     */
    private int retryDelay = GROW_MOBILE_RETRY_INITIAL_DELAY;

    /**
     * Single instance created by initialize; the static report methods dereference it without a
     * null check, so calling them before initialize throws NullPointerException.
     */
    private static GrowMobileSDK growMobileSDK;

    private Context applicationContext = null;

    private String appKey = null;
    private String appSecret = null;

    private String androidId = null;
    private String androidIdMd5 = null;
    private String androidIdSha256 = null;

    private Boolean isLimitAdTracking = false;

    private String advertisingId = null;
    private String advertisingIdMd5 = null;
    private String advertisingIdSha256 = null;

    private String macAddress = null;
    private String macAddressMd5 = null;
    private String macAddressSha256 = null;

    private String deviceId = null;
    private String deviceIdMd5 = null;
    private String deviceIdSha256 = null;

    private String deviceIp = null;
    private String deviceOSVersion = null;
    private String deviceModel = null;
    private String deviceCountryCode = null;
    private String deviceLanguage = null;
    private String deviceLocale = null;

    private String fbAttributionId = null;
    private String screenParamsUrl = null;
    private static final boolean ENABLE_ANDROID_ID = true;
    private static final boolean ENABLE_MAC_ADDRESS = false;
    private static final boolean ENABLE_DEVICE_ID = false;

    private ScheduledExecutorService scheduleTaskExecutor = null;

    /**
     * Static wall-clock time of the last accepted reportOpen, in milliseconds; zero means none
     * yet.
     */
    private static long lastOpen = 0;

    private GrowMobileSDK(Context context, String newAppKey, String newAppSecret) {
        applicationContext = context;
        appKey = newAppKey;
        appSecret = newAppSecret;
        // init must run first because it creates the executor that scheduleGetAdvertisingId
        // submits to.
        init(applicationContext);
        scheduleGetAdvertisingId();
    }

    public static void initialize(Context context, String appKey, String appSecret) {
        // Later calls are ignored, even with a different context or keys.
        if (growMobileSDK == null) {
            growMobileSDK = new GrowMobileSDK(context, appKey, appSecret);
        }
    }

    public static void enableLogging(boolean enable) {
        GrowMobileLog.enableLogging(enable);
    }

    public static void reportOpen() {
        long current = System.currentTimeMillis();

        // Example: a first call at t=1,000,000 ms is sent; a second call at t=1,200,000 ms is
        // 200,000 ms later, within the 300,000 ms window, and is dropped without updating
        // lastOpen.
        if (lastOpen != 0 && current - lastOpen <= GROW_MOBILE_RETENTION_THRESHOLD * 1000) {
            GrowMobileLog.d("Already called");
            return;
        }

        String parameters = "";
        growMobileSDK.scheduleRequest("open", parameters);
        lastOpen = current;
    }

    /**
     * Null key or value is encoded as an empty string by urlEncode.
     */
    public static void reportAction(String actionKey, String actionValue) {
        String parameters = String.format("&key=%s&value=%s",
                urlEncode(actionKey),
                urlEncode(actionValue));
        growMobileSDK.scheduleRequest("action", parameters);
    }


    /**
     * The amount is formatted with US conventions so the decimal separator is always a dot, e.g.
     * 0.99f becomes 0.990000.
     */
    public static void reportInAppPurchase(String currency, float amount) {
        String parameters = String.format("&currency=%s&amount=%s",
                urlEncode(currency),
                formatLocaleUS(amount));
        growMobileSDK.scheduleRequest("in_app_purchase", parameters);
    }

    public static void reportAdView(String ad_network) {
        String parameters = String.format("&ad_network=%s",
                urlEncode(ad_network));
        growMobileSDK.scheduleRequest("ad_view", parameters);
    }

    public static void reportOfferWall(float usd_amount,
                                       String ad_network) {
        String parameters = String.format("&usd_amount=%s&ad_network=%s",
                formatLocaleUS(usd_amount),
                urlEncode(ad_network));
        growMobileSDK.scheduleRequest("offer_wall", parameters);
    }

    /**
     * Forces all lazily computed fields to be filled before returning, and also writes the result
     * to the debug log.
     */
    public static String getDeviceInfo() {
        return growMobileSDK.deviceInfo();
    }

    /**
     * Everything is wrapped in one try block, so an exception leaves later fields, including the
     * executor, unset; scheduling calls then fail and only log an error.
     */
    private void init(Context context) {
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // An absent or empty id becomes "unknown" for the raw value and both hashes; the
            // signature is still computed from this placeholder.
            if (androidId == null || androidId.length() == 0) {
                androidId = "unknown";
                androidIdMd5 = "unknown";
                androidIdSha256 = "unknown";
            } else {
                androidIdMd5 = md5(androidId);
                androidIdSha256 = sha256(androidId);
            }

            deviceOSVersion = android.os.Build.VERSION.RELEASE;
            deviceModel = android.os.Build.MODEL;
            deviceCountryCode = Locale.getDefault().getCountry();
            deviceLanguage = Locale.getDefault().getLanguage();
            deviceLocale = Locale.getDefault().toString();

            scheduleTaskExecutor = Executors.newScheduledThreadPool(GROW_MOBILE_THREAD_POOL_SIZE, new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    // Worker threads run one step below normal priority so reporting competes less
                    // with the app's own threads.
                    t.setPriority(Thread.NORM_PRIORITY - 1);
                    return t;
                }
            });
        } catch (Exception ex) {
            GrowMobileLog.e("Error initializing parameters: " + ex.toString());
        }
    }

    private String getSignature() {
        String signature = null;
        try {
            // The signature is the SHA-256 hex of appKey, androidId and appSecret joined by
            // colons, so the server can check it against the android_id sent in the same URL.
            signature = sha256(String.format("%s:%s:%s", appKey, androidId, appSecret));
        } catch (Exception ex) {
            GrowMobileLog.e("Error computing signature: " + ex.toString());
        }

        return signature;
    }

    /**
     * Cached after the first call; synchronized because request tasks on two pool threads may call
     * it at once.
     */
    private synchronized void getLocalIpAddress() {
        if (deviceIp == null) {
            try {
                // The outer loop stops as soon as an address is found, and the inner break leaves
                // after the first non-loopback address of the current interface; that address may
                // be IPv4 or IPv6.
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements() && deviceIp == null; ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            deviceIp = inetAddress.getHostAddress().toString();
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                GrowMobileLog.e("Error getting ip address: " + ex.toString());
            }

            // Stays "unknown" when no interface has a non-loopback address or enumeration throws,
            // so the lookup is not repeated.
            if (deviceIp == null) {
                deviceIp = "unknown";
            }
        }
    }

    private synchronized void getMacAddress() {
        if (macAddress == null) {
            if (macAddress == null) {
                macAddress = "unknown";
                macAddressMd5 = "unknown";
                macAddressSha256 = "unknown";
            } else {
                macAddressMd5 = md5(macAddress);
                macAddressSha256 = sha256(macAddress);
            }
        }
    }

    private synchronized void getDeviceId() {
        if (deviceId == null) {
            if (deviceId == null) {
                deviceId = "unknown";
                deviceIdMd5 = "unknown";
                deviceIdSha256 = "unknown";
            } else {
                deviceIdMd5 = md5(deviceId);
                deviceIdSha256 = sha256(deviceId);
            }
        }
    }

    /**
     * Runs on a pool thread, because the advertising-id client blocks while it contacts Google
     * Play services and must not run on the main thread.
     */
    private void getAdvertisingId() {
        if (advertisingId == null) {
            String id = null;
            boolean limitAdTracking = false;
            try {
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext);
                id = idInfo.getId();
                limitAdTracking = idInfo.isLimitAdTrackingEnabled();
                GrowMobileLog.d(String.format("Google Advertising Id is %s with LAT as %b", id, limitAdTracking));
            } catch (IOException e) {
                // Unrecoverable error connecting to Google Play services.
                GrowMobileLog.e("Error getting Advertising Id: Unrecoverable error connecting to Google Play services");
            } catch (GooglePlayServicesNotAvailableException e) {
                // Google Play services is not available entirely.
                GrowMobileLog.e("Error getting Advertising Id: Google Play services is not available entirely");
            } catch (GooglePlayServicesRepairableException e) {
                // Encountered a recoverable error connecting to Google Play services.
                GrowMobileLog.e("Error getting Advertising Id: Encountered a recoverable error connecting to Google Play services.");
            } catch (Exception ex) {
                GrowMobileLog.e("Error getting Advertising Id: " + ex.toString());
            }
            String idMd5;
            String idSha256;
            // Any failure above leaves id null, so the placeholder "unknown" is stored; from then
            // on scheduleRequest stops adding its initial delay and gaid=unknown is sent.
            if (id == null) {
                id = "unknown";
                idMd5 = "unknown";
                idSha256 = "unknown";
            } else {
                idMd5 = md5(id);
                idSha256 = sha256(id);
            }
            // The four values are published together under the lock, and the lock-guarded read in
            // getBaseUrl sees either none of them or a complete set; advertisingId is assigned
            // last.
            synchronized (this) {
                advertisingIdMd5 = idMd5;
                advertisingIdSha256 = idSha256;
                isLimitAdTracking = limitAdTracking;
                advertisingId = id;
            }
        }
    }

    private String getSerial() {
        String serial = null;
        try {
            if (Integer.parseInt(android.os.Build.VERSION.SDK) < 9) {
                return serial;
            } else {
                Class<?> c = Class.forName("android.os.Build");
                Field f = c.getDeclaredField("SERIAL");
                if (f != null && !f.isAccessible()) {
                    f.setAccessible(true);
                }
                Object object = f.get(android.os.Build.class);

                serial = object.toString();
                if (serial == null || serial.length() == 0 || serial.equals("000000000000000") || serial.equals("0") || serial.equals("unknown")) {
                    GrowMobileLog.d("Invalid Serial Number");
                    serial = null;
                }
            }
        } catch (Exception ex) {
            GrowMobileLog.e("Error getting serial number: " + ex.toString());
        }

        return serial;
    }

    /**
     * Queries an attribution content provider once and caches the result; a null cursor, an empty
     * cursor or an exception all end in "unknown".
     */
    private synchronized void getFbAttributionId() {
        if (fbAttributionId == null) {
            try {
                ContentResolver contentResolver = applicationContext.getContentResolver();
                Uri uri = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
                String projection = "aid";
                Cursor cursor = contentResolver.query(uri, new String[]{"aid"}, null, null, null);
                if (cursor != null) {
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                    } else {
                        fbAttributionId = cursor.getString(cursor.getColumnIndex(projection));
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                GrowMobileLog.e("Error getting fb attribution id: " + e.toString());
            }
            // "unknown" marks a finished lookup that found nothing; getBaseUrl then leaves out the
            // fb_attribution_id parameter.
            if (fbAttributionId == null) {
                fbAttributionId = "unknown";
            }
        }
    }
    /**
     * Returns null before initialize, otherwise the same fragment that open requests append.
     */
    public static String GetInstallReferreUrl() {
        return growMobileSDK == null ? null : growMobileSDK.getInstallReferrerUrl();
    }

    /**
     * Reads click and partner identifiers stored in private preferences; each missing value is
     * skipped, so the result is "" when neither is stored.
     */
    private String getInstallReferrerUrl() {

        SharedPreferences prefs = applicationContext.getSharedPreferences("grow_mobile_install_receiver", Context.MODE_PRIVATE);
        String clickID = prefs.getString("click_id", null);
        String partnerReqID = prefs.getString("partner_req_id", null);
        String ret = "";
        if (clickID != null) {
            ret += String.format("&click_id=%s", urlEncode(clickID));
        }
        if (partnerReqID != null) {
            ret += String.format("&install_referrer=%s", urlEncode(partnerReqID));
        }
        return ret;
    }

    /**
     * Builds the screen query fragment once; on any exception the cached value becomes "", so the
     * open request is still sent, just without screen parameters.
     */
    private synchronized void getScreenParamsUrl() {
        if (screenParamsUrl == null) {
            try {
                Resources resources = applicationContext.getResources();
                DisplayMetrics metrics = resources.getDisplayMetrics();
                int screenLayout = resources.getConfiguration().screenLayout;
                screenParamsUrl =
                        String.format("&screen_size=%s&screen_format=%s&screen_density=%s&screen_width=%s&screen_height=%s",
                                DeviceScreenUtil.getScreenSize(screenLayout),
                                DeviceScreenUtil.getScreenFormat(screenLayout),
                                DeviceScreenUtil.getScreenDensity(metrics),
                                DeviceScreenUtil.getScreenWidth(metrics),
                                DeviceScreenUtil.getScreenHeight(metrics));

            } catch (Exception ex) {
                GrowMobileLog.e("Error getting screen params url: " + ex.toString());
            }

            if (screenParamsUrl == null) {
                screenParamsUrl = "";
            }
        }
    }

    /**
     * Called on a worker thread for every send attempt, so a retried request reflects fields
     * resolved since it was first queued, such as a late advertising id.
     */
    private String getBaseUrl(String api_type) {
        // These lazy getters fill the cached fields used below; each one does its work only on the
        // first call.
        getLocalIpAddress();
        getMacAddress();
        getDeviceId();
        getFbAttributionId();
        getScreenParamsUrl();

        String signature = getSignature();

        StringBuffer sb = new StringBuffer(GROW_MOBILE_API_URL);
        {
            sb.append(String.format("/%s?app_key=%s",
                    api_type, appKey));

            // Android id values are not URL-encoded; they are either the raw id, hex hashes or
            // "unknown".
            sb.append(String.format("&android_id=%s&android_id_md5=%s&android_id_sha256=%s",
                    androidId,
                    androidIdMd5,
                    androidIdSha256));

            sb.append(String.format("&mac=%s&mac_md5=%s&mac_sha256=%s",
                    urlEncode(macAddress),
                    macAddressMd5,
                    macAddressSha256));

            sb.append(String.format("&imei=%s&imei_md5=%s&imei_sha256=%s",
                    urlEncode(deviceId),
                    deviceIdMd5,
                    deviceIdSha256));

            sb.append(String.format("&device_ip=%s", urlEncode(deviceIp)));

            sb.append(String.format("&model=%s&system=%s",
                    urlEncode(deviceModel),
                    urlEncode(deviceOSVersion)));

            sb.append(String.format("&language=%s&country=%s&locale=%s",
                    urlEncode(deviceLanguage),
                    urlEncode(deviceCountryCode),
                    urlEncode(deviceLocale)));

            sb.append(String.format("&signature=%s",
                    signature));

            if (!fbAttributionId.equals("unknown")) {
                sb.append(String.format("&fb_attribution_id=%s",
                        urlEncode(fbAttributionId)));
            }

            // advertisingId is written by the background lookup, so it is read here under the same
            // lock; gaid_enabled is the inverse of the limit-ad-tracking flag.
            synchronized (this) {
                if (advertisingId != null) {
                    sb.append(String.format("&gaid=%s&gaid_md5=%s&gaid_sha256=%s&gaid_enabled=%b",
                            advertisingId,
                            advertisingIdMd5,
                            advertisingIdSha256,
                            !isLimitAdTracking));
                }
            }
            // Screen and install-referrer parameters are added only to open events.
            if (api_type.equals("open")) {
                sb.append(screenParamsUrl);
                sb.append(getInstallReferrerUrl());
            }
        }
        return sb.toString();
    }

    /**
     * Calls the same lazy getters as getBaseUrl, then joins the cached values into one bracketed
     * line per field.
     */
    private String deviceInfo() {
        getLocalIpAddress();
        getMacAddress();
        getDeviceId();
        getFbAttributionId();
        getScreenParamsUrl();

        StringBuffer sb = new StringBuffer();
        {
            sb.append("ANDROID_ID: [").append(androidId).append("]\n");
            sb.append("MAC ADDRESS: [").append(macAddress).append("]\n");
            sb.append("DEVICE_ID: [").append(deviceId).append("]\n");
            sb.append("DEVICE_IP: [").append(deviceIp).append("]\n");
            sb.append("DEVICE_OS_VERSION: [").append(deviceOSVersion).append("]\n");
            sb.append("DEVICE_MODEL: [").append(deviceModel).append("]\n");
            sb.append("DEVICE_COUNTRY_CODE: [").append(deviceCountryCode).append("]\n");
            sb.append("DEVICE_LANGUAGE: [").append(deviceLanguage).append("]\n");
            sb.append("DEVICE_LOCALE: [").append(deviceLocale).append("]\n");
            sb.append("FB_ATTRIBUTION_ID: [").append(fbAttributionId).append("]\n");

            sb.append("SCREEN_PARAMS_URL: [").append(screenParamsUrl).append("]");
        }
        String info = sb.toString();
        GrowMobileLog.d(info);
        return info;
    }

    private void scheduleGetAdvertisingId() {
        try {
            // The Thread object is never started; the executor only calls its run method on a pool
            // thread.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    getAdvertisingId();
                }
            });

            scheduleTaskExecutor.schedule(t, 0, TimeUnit.SECONDS);
        } catch (Exception ex) {
            GrowMobileLog.e("scheduleGetAdvertisingId failed with exception: " + ex.toString());
        }
    }

    /**
     * The count is incremented before scheduling; it is decremented only when the request succeeds
     * or is dropped after a failure.
     */
    private void scheduleRequest(String api_type, String url) {
        updateRequestCount(1);
        // Until the advertising-id lookup stores a value, requests wait 5 seconds, which gives the
        // lookup started in the constructor time to finish so the gaid parameters can be included.
        if (advertisingId == null) {
            scheduleRequestWithDelay(api_type, url, GROW_MOBILE_RETRY_THRESHOLD);
        } else {
            scheduleRequestWithDelay(api_type, url, 0);
        }
    }

    private void scheduleRequestWithDelay(String api_type, String url, int delayInSeconds) {
        try {
            RequestThread requestThread = new RequestThread(api_type, url);
            scheduleTaskExecutor.schedule(requestThread, delayInSeconds, TimeUnit.SECONDS);
        } catch (Exception ex) {
            GrowMobileLog.e("scheduleRequest failed with exception: " + ex.toString());
        }
    }

    /**
     * One queued send attempt; on failure it re-queues itself with the same action and parameters
     * through scheduleRequestWithDelay, which does not touch the request count again.
     */
    class RequestThread implements Runnable {

        String params;
        String action;

        public RequestThread(String api_action, String url_params) {
            params = url_params;
            action = api_action;
        }

        @Override
        public void run() {
            try {
                if (growMobileSDK.invokeUrl(action, params)) {
                    updateRequestCount(-1);
                    setNextDelay(true);
                } else if (outstandingRequests > GROW_MOBILE_RETRY_THRESHOLD) {
                    updateRequestCount(-1);
                } else {
                    // The current delay is captured before doubling. Example: starting at 4,
                    // consecutive failures wait 4, 8, 16, 32 seconds, and so on, until the delay
                    // is capped at 512.
                    int currentDelay = retryDelay;
                    setNextDelay(false);
                    growMobileSDK.scheduleRequestWithDelay(action, params, currentDelay);
                }
            } catch (Exception ex) {
                GrowMobileLog.e("RequestThread failed with exception: " + ex.toString());
            }
        }
    }

    /**
     * Clamping at zero keeps stray decrements from pushing the count negative.
     */
    private synchronized void updateRequestCount(int amount) {
        outstandingRequests += amount;

        if (outstandingRequests < 0) {
            outstandingRequests = 0;
        }
    }

    private synchronized void setNextDelay(boolean reset) {
        if (reset) {
            retryDelay = GROW_MOBILE_RETRY_INITIAL_DELAY;
        } else {
            retryDelay *= GROW_MOBILE_RETRY_EXPONENTIAL_DELAY;
            if (retryDelay > GROW_MOBILE_RETRY_MAX_DELAY) {
                retryDelay = GROW_MOBILE_RETRY_MAX_DELAY;
            }
        }
    }

    /**
     * Returns true only when the whole exchange completes without an exception; getInputStream
     * throws for HTTP error statuses, so 4xx and 5xx responses count as failures and are retried.
     */
    private boolean invokeUrl(String api_type, String url_params) {
        boolean success = false;
        BufferedReader reader = null;
        HttpURLConnection con = null;
        try {
            String urlStr = getBaseUrl(api_type) + url_params;

            GrowMobileLog.i("invokeUrl requestUrl is " + urlStr);

            URL url = new URL(urlStr);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(GROW_MOBILE_CONNECT_TIMEOUT_INTERVAL * 1000);
            con.setReadTimeout(GROW_MOBILE_READ_TIMEOUT_INTERVAL * 1000);

            con.connect();

            int code = con.getResponseCode();
            // The response body is read and logged only for diagnostics; its content does not
            // affect the result.
            reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            GrowMobileLog.i("--------------------");
            GrowMobileLog.i("response code: " + code);
            GrowMobileLog.i("response: " + sb.toString());
            GrowMobileLog.i("--------------------");
            success = true;
        } catch (Exception ex) {
            GrowMobileLog.e("invokeUrl failed with exception: " + ex.toString());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    GrowMobileLog.e("Closing BufferedReader failed with exception: " + e.toString());
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }

        return success;
    }

    /**
     * Returns the lowercase hex digest, or "unknown" if the algorithm is missing or hashing
     * throws.
     */
    private static String hashAlgorithm(String algorithmName, String key) {
        try {
            MessageDigest mesd = MessageDigest.getInstance(algorithmName);
            // ISO-8859-1 gives one byte per character, so key.length() equals the byte count used
            // below; characters outside that charset become '?' bytes.
            byte[] bytes = key.getBytes("iso-8859-1");

            mesd.update(bytes, 0, key.length());
            bytes = mesd.digest();

            StringBuffer tmp = new StringBuffer();
            for (int idx = 0; idx < bytes.length; idx++) {
                // Emits two hex digits per byte: first the high nibble, then the low nibble,
                // leaving after the second. Example: byte 0xA3 gives w=10, appends 'a', sets w=3;
                // count becomes 1, '3' is appended and the loop breaks, giving "a3".
                for (int w = (bytes[idx] >>> 4) & 0xf, count = 0; w >= 0 && w <= 9 || w >= 10 && w <= 15; count++) {
                    if (w >= 0 && w <= 9) {
                        tmp.append((char) ('0' + w));
                    } else {
                        tmp.append((char) ('a' + w - 10));
                    }
                    w = bytes[idx] & 0xf;

                    if (count >= 1) {
                        break;
                    }
                }
            }

            return tmp.toString();
        } catch (Exception ex) {
            GrowMobileLog.e("hashAlgorithm failed with exception: " + ex.toString());
        }

        return "unknown";
    }

    private static String sha256(String s) {
        return hashAlgorithm("SHA-256", s);
    }

    private static String md5(String s) {
        return hashAlgorithm("MD5", s);
    }

    private static String formatLocaleUS(float amount) {
        return String.format(Locale.US, "%f", amount);
    }

    /**
     * Null becomes "" before encoding; UTF-8 form encoding turns "a b&c" into "a+b%26c". If
     * encoding throws, the unencoded value is returned.
     */
    private static String urlEncode(String value) {
        try {
            if (value == null) {
                value = "";
            }
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception ex) {
            GrowMobileLog.e("urlEncode failed with exception: " + ex.toString());
        }
        return value;
    }

    /**
     * Error messages are always written; info and debug messages only after enableLogging(true).
     */
    static class GrowMobileLog {
        private static final String GROW_MOBILE_SDK = "GrowMobileSDK";
        private static boolean loggingEnabled = false;

        public static void enableLogging(boolean enable) {
            loggingEnabled = enable;
        }

        public static void i(String s) {
            if (loggingEnabled) {
                Log.i(GROW_MOBILE_SDK, s);
            }
        }

        public static void e(String s) {
            Log.e(GROW_MOBILE_SDK, s);
        }

        public static void d(String s) {
            if (loggingEnabled) {
                Log.d(GROW_MOBILE_SDK, s);
            }
        }
    }

    static class DeviceScreenUtil {
        static String getScreenSize(int screenLayout) {
            // The size bits of screenLayout select the label; undefined or unrecognized sizes map
            // to "unknown".
            switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    return "small";
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    return "normal";
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    return "large";
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    return "xlarge";
                default:
                    return "unknown";
            }
        }

        static String getScreenFormat(int screenLayout) {
            switch (screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) {
                case Configuration.SCREENLAYOUT_LONG_NO:
                    return "normal";
                case Configuration.SCREENLAYOUT_LONG_YES:
                    return "long";
                default:
                    return "unknown";
            }
        }

        /**
         * Buckets densityDpi: 0 gives "unknown", below 140 "low", above 200 "high", else "medium".
         * Example: 160 is "medium" and 240 is "high".
         */
        static String getScreenDensity(DisplayMetrics metrics) {
            int densityDpi = metrics.densityDpi;
            if (densityDpi == 0) {
                return "unknown";
            }
            if (densityDpi < 140) {
                return "low";
            }
            if (densityDpi > 200) {
                return "high";
            }
            return "medium";
        }

        /**
         * Values are raw pixel counts from the display metrics.
         */
        static String getScreenWidth(DisplayMetrics metrics) {
            return String.valueOf(metrics.widthPixels);
        }

        static String getScreenHeight(DisplayMetrics metrics) {
            return String.valueOf(metrics.heightPixels);
        }
    }
}
