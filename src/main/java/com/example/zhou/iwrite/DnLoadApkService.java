/*
 * Downloads an update package in the background and reports its percentage. onStartCommand passes
 * the intent's link to DownLoadApk, which enqueues the request with the system DownloadManager and
 * starts a timer. Every second queryProgress looks the download up by the stored id and broadcasts
 * the percentage under CacheInfoMgr.PROGRESS_KEY. On success or failure it cancels the timer, sets
 * CacheInfoMgr's APK download state back to false and stops the service, so the fields
 * downloadManager, id and timer must all be set before the first poll.
 */
package com.example.zhou.iwrite;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Downloads the APK at the "LINK" extra with DownloadManager, as DnWriteDbService downloads the
 * essay database, and broadcasts its progress to "com.example.zhou.iwrite.DNLOADRECIVER".
 */
public class DnLoadApkService extends Service {
    public static final String PROGRESS_ACTION = "com.example.zhou.iwrite.DNLOADRECIVER";

    private DownloadManager downloadManager;
    /**
     * Id returned by enqueue; every progress query filters on it.
     */
    private long id;
    private Timer timer;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart after the process was killed brings no intent and so no link to fetch.
        if (intent == null)
            return START_NOT_STICKY;
        DownLoadApk(intent.getStringExtra(CacheInfoMgr.LINK_KEY));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer stays null if no start command ever reached DownLoadApk.
        if (timer != null) {
            timer.cancel();
        }
    }

    private void DownLoadApk(String strDnLink) {
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(strDnLink));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "iwrite.apk");
        request.setTitle("新版本下载");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setMimeType("application/vnd.android.package-archive");
        // Enqueue comes before the timer because the first poll runs at once (delay 0) and needs
        // this id.
        id = downloadManager.enqueue(request);
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                queryProgress();
            }
        }, 0, 1000);
    }

    private void queryProgress() {
        Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        if (c == null) {
            return;
        }
        if (c.moveToFirst()) {
            long downloadSize = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long sumSize = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // Integer percent of bytes so far, multiplied in long before dividing: 3,000,000 of
            // 12,000,000 gives 25. A total that is not yet known (0 or less) reports 0.
            int progress = sumSize > 0 ? (int) (downloadSize * 100L / sumSize) : 0;
            Intent intent = new Intent(PROGRESS_ACTION);
            intent.putExtra(CacheInfoMgr.PROGRESS_KEY, progress);
            sendBroadcast(intent);
            // Only a finished or failed download ends the polling; pending, running and paused
            // ones keep being polled every second.
            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                timer.cancel();
                CacheInfoMgr.Instance().setDnLoadApkState(false);
                stopSelf();
            }
        }
        c.close();
    }
}
