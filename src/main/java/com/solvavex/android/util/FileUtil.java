package com.solvavex.android.util;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.zenvevik.android.utils.Logger;

/**
 * The app's folders and small file helpers. The internal folders live under the app's files
 * directory and are created when asked for, so they can be listed or written at once.
 */
public class FileUtil {

    private static final String DIR_SALES = "sales";
    private static final String DIR_WORLD_TOUR = "worldtour";
    private static final String DIR_AVATARS = "avatars";
    private static final String DIR_ASSETS = "/android_asset/";

    public static File getInternalDirSales(Context context) {
        return getInternalDir(context, DIR_SALES);
    }

    public static File getInternalDirWorldTour(Context context) {
        return getInternalDir(context, DIR_WORLD_TOUR);
    }

    public static File getInternalDirAvatars(Context context) {
        return getInternalDir(context, DIR_AVATARS);
    }

    /**
     * The folder with the given name under the app's files directory, created if missing.
     */
    public static File getInternalDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.e("could not create", dir);
        }
        return dir;
    }

    /**
     * The folder of a bundled sale in the app's assets, as a path: "/android_asset/" + sku.
     * "file://" in front of it gives a URL a WebView can load.
     */
    public static String getDirAssets(String sku) {
        return DIR_ASSETS + sku;
    }

    /**
     * Logs every file under the given one, with its size.
     */
    public static void printFiles(File file) {
        if (file == null) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    printFiles(child);
                }
            }
        } else {
            Logger.d(file.getAbsolutePath(), file.length());
        }
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static void deleteRecursive(File file) {
        if (file == null) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        file.delete();
    }

    /**
     * Deletes the plain files directly in the folder and leaves its subfolders alone.
     */
    public static void delFilesOnly(File dir) {
        if (dir == null) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isFile()) {
                child.delete();
            }
        }
    }

    /**
     * Free bytes on the storage that holds the app's data.
     */
    public static long FreeMemory() {
        File dir = Environment.getDataDirectory();
        // Off a device the data directory may not exist; its nearest existing parent is on the
        // same storage.
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir != null ? dir.getUsableSpace() : 0;
    }

    public static byte[] copyToByteArray(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(new FileInputStream(file), out);
        return out.toByteArray();
    }

    /**
     * Copies everything from in to out, then closes both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }
}
