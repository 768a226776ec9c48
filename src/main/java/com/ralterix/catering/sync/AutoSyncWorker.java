/*
 * Runs as a WorkManager job at most hourly and only with a network connection, asking
 * PosSyncManager to download base data and then upload pending bills without the "nothing to
 * upload" toast. Each run first skips itself when the last sync was under an hour ago or when no
 * shop ID or bill number is configured.
 */
package com.ralterix.catering.sync;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralterix.catering.data.PosDataManager;

import java.util.concurrent.TimeUnit;

/**
 * 后台自动同步工作,WorkManager 定时执行
 */
public class AutoSyncWorker extends Worker {

	public AutoSyncWorker(Context context, WorkerParameters params) {
		super(context, params);
	}

	@Override
	public Result doWork() {
		Context ctx = getApplicationContext();
		// A new PosDataManager and PosSyncManager are built on each run, because the worker keeps
		// no state between runs.
		PosDataManager dm = new PosDataManager(ctx);
		long nowTs = System.currentTimeMillis();
		long lastTs = dm.getLastSyncTime();

		// 3600000 ms is one hour. This gate stops extra runs within an hour of the time that
		// getLastSyncTime reports.
		if ((nowTs - lastTs) < 3600000) {
			return Result.success();
		}
		// 发出下载数据请求
		PosSyncManager sm = new PosSyncManager(ctx, dm);

		int iShopID = dm.getShopId();
		long lsh = dm.getLsh();
		// Missing configuration still returns success, so WorkManager does not retry a run that
		// cannot do anything.
		if (iShopID == 0 || lsh == 0) {
			return Result.success();
		}
		// downloadData starts its own thread and returns at once, so success is reported before
		// the download or upload finishes, and their errors never reach WorkManager.
		sm.downloadData(PosSyncManager.TYPE_UPLOAD.tuUpload_AndSilence);
		return Result.success();
	}

	/**
	 * 启动周期性自动同步
	 */
	public static void startPeriodicSync(Context context) {
		Constraints constraints = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build();

		PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(
				AutoSyncWorker.class, 1, TimeUnit.HOURS)
				.setConstraints(constraints)
				.build();

		// The unique name with KEEP leaves an existing schedule in place, so calling this on every
		// start does not reset the hourly period.
		WorkManager.getInstance(context).enqueueUniquePeriodicWork(
				"pos_auto_sync",
				ExistingPeriodicWorkPolicy.KEEP,
				work);
	}
}
