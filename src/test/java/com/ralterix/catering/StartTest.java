/*
 * Robolectric tests that drive MainActivity, the first-run password dialog, SettingShopActivity
 * and LoginDialog through clicks, key events and editor actions. They then check header texts,
 * toasts, the files the app writes and whether the login fragment is shown. Most tests begin from
 * a helper that puts the app in a known state (shop set up, first start, logged in), and one
 * builds MainActivity straight from Robolectric. Results that arrive asynchronously are awaited
 * with idleUntil on a condition before anything is asserted.
 */
package com.ralterix.catering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 to 5: start, first-run setup, download, login, logout. */
public class StartTest extends AppTestBase {

    @Test
    public void startShowsClockHeaderTabsGoodsAndMask() throws Exception {
        MainActivity a = startSetUpShop();
        // Only the format is checked: a yyyy-MM-dd date, a space, then 周 and one of the seven
        // weekday characters, not which day it is.
        assertTrue(text(a, R.id.tv_date).matches("\\d{4}-\\d{2}-\\d{2} 周[日一二三四五六]"));
        assertEquals("1.中山路店", text(a, R.id.tv_shop_name));
        assertEquals("单号:10000001", text(a, R.id.tv_bill_id));
        assertEquals("未登录", text(a, R.id.tv_user_name));
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        // Only the first two tabs and the last of the five are checked by name.
        assertEquals(5, tabs.getTabCount());
        assertEquals("全部", tabs.getTabAt(0).getText());
        assertEquals("主食", tabs.getTabAt(1).getText());
        assertEquals("其它", tabs.getTabAt(4).getText());
        // Nine goods, the same count as the goods.txt lines asserted in the download test.
        assertEquals(9, ((RecyclerView) a.findViewById(R.id.gv_goods)).getAdapter().getItemCount());
        // With nobody logged in (tv_user_name is 未登录), the mask stays over the business views.
        assertEquals(View.VISIBLE, a.findViewById(R.id.business_mask).getVisibility());
    }

    @Test
    public void firstRunAsksAdminPasswordThenStoresShopAndServerBillNumber() throws Exception {
        // POS 3 of shop 2 has already sent bill 30000007 to the server
        String bill = "{\"main\":\"30000007,2026-01-01,2,1,0,0,0,0,0\",\"pay\":\"1,1,0,0,0,0,0,0,0,0,0,0\",\"total\":1}\n";
        serverHas(2, bill);

        // Built without a setup helper, so the app starts unconfigured and opens the admin
        // password dialog.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(password).getView();
        // Pressing Done on an empty field is refused before any password check.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("请输入密码", toast());
        field.setText("123456");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("密码错误", toast());
        // A wrong password clears the field and opens no other screen.
        assertEquals("", field.getText().toString());
        assertNull(shadowOf(a).getNextStartedActivity());

        field.setText("168000");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingShopActivity.class.getName(), intent.getComponent().getClassName());
        SettingShopActivity s = Robolectric.buildActivity(SettingShopActivity.class, intent).setup().get();
        // An unconfigured machine shows shop 0 and POS 0.
        assertEquals("当前门店:0  POS机号:0", text(s, R.id.tv_current_setting));
        ((EditText) s.findViewById(R.id.et_shop_id)).setText("0");
        ((EditText) s.findViewById(R.id.et_pos_no)).setText("3");
        s.findViewById(R.id.btn_save).performClick();
        // Shop 0 is refused because both numbers must be integers above 0, and the screen stays
        // open.
        assertEquals("门店号和POS机号须为大于0的整数", toast());
        assertFalse(s.isFinishing());

        ((EditText) s.findViewById(R.id.et_shop_id)).setText("2");
        s.findViewById(R.id.btn_save).performClick();
        assertTrue(s.isFinishing());
        // The bill number is one past the 30000007 the server holds for POS 3, and it arrives
        // asynchronously, so the test waits for it.
        idleUntil(() -> text(a, R.id.tv_bill_id).equals("单号:30000008"));
        assertEquals("2.解放路店", text(a, R.id.tv_shop_name));
        // machine.txt holds the shop id on its first line and the next bill number on its second.
        assertTrue(read("machine.txt").startsWith("2\n30000008\n"));
    }

    @Test
    public void downloadSavesBaseDataAndRefreshesGoodsAndHeader() throws Exception {
        MainActivity a = startFirstTime().get();
        // The download runs asynchronously, and the shop name appears in the header once the base
        // data is stored.
        idleUntil(() -> text(a, R.id.tv_shop_name).equals("1.中山路店"));
        assertEquals("商品数据已更新", toast());
        assertEquals(9, read("goods.txt").split("\n").length);
        assertTrue(read("posUser.txt").startsWith("1,张三,"));
        assertTrue(read("shops.txt").contains("3,火车站店"));
        assertEquals("1,主食\n2,饮料\n3,小吃\n", read("category.txt"));
        // The pay keys are saved as one comma-joined line with no trailing newline.
        assertEquals("M1001,T2002,tok3003abc", read("PayKeys.txt"));
        assertEquals("1,5,3,10,0,6\n2,6,30,5,0,1\n", read("package_rand.txt"));
        assertEquals("20,1,8,1,9,1,-1,0,-1,0,-1,0\n", read("package_fixed.txt"));
    }

    @Test
    public void loginRefusesEmptyShortAndWrongEntries() throws Exception {
        MainActivity a = startSetUpShop();
        View v = ((LoginDialog) a.getSupportFragmentManager().findFragmentByTag("login")).requireView();
        // The checks run in order: empty id, empty password, password length, then the
        // credentials, and each failure writes to tv_error.
        login(a, "", "123456");
        assertEquals("请输入工号", text(v, R.id.tv_error));
        login(a, "1", "");
        assertEquals("请输入密码", text(v, R.id.tv_error));
        // Five characters is one below the 6-to-8 range.
        login(a, "1", "12345");
        assertEquals("密码长度需为6至8位", text(v, R.id.tv_error));
        // The length is valid, but user 1's password is 123456, so the credentials check fails and
        // the mask stays.
        login(a, "1", "654321");
        assertEquals("工号或密码错误", text(v, R.id.tv_error));
        assertEquals(View.VISIBLE, a.findViewById(R.id.business_mask).getVisibility());
    }

    @Test
    public void loginHidesMaskAndShowsUser() throws Exception {
        MainActivity a = startLoggedIn();
        // A successful login removes the fragment tagged login.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("login"));
        assertEquals(View.GONE, a.findViewById(R.id.business_mask).getVisibility());
        assertEquals("1.张三", text(a, R.id.tv_user_name));
        assertEquals("欢迎，1 张三", toast());
    }

    @Test
    public void loginAnsweredAfterTheScreenStoppedStillLogsIn() throws Exception {
        // The controller is kept so the lifecycle can be driven while the login is in flight.
        ActivityController<MainActivity> c = restartSetUpShop();
        MainActivity a = c.get();
        View v = ((LoginDialog) a.getSupportFragmentManager().findFragmentByTag("login")).requireView();
        ((EditText) v.findViewById(R.id.et_user_id)).setText("1");
        ((EditText) v.findViewById(R.id.et_password)).setText("123456");
        v.findViewById(R.id.btn_login).performClick();
        // The screen is stopped right after the click, so the login answer arrives while
        // MainActivity is stopped, and it must still be applied once the screen resumes.
        c.pause().stop();
        idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("login") == null);
        c.start().resume();
        assertEquals("1.张三", text(a, R.id.tv_user_name));
        assertEquals(View.GONE, a.findViewById(R.id.business_mask).getVisibility());
    }

    @Test
    public void backOnLoginClosesTheApp() throws Exception {
        MainActivity a = startSetUpShop();
        LoginDialog d = (LoginDialog) a.getSupportFragmentManager().findFragmentByTag("login");
        // Back on the login dialog finishes the whole activity instead of only closing the dialog.
        d.requireDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    public void logoutIsRefusedWhileOrdersAreHeld() throws Exception {
        MainActivity a = startLoggedIn();
        tapGoods(a, 0);
        a.findViewById(R.id.btn_pending).performClick();
        a.findViewById(R.id.tv_user_name).performClick();
        // One good is tapped and held with btn_pending, and while that order is held, tapping the
        // user name is refused with a toast.
        assertEquals("有挂单，不能注销登录。\n请先处理挂单。", toast());

        // After a second press of btn_pending, logout is no longer refused and asks for
        // confirmation.
        a.findViewById(R.id.btn_pending).performClick();
        a.findViewById(R.id.tv_user_name).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("已退出登录", toast());
        assertEquals("未登录", text(a, R.id.tv_user_name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.business_mask).getVisibility());
        // Logging out brings back both the mask and the login dialog.
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("login") != null);
    }
}
