/*
 * Tests the periodic sync worker and the update check. The worker is run directly through
 * TestWorkerBuilder; the update check runs in the main activity under Robolectric. The sync tests
 * prepare machine.txt and a day's bill file in the external files directory. They then check the
 * downloaded goods, the bills stored on the server side, and that no toast appeared. The update
 * test advances the main looper, reads the request from the DownloadManager shadow and fakes the
 * completion broadcast. It then checks the installer intent and that the receiver is gone after
 * the activity is destroyed.
 */
package com.ralterix.catering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.ralterix.catering.sync.AutoSyncWorker;

import java.time.Duration;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 21 and 22: hourly sync, update check. */
public class BackgroundTest extends AppTestBase {

    private ListenableWorker.Result runSyncWorker() {
        // doWork runs synchronously on the test thread; the single-thread executor only backs the
        // worker's own background executor.
        return TestWorkerBuilder.from(app, AutoSyncWorker.class, Executors.newSingleThreadExecutor())
                .build().doWork();
    }

    @Test
    public void syncWorkerDownloadsAndUploadsSilentlyWhenLastSyncIsOld() throws Exception {
        // Shop 1, bill number 10000001 (POS 1's first), and 0 as last sync time, so the sync
        // counts as old.
        write("machine.txt", "1\n10000001\n0\n");
        String today = pub.getDateStr(0);
        write(today + "s.txt", OthersFunTest.bill(10000001, today, 1, "15.000,15.000,0,0,0,0,0,0,0,0,0,0", 15));
        assertEquals(ListenableWorker.Result.success(), runSyncWorker());
        // Waits for the .ini file next to the bill file before comparing what the server stored.
        idleUntil(() -> file(today + "s.txt.ini").exists());
        assertEquals(9, read("goods.txt").split("\n").length);
        assertEquals(read(today + "s.txt"), storedBills(1));
        // A silent run shows no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncWorkerSkipsARecentSyncAndAnUnsetMachine() throws Exception {
        // A last sync time of now makes the first run skip; the second run uses an all-zero
        // machine with no shop set.
        write("machine.txt", "1\n10000001\n" + System.currentTimeMillis() + "\n");
        assertEquals(ListenableWorker.Result.success(), runSyncWorker());
        write("machine.txt", "0\n0\n0\n");
        assertEquals(ListenableWorker.Result.success(), runSyncWorker());
        // There is no condition to wait for, so a fixed sleep and an idle give any wrongly started
        // work time to write goods.txt.
        Thread.sleep(1000);
        idle();
        assertFalse(file("goods.txt").exists());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateCheckDownloadsANewerVersionAndHandsItToTheInstaller() throws Exception {
        // The first start downloads the base data; the second start, below, is the one under test.
        startFirstTime().pause().stop().destroy();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        DownloadManager manager = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager dm = shadowOf(manager);
        // Moves the main looper's clock 60 seconds ahead so work posted with a delay runs, then
        // waits for the single download request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        idleUntil(() -> dm.getRequestCount() == 1);
        Cursor cursor = manager.query(new DownloadManager.Query());
        cursor.moveToFirst();
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = dm.getRequest(id);
        assertEquals("https://pos.example/dkf/catering.apk", shadowOf(request).getUri().toString());

        // A successful status lets the receiver get a file URI; otherwise it would stop before
        // starting the installer.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The extra carries the enqueued id, which is what the receiver compares against.
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        c.pause().stop().destroy();
        // After destroy, no receiver for download completion may remain registered.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    }
}
