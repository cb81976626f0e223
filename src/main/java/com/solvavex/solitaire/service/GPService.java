/*
 * A background Service that runs leaderboard reset checks and file downloads, driven by start
 * intents that carry a "msg" code or by Messenger messages from bound clients. onStartCommand
 * counts each request in mTasks and passes it to IncomingHandler; each finished or rejected piece
 * of work lowers mTasks and calls tryFinish. tryFinish stops the service only when no client is
 * bound (mBinders) and no task is pending, and onUnbind runs the same check. On Android 8 and
 * later, onCreate makes a low-importance notification channel, and every start command puts the
 * service in the foreground. getIntent and getDownloadFileIntent build the start intents.
 */
package com.solvavex.solitaire.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.solvavex.async.IOnFinish;
import com.solvavex.solitaire.leaderboard.LeaderboardApiHelper;
import com.solvavex.solitaire.leaderboard.model.LeaderboardResponse;

import java.io.File;

import net.zenvevik.android.utils.Logger;

public class GPService extends Service {

    public static final int MSG_NONE = 0;
    public static final int MSG_LDB_RESET = 2;
    public static final int MSG_DOWNLOAD_FILE = 3;

    /**
     * Keys shared by the intent extras and by the handler message's data bundle.
     */
    public static final String URL = "url";
    public static final String FILE_SAVE_PATH = "file_path";

    /**
     * Number of bound clients, raised in onBind and lowered in onUnbind.
     */
    private int mBinders;
    /**
     * Built without a looper argument, so it runs on the looper of the thread that creates the
     * service, which is the main thread.
     */
    IncomingHandler mHandler = new IncomingHandler();

    /**
     * Pending requests: raised once for each start intent with a "msg" extra and lowered when that
     * request completes, fails or is rejected.
     */
    private int mTasks;

    private static final int NOTIFICATION_ID = 1001;
    private static final String NOTIFICATION_CHANNEL_ID = "GPService";

    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NONE:
                    // MSG_NONE first tries to stop the service; the case below still starts a
                    // reset check.
                    tryFinish();
                    // fall through to the leaderboard reset check
                case MSG_LDB_RESET:
                    Logger.d("ldb reset msg");
                    LeaderboardApiHelper.checkResetInBackground(GPService.this,
                            new IOnFinish<LeaderboardResponse>() {
                                @Override
                                public void onFinish(LeaderboardResponse result) {
                                    // The reset check is done, so this request no longer holds the
                                    // service open.
                                    mTasks--;
                                    tryFinish();
                                }
                            });
                    // Returns before super.handleMessage, unlike the download case.
                    return;
                case MSG_DOWNLOAD_FILE:
                    final String url;
                    final String filePath;
                    Bundle data = msg.getData();
                    if (data != null) {
                        url = data.getString(URL);
                        filePath = data.getString(FILE_SAVE_PATH);
                    } else {
                        url = "";
                        filePath = "";
                    }

                    Logger.d("download file msg " + url + " path " + filePath);
                    // A request without a URL or path is counted as finished at once, so it can't
                    // keep the service running.
                    if (TextUtils.isEmpty(url) || TextUtils.isEmpty(filePath)) {
                        Logger.d("incomplete data for file download ");
                        mTasks--;
                        tryFinish();
                    } else {

                        File file = new File(filePath);

                        // Uses ports 80 and 443 for http and https.
                        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                        // The handler streams the response body into the given file.
                        client.get(url, new FileAsyncHttpResponseHandler(file) {
                            @Override
                            public void onSuccess(File file) {
                                super.onSuccess(file);
                                if (file != null) {
                                    Logger.d("file downloaded at" + file.getAbsolutePath());
                                }
                                mTasks--;
                                tryFinish();
                            }

                            @Override
                            public void onFailure(int statusCode, Throwable e, File file) {
                                Logger.d("statusCode " + statusCode + " e " + e.getMessage());
                                mTasks--;
                                tryFinish();
                            }
                        });
                    }

                    break;
            }

            super.handleMessage(msg);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.d("onCreate");
        mTasks = 0;
        createNotificationChannel();
    }

    /**
     * The code goes in the "msg" extra that onStartCommand reads.
     */
    public static Intent getIntent(Context context, int msg) {

        Intent intent = new Intent(context, GPService.class);
        intent.putExtra("msg", msg);

        return intent;
    }

    public static Intent getDownloadFileIntent(Context context, String url, String filePath) {

        Intent intent = new Intent(context, GPService.class);
        intent.putExtra("msg", MSG_DOWNLOAD_FILE);
        intent.putExtra(URL, url);
        intent.putExtra(FILE_SAVE_PATH, filePath);

        return intent;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Logger.d("onStart");
    }

    @Override
    public IBinder onBind(Intent intent) {

        Logger.d("onBind()");

        mBinders++;

        // Each bind returns a new Messenger on the same handler, so messages from bound clients
        // arrive in handleMessage.
        final Messenger mMessenger = new Messenger(mHandler);

        return mMessenger.getBinder();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger.d("onStartCommand()");

        // Start as foreground service on Android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs before the request is handled, so each start command on these versions makes
            // the service a foreground service.
            startForeground(NOTIFICATION_ID, createNotification());
        }

        if (intent != null) {

            if (intent.hasExtra("msg")) {

                int msg = MSG_NONE;

                msg = intent.getIntExtra("msg", msg);
                Logger.d("msg " + msg);

                // Counted before dispatch, so a tryFinish from other work cannot stop the service
                // while this request waits in the queue.
                mTasks++;

                if (msg == MSG_DOWNLOAD_FILE) {

                    final Message m = mHandler.obtainMessage(msg);

                    // Copies only the extras that are present; a missing key reads as null in
                    // handleMessage and leads to the incomplete-data branch.
                    Bundle data = new Bundle();
                    if (intent.hasExtra(URL))
                        data.putString(URL, intent.getStringExtra(URL));
                    if (intent.hasExtra(FILE_SAVE_PATH))
                        data.putString(FILE_SAVE_PATH, intent.getStringExtra(FILE_SAVE_PATH));
                    m.setData(data);
                    mHandler.sendMessage(m);
                } else {
                    msg = intent.getIntExtra("msg", msg);
                    mHandler.sendEmptyMessage(msg);
                }
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        Logger.d("onUnbind()");
        mBinders--;

        // The last unbind triggers a stop check; while tasks are pending the service keeps running
        // until the last callback calls tryFinish.
        if (mBinders <= 0) {
            tryFinish();
        }

        return super.onUnbind(intent);
    }

    private void tryFinish() {
        Logger.d("tryFinish mBinders " + mBinders + " hasWork "
                + hasWork());
        // Both conditions must hold: a bound client or a pending task keeps the service alive.
        if (mBinders <= 0 && !hasWork()) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        Logger.d("onDestroy()");
        super.onDestroy();

    }

    private boolean hasWork() {
        return mTasks > 0;
    }

    private void createNotificationChannel() {
        // Create notification channel for foreground service (Android 8+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Called from onCreate, so the channel exists before createNotification uses its id.
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "Background Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Background tasks for Solitaire");

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private Notification createNotification() {
        // This Builder constructor needs API 26, and it is called only inside the version check in
        // onStartCommand.
        return new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle("Solitaire Background Task")
                .setContentText("Processing background operations")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .build();
    }

}
