package com.solvavex.stubs.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in server (stubs/): the files it serves, from its data folder (stubs/data). A URL path
 * maps to the same path under the folder. Three things are made at request time:
 * <ul>
 * <li>{@code X.zip} with no such file but a folder {@code X}: a flat zip of the folder's files
 * (entries sorted, fixed times, so the same folder always gives the same bytes and MD5).</li>
 * <li>{@code name.jpg} listed in an {@code images.txt} of its folder: a plain solid-colour JPEG.
 * Each line of images.txt is {@code name.jpg width height #rrggbb}; lines that do not parse so
 * (such as a heading) are ignored.
 * Images listed in a zipped folder go into the zip.</li>
 * <li>{@code .json} files are templates: {@code ${base}} is the server's own http://host:port,
 * {@code ${now}}, {@code ${now+N}}, {@code ${now-N}} are Unix seconds (server clock) plus or
 * minus N, and {@code ${md5:X.zip}} is the MD5 (lowercase hex) of the zip X, relative to the
 * template's folder.</li>
 * </ul>
 */
class DataFiles {
    static final String IMAGES = "images.txt";
    private static final Pattern TEMPLATE = Pattern.compile("\\$\\{(base|now([+-]\\d+)?|md5:([^}]+))\\}");
    /**
     * 2000-01-01 UTC, the time of every zip entry.
     */
    private static final long ENTRY_TIME = 946684800000L;

    final File root;
    private final Map<String, byte[]> cache = new HashMap<>();

    DataFiles(File root) {
        this.root = root;
    }

    /**
     * The answer for a GET of the URL path, or null when the data folder has nothing for it.
     */
    Response get(String path, String base, long nowMillis) throws IOException {
        byte[] bytes = read(path, base, nowMillis);
        return bytes == null ? null : new Response(200, contentType(path), bytes);
    }

    /**
     * The app store's page of a package: 200 when a line of store/published.txt names it, else 404.
     */
    Response storePage(String packageName) throws IOException {
        File list = resolve("/store/published.txt");
        if (packageName == null || !list.isFile() || !Files.readAllLines(list.toPath()).contains(packageName)) {
            return Response.notFound();
        }
        return new Response(200, "text/html; charset=utf-8", ("<html><body>" + packageName + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    byte[] read(String path, String base, long nowMillis) throws IOException {
        File file = resolve(path);
        if (file == null) {
            return null;
        }
        if (file.isFile()) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            if (file.getName().endsWith(".json")) {
                String text = template(new String(bytes, StandardCharsets.UTF_8), file.getParentFile(), base, nowMillis);
                return text.getBytes(StandardCharsets.UTF_8);
            }
            return bytes;
        }
        if (file.getName().endsWith(".zip")) {
            File folder = new File(file.getParentFile(), file.getName().substring(0, file.getName().length() - 4));
            if (folder.isDirectory()) {
                return zip(folder);
            }
        }
        if (file.getName().endsWith(".jpg")) {
            int[] spec = images(file.getParentFile()).get(file.getName());
            if (spec != null) {
                return jpeg(spec[0], spec[1], spec[2]);
            }
        }
        return null;
    }

    /**
     * The file for a URL path, or null for a path that tries to leave the data folder.
     */
    File resolve(String path) {
        if (path == null || !path.startsWith("/")) {
            return null;
        }
        for (String part : path.split("/")) {
            if (part.equals("..") || part.equals(".")) {
                return null;
            }
        }
        return new File(root, path.substring(1));
    }

    String template(String text, File dir, String base, long nowMillis) throws IOException {
        Matcher m = TEMPLATE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value;
            if (m.group(1).equals("base")) {
                value = base;
            } else if (m.group(3) != null) {
                String zipPath = new File(dir, m.group(3).trim()).getPath().substring(root.getPath().length()).replace(File.separatorChar, '/');
                byte[] zip = read(zipPath, base, nowMillis);
                value = zip == null ? "" : md5(zip);
            } else {
                long offset = m.group(2) == null ? 0 : Long.parseLong(m.group(2).replace("+", ""));
                value = String.valueOf(nowMillis / 1000 + offset);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * A flat zip of the folder's regular files (images.txt left out) and of the images it lists,
     * built once per folder and then kept.
     */
    synchronized byte[] zip(File folder) throws IOException {
        String key = folder.getCanonicalPath();
        byte[] cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        TreeMap<String, byte[]> entries = new TreeMap<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && !f.getName().equals(IMAGES) && !f.getName().startsWith(".")) {
                    entries.put(f.getName(), Files.readAllBytes(f.toPath()));
                }
            }
        }
        for (Map.Entry<String, int[]> image : images(folder).entrySet()) {
            int[] spec = image.getValue();
            entries.put(image.getKey(), jpeg(spec[0], spec[1], spec[2]));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                zipEntry.setTime(ENTRY_TIME);
                zip.putNextEntry(zipEntry);
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        byte[] result = bytes.toByteArray();
        cache.put(key, result);
        return result;
    }

    /**
     * The images a folder's images.txt lists: name to {width, height, rgb}.
     */
    static Map<String, int[]> images(File folder) throws IOException {
        Map<String, int[]> images = new TreeMap<>();
        File list = new File(folder, IMAGES);
        if (!list.isFile()) {
            return images;
        }
        for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 4 || !parts[0].endsWith(".jpg") || !parts[3].startsWith("#")) {
                continue;
            }
            try {
                images.put(parts[0], new int[]{Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[3].substring(1), 16)});
            } catch (NumberFormatException e) {
                // a line that is not an image, such as the heading
            }
        }
        return images;
    }

    static byte[] jpeg(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "jpg", out)) {
            throw new IOException("no JPEG writer");
        }
        return out.toByteArray();
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The archive_N entries (zip files or folders) under dir, counted from 1 while they follow on.
     */
    int countArchives(String dirPath, String prefix) {
        File dir = resolve(dirPath);
        int n = 0;
        while (dir != null && (new File(dir, prefix + (n + 1) + ".zip").isFile() || new File(dir, prefix + (n + 1)).isDirectory())) {
            n++;
        }
        return n;
    }

    static String contentType(String path) {
        if (path.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (path.endsWith(".zip")) {
            return "application/zip";
        } else if (path.endsWith(".jpg")) {
            return "image/jpeg";
        } else if (path.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        return "text/plain; charset=utf-8";
    }
}
