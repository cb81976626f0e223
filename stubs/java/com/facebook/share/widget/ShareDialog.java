// Stand-in for the Facebook SDK's ShareDialog: shows no dialog; every share is posted at once,
// kept in memory and reported to the registered callback. Nothing leaves the machine.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDialog {
    private static final List<ShareContent> posts = new ArrayList<>();

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    /** Posts the content: it is kept as shared, and the callback hears of it on the main thread. */
    public void show(ShareContent content, Mode mode) {
        if (content == null) {
            throw new IllegalArgumentException("Must provide non-null content to share");
        }
        final String postId;
        synchronized (posts) {
            posts.add(content);
            postId = String.valueOf(posts.size());
        }
        final FacebookCallback<Sharer.Result> listener = callback;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(new Sharer.Result(postId));
                }
            });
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
