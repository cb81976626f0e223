/*
 * Two static test routines take zip archives bundled in the app's assets into the internal sales
 * directory from FileUtil, then log that directory's listing. testAssetZip streams the plain
 * archive through ZipUtil.decompressNative and logs the elapsed milliseconds. testAssetZipPass
 * clears files from the directory, then copies the password archive there without extracting it.
 * Errors are caught and logged, so neither method throws.
 */
package test.solvavex.solitaire;

import android.content.Context;
import android.os.SystemClock;

import com.solvavex.android.util.FileUtil;
import com.solvavex.android.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.zenvevik.android.utils.Logger;

public class TestZip {

    //Attempt to unzip the zip without password from assets and time it
    public static void testAssetZip(Context context) {
        // elapsedRealtime is monotonic, so the logged duration is not affected by wall-clock
        // changes.
        long time = SystemClock.elapsedRealtime();
        File destinationDir = FileUtil.getInternalDirSales(context);

        InputStream is = null;

        try {
            is = context.getAssets().open("test_html_sales/1403308800.zip");
        } catch (IOException e) {
            e.printStackTrace();
            Logger.d("Failed to open asset ");
        }

        try{
            // An IOException here is only logged, so the listing and timing below still run.
            ZipUtil.decompressNative(is, destinationDir);
        } catch (IOException ie){
            Logger.d("Failed to decompress ");
        }


        FileUtil.printFiles(destinationDir);

        // The duration spans opening the asset, decompression and the printFiles listing.
        long duration = SystemClock.elapsedRealtime() - time;
        Logger.d("testAssetZip NOPASS done in " + duration);
    }

    //Test can copy file from asset
    public static void testAssetZipPass(Context context) {
        File destinationDir = FileUtil.getInternalDirSales(context);
        // Files are deleted first so that the listing afterwards reflects this copy.
        FileUtil.delFilesOnly(destinationDir);
        SystemClock.elapsedRealtime();
        InputStream is = null;

        try {
            is = context.getAssets().open("test_html_sales/1403308800_pass.zip");
            // The copy keeps the asset's file name inside the sales directory.
            File destinationFile = new File(destinationDir, "1403308800_pass.zip");
            FileUtil.copy(is, new FileOutputStream(destinationFile));

        } catch (IOException e) {
            e.printStackTrace();
            Logger.d("Failed to open asset ");
        }

        FileUtil.printFiles(destinationDir);

    }

}
