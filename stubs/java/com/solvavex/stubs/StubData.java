// Stand-in support, no SDK: finds and reads the stand-ins' data files in stubs/data (billing
// catalogue, Play Games achievements, the local Facebook account). Nothing leaves the machine.
package com.solvavex.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The folder is the system property {@code stubs.data} when set, else the first
 * {@code stubs/data} found from the working directory upwards. A missing file reads as
 * empty (null text, empty properties), so a stand-in then answers as if it had no data.
 */
public final class StubData {
    public static final String DIR_PROPERTY = "stubs.data";

    private StubData() {
    }

    /** The data file of that name, or null when there is none. */
    public static File file(String name) {
        String dir = System.getProperty(DIR_PROPERTY);
        if (dir != null && !dir.isEmpty()) {
            File f = new File(dir, name);
            return f.isFile() ? f : null;
        }
        File base = new File(System.getProperty("user.dir", ".")).getAbsoluteFile();
        for (File d = base; d != null; d = d.getParentFile()) {
            File f = new File(new File(new File(d, "stubs"), "data"), name);
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    /** The file's properties, read as UTF-8; empty when the file is missing. */
    public static Properties properties(String name) {
        Properties p = new Properties();
        File f = file(name);
        if (f == null) {
            return p;
        }
        try (InputStream in = Files.newInputStream(f.toPath());
             Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read stand-in data " + f, e);
        }
        return p;
    }

    /** The file's text, read as UTF-8; null when the file is missing. */
    public static String text(String name) {
        File f = file(name);
        if (f == null) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read stand-in data " + f, e);
        }
    }
}
