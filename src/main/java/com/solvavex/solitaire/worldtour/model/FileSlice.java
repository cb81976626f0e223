/*
 * Slice backed by a JPEG file, named after the slice, in the world tour internal directory. It is
 * opened through a file URI and content resolver, and its absolute path serves as its cache key.
 */
package com.solvavex.solitaire.worldtour.model;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.solvavex.android.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileSlice extends Slice {
    private static final String TAG = "ResourceSlice";
    public static final float SCALE_FACTOR = 0.64f;
    int resId;
    String name;
    /**
     * Created lazily on the first getFile call and reused afterwards, so later calls ignore the
     * context passed in.
     */
    private File file;

    public int getResId() {
        return resId;
    }

    public FileSlice(String name) {
        this.name = name;
    }

    public FileSlice(int resId) {
        this.resId = resId;
    }

    public FileSlice(String name, Context context) {
        this(name);
        // This is the only constructor that sets path; slices built with the other constructors
        // report a null cache key.
        this.path = getPath(context);
    }

    @Override
    public InputStream getInputStream(Context context) throws IOException {
        Uri uri = getUri(context);
        return context.getContentResolver().openInputStream(uri);
    }

    @Override
    public Uri getUri(Context context) {
        return Uri.fromFile(getFile(context));
    }

    public File getFile(Context context) {
        if (file == null)
            file = new File(FileUtil.getInternalDirWorldTour(context), name + ".jpg");
        return file;
    }

    public String getPath(Context context) {
        return getFile(context).getAbsolutePath();
    }

    private String path;
    @Override
    public Object getCacheKey() {
        return path;
    }



    @Override
    public boolean decodeBounds(BitmapFactory.Options options, Context context) {
        // Passes the caller's options straight to decodeFile, so their flags decide what gets
        // filled in. false is returned only when decoding throws.
        try {
            BitmapFactory.decodeFile(getPath(context), options);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
