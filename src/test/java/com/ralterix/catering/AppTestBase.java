package com.ralterix.catering;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** Starts the stand-ins of stubs/ and runs the app's screens the way a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void startStandIns() throws Exception {
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Waits until no other thread runs the app's code, so that no background work of this test
     * (a bill's upload, a download) outlives it: the first call for the files directory after a
     * test ends fixes the directory of the next test, so a thread left running could hand this
     * test's files to the next one.
     */
    @After
    public void awaitBackgroundWork() throws InterruptedException {
        for (int i = 0; i < 600 && appCodeRunsElsewhere(); i++) Thread.sleep(50);
    }

    private static boolean appCodeRunsElsewhere() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement e : t.getValue()) {
                if (e.getClassName().startsWith("com.ralterix.catering.")) return true;
            }
        }
        return false;
    }

    /** Idles the main looper until the condition holds (background threads post to it). */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected File file(String name) {
        return new File(app.getExternalFilesDir(null), name);
    }

    protected String read(String name) throws Exception {
        File f = file(name);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    protected void write(String name, String text) throws Exception {
        Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** What the POS stand-in stored for a shop, one bill a line. */
    protected static String storedBills(int shop) throws Exception {
        File f = new File("target/standin-state/bills-" + shop + ".txt");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Sends a bill to the POS stand-in as an earlier upload had. */
    protected static void serverHas(int shop, String bill) {
        pub.httpPost("https://pos.example/dkf/upload.php?shopid=" + shop + "&date=" + pub.getDateStr(0)
                + "&crc=" + pub.md5("CRC_SALT_PLACEHOLDER" + bill), bill);
    }

    protected static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    protected static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Starts the main screen of a machine set up as shop 1, POS 1 (machine.txt as the settings
     * screen stores it): the app itself downloads the base data, as it does with no users stored.
     */
    protected ActivityController<MainActivity> startFirstTime() throws Exception {
        write("machine.txt", "1\n10000001\n0\n");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        idleUntil(() -> ((RecyclerView) a.findViewById(R.id.gv_goods)).getAdapter().getItemCount() > 0);
        return c;
    }

    /** The app started again once the base data is there. */
    protected ActivityController<MainActivity> restartSetUpShop() throws Exception {
        startFirstTime().pause().stop().destroy();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    protected MainActivity startSetUpShop() throws Exception {
        return restartSetUpShop().get();
    }

    /** Logs in through the login dialog that the main screen shows. */
    protected static void login(MainActivity a, String id, String password) throws Exception {
        LoginDialog d = (LoginDialog) a.getSupportFragmentManager().findFragmentByTag("login");
        View v = d.requireView();
        ((TextView) v.findViewById(R.id.et_user_id)).setText(id);
        ((TextView) v.findViewById(R.id.et_password)).setText(password);
        v.findViewById(R.id.btn_login).performClick();
        idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("login") == null
                || v.findViewById(R.id.btn_login).isEnabled());
    }

    /** A set-up shop with user 1 logged in. */
    protected MainActivity startLoggedIn() throws Exception {
        MainActivity a = startSetUpShop();
        login(a, "1", "123456");
        return a;
    }

    /** The order rows as shown: "name qty price money". */
    protected static List<String> orderRows(MainActivity a) {
        idle();
        RecyclerView rv = a.findViewById(R.id.lv_order);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = rv.findViewHolderForAdapterPosition(i).itemView;
            rows.add(text(v, R.id.tv_order_name) + " " + text(v, R.id.tv_order_qty) + " "
                    + text(v, R.id.tv_order_price) + " " + text(v, R.id.tv_order_money));
        }
        return rows;
    }

    /** Taps the n-th order row. */
    protected static void tapRow(MainActivity a, int position) {
        idle();
        ((RecyclerView) a.findViewById(R.id.lv_order)).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The first EditText in a view tree (the dialogs' own input fields have no id). */
    protected static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** The latest AppCompat AlertDialog (the main screen's confirmations). */
    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the n-th cell of the goods grid. */
    protected static void tapGoods(MainActivity a, int position) {
        idle();
        RecyclerView grid = a.findViewById(R.id.gv_goods);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }
}
