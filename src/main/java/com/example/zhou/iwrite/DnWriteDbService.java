/*
 * Downloads a new database file through the system DownloadManager into the public Downloads
 * folder. A Timer thread polls its progress every second and passes the percentage to a
 * main-thread Handler. At 100 percent, the handler copies the file into the app's database
 * directory and clears CacheInfoMgr's download state. A failed or missing download also clears
 * that state and stops the service. onCreate builds the handler before any start command schedules
 * polling, and binding is not supported.
 */
package com.example.zhou.iwrite;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class DnWriteDbService extends Service{
    //DownloadManager的管理类
    private DownloadManager downloadManager;

    //已下载的文件的保存路径
    private String downloadPath;

    //接收下载进度，下载完成后复制数据库
    private Handler handler;

    //这个id用于描述唯一的下载任务
    private long id;
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Bundle key that queryProgress writes and the handler reads.
     */
    public static final String PROGRESS = "progress";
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
        // The download link arrives as an extra under CacheInfoMgr.LINK_KEY.
        DownLoadNewWriteDB(intent.getStringExtra(CacheInfoMgr.LINK_KEY));

        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Created on the main thread, so the copy and the state change run there even though
        // progress comes from the timer thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int progress = msg.getData().getInt(PROGRESS);
                // Only an exact 100 finishes; with integer division, 999 of 1000 bytes gives 99,
                // so the copy waits until every byte has arrived.
                if (progress == 100) {
                    //用完成timer的任务
                    timer.cancel();
                    // 复制到目的地
                    copyDbtoDest(downloadPath);

                    // 设置状态为false
                    CacheInfoMgr.Instance().setDnLoadWriteDbState(false);
                }
            }};
    }
    @Override
    public void onDestroy() {
        // Stops polling so the timer thread does not keep querying after the service ends.
        super.onDestroy();
        if (timer != null){
            timer.cancel();
        }
    }
    private void copyDbtoDest(String strSrcPath){
        File srcFile = new File(strSrcPath);
        // Target is the app database directory, under the new_db_name resource.
        String strNewDbName = getResources().getString(R.string.new_db_name);
        String strSystemDBPath = CacheInfoMgr.Instance().getSystemDBPath(this,strNewDbName);
        File DestFile = new File(strSystemDBPath,strNewDbName);
        // A copy left from an earlier update gives way to this download.
        DestFile.delete();
        // Parent directories and an empty file are created before copying into it.
        if (DestFile.exists()==false){
            if (DestFile.getParentFile().exists() == false){
                DestFile.getParentFile().mkdirs();
            }
            try {
                DestFile.createNewFile();
                CacheInfoMgr.copyFile(srcFile,DestFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    private void DownLoadNewWriteDB(String strDnLink){
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                queryProgress();
            }
        };
        String strNewWriteFileName = getResources().getString(R.string.new_db_name);

        //初始化downloadManager
        this.downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        //下载请求
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(strDnLink));
        //设置下载文件的存放位置，以及文件名
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, strNewWriteFileName);
        // Rebuilt to match where setDestinationInExternalPublicDir puts the file, because the
        // handler copies from this path.
        this.downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + strNewWriteFileName;
        // A file left from an earlier update would make the download land under another name.
        new File(this.downloadPath).delete();
        //是否允许通过扫描媒体程序来扫描这个下载
        request.allowScanningByMediaScanner();
        //设置下载显示的标题
        request.setTitle("作文更新");
        //下载时及完成后在通知栏显示
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setMimeType("application/octet-stream");
        //进行下载的入队操作
        this.id = downloadManager.enqueue(request);
        // First poll runs at once, then every 1000 ms, until the timer is cancelled.
        timer.schedule(timerTask, 0, 1000);

    }
    private void queryProgress(){
        if(this.downloadManager != null){
            // Runs on the Timer thread and looks up only the task enqueued under id.
            DownloadManager.Query query = new DownloadManager.Query();
            //根据id来进行筛选
            query.setFilterById(id);
            Cursor c = this.downloadManager.query(query);
            // A download that failed or was removed will not finish: polling stops and a later
            // start may try again.
            if(c != null && (!c.moveToFirst()
                    || c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED)){
                // Cancels polling, clears the download state and stops the service.
                timer.cancel();
                CacheInfoMgr.Instance().setDnLoadWriteDbState(false);
                stopSelf();
            }
            else if(c != null){
                //任务下载的路径
                String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                //已经下载好的字节数 COLUMN_BYTES_DOWNLOADED_SO_FAR = bytes_so_far
                int downloadSize = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                //文件的总字节数 COLUMN_TOTAL_SIZE_BYTES = total_size
                int sumSize = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                //任务的标题
                String title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
                //任务的描述 COLUMN_DESCRIPTION = description
                String desc = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                //下载的任务Id _ID = _id
                long taskId = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                //下载的URL地址 COLUMN_URI = uri
                String path = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                //下载的百分比
                int progress = (int) (downloadSize * 100L / sumSize);
                // The long multiplication keeps large files in range: 30,000,000 bytes times 100
                // would overflow an int, and 512,000 of 1,024,000 bytes gives 50.
                Log.e("zlq--", "progress=" + progress);

                //下面去做发消息的操作
                Message message = handler.obtainMessage();
                // Posts the percentage to the main-thread handler through a Bundle under PROGRESS.
                Bundle bundle = new Bundle();
                bundle.putInt(PROGRESS, progress);
                message.setData(bundle);
                handler.sendMessage(message);
            }
            // The cursor is closed on every poll, on both branches.
            if(c != null){
                c.close();
            }
        }
    }
}
