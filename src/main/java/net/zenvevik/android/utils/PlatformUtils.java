package net.zenvevik.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.File;

/**
 * Facts about the installed app and the device it runs on.
 */
public class PlatformUtils {

    /**
     * The versionCode of the installed app, or 0 if the package can't be read.
     */
    public static int getApplicationVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    /**
     * The versionName of the installed app, or null if the package can't be read.
     */
    public static String getApplicationVersionString(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : null;
    }

    public static PlatformInfo getPlatformInfo(Context context) {
        return new PlatformInfo(context);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(e);
            return null;
        }
    }

    /**
     * A snapshot of device details, read when it is made.
     */
    public static class PlatformInfo {

        private static final String[] SU_PATHS = {
                "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"
        };

        private final String androidId;
        private final boolean rooted;
        private final String networkMode;
        private final long maxMemory;

        PlatformInfo(Context context) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            rooted = checkRooted();
            NetworkInfo network = ConnectivityUtils.getActiveNetwork(context);
            networkMode = network != null && network.isConnected() ? network.getTypeName() : "none";
            maxMemory = Runtime.getRuntime().maxMemory();
        }

        private static boolean checkRooted() {
            if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
                return true;
            }
            for (String path : SU_PATHS) {
                if (new File(path).exists()) {
                    return true;
                }
            }
            return false;
        }

        public String getAndroidId() {
            return androidId;
        }

        /**
         * True for a build signed with test keys or when an su binary is present.
         */
        public boolean isRooted() {
            return rooted;
        }

        public String getPhoneModel() {
            return Build.MODEL;
        }

        public String getPhoneBrand() {
            return Build.BRAND;
        }

        public String getProduct() {
            return Build.PRODUCT;
        }

        public String getDevice() {
            return Build.DEVICE;
        }

        /**
         * The release name, such as "14".
         */
        public String getAndroidVersion() {
            return Build.VERSION.RELEASE;
        }

        /**
         * The most heap memory the app may use, in bytes.
         */
        public long getMaxMemory() {
            return maxMemory;
        }

        /**
         * The type of the connected network, such as "WIFI" or "MOBILE", or "none".
         */
        public String getNetworkMode() {
            return networkMode;
        }
    }
}
