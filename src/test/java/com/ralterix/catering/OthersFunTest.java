/*
 * Drives the other-functions screen of a logged-in MainActivity: each test opens it through
 * open(), which follows the intent the main screen fires, then clicks one button and checks the
 * toast, dialog, started activity or files that follow. Bill files are seeded with bill() under
 * names built from pub.getDateStr day offsets. pickDate() answers the date dialog a button raises,
 * so it has to come after that click. Uploads are checked against storedBills(1) and the day's
 * .ini list of uploaded ids, and the report against the text of the latest dialog.
 */
package com.ralterix.catering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 15 to 20: the other functions screen. */
public class OthersFunTest extends AppTestBase {

    /** A bill line as MainActivity.save_order writes it. */
    static String bill(long id, String date, int staff, String pay, double total) {
        // Ends in a newline so several calls can be concatenated into a multi-line bill file; the
        // main field puts id, date, 1 and the staff number first, so bill(10000001, d, 2, ...)
        // gives "10000001,d,1,2,0,0,0,0,0", and total goes through %s, so 15 prints as 15.0.
        return String.format("{\"MX\":[\"1,15.000,1.000,1.000,15.000\"],\"total\":%s,\"main\":\"%d,%s,1,%d,0,0,0,0,0\",\"pay\":\"%s\"}\n",
                total, id, date, staff, pay);
    }

    /**
     * Builds the screen from the very intent the main screen started, so whatever it carries
     * reaches OthersFunActivity as it would on a device.
     */
    private OthersFunActivity open(MainActivity a) {
        a.findViewById(R.id.btn_others_fun).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        return Robolectric.buildActivity(OthersFunActivity.class, intent).setup().get();
    }

    /**
     * Dates are relative to today: -1 picks yesterday, 0 today; the positive button has to be
     * clicked for the screen to act, and idle() lets the work it starts run.
     */
    private static void pickDate(int dayOffset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void backClosesTheScreen() throws Exception {
        OthersFunActivity o = open(startLoggedIn());
        o.findViewById(R.id.btn_back).performClick();
        assertTrue(o.isFinishing());
    }

    /**
     * Both days' files must end up in the upload: the stored text is today's file followed by
     * yesterday's, and both ids are recorded in today's .ini, newest first.
     */
    @Test
    public void uploadDownloadSendsTodaysAndYesterdaysPendingBills() throws Exception {
        MainActivity a = startLoggedIn();
        String today = pub.getDateStr(0), yesterday = pub.getDateStr(-1);
        write(yesterday + "s.txt", bill(10000001, yesterday, 1, "15.000,15.000,0,0,0,0,0,0,0,0,0,0", 15));
        write(today + "s.txt", bill(10000002, today, 1, "15.000,15.000,0,0,0,0,0,0,0,0,0,0", 15));
        open(a).findViewById(R.id.btn_upload_download).performClick();
        assertEquals("“上传、下载”指令已提交...", toast());
        // The first toast only confirms the command; the result toast comes later from background
        // work, hence the wait.
        idleUntil(() -> toast().equals("共1单，新上传了2单,已全部上传"));
        assertEquals(read(today + "s.txt") + read(yesterday + "s.txt"), storedBills(1));
        assertEquals("10000002\n10000001\n", read(today + "s.txt.ini"));
    }

    @Test
    public void uploadOfAChosenDate() throws Exception {
        MainActivity a = startLoggedIn();
        String yesterday = pub.getDateStr(-1);
        write(yesterday + "s.txt", bill(10000001, yesterday, 1, "15.000,15.000,0,0,0,0,0,0,0,0,0,0", 15));
        OthersFunActivity o = open(a);
        o.findViewById(R.id.btn_upload_date).performClick();
        // Two days back has no bill file, which gives the not-found toast rather than an empty
        // upload.
        pickDate(-2);
        idleUntil(() -> toast().equals("没找到收银单"));

        o.findViewById(R.id.btn_upload_date).performClick();
        pickDate(-1);
        idleUntil(() -> toast().equals("共1单，新上传了1单,已全部上传"));
        assertEquals(read(yesterday + "s.txt"), storedBills(1));
    }

    /**
     * The whole report sits in one TextView, found by the shop-wide "全店" heading it contains.
     */
    private static String reportText() {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        return findText(root, "全店");
    }

    /**
     * Depth-first over the view tree, returning the first TextView whose text contains part, or
     * null if none does.
     */
    private static String findText(View v, String part) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) {
            return ((TextView) v).getText().toString();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String s = findText(((ViewGroup) v).getChildAt(i), part);
                if (s != null) return s;
            }
        }
        return null;
    }

    @Test
    public void reportTotalsByChannelForTheShopAndEachStaff() throws Exception {
        MainActivity a = startLoggedIn();
        String today = pub.getDateStr(0);
        write(today + "s.txt", bill(10000001, today, 2, "12.000,0,0,0,0,0,12.000,0,0,0,0,0", 12)
                + bill(10000002, today, 1, "20.000,15.000,0,0,0,0,0,0,0,0,0,0", 15)
                + bill(10000003, today, 2, "8.000,0,0,0,0,8.000,0,0,0,0,0,0", 8)
                + bill(10000004, today, 1, "-5.000,-5.000,0,0,0,0,0,0,0,0,0,0", -5)
                + bill(10000005, today, 2, "6.000,0,0,6.000,0,0,0,0,0,0,0,0", 6));
        OthersFunActivity o = open(a);
        o.findViewById(R.id.btn_report).performClick();
        // Yesterday has no bill file, so the report is refused with a toast and no dialog.
        pickDate(-1);
        assertEquals("收银单为空哦", toast());

        o.findViewById(R.id.btn_report).performClick();
        pickDate(0);
        // The limit of 3 keeps the title line and print-time line apart while leaving the rest of
        // the report whole.
        String[] report = reportText().split("\n", 3);
        assertEquals(today + " 1.中山路店店收银汇总", report[0]);
        assertTrue(report[1].startsWith("打印时间:" + today));
        // Worked from the seeded bills: 12+15+8-5+6 = 36 in all, one bill negative; cash is the
        // second pay field (15-5 = 10, not the 20 tendered), WeChat the seventh (12), Alipay the
        // sixth (8), UnionPay the fourth (6). Staff 1 has 15-5 = 10 and staff 2 12+8+6 = 26.
        assertEquals("全店\n共5笔，其中退1笔\n合计   36.00\n现金   10.00\n微信   12.00\n支付宝 8.00\n云闪付 6.00\n\n"
                + "工号01\n共2笔，其中退1笔\n合计   10.00\n现金   10.00\n微信   0.00\n支付宝 0.00\n云闪付 0.00\n\n"
                + "工号02\n共3笔，其中退0笔\n合计   26.00\n现金   0.00\n微信   12.00\n支付宝 8.00\n云闪付 6.00\n\n", report[2]);
    }

    @Test
    public void reprintIsInDevelopment() throws Exception {
        OthersFunActivity o = open(startLoggedIn());
        o.findViewById(R.id.btn_reprint).performClick();
        assertEquals("开发中...", toast());
    }

    @Test
    public void adminSettingsNeedThePassword() throws Exception {
        OthersFunActivity o = open(startLoggedIn());
        o.findViewById(R.id.btn_admin_setting).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("123456");
        // A wrong password leaves the dialog open with an error toast, so the same dialog can be
        // retried.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("密码错误", toast());
        assertTrue(d.isShowing());
        ((EditText) shadowOf(d).getView()).setText("168000");
        // The accepted password closes the dialog and starts SettingShopActivity from this screen.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        assertEquals(SettingShopActivity.class.getName(),
                shadowOf(o).getNextStartedActivity().getComponent().getClassName());
    }
}
