package com.ralterix.catering;

import static org.junit.Assert.assertEquals;

import com.ralterix.catering.auto_discount.autoDiscount;
import com.ralterix.catering.auto_discount.package_fixed;
import com.ralterix.catering.auto_discount.package_rand;
import com.ralterix.catering.model.OrderItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** autoDiscount.discount_entry: goods' own "**自动" rules, fixed packages, package_rand kinds. */
@RunWith(RobolectricTestRunner.class)
public class AutoDiscountTest {
    private static final double CENT = 0.005;

    private static OrderItem item(int id, double qty, double price, String rule) {
        return new OrderItem(id, "g" + id, qty, price, rule == null ? "" : "**自动促销**" + rule + " **");
    }

    private static double total(List<OrderItem> items, List<package_fixed> fixed, List<package_rand> rand) {
        return autoDiscount.discount_entry(1, items, new ArrayList<>(fixed), new ArrayList<>(rand));
    }

    private static double total(OrderItem... items) {
        return total(Arrays.asList(items), new ArrayList<>(), new ArrayList<>());
    }

    private static package_rand rand(int type, double m, double n, Integer... goods) {
        package_rand p = new package_rand();
        p.id = type;
        p.iRType = type;
        p.fM = m;
        p.fN = n;
        p.goods_ids.addAll(Arrays.asList(goods));
        return p;
    }

    private static package_fixed fixed(double money, int id1, int num1, int id2, int num2) {
        package_fixed p = new package_fixed();
        p.FTotalMoney = money;
        p.FID1 = id1;
        p.FNum1 = num1;
        p.FID2 = id2;
        p.FNum2 = num2;
        p.FID3 = p.FID4 = p.FID5 = -1;
        return p;
    }

    @Test
    public void goodsOwnRules() {
        // buy 2 get 1: 7 units pay 5
        assertEquals(5 * 12, total(item(1, 7, 12, "买 2 送 1")), 0.01);
        // from the 2nd unit at half price
        assertEquals(5 + 2.5 * 2, total(item(1, 3, 5, "第 2 件为 0.5")), CENT);
        // rounded to the jiao: 5 * 0.55 = 2.75 -> 2.8
        assertEquals(5 + 2.8 * 2, total(item(1, 3, 5, "第 2 件为 0.55 保留至角")), CENT);
        // whole order at 0.8 from 3 units, not below
        assertEquals(16, total(item(1, 2, 8, "第 3 件整体打折 0.8")), CENT);
        assertEquals(19.2, total(item(1, 3, 8, "第 3 件整体打折 0.8")), CENT);
        // every 3rd at half price: 7 units are 2 blocks of 15 and one 6
        assertEquals(36, total(item(1, 7, 6, "每第 3 件为 0.5")), CENT);
        // a rule text that is not a rule leaves the price
        assertEquals(30, total(item(1, 3, 10, "服务费 1 个 5")), CENT);
    }

    @Test
    public void chargedPriceIsCappedAtTheMiddlePrice() {
        OrderItem changed = item(1, 2, 10, "第 1 件整体打折 0.8");
        changed.setMiddlePrice(6);
        changed.setActualPrice(6);
        assertEquals(12, total(changed), CENT);
        assertEquals(6, changed.getActualPrice(), CENT);
        OrderItem dearer = item(1, 2, 10, "第 1 件整体打折 1.5");
        assertEquals(20, total(dearer), CENT);
    }

    @Test
    public void fixedPackages() {
        List<package_fixed> packages = Arrays.asList(fixed(20, 8, 1, 9, 1));
        List<OrderItem> order = Arrays.asList(item(8, 2, 18, null), item(9, 1, 3, null), item(5, 1, 6, null));
        // one package of 8 + 9 for 20, one 8 and the 5 at their own price
        assertEquals(20 + 18 + 6, total(order, packages, new ArrayList<>()), CENT);
        assertEquals(18 + 20 * 18 / 21.0, order.get(0).getMoneyOfOneRow(), CENT);

        // a package never costs more than its goods at their middle prices
        List<OrderItem> cheap = Arrays.asList(item(8, 1, 10, null), item(9, 1, 10, null));
        cheap.get(1).setMiddlePrice(2);
        cheap.get(1).setActualPrice(2);
        assertEquals(12, total(cheap, Arrays.asList(fixed(25, 8, 1, 9, 1)), new ArrayList<>()), CENT);
        // the same with two units of the first goods in the package
        List<OrderItem> two = Arrays.asList(item(8, 2, 10, null), item(9, 1, 10, null));
        two.get(1).setMiddlePrice(2);
        two.get(1).setActualPrice(2);
        assertEquals(22, total(two, Arrays.asList(fixed(25, 8, 2, 9, 1)), new ArrayList<>()), CENT);
    }

    @Test
    public void randomPackageKinds() {
        List<package_fixed> none = new ArrayList<>();
        // 1: buy 2 get 1 across goods
        assertEquals(20, total(Arrays.asList(item(1, 2, 10, null), item(2, 1, 10, null)), none,
                Arrays.asList(rand(1, 2, 1, 1, 2))), CENT);
        // 2: from the 2nd unit at half price
        assertEquals(15, total(Arrays.asList(item(1, 1, 10, null), item(2, 1, 10, null)), none,
                Arrays.asList(rand(2, 2, 0.5, 1, 2))), CENT);
        // 3: all at 0.8 from 2 units, and not below
        assertEquals(12, total(Arrays.asList(item(1, 1, 10, null), item(2, 1, 5, null)), none,
                Arrays.asList(rand(3, 2, 0.8, 1, 2))), CENT);
        assertEquals(10, total(Arrays.asList(item(1, 1, 10, null)), none,
                Arrays.asList(rand(3, 2, 0.8, 1, 2))), CENT);
        // 4: every 2nd unit at half price
        assertEquals(25, total(Arrays.asList(item(1, 3, 10, null)), none,
                Arrays.asList(rand(4, 2, 0.5, 1))), CENT);
        // 5: 3 units for 20 yuan, the 4th at its price
        List<OrderItem> order = Arrays.asList(item(1, 2, 10, null), item(2, 2, 8, null));
        assertEquals(28, total(order, none, Arrays.asList(rand(5, 3, 20, 1, 2))), CENT);
        assertEquals(20 * 28 / 36.0, order.get(0).getMoneyOfOneRow(), CENT);
        // 6: 5 off from 30 yuan; the unit past the 30 pays in full
        assertEquals(40, total(Arrays.asList(item(1, 3, 15, null)), none,
                Arrays.asList(rand(6, 30, 5, 1))), CENT);
        // only goods of the package count
        assertEquals(40, total(Arrays.asList(item(1, 1, 15, null), item(7, 1, 25, null)), none,
                Arrays.asList(rand(6, 30, 5, 1))), CENT);
    }

    @Test
    public void bestOfRandomAndFixedPackagesIsTaken() {
        List<OrderItem> order = Arrays.asList(item(8, 1, 18, null), item(9, 1, 3, null));
        // 5 off 21 beats the package of 20
        assertEquals(16, total(order, Arrays.asList(fixed(20, 8, 1, 9, 1)),
                Arrays.asList(rand(6, 20, 5, 8, 9))), CENT);
    }
}
