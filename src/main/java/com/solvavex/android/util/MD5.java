/*
 * Checks a file against an expected MD5 digest: checkMD5 hashes the file through calculateMD5,
 * which reads it in 8 KB chunks into a MessageDigest and writes the 16-byte result as 32 lowercase
 * hex characters, compared ignoring case and surrounding whitespace; any read error makes
 * calculateMD5 return null, so the check fails.
 */
package com.solvavex.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.zenvevik.android.utils.Logger;

public class MD5 {

    /**
     * True when the file's MD5 equals the given hex digest (either case). A missing digest or an
     * unreadable file gives false.
     */
    public static boolean checkMD5(String md5, File file) {
        if (md5 == null || file == null) {
            return false;
        }
        String calculated = calculateMD5(file);
        return calculated != null && calculated.equalsIgnoreCase(md5.trim());
    }

    private static String calculateMD5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // b & 0xff lifts the signed byte to 0..255, so byte -1 prints as "ff" rather than
                // a sign-extended value.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Logger.e(e);
            return null;
        } finally {
            // in is still null when the digest or stream could not be made, so only an opened
            // stream is closed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
