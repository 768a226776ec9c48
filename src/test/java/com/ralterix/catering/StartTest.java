package com.ralterix.catering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.material.tabs.TabLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsClockHeaderTabsGoodsAndMask() throws Exception {
        MainActivity a = startSetUpShop();
        assertTrue(text(a, R.id.tv_date).matches("\\d{4}-\\d{2}-\\d{2} 周[日一二三四五六]"));
        assertEquals("1.中山路店", text(a, R.id.tv_shop_name));
        assertEquals("单号:10000001", text(a, R.id.tv_bill_id));
        assertEquals("未登录", text(a, R.id.tv_user_name));
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        assertEquals(5, tabs.getTabCount());
        assertEquals("全部", tabs.getTabAt(0).getText());
        assertEquals("主食", tabs.getTabAt(1).getText());
        assertEquals("其它", tabs.getTabAt(4).getText());
        assertEquals(9, ((RecyclerView) a.findViewById(R.id.gv_goods)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.business_mask).getVisibility());
    }
}
