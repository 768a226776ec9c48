/*
 * Application class that keeps one process-wide sync callback in a static field and gives
 * WorkManager a configuration with default settings.
 */
package com.ralterix.catering;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.ralterix.catering.sync.PosSyncManager;

public class MainApp extends Application implements Configuration.Provider {
    // 静态变量存储回调
    private static PosSyncManager.SyncCallback syncCallback;
    /**
     * Static, so the callback lasts as long as the process and keeps whatever was set last until
     * it is replaced or set to null.
     */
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

    // WorkManager initialises on demand from here (AutoSyncWorker.startPeriodicSync)
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Builds a new configuration with all defaults on each call.
        return new Configuration.Builder().build();
    }
}
