// Stand-in for the Facebook SDK's ShareDialog: shows no dialog; every share is posted at once and
// kept in memory. Nothing leaves the machine.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDialog {
    private static final List<ShareContent> posts = new ArrayList<>();

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** Posts the content: it is kept as shared. */
    public void show(ShareContent content, Mode mode) {
        if (content == null) {
            throw new IllegalArgumentException("Must provide non-null content to share");
        }
        synchronized (posts) {
            posts.add(content);
        }
    }

    /** Stand-in only, for tests: the contents posted so far, oldest first. */
    public static List<ShareContent> getPosts() {
        synchronized (posts) {
            return Collections.unmodifiableList(new ArrayList<>(posts));
        }
    }

    public enum Mode {
        AUTOMATIC
    }
}
