/*
 * Checks the rules beneath the screens by calling the static helpers and PosDataManager directly,
 * with no activity running: bill serialization and number rounding in OrderItem, the password hash
 * of LoginDialog, the mapping of gateway JSON answers in ScanPaymentDialog, and the loaders and
 * pending-bill reader of PosDataManager. Each data case mixes good lines with short or non-numeric
 * ones, so the asserted sizes show which lines the loaders keep. The saved data are read back
 * through a second PosDataManager to show they persist in files rather than in that instance.
 */
package com.ralterix.catering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralterix.catering.data.PosDataManager;
import com.ralterix.catering.model.OrderItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules bills, logins, gateway answers and data files rest on. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    @Test
    public void serializeOrderSignsRefundsAndSkipsEmptyRows() throws Exception {
        OrderItem a = new OrderItem(3, "可乐", 2, 5, "");
        // The actual price overrides the list price of 5; serialized to three decimals it reads
        // 4.123, while the amount 2 × 4.1234 = 8.2468 rounds to 8.247.
        a.setActualPrice(4.1234);
        OrderItem none = new OrderItem(4, "豆浆", 0, 3, "");
        JSONObject sale = OrderItem.serializeOrder(Arrays.asList(a, none), false);
        // A row of quantity 0 is left out, so one MX line remains, with its quantity written
        // twice.
        assertEquals("[\"3,4.123,2.000,2.000,8.247\"]", sale.getJSONArray("MX").toString());
        assertEquals(8.247, sale.getDouble("total"), 0);
        JSONObject refund = OrderItem.serializeOrder(Arrays.asList(a), true);
        assertEquals("3,4.123,-2.000,-2.000,-8.247", refund.getJSONArray("MX").getString(0));
        assertEquals(-8.247, refund.getDouble("total"), 0);
        // An order with no row of nonzero quantity, or with no rows, serializes to null rather
        // than an empty bill.
        assertNull(OrderItem.serializeOrder(Arrays.asList(none), false));
        assertNull(OrderItem.serializeOrder(new ArrayList<>(), false));
    }

    @Test
    public void roundNumAutoShowsOnlyTheDecimalsThatCount() {
        assertEquals("2.5", OrderItem.round_num_auto(2.5));
        assertEquals("2.05", OrderItem.round_num_auto(2.05));
        assertEquals("1.125", OrderItem.round_num_auto(1.125));
        // 2.9996 rounds to 3.000 at three decimals and the zero decimals are dropped, giving "3".
        assertEquals("3", OrderItem.round_num_auto(2.9996));
        assertEquals("-1.5", OrderItem.round_num_auto(-1.5));
    }

    @Test
    public void enPasswdGivesEightBytesOfUpperHexThatTellPasswordsApart() {
        String p = LoginDialog.enPasswd("123456");
        // Sixteen upper-case hex characters are eight bytes; the same input gives the same hash,
        // and swapping two digits changes it.
        assertTrue(p.matches("[0-9A-F]{16}"));
        assertEquals(p, LoginDialog.enPasswd("123456"));
        assertNotEquals(p, LoginDialog.enPasswd("123465"));
        // the ninth character wraps onto the first byte
        assertNotEquals(LoginDialog.enPasswd("12345678"), LoginDialog.enPasswd("123456781"));
    }

    private static String[] analyze(String json) {
        return ScanPaymentDialog.barcode_AnalyzeResult(json);
    }

    /**
     * Answers map to {state, trade number, fee, message}: "0" paid, "1" waiting, "2" refused with
     * a message, "-1" failed.
     */
    @Test
    public void gatewayAnswersMapToPaymentStates() {
        assertArrayEquals(new String[]{"0", "T1", "1500", ""},
                analyze("{\"return_code\":\"01\",\"result_code\":\"01\",\"return_msg\":\"ok\",\"out_trade_no\":\"T1\",\"total_fee\":\"1500\"}"));
        assertArrayEquals(new String[]{"1", "T2", "", "等待"},
                analyze("{\"return_code\":\"01\",\"result_code\":\"03\",\"return_msg\":\"等待\",\"out_trade_no\":\"T2\"}"));
        // A code reported as already used counts as waiting ("1"), not as refused.
        assertEquals("1", analyze("{\"return_code\":\"01\",\"result_code\":\"02\",\"return_msg\":\"每个二维码仅限使用一次\"}")[0]);
        // A message naming the auth_code field is replaced by a fixed invalid-code text, while
        // other refusals keep the gateway's message.
        assertArrayEquals(new String[]{"2", "", "", "支付码无效。"},
                analyze("{\"return_code\":\"01\",\"result_code\":\"02\",\"return_msg\":\"/body/payer/auth_code wrong\"}"));
        assertArrayEquals(new String[]{"2", "", "", "余额不足"},
                analyze("{\"return_code\":\"01\",\"result_code\":\"02\",\"return_msg\":\"余额不足\"}"));
        assertArrayEquals(new String[]{"-1", "", "", "签名错误"},
                analyze("{\"return_code\":\"02\",\"return_msg\":\"签名错误\"}"));
        // An unknown result code fails even though return_code is "01" and a trade number is
        // present.
        assertEquals("-1", analyze("{\"return_code\":\"01\",\"result_code\":\"09\",\"out_trade_no\":\"T3\"}")[0]);
        // Text that isn't JSON gives "-1" with a fixed unknown-error message instead of throwing.
        assertArrayEquals(new String[]{"-1", "", "", "未知错误"}, analyze("<html>"));
    }

    @Test
    public void loadersSkipShortAndBadLines() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        PosDataManager dm = new PosDataManager(c);
        // Only "1,中山路店" survives: "x,坏店" has a non-numeric id and "2" has no name.
        dm.saveShops(new JSONArray(Arrays.asList("1,中山路店", "x,坏店", "2")));
        assertEquals("{1=中山路店}", dm.getShops().toString());
        // User lines need three fields and a numeric id, so only user 1 is kept.
        dm.savePosUsers(new JSONArray(Arrays.asList("1,张三,ABC", "2,李四", "y,王五,ABC")));
        assertEquals("[1]", dm.getPosUsers().keySet().toString());
        // The second goods line has a non-numeric price and the third has only five fields, so one
        // of the three is kept.
        dm.saveGoods(new JSONArray(Arrays.asList("1,1,690,15.00,牛肉面,,", "2,1,690,x,炒饭,,", "3,1,690,9,短")));
        assertEquals(1, dm.parseGoodsList().size());
        assertEquals("牛肉面", dm.parseGoodsList().get(0).name);
        dm.saveCategories(new JSONArray(Arrays.asList("1,主食", "二,饮料", "3")));
        // The parsed list is framed by -1 "全部" first and -2 "其它" last; "二" is not a numeric id and
        // "3" has no name.
        assertEquals("{-1=全部, 1=主食, -2=其它}", dm.parseCategoryList().toString());
        dm.savePackageRand(new JSONArray(Arrays.asList("1,5,3,10,0,6,7", "2,6,x,5,0,1", "3,6,30")));
        // ListPackageRand and ListPackageFixed are static, so these counts are read off the class,
        // not the instance.
        assertEquals(1, PosDataManager.ListPackageRand.size());
        // The kept line's goods ids come back as [7, 6], the reverse of their order in the line.
        assertEquals("[7, 6]", PosDataManager.ListPackageRand.get(0).goods_ids.toString());
        dm.savePackageFixed(new JSONArray(Arrays.asList("20,1,8,1,9,1,-1,0,-1,0,-1,0", "20,1,8,1,9,1,-1,0,-1,0,-1,x", "20,1,8")));
        assertEquals(1, PosDataManager.ListPackageFixed.size());
        // Fewer than three keys gives an empty list; with four, the first three are kept, trimmed
        // of spaces.
        dm.savePayKeys("a,b");
        assertEquals(0, dm.getPayKeys().size());
        dm.savePayKeys(" a , b , c ,d");
        assertEquals(Arrays.asList("a", "b", "c"), dm.getPayKeys());

        // what was saved is what a new manager loads
        PosDataManager again = new PosDataManager(c);
        // A new manager loads from what the first one saved.
        assertEquals(dm.getShops(), again.getShops());
        assertEquals(1, again.parseGoodsList().size());
        assertEquals(Arrays.asList("a", "b", "c"), again.getPayKeys());
    }

    @Test
    public void pendingBillsSkipBadLinesAndKeepTheLastOfAnId() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        String day = "2026-03-04";
        String good = "{\"main\":\"10000001,2026-03-04,1,1,0,0,0,0,0\",\"total\":1}";
        String again = "{\"main\":\"10000001,2026-03-04,1,2,0,0,0,0,0\",\"total\":2}";
        String second = "{\"main\":\"10000002,2026-03-04,1,1,0,0,0,0,0\",\"total\":3}";
        // Between the good lines sit text that isn't JSON, a main with too few fields, a line with
        // no main, a blank line, a non-numeric id and an empty id, all of which must be skipped.
        String lines = good + "\nnot json\n{\"main\":\"10000003,2026-03-04\"}\n{\"total\":4}\n\n"
                + "{\"main\":\"x,2026-03-04,1,1,0,0,0,0,0\"}\n{\"main\":\",2026-03-04,1,1,0,0,0,0,0\"}\n"
                + second + "\n" + again + "\n";
        Files.write(new File(c.getExternalFilesDir(null), day + "s.txt").toPath(), lines.getBytes(StandardCharsets.UTF_8));
        Map<Long, String> bills = new PosDataManager(c).getPendingBills(day);
        // Ids keep the order in which they first appear, so 10000001 stays ahead of 10000002
        // though its last line comes after.
        assertEquals(Arrays.asList(10000001L, 10000002L), new ArrayList<>(bills.keySet()));
        // A repeated id keeps its last line, so a rewritten bill replaces the earlier one.
        assertEquals(again, bills.get(10000001L));
        // A day with no bill file gives an empty map rather than an error.
        assertTrue(new PosDataManager(c).getPendingBills("2026-03-05").isEmpty());
    }
}
