/*
 * Takes a logged-in MainActivity through cash and scan payment and checks what lands on disk: the
 * last line of today's bill file, read by savedBill(), the .sql file of scan records, machine.txt
 * and the .ini list of uploaded ids. Payment dialogs are DialogFragments found by tag through
 * dialogView(), which idles first so the fragment is attached. Scan tests send a command through
 * StandIns before starting, then type a code with manualCode() or key events, and the payment
 * channel is read from which field of "pay" holds the amount.
 */
package com.ralterix.catering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIns;

/** Jobs 11 to 14: cash and scan payment, saving a bill, its upload. */
public class PaymentTest extends AppTestBase {

    /**
     * Today's bill file; every saved bill is appended to it as one JSON line.
     */
    private final String bills = pub.getDateStr(0) + "s.txt";

    /**
     * Waits only until the file exists, so once it already holds a bill a caller must wait for it
     * to grow before reading, as the UnionPay half of the scan test does.
     */
    private JSONObject savedBill() throws Exception {
        idleUntil(() -> file(bills).exists());
        String[] lines = read(bills).split("\n");
        return new JSONObject(lines[lines.length - 1]);
    }

    private static View dialogView(MainActivity a, String tag) {
        idle();
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).requireView();
    }

    private static void press(View keypad, int... ids) {
        for (int id : ids) keypad.findViewById(id).performClick();
    }

    /**
     * Traces the keypad: 1 . 5 owes 13.50 and keeps confirm disabled; 100 gives 85 change; quick
     * amounts add, so 0+10+20+50+100 = 180 gives 165 change.
     */
    @Test
    public void cashKeypadShowsWhatIsOwedOrTheChange() throws Exception {
        MainActivity a = startLoggedIn();
        tapGoods(a, 0);
        a.findViewById(R.id.btn_cash_pay).performClick();
        View k = dialogView(a, "payment");
        assertEquals("￥15.00", text(k, R.id.tv_should_pay));
        press(k, R.id.btn_1, R.id.btn_dot, R.id.btn_5);
        assertEquals("1.5", text(k, R.id.tv_actual_pay));
        assertEquals("￥13.50", text(k, R.id.tv_remain));
        assertFalse(k.findViewById(R.id.btn_confirm).isEnabled());
        // Two deletes take off "5" and ".", leaving "1", and 00 makes it "100".
        press(k, R.id.btn_delete, R.id.btn_delete, R.id.btn_00);
        assertEquals("100", text(k, R.id.tv_actual_pay));
        assertEquals("找零 ￥85.00", text(k, R.id.tv_remain));
        press(k, R.id.btn_clear, R.id.btn_0, R.id.btn_00, R.id.btn_10);
        assertEquals("10", text(k, R.id.tv_actual_pay));
        press(k, R.id.btn_20, R.id.btn_50, R.id.btn_100);
        assertEquals("找零 ￥165.00", text(k, R.id.tv_remain));
        // Nine digits are typed but only the first eight are shown, so the entry is capped at
        // eight characters.
        press(k, R.id.btn_clear, R.id.btn_9, R.id.btn_6, R.id.btn_8, R.id.btn_7, R.id.btn_4, R.id.btn_3, R.id.btn_2,
                R.id.btn_1, R.id.btn_5);
        assertEquals("96874321", text(k, R.id.tv_actual_pay));
        press(k, R.id.btn_clear, R.id.btn_1, R.id.btn_5);
        assertEquals("￥0", text(k, R.id.tv_remain));
        assertTrue(k.findViewById(R.id.btn_confirm).isEnabled());
        // Tendering 152 for 15 stores 152 in the first pay field and the 15 actually taken in the
        // second.
        press(k, R.id.btn_2, R.id.btn_confirm);
        assertEquals("152.000,15.000,0,0,0,0,0,0,0,0,0,0", savedBill().getString("pay"));
    }

    @Test
    public void savedBillIsAppendedNumberedAndUploaded() throws Exception {
        MainActivity a = startLoggedIn();
        tapGoods(a, 0);
        a.findViewById(R.id.btn_cash_pay).performClick();
        press(dialogView(a, "payment"), R.id.btn_20, R.id.btn_confirm);
        JSONObject bill = savedBill();
        // The first bill of a fresh shop is numbered 10000001; the fourth main field is the
        // logged-in staff number.
        assertEquals("10000001," + pub.getDateStr(0) + ",1,1,0,0,0,0,0", bill.getString("main"));
        assertEquals("1,15.000,1.000,1.000,15.000", bill.getJSONArray("MX").getString(0));
        assertEquals(15.0, bill.getDouble("total"), 0);
        // After saving, the next number is shown and written to machine.txt, so a restart carries
        // on from 10000002.
        assertEquals("单号:10000002", text(a, R.id.tv_bill_id));
        assertTrue(read("machine.txt").startsWith("1\n10000002\n"));
        assertTrue(orderRows(a).isEmpty());

        // the upload: the server stores it, its id is recorded, the message shows
        idleUntil(() -> file(pub.getDateStr(0) + "s.txt.ini").exists());
        // The upload runs in the background: its id lands in the .ini file first and the toast
        // comes after.
        assertEquals("10000001\n", read(pub.getDateStr(0) + "s.txt.ini"));
        idleUntil(() -> toast().equals("新上传了1单"));
        assertEquals(read(bills), storedBills(1));
    }

    /**
     * With nothing ordered the total is zero, so neither button opens a payment dialog and no bill
     * file is created.
     */
    @Test
    public void zeroTotalIsRefusedOnBothPayButtons() throws Exception {
        MainActivity a = startLoggedIn();
        a.findViewById(R.id.btn_cash_pay).performClick();
        assertEquals("金额为零元。收啥款啊？！", toast());
        a.findViewById(R.id.btn_scan_pay).performClick();
        assertEquals("金额为零元。收啥款啊？！", toast());
        assertFalse(file(bills).exists());
    }

    @Test
    public void cashRefundIsConfirmedAndSavedNegative() throws Exception {
        MainActivity a = startLoggedIn();
        tapGoods(a, 0);
        a.findViewById(R.id.cb_refund).performClick();
        a.findViewById(R.id.btn_cash_pay).performClick();
        // A cash refund skips the keypad: a confirm dialog stands in for it, and its positive
        // button saves at once.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject bill = savedBill();
        // Both amount fields are negated, while in MX only quantity and amount turn negative and
        // the unit price stays 15.000.
        assertEquals("-15.000,-15.000,0,0,0,0,0,0,0,0,0,0", bill.getString("pay"));
        assertEquals("1,15.000,-1.000,-1.000,-15.000", bill.getJSONArray("MX").getString(0));
    }

    /** Types a code into the scan dialog's manual input and confirms it. */
    private static void manualCode(MainActivity a, String code) {
        // The dialog must already be showing under the "scan_payment" tag; manual input opens a
        // second dialog whose text field takes the code.
        dialogView(a, "scan_payment").findViewById(R.id.btn_manual_input).performClick();
        AlertDialog input = latestDialog();
        editText(input.getWindow().getDecorView()).setText(code);
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void settledScanPaymentIsRecordedAndSavedByCodePrefix() throws Exception {
        StandIns.command("pay settle");
        MainActivity a = startLoggedIn();
        tapGoods(a, 0);
        a.findViewById(R.id.btn_scan_pay).performClick();
        assertEquals("¥15.00", text(dialogView(a, "scan_payment"), R.id.tv_amount));
        // Seven digits are refused by length before any payment is attempted, so nothing is saved.
        manualCode(a, "1234567");
        assertEquals("支付码无效(长度不足)", toast());
        manualCode(a, "134567890123456789");
        // a WeChat code
        assertEquals("15.000,0,0,0,0,0,15.000,0,0,0,0,0", savedBill().getString("pay"));
        // Each settled scan sale also appends an insert line to the day's .sql file; the WeChat
        // bill is written with card type 91 and a generated PAY number.
        assertTrue(read(pub.getDateStr_NoAllSep() + ".sql").matches(
                "insert BankCardSales\\(FSalesID,FCardType,FCardNo,FOutMoney,FCustID,FUploadtime\\) "
                        + "values\\(10000001,91,'PAY\\d+',15\\.000000,0,now\\(\\)\\)\n"));

        // a UnionPay code
        long before = file(bills).length();
        tapGoods(a, 0);
        a.findViewById(R.id.btn_scan_pay).performClick();
        manualCode(a, "6212345678901234");
        // The bill file already exists from the first sale, so the wait is on its length growing.
        idleUntil(() -> file(bills).length() > before);
        assertEquals("15.000,0,0,15.000,0,0,0,0,0,0,0,0", savedBill().getString("pay"));
        // (?s) lets .* cross the first insert line, so this checks that the UnionPay insert, card
        // type 110, was appended as the second line.
        assertTrue(read(pub.getDateStr_NoAllSep() + ".sql").matches(
                "(?s).*\n.*values\\(10000002,110,'PAY\\d+',15\\.000000,0,now\\(\\)\\)\n"));
    }

    @Test
    public void scanPaymentSettledAfterTheScreenStoppedIsStillSaved() throws Exception {
        StandIns.command("pay settle");
        ActivityController<MainActivity> c = restartSetUpShop();
        MainActivity a = c.get();
        login(a, "1", "123456");
        tapGoods(a, 0);
        a.findViewById(R.id.btn_scan_pay).performClick();
        idle();
        // The scan dialog is left open while the activity is paused and stopped, so the code is
        // entered to a stopped screen.
        c.pause().stop();
        manualCode(a, "134567890123456789");
        assertEquals("15.000,0,0,0,0,0,15.000,0,0,0,0,0", savedBill().getString("pay"));
        // The dialog is removed only after the result arrives, so the test waits for that instead
        // of checking at once.
        idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("scan_payment") == null);
    }

    @Test
    public void waitingScanPaymentIsPolledUntilPaid() throws Exception {
        StandIns.command("pay settle-wait");
        MainActivity a = startLoggedIn();
        tapGoods(a, 1);
        a.findViewById(R.id.btn_scan_pay).performClick();
        // Under "pay settle-wait" the first answer is not final, so the bill appears only after
        // later polls report it paid.
        manualCode(a, "284567890123456789");
        // an Alipay code
        assertEquals("12.000,0,0,0,0,12.000,0,0,0,0,0,0", savedBill().getString("pay"));
    }

    @Test
    public void unpaidScanFromTheScannerSavesNothing() throws Exception {
        MainActivity a = startLoggedIn();
        tapGoods(a, 0);
        a.findViewById(R.id.btn_scan_pay).performClick();
        idle();
        DialogFragment scan = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("scan_payment");
        // Feeds the dialog key by key as a barcode scanner would: digits map to KEYCODE_0 plus the
        // digit, and the newline becomes ENTER, which submits the code.
        for (char c : "6212345678901234\n".toCharArray()) {
            int key = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + (c - '0');
            scan.requireDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        // Without a settle command the payment comes back unpaid: nothing is saved and the dialog
        // stays attached for another try.
        idleUntil(() -> toast().equals("订单未支付"));
        assertFalse(file(bills).exists());
        assertTrue(scan.isAdded());
    }

    @Test
    public void scanRefundAsksTheChannelFirst() throws Exception {
        StandIns.command("pay settle");
        MainActivity a = startLoggedIn();
        tapGoods(a, 0);
        a.findViewById(R.id.cb_refund).performClick();
        a.findViewById(R.id.btn_scan_pay).performClick();
        // A refund first asks for the channel; item 1 is the one that stores the amount in the
        // Alipay field.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        manualCode(a, "2000000000000000001");
        // refunded through Alipay
        assertEquals("-15.000,0,0,0,0,-15.000,0,0,0,0,0,0", savedBill().getString("pay"));
        // Refunds write no .sql record, unlike settled scan sales.
        assertFalse(file(pub.getDateStr_NoAllSep() + ".sql").exists());
    }

    /**
     * PayKeys.txt is written between two starts so the new MainActivity loads it; with it present,
     * scan pay shows a plain confirm dialog and the sale is booked to the WeChat field.
     */
    @Test
    public void barcodeKeysOnlyConfirmThePayment() throws Exception {
        startFirstTime().pause().stop().destroy();
        write("PayKeys.txt", "x,-,-");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        login(a, "1", "123456");
        tapGoods(a, 0);
        a.findViewById(R.id.btn_scan_pay).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("15.000,0,0,0,0,0,15.000,0,0,0,0,0", savedBill().getString("pay"));
    }
}
