/*
 * Checks a list of permission names against the ones the app's own manifest requests, read through
 * the PackageManager. A permission counts once the manifest requests it, whether or not it has
 * been granted at run time.
 */
package net.zenvevik.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

public class ManifestUtils {

    /**
     * True when the app's manifest requests every one of the given permissions.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions == null) {
                // An app that requests no permissions passes only for a null or empty list.
                return permissions == null || permissions.length == 0;
            }
            List<String> requested = Arrays.asList(info.requestedPermissions);
            if (permissions != null) {
                for (String permission : permissions) {
                    // An exact, case-sensitive match on the full permission name; a null list
                    // skips the loop and passes.
                    if (!requested.contains(permission)) {
                        return false;
                    }
                }
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // Not finding its own package counts as failure.
            return false;
        }
    }
}
