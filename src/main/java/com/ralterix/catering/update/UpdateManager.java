/*
 * Checks for a newer app version and hands the downloaded package to the installer. A background
 * thread fetches JSON holding versionCode and url; when versionCode exceeds
 * BuildConfig.VERSION_CODE, the download step is posted to the main thread. That step enqueues the
 * file with DownloadManager and registers a receiver. On completion of that download id, the
 * receiver starts a view intent for the file. getDownloadReceiver returns that receiver, or null
 * before any download.
 */
package com.ralterix.catering.update;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.ralterix.catering.BuildConfig;
import com.ralterix.catering.pub;

import org.json.JSONObject;

/**
 * 自动更新: 向POS服务器查询最新版本, 有新版本时下载APK并交给安装程序
 */
public class UpdateManager {
    private static final String UPDATE_URL = "https://pos.example/dkf/update.php";

    private final Activity activity;
    private BroadcastReceiver downloadReceiver;

    public UpdateManager(Activity activity) {
        this.activity = activity;
    }

    /** 在主线程调用; 查询在后台线程进行 */
    public void checkUpdate() {
        // Created on the calling thread but bound to the main looper, so download, which registers
        // a receiver on the activity, runs on the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                // The "" returned for a failed request makes JSONObject throw, as do missing keys;
                // the catch turns both into no update.
                JSONObject json = new JSONObject(pub.httpGet(UPDATE_URL));
                int versionCode = json.getInt("versionCode");
                String url = json.getString("url");
                if (versionCode > BuildConfig.VERSION_CODE) {
                    mainHandler.post(() -> download(url));
                }
            } catch (Exception e) {
                // 没有回答或回答不对: 不更新
            }
        }).start();
    }

    private void download(String url) {
        // Stops if the activity is closing, or if a receiver is already registered, so one
        // instance never enqueues a second download.
        if (activity.isFinishing() || downloadReceiver != null) return;
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle("下载新版本")
                .setMimeType("application/vnd.android.package-archive");
        final long downloadId = dm.enqueue(request);
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Completion broadcasts arrive for every download; only the id enqueued here
                // continues, and a missing extra reads as -1.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return;
                Uri apk = dm.getUriForDownloadedFile(downloadId);
                // Null when the download did not succeed, so nothing is started.
                if (apk == null) return;
                Intent install = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(apk, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(install);
            }
        };
        activity.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    public BroadcastReceiver getDownloadReceiver() {
        return downloadReceiver;
    }
}
