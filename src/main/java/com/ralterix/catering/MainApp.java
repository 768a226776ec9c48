package com.ralterix.catering;

import android.app.Application;

import com.ralterix.catering.sync.PosSyncManager;

public class MainApp extends Application {
    // 静态变量存储回调
    private static PosSyncManager.SyncCallback syncCallback;
    public static void setSyncCallback(PosSyncManager.SyncCallback callback) {
        syncCallback = callback;
    }
    public static PosSyncManager.SyncCallback getSyncCallback() {
        return syncCallback;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
