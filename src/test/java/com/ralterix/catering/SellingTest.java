/*
 * Exercises the selling screen of a logged-in MainActivity: category tabs filtering the goods
 * grid, taps building order rows whose totals apply package discounts, price change of the
 * selected row, holding and recalling orders, and the refund and clear controls. Goods are tapped
 * by grid position with tapGoods and rows read back as "name qty unit amount" strings through
 * orderRows. The plus, minus and price-change controls act on the currently selected row, so the
 * order of taps decides which row a step changes.
 */
package com.ralterix.catering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 6 to 10: tabs, order rows and totals, price change, hold and recall, clear and refund. */
public class SellingTest extends AppTestBase {

    /**
     * findViewHolderForAdapterPosition returns a holder only for laid-out items, so this relies on
     * every goods cell of the tab being laid out after idle().
     */
    private static String goodsNames(MainActivity a) {
        idle();
        RecyclerView rv = a.findViewById(R.id.gv_goods);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            sb.append(text(rv.findViewHolderForAdapterPosition(i).itemView, R.id.tv_goods_name)).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Tab 0 holds every good (nine), and each other tab only the goods of its category.
     */
    @Test
    public void categoryTabsFilterTheGoods() throws Exception {
        MainActivity a = startLoggedIn();
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        assertEquals("牛肉面 炒饭 鸡腿饭", goodsNames(a));
        tabs.getTabAt(4).select();
        assertEquals("打包盒", goodsNames(a));
        tabs.getTabAt(0).select();
        assertEquals(9, goodsNames(a).split(" ").length);
    }

    @Test
    public void goodsRowsQuantitiesAndDiscountedTotal() throws Exception {
        MainActivity a = startLoggedIn();
        tapGoods(a, 0);
        assertEquals("￥15.00", text(a, R.id.tv_total));
        // The second tap on the same good adds to its row, making a quantity of 2 instead of a new
        // row.
        tapGoods(a, 0);
        // package_rand 2: 牛肉面 over 30 yuan takes 5 off
        assertEquals(Arrays.asList("牛肉面 2 ￥12.50 ￥25.00"), orderRows(a));
        assertEquals("2", text(a, R.id.tv_current_qty));
        // Plus raises the selected row to 3: 3 × 15 = 45, less the 5 off, is 40.
        a.findViewById(R.id.btn_plus).performClick();
        assertEquals("￥40.00", text(a, R.id.tv_total));
        a.findViewById(R.id.btn_minus).performClick();
        // 炒饭: "**自动" buy 2 get 1 free
        tapGoods(a, 1);
        tapGoods(a, 1);
        tapGoods(a, 1);
        assertEquals("牛肉面 2 ￥12.50 ￥25.00", orderRows(a).get(0));
        assertEquals("炒饭 3 ￥8.00 ￥24.00", orderRows(a).get(1));
        // 25 for 牛肉面 plus 24 for 炒饭 (two paid at 12, spread as 8 over three) makes 49.
        assertEquals("￥49.00", text(a, R.id.tv_total));

        // Tapping a row selects it, so the minus button now acts on 牛肉面 rather than the last good
        // tapped.
        tapRow(a, 0);
        assertEquals("2", text(a, R.id.tv_current_qty));
        a.findViewById(R.id.btn_minus).performClick();
        assertEquals("1", text(a, R.id.tv_current_qty));
        // Taking the quantity to 0 removes the row, leaving only 炒饭 and its 24.
        a.findViewById(R.id.btn_minus).performClick();
        assertEquals("0", text(a, R.id.tv_current_qty));
        assertEquals(Arrays.asList("炒饭 3 ￥8.00 ￥24.00"), orderRows(a));
        assertEquals("￥24.00", text(a, R.id.tv_total));

        // fixed package: 鸡腿饭 18 + 豆浆 3 for 20
        tapGoods(a, 7);
        tapGoods(a, 8);
        // 24 for 炒饭 plus 20 for the package gives 44.
        assertEquals("￥44.00", text(a, R.id.tv_total));
    }

    /**
     * Opens the dialog for the selected row, sets the text and confirms; idle() lets the result
     * toast post.
     */
    private static void changePrice(MainActivity a, String price) {
        a.findViewById(R.id.btn_change_price).performClick();
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        editText(d.getWindow().getDecorView()).setText(price);
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void priceChangeOfTheSelectedRow() throws Exception {
        MainActivity a = startLoggedIn();
        a.findViewById(R.id.btn_change_price).performClick();
        assertEquals("请先选择要变价的商品", toast());

        tapGoods(a, 0);
        // Empty and non-numeric input leave the dialog open so the price can be typed again.
        changePrice(a, "");
        assertEquals("请输入价格", toast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        changePrice(a, "abc");
        assertEquals("请输入有效的价格", toast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A negative price is refused and the total stays at the original 15.00.
        changePrice(a, "-1");
        assertEquals("价格不能为负数", toast());
        assertEquals("￥15.00", text(a, R.id.tv_total));
        // A valid price closes the dialog and replaces the unit price, so total becomes 9.50.
        changePrice(a, "9.5");
        assertEquals("价格已修改为：￥9.50", toast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(Arrays.asList("牛肉面 1 ￥9.50 ￥9.50"), orderRows(a));
        assertEquals("￥9.50", text(a, R.id.tv_total));
    }

    /**
     * The same button holds the order when it has rows and recalls the most recently held one when
     * it is empty; with neither it only toasts.
     */
    @Test
    public void heldOrdersComeBackLastInFirstOut() throws Exception {
        MainActivity a = startLoggedIn();
        View pending = a.findViewById(R.id.btn_pending);
        pending.performClick();
        assertEquals("没有待处理的挂单", toast());

        tapGoods(a, 0);
        pending.performClick();
        assertEquals("已挂单，共1笔待处理", toast());
        assertTrue(orderRows(a).isEmpty());
        tapGoods(a, 2);
        pending.performClick();
        assertEquals("2", text(a, R.id.tv_pending_badge));

        // The order is empty, so this press recalls the last held order (可乐), not the first.
        pending.performClick();
        assertEquals("已取单，还剩1笔", toast());
        assertEquals(Arrays.asList("可乐 1 ￥5.00 ￥5.00"), orderRows(a));
        assertEquals("1", text(a, R.id.tv_current_qty));
        assertEquals("1", text(a, R.id.tv_pending_badge));
        // Minus empties the order, so the next press recalls 牛肉面 instead of holding an empty
        // order.
        a.findViewById(R.id.btn_minus).performClick();
        pending.performClick();
        assertEquals(Arrays.asList("牛肉面 1 ￥15.00 ￥15.00"), orderRows(a));
        assertEquals(View.GONE, a.findViewById(R.id.tv_pending_badge).getVisibility());
    }

    @Test
    public void refundTurnsTotalNegativeAndClearEmptiesAfterConfirmation() throws Exception {
        MainActivity a = startLoggedIn();
        tapGoods(a, 0);
        CheckBox refund = a.findViewById(R.id.cb_refund);
        refund.performClick();
        assertEquals("-￥15.00", text(a, R.id.tv_total));

        // Clear asks first: cancel keeps the row; confirm empties the order, zeroes the total and
        // unchecks refund.
        a.findViewById(R.id.btn_clear).performClick();
        AlertDialog confirm = latestDialog();
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, orderRows(a).size());
        a.findViewById(R.id.btn_clear).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(orderRows(a).isEmpty());
        assertEquals("￥0.00", text(a, R.id.tv_total));
        assertTrue(!refund.isChecked());
    }
}
