/*
 * Extracts every entry of a zip stream into a target directory, creating folders as needed; the
 * File and String overloads open a FileInputStream and delegate to the stream version. Each
 * entry's resolved path is checked against the directory before anything is written for it, and
 * the zip stream is closed when extraction ends or fails.
 */
package com.solvavex.android.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    /**
     * Extracts a zip file to a directory.
     */
    public static void decompressNative(InputStream inputStream, File zipDirectory) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        ZipInputStream zis = new ZipInputStream(bis);
        ZipEntry ze;
        BufferedOutputStream bos = null;

        try {
            byte[] buffer = new byte[1024];
            int count;


            while ((ze = zis.getNextEntry()) != null) {
                // write the entry to a file
                String filename = ze.getName();

                // Verify that the entry extracts under the
                // destination directory.
                final File file = new File(zipDirectory, filename);
                String canonicalDirectory = zipDirectory.getCanonicalPath();
                // Compares canonical paths with a trailing separator, so an entry like "../x" or
                // one resolving to the directory itself is rejected; the throw stops extraction,
                // but earlier entries stay on disk.
                if (!file.getCanonicalPath().startsWith(canonicalDirectory + File.separator)) {
                    throw new SecurityException(String.format(
                            "Found Zip Path Traversal Vulnerability with %s",
                            canonicalDirectory));
                }

                if (ze.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created because an archive may list a file without listing
                // its directory first.
                file.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(file);
                bos = new BufferedOutputStream(fos);

                while ((count = zis.read(buffer)) != -1) {
                    bos.write(buffer, 0, count);
                }
                // Each file's stream is closed before the next entry; the finally block also
                // closes the most recent one, which covers a failed copy.
                bos.close();
            }

        } finally {
            zis.close();
            if (bos != null) {
                bos.close();
            }

        }
    }

    public static void decompressNative(File zipInputFile, File zipDirectory) throws IOException {
        InputStream inputStream = new FileInputStream(zipInputFile);
        decompressNative(inputStream, zipDirectory);
    }

    public static void decompressNative(String zipInputFile, File zipDirectory) throws IOException {
        InputStream inputStream = new FileInputStream(zipInputFile);
        decompressNative(inputStream, zipDirectory);
    }
}
