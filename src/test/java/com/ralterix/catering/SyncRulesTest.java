/*
 * Tests that call PosSyncManager directly for uploading one day's bills and for downloading base
 * data. Each manager from syncManager reports through a callback that appends either the result's
 * msg or the error text to messages. Each test therefore waits for that list to reach an expected
 * size before it checks the text. The day's .ini file lists the bill ids already recorded as
 * uploaded, and the upload test checks how it grows.
 */
package com.ralterix.catering;

import static org.junit.Assert.assertEquals;

import com.ralterix.catering.data.PosDataManager;
import com.ralterix.catering.sync.PosSyncManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** PosSyncManager's upload record and the download's refusals. */
public class SyncRulesTest extends AppTestBase {
    /**
     * Shared by every manager made in one test, in order of arrival.
     */
    private final List<String> messages = new ArrayList<>();

    private PosSyncManager syncManager() {
        PosSyncManager sm = new PosSyncManager(app, new PosDataManager(app));
        sm.setCallback(new PosSyncManager.SyncCallback() {
            @Override
            public void onSyncSuccess(String action, JSONObject result) {
                // optString gives an empty string when the result has no msg.
                messages.add(result.optString("msg"));
            }

            @Override
            public void onSyncFailed(String error) {
                messages.add(error);
            }
        });
        return sm;
    }

    @Test
    public void uploadRecordsEachAcceptedOrKnownIdOnce() throws Exception {
        // Shop 1, with the next bill number 10000003.
        write("machine.txt", "1\n10000003\n0\n");
        String today = pub.getDateStr(0);
        String first = OthersFunTest.bill(10000001, today, 1, "15.000,15.000,0,0,0,0,0,0,0,0,0,0", 15);
        String second = OthersFunTest.bill(10000002, today, 1, "15.000,15.000,0,0,0,0,0,0,0,0,0,0", 15);
        write(today + "s.txt", first + second);
        // Only the first bill is recorded as uploaded so far.
        write(today + "s.txt.ini", "10000001\n");
        // the server has the second already
        serverHas(1, second);

        PosSyncManager sm = syncManager();
        // The first bill is skipped because the .ini lists it, and the second is sent. The server
        // already knows the second, yet it is still counted as newly uploaded and added to the
        // .ini, and the server keeps a single copy.
        sm.uploadOrder_autoAll(today, false);
        idleUntil(() -> messages.size() == 1);
        assertEquals("共2单，新上传了1单,已全部上传", messages.get(0));
        assertEquals("10000001\n10000002\n", read(today + "s.txt.ini"));
        assertEquals(second, storedBills(1));

        // The .ini now covers both bills, so the result comes as a toast and not through the
        // callback, and messages stays at one.
        sm.uploadOrder_autoAll(today, false);
        idle();
        assertEquals("共2单，在这之前已全部上传", toast());
        // Both ids are known, so none counts as new and the .ini gains no duplicate lines.
        sm.uploadOrder_one(first + second, 2);
        idleUntil(() -> messages.size() == 2);
        assertEquals("共2单，新上传了0单,已全部上传", messages.get(1));
        assertEquals("10000001\n10000002\n", read(today + "s.txt.ini"));
    }

    @Test
    public void downloadIsRefusedForAnUnsetMachineOrAnUnknownShop() throws Exception {
        // With no machine.txt written, the download is refused with the setup message.
        syncManager().downloadData(PosSyncManager.TYPE_UPLOAD.tuNOT);
        idleUntil(() -> messages.size() == 1);
        assertEquals("请先设置门店和POS机号", messages.get(0));

        // Shop 9 is not among the server's shops, so its refusal reaches both the callback and a
        // toast, and goods.txt stays empty.
        write("machine.txt", "9\n10000001\n0\n");
        syncManager().downloadData(PosSyncManager.TYPE_UPLOAD.tuNOT);
        idleUntil(() -> messages.size() == 2);
        assertEquals("门店9不存在", messages.get(1));
        assertEquals("门店9不存在", toast());
        assertEquals("", read("goods.txt"));
    }
}
