/*
 * Prices an order's rows by combining fixed bundles, cross-item promotions and per-item automatic
 * discounts read from each item's note text. discount_entry pairs every OrderItem with a GoodOther
 * at the same list index, which tracks units still unassigned, units placed in bundles or
 * promotions, and the money charged for them. When bundles or promotions are supplied, a recursive
 * search applies them to cloned state lists, keeps the candidate with the largest saving against
 * original price, and copies it back. Leftover units are then priced by the item's own rule, and
 * each row's TempCalcMoney and ActualPrice are rewritten before the row totals are summed.
 */
package com.ralterix.catering.auto_discount;

import android.util.Pair;

import com.ralterix.catering.model.OrderItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Holds only static helpers; most methods work on two lists indexed alike, the order items and
 * their GoodOther records, so both must keep the same size and order throughout a run.
 */
public class autoDiscount {
    /**
     * Number of slots in a fixed bundle: it sizes the sel and TotalNumTmp arrays and matches the
     * FID1..FID5 and FNum1..FNum5 fields read from package_fixed.
     */
    private static final int MaxGoodsPerPackage=5;//每个固定打包最多几个商品组合，不能大于5
    /**
     * Per-item work record built by ProcessPackageRand_ApplyOne: the units of one order item
     * consumed by a promotion and what they cost under its rule, before the cost is re-spread by
     * original price.
     */
    private static class TEMP_PROCESS_SERIES
    {
        /**
         * Money charged for this item's units under the promotion rule, before averaging.
         */
        double fTotal;
        /**
         * Units of the item consumed by the promotion.
         */
        double fNum;
        /**
         * Index of the item in vecSaleItems and in the parallel GoodOther list.
         */
        int index;
    }
    /**
     * Codes stored in DiscountType.iDiscountType by SetAndShowDiscountInfo and switched on in
     * ProcessDiscount_OnlyModifyActualPrice; the parser produces only 1 to 4 and 100.
     */
    private static final int DiscountTypeNone=0;//未处理
    private static final int DiscountType_BuyMTaskNFree=1;//买M送N
    private static final int DiscountType_HowMuch_FromItDiscount=2;//第M件N折
    private static final int DiscountType_HowMuch_AllDiscount=3;//整体M折
    private static final int DiscountType_EveryMDiscount=4;//每M件N折
    private static final int DiscountType_M_Is_NYuan=5;//M元N件
    private static final int DiscountType_GeMYuan_DiscountNYuan=6;//满M元减N元
    private static final int DiscountTypeService=100;//服务费
    private static final String PAY_STATE_SUCCESS="0";//支付成功
    private static final String PAY_STATE_UNKNOWN="-1";//未处理
    private static final String PAY_STATE_WAIT="1";//正在支付
    private static final String PAY_STATE_ERROR="2";//支付失败
    private static final int PayType_ali=92;
    private static final int PayType_WX=91;
    private static final int PAY_TYPE_YUNSHANFU=110;
    //采用二分查找 查找ArrPackage中FID1==nGoodsID 的第一个下标,没找到返回-1
    private static int bsearch_package(ArrayList<package_fixed> ArrPackage,int nGoodsID)
    {
        // Requires ArrPackage sorted ascending by FID1; an empty list gives hi = -1, so the loop
        // is skipped and -1 returned.
        int lo=0;
        int hi=ArrPackage.size()-1;
        int mid;
        while (lo <= hi) {
            /* Key is in a[lo..hi] or not present. */
            mid = (lo + hi) / 2;
            if (ArrPackage.get(mid).FID1 == nGoodsID)
            {
                // Binary search may land anywhere in a run of equal FID1 values, so step back to
                // the run's first entry; the caller then walks forward through every bundle that
                // starts with this goods ID.
                while (mid >= 1 && ArrPackage.get(mid-1).FID1 == nGoodsID)
                    mid--;
                return mid;
            }
            else if (nGoodsID < ArrPackage.get(mid).FID1) hi = mid - 1;
            else /* a[mid] < key */ lo = mid + 1;
        }
        return -1;
    }
    //返回在vecSaleItems中，nGoodsID的序号
    private static int FindIndexOfSaleItems(List<OrderItem> vecSaleItems, int nGoodsID) {
        // Linear scan returning the first match, so when the same goods ID appears on several
        // rows, bundles always draw on the earliest row.
        for (int i = 0; i < vecSaleItems.size(); i++)
        {
            if (vecSaleItems.get(i).getID() == nGoodsID)
                return i;
        }
        return -1;
    }
    //从商品备注中解析自动折扣信息,解析成功返回1
    private static int SetAndShowDiscountInfo(OrderItem st, GoodOther goodOther) {
        // Reset to defaults before parsing: no discount, a threshold M too large to reach, and a
        // factor N of 1, so a note without a valid rule leaves the item undiscounted.
        int result = 0;
        goodOther.DiscountType.iDiscountType = DiscountTypeNone;
        goodOther.DiscountType.fDiscountM = Integer.MAX_VALUE;
        goodOther.DiscountType.iID = 0;
        goodOther.DiscountType.fDiscountN = 1;

        // Replaces a null note on the item itself with an empty string, so later reads of getInfo
        // see text.
        if (st.getInfo() == null) st.setInfo("");

        int iMax = st.getInfo().length();
        if (iMax > 0) {
            // Only notes longer than 12 characters that start with the marker are parsed; the rule
            // text is taken from index 8 on, and its number fields are space-delimited and end at
            // " **" or, for rounded rules, at " 保留至角".
            if (iMax > 12 && st.getInfo().startsWith("**自动")) {
                String p = st.getInfo().substring(8);//只要**自动后面的字符串
                // The plain and 同系列 forms are parsed the same way and set the same type, so the
                // stored DiscountType does not record which form was used.
                if (p.startsWith("买 ") || p.startsWith("同系列买 ")) {
                    if (p.startsWith("买 ")) p = p.substring(2);
                    else p = p.substring(5);
                    // Example: rule text "买 3 送 1 **" becomes p = "3 送 1 **"; " 送 " is found at 1,
                    // so M = 3, then the text after it up to " **" gives N = 1.
                    int t1 = p.indexOf(" 送 ");
                    if (t1 != -1) {
                        String first = p.substring(0, t1);//"买 %d 送 %d "
                        goodOther.DiscountType.fDiscountM = Double.parseDouble(first);
                        first = p.substring(t1 + 3);
                        t1 = first.indexOf(" **");
                        if (t1 != -1) {
                            first = first.substring(0, t1);
                            // N must be a whole number here, unlike the other rules; text that
                            // Integer.parseInt rejects throws NumberFormatException out to the
                            // caller.
                            goodOther.DiscountType.fDiscountN = Integer.parseInt(first);
                            // Both counts must be positive for the rule to take effect; otherwise
                            // the type stays none and the result 0, though M and N keep the parsed
                            // values.
                            if (goodOther.DiscountType.fDiscountM > 0 && goodOther.DiscountType.fDiscountN > 0) {
                                goodOther.DiscountType.iDiscountType = DiscountType_BuyMTaskNFree;
                                goodOther.DiscountType.iRoundType = 0;
                                result = 1;
                            }
                        }
                    }
                } else if (p.startsWith("第 ") || p.startsWith("同系列第 ")) {
                    if (p.startsWith("第 ")) p = p.substring(2);
                    else p = p.substring(5);
                    int t1 = p.indexOf(" ");
                    if (t1 != -1) {
                        String first = p.substring(0, t1);
                        goodOther.DiscountType.fDiscountM = Double.parseDouble(first);
                        first = p.substring(t1 + 1);
                        t1 = first.indexOf("为 ");
                        if (t1 != -1) {
                            first = first.substring(t1 + 2);
                            // A " 保留至角" ending sets roundType 1, which makes the pricing step
                            // round the discounted unit price to one decimal with myround_j;
                            // otherwise the number must end at " **".
                            t1 = first.indexOf(" 保留至角");
                            int roundType = 0;
                            if (t1 != -1) roundType = 1;
                            else {
                                t1 = first.indexOf(" **");
                                roundType = 0;
                            }
                            if (t1 != -1) {
                                first = first.substring(0, t1);
                                goodOther.DiscountType.fDiscountN = Double.parseDouble(first);
                                // N is a price factor and is accepted only in (0, 2].
                                if (goodOther.DiscountType.fDiscountM > 0 && goodOther.DiscountType.fDiscountN > 0 && goodOther.DiscountType.fDiscountN <= 2) {
                                    goodOther.DiscountType.iDiscountType = DiscountType_HowMuch_FromItDiscount;
                                    goodOther.DiscountType.iRoundType = roundType;
                                    result = 1;
                                }
                            }
                        } else {
                            //整体打折
                            t1 = first.indexOf("整体打折 ");
                            // Without "为 ", the rule may instead name a whole-quantity factor
                            // after "整体打折 "; M is still the minimum quantity that triggers it.
                            if (t1 != -1) {
                                first = first.substring(t1 + 5);
                                t1 = first.indexOf(" 保留至角");
                                int roundType = 0;
                                if (t1 != -1) roundType = 1;
                                else {
                                    t1 = first.indexOf(" **");
                                    roundType = 0;
                                }
                                if (t1 != -1) {
                                    first = first.substring(0, t1);
                                    goodOther.DiscountType.fDiscountN = Double.parseDouble(first);
                                    if (goodOther.DiscountType.fDiscountM > 0 && goodOther.DiscountType.fDiscountN <= 2) {
                                        goodOther.DiscountType.iDiscountType = DiscountType_HowMuch_AllDiscount;
                                        goodOther.DiscountType.iRoundType = roundType;
                                        result = 1;
                                    }
                                }
                            }
                        }
                    }
                } else if (p.startsWith("每第 ") || p.startsWith("同系列每第 ")) {
                    // Same layout as the 第 rule with a prefix one character longer; the result is
                    // an every-Mth-unit discount.
                    if (p.startsWith("每第 ")) p = p.substring(3);
                    else p = p.substring(6);
                    int t1 = p.indexOf(" ");
                    if (t1 != -1) {
                        String first = p.substring(0, t1);
                        goodOther.DiscountType.fDiscountM = Double.parseDouble(first);
                        first = p.substring(t1 + 1);
                        t1 = first.indexOf("为 ");
                        if (t1 != -1) {
                            first = first.substring(t1 + 2);
                            t1 = first.indexOf(" 保留至角");
                            int roundType = 0;
                            if (t1 != -1)  roundType = 1;
                            else {
                                t1 = first.indexOf(" **");
                                roundType = 0;
                            }
                            if (t1 != -1) {
                                first = first.substring(0, t1);
                                goodOther.DiscountType.fDiscountN = Double.parseDouble(first);
                                if (goodOther.DiscountType.fDiscountM > 0 && goodOther.DiscountType.fDiscountN <= 2) {
                                    goodOther.DiscountType.iDiscountType = DiscountType_EveryMDiscount;
                                    goodOther.DiscountType.iRoundType = roundType;
                                    result = 1;
                                }
                            }
                        }
                    }
                } else if (p.startsWith("服务费 ")) {
                    // Service-fee rule: M is fixed at 1 and the number between " 个 " and " **" is
                    // stored as iID; a zero iID leaves the item untyped.
                    p = p.substring(4);
                    int t1 = p.indexOf(" 个 ");
                    if (t1 != -1) {
                        goodOther.DiscountType.fDiscountM = 1;
                        p = p.substring(t1 + 3);
                        t1 = p.indexOf(" **");
                        if (t1 != -1) {
                            String first = p.substring(0, t1);
                            goodOther.DiscountType.iID = Integer.parseInt(first);
                            if (goodOther.DiscountType.fDiscountM > 0 && goodOther.DiscountType.iID != 0) {
                                goodOther.DiscountType.iDiscountType = DiscountTypeService;
                                goodOther.DiscountType.iRoundType = 0;
                                result = 1;
                            }
                        }
                    }
                }
            }
            if (goodOther.DiscountType.iDiscountType != DiscountTypeNone) {
                if (goodOther.DiscountType.iDiscountType == DiscountType_BuyMTaskNFree)
                {
                }
            }
        }
        // Returns 1 only when a rule was parsed and passed its checks; discount_entry ignores the
        // value and reads DiscountType instead.
        return result;
    }
    //固定打包应用一次: 按打包价与原价的比例把打包价分摊到每个商品,
    //剩余未分摊完的金额再按数量从小到大补到各商品上
    private static void GetBestPackageFixed_ApplyOne(List<OrderItem> vecSaleItems,
                                                     List<GoodOther> vecGoodsOtherTemp_Backup, package_fixed td, int[] sel) {
        // Bundle quantities per slot, copied from FNum1..FNum5 so the loops can index them.
        double[] TotalNumTmp = new double[MaxGoodsPerPackage];

        // sel lists vecSaleItems indices for bundle slots in order, ending at the first -1; an
        // empty selection changes nothing.
        if (sel[0] == -1) return;
        // Becomes the number of whole bundles the stock allows: the minimum over slots of
        // remaining units divided by that slot's bundle quantity.
        int buy_package_count = Integer.MAX_VALUE;
        double fPrice=0,//这个是打包后的价格
                fTheSourcePrice=0;//打包前的价格
        for (int i=0; i<MaxGoodsPerPackage && sel[i] != -1; i++)
        {
            switch (i)
            {
                case 0: TotalNumTmp[i] = td.FNum1; break;
                case 1: TotalNumTmp[i] = td.FNum2; break;
                case 2: TotalNumTmp[i] = td.FNum3; break;
                case 3: TotalNumTmp[i] = td.FNum4; break;
                default: TotalNumTmp[i] = td.FNum5; break;
            }
            // Example: 2 units of A left with FNum1 = 1 and 4 of B with FNum2 = 2 gives min(2, 2)
            // = 2 bundles; the 0.0001 keeps a count like 1.99999 from flooring to 1.
            buy_package_count = Math.min(buy_package_count,(int)((vecGoodsOtherTemp_Backup.get(sel[i]).PackageRemainCount +0.0001)/ TotalNumTmp[i]));
            fTheSourcePrice = fTheSourcePrice + (TotalNumTmp[i] * vecSaleItems.get(sel[i]).getOriginalPrice() );
            fPrice = fPrice + ( TotalNumTmp[i]*vecSaleItems.get(sel[i]).getMiddlePrice());
        }
        // fPrice starts as the bundle contents at cart (middle) price; FTotalMoney replaces it
        // only when not higher, so one bundle never costs more than its contents at cart price.
        if (!(td.FTotalMoney > fPrice)) fPrice = td.FTotalMoney;
        // Ratio of bundle price to original price, giving every slot the same percentage off.
        // Example: A (1 unit at 10) and B (2 at 8) sold for 20 gives 20/26, about 0.769, so A gets
        // 7.69 and B 6.15 per unit.
        double rate = fPrice / fTheSourcePrice;//打包价与原价的比例
        final List<Pair<Double,Integer> > vec_left=new ArrayList<>();
        double total_left=fPrice;//剩余要分摊的金额
        // Walks all five slots from the back and skips -1 entries, so slots after the first -1
        // must also be -1, as GetBestPackage_All arranges.
        for (int i=MaxGoodsPerPackage-1; i>=0; i--)
        {
            if (sel[i] == -1)
            {
                continue;
            }
            double each_finished_need_price=0;

            // If the ratio price does not exceed the cart price the slot takes it and joins
            // vec_left, holding (quantity, slot) for top-up; otherwise the slot is capped at cart
            // price, leaving more in total_left.
            if (vecSaleItems.get(sel[i]).getMiddlePrice() >= vecSaleItems.get(sel[i]).getOriginalPrice()*rate-0.0001)
            {
                each_finished_need_price = vecSaleItems.get(sel[i]).getOriginalPrice()*rate;
                vec_left.add(new Pair<>(TotalNumTmp[i],i));
            }
            else  each_finished_need_price = vecSaleItems.get(sel[i]).getMiddlePrice();
            // moneyDone and total_left are for one bundle; the done money is scaled by the bundle
            // count when recorded.
            double moneyDone = each_finished_need_price * TotalNumTmp[i];
            total_left = total_left - moneyDone;
            // Units and money for all bundles move from remaining to done in one step.
            double countDone = buy_package_count * TotalNumTmp[i];
            vecGoodsOtherTemp_Backup.get(sel[i]).PackageDoneCount += countDone;
            vecGoodsOtherTemp_Backup.get(sel[i]).PackageRemainCount -= countDone;
            vecGoodsOtherTemp_Backup.get(sel[i]).PackageDoneMoney += (moneyDone * buy_package_count);
        }
        // Money still unassigned after capping is spread over uncapped slots, smallest quantity
        // first.
        if (total_left >= 0.01 && vec_left.size() > 0)
        {
            Collections.sort(vec_left, new Comparator<Pair<Double,Integer>>() {
                @Override
                public int compare(Pair<Double,Integer> o1, Pair<Double,Integer> o2) {
                    return o1.first.compareTo(o2.first);
                }
            });
            for (Pair<Double,Integer> p1 : vec_left)
            {
                int idx = p1.second;
                // Headroom per unit: cart price minus the average price already recorded for every
                // bundled unit of this item, including units from earlier bundles.
                double total_finished_need_price = vecSaleItems.get(sel[idx]).getMiddlePrice()
                        - vecGoodsOtherTemp_Backup.get(sel[idx]).PackageDoneMoney /
                        vecGoodsOtherTemp_Backup.get(sel[idx]).PackageDoneCount;//每个单位还能分摊多少钱
                if (total_finished_need_price > 0.01) {
                    // Takes the smaller of that headroom and the per-unit share that would clear
                    // total_left across this slot's quantity.
                    total_finished_need_price = Math.min(total_finished_need_price, total_left / p1.first);
                    vecGoodsOtherTemp_Backup.get(sel[idx]).PackageDoneMoney += (
                            buy_package_count * p1.first * total_finished_need_price);

                    total_left -= (total_finished_need_price * p1.first);

                    // Stops once the bundle price is fully spread.
                    if (total_left <= 0.0001) {
                        break;
                    }
                }
            }
        }
        vec_left.clear();
    }
    //递归尝试所有满减组合和固定打包组合,选出优惠最大的结果写回vecGoodsOtherAdd,
    //找到返回0,否则返回-1
    private static int GetBestPackage_All(ArrayList<package_fixed> ArrPackage,
                                          ArrayList<package_rand> vecPackageRandAll, List<OrderItem> vecSaleItems,
                                          List<package_rand> vecPackageExist, List<GoodOther> vecGoodsOtherAdd) {
        // Slot selection reused for every bundle tried for the current first item.
        int[] sel=new int[MaxGoodsPerPackage];
        // Candidate end states; each is a full cloned GoodOther list parallel to vecSaleItems.
        List<List<GoodOther> > vecResult=new ArrayList<>();
        // First branch: try each promotion as the next step on a fresh clone and recurse with only
        // the promotions after it, so a chain applies each promotion at most once and in list
        // order.
        if (vecPackageExist.size() > 0)
        {
            List<GoodOther> vecGoodsOtherTemp = BackupPackage_MallocAndInit(vecGoodsOtherAdd,null);
            Iterator<package_rand> itr = vecPackageExist.iterator();
            while (itr.hasNext()) {
                package_rand it = itr.next();
                // A promotion that does not qualify returns -1 before touching the clone, so the
                // same clone is reused for the next one.
                int pp = ProcessPackageRand_ApplyOne(vecSaleItems, it, vecGoodsOtherTemp);
                // Removes from the caller's list itself; after this loop vecPackageExist is empty,
                // which is also what the fixed-bundle calls below receive.
                itr.remove();
                if (pp == 0) {
                    // Copy of the promotions not yet visited, since this iterator keeps removing
                    // from the original.
                    List<package_rand> newvec = new ArrayList<>(vecPackageExist);
                    // The nested call writes its best deeper state into vecGoodsOtherTemp when it
                    // finds one; either way the clone is kept as a candidate.
                    if (0 == GetBestPackage_All(ArrPackage, vecPackageRandAll,
                            vecSaleItems, newvec, vecGoodsOtherTemp)){

                    }
                    newvec.clear();
                    vecResult.add(vecGoodsOtherTemp);
                    // Fresh clone of the incoming state for the next promotion.
                    vecGoodsOtherTemp = BackupPackage_MallocAndInit(vecGoodsOtherAdd,null);
                }
            }
        }

        //逐个商品尝试以它为首的固定打包
        for (int i=0; i<vecSaleItems.size(); i++) {
            // Second branch: for each item that still has units and may bundle, try every bundle
            // whose first goods ID is this item.
            OrderItem tt=vecSaleItems.get(i);
            //只有此商品，能打包，
            if (vecGoodsOtherAdd.get(i).CanPackage == false || vecGoodsOtherAdd.get(i).PackageRemainCount <= (0.0001))
                continue;
            int goods_idx=bsearch_package(ArrPackage,tt.getID());
            if (goods_idx == -1)
            {
                // No bundle starts with this item, so it is marked unbundleable in the current
                // state; clones made from this state later inherit the flag and skip it.
                vecGoodsOtherAdd.get(i).CanPackage = false;
                continue;
            }
            for (int t=0; t<MaxGoodsPerPackage; t++) sel[t] = -1;
            sel[0] = i;
            int has_select = 0;
            // Bundles with the same FID1 are contiguous in the sorted list, so the walk stops at
            // the first different ID.
            for (; goods_idx<ArrPackage.size(); goods_idx++) {
                package_fixed td = ArrPackage.get(goods_idx);
                if (td.FID1 != tt.getID()) break;
                int bGetTask = 1;

                // Each slot is checked in turn: the item for FIDk must be on the order (its first
                // row) with at least FNumk units left; a zero FNumk ends the bundle at the
                // previous slot and clears the later slots of sel.
                if (vecGoodsOtherAdd.get(i).PackageRemainCount + 0.0001 >= (td.FNum1)) {
                    if (td.FNum2 == 0) {
                        for (int t = 1; t < MaxGoodsPerPackage; t++) {
                            sel[t] = -1;
                        }
                        has_select++;
                        bGetTask = 1;
                    } else {
                        //寻找OrderGoodsID的选项
                        sel[1] = FindIndexOfSaleItems(vecSaleItems, td.FID2);
                        if (sel[1] == -1 || !(vecGoodsOtherAdd.get(sel[1]).PackageRemainCount + 0.0001 >= (td.FNum2))) {
                            bGetTask = 0;
                        } else if (td.FNum3 == 0) {
                            for (int t = 2; t < MaxGoodsPerPackage; t++) {
                                sel[t] = -1;
                            }
                            has_select++;
                            bGetTask = 1;
                        } else {
                            sel[2] = FindIndexOfSaleItems(vecSaleItems, td.FID3);
                            if (sel[2] == -1 || !(vecGoodsOtherAdd.get(sel[2]).PackageRemainCount + 0.0001 >= (td.FNum3))) {
                                bGetTask = 0;
                            } else if (td.FNum4 == 0) {
                                for (int t = 3; t < MaxGoodsPerPackage; t++) {
                                    sel[t] = -1;
                                }
                                has_select++;
                                bGetTask = 1;
                            } else {
                                sel[3] = FindIndexOfSaleItems(vecSaleItems, td.FID4);
                                if (sel[3] == -1 || !(vecGoodsOtherAdd.get(sel[3]).PackageRemainCount + 0.0001 >= (td.FNum4))) {
                                    bGetTask = 0;
                                } else if (td.FNum5 == 0) {
                                    for (int t = 4; t < MaxGoodsPerPackage; t++) {
                                        sel[t] = -1;
                                    }
                                    has_select++;
                                    bGetTask = 1;
                                } else {
                                    sel[4] = FindIndexOfSaleItems(vecSaleItems, td.FID5);
                                    if (sel[4] != -1 && vecGoodsOtherAdd.get(sel[4]).PackageRemainCount + 0.0001 >= (td.FNum5)) {
                                        has_select++;
                                        bGetTask = 1;
                                    } else {
                                        bGetTask = 0;
                                    }
                                }
                            }
                        }
                    }
                } else bGetTask = 0;
                // A qualifying bundle is applied as many times as stock allows on a clone, then
                // the search recurses from that state; the clone, updated with any better deeper
                // result, becomes a candidate.
                if (bGetTask!=0) {
                    List<GoodOther> vecGoodsOtherTemp = BackupPackage_MallocAndInit(vecGoodsOtherAdd,null);
                    GetBestPackageFixed_ApplyOne(vecSaleItems, vecGoodsOtherTemp, td, sel);
                    GetBestPackage_All(ArrPackage,vecPackageRandAll,
                            vecSaleItems,vecPackageExist,vecGoodsOtherTemp);
                    vecResult.add(vecGoodsOtherTemp);
                }
            }//for goods_idx
            // If no bundle starting with this item could be filled, mark it so later and deeper
            // searches skip it.
            if (has_select == 0)
                vecGoodsOtherAdd.get(i).CanPackage = false;
        }//for i

        // Pick the candidate with the greatest saving: bundled units at original price minus money
        // recorded for them. Example: 2 units of original price 10 recorded at 15 save 5. Only a
        // saving above zero counts, and ties keep the earlier candidate.
        int sel_best_result = -1;
        double  max_benifits = 0;
        for (int i=0; i<vecResult.size(); i++)
        {
            List<GoodOther> vecTmp = vecResult.get(i);
            double benifits = 0;
            for (int j=0; j<vecSaleItems.size(); j++) {
                if (vecTmp.get(j).PackageDoneCount >= (0.0001))
                    benifits += (vecTmp.get(j).PackageDoneCount * vecSaleItems.get(j).getOriginalPrice() -
                            vecTmp.get(j).PackageDoneMoney);
            }
            if (max_benifits < benifits) {
                max_benifits = benifits;
                sel_best_result = i;
            }
        }
        // The winner replaces elements of the caller's list in place, which is how results flow
        // back up the recursion and to discount_entry.
        if (sel_best_result != -1) {
            List<GoodOther> vecTmp = vecResult.get(sel_best_result);
            for (int j=0; j<vecSaleItems.size(); j++)
            vecGoodsOtherAdd.set(j,vecTmp.get(j));
        }
        // Returns -1 when no step gave a positive saving, leaving vecGoodsOtherAdd's amounts
        // untouched; only CanPackage flags may have changed.
        if (sel_best_result != -1)
            return 0;
        else return -1;
    }
    //记录每个商品适用的满减组合,返回订单中用到的满减组合
    private static List<package_rand> ProcessPackageRand_GetExistsList(List<OrderItem> vecSaleItems,
                                                                       List<GoodOther> vecGoodsOtherAdd, ArrayList<package_rand> vecPackageRandAll) {
        // Lists the promotions that include at least one order item with units left, in first-seen
        // order, and fills each item's vecPackageRand with the promotions it belongs to.
        List<package_rand> vecPackageExist=new ArrayList<>();
        for (int i=0; i<vecSaleItems.size(); i++)
        {
            int vecSaleItems_id=vecSaleItems.get(i).getID();
            GoodOther g=vecGoodsOtherAdd.get(i);
            // Cleared first so memberships from an earlier call do not remain; items with nothing
            // left end with an empty list.
            g.vecPackageRand.clear();
            if (g.PackageRemainCount <= 0.0001) continue;
            for (package_rand it : vecPackageRandAll)
            {//检测此商品是否存在于满减组合当中
                for (Integer i1: it.goods_ids) {
                    if (i1.intValue()==vecSaleItems_id) {
                        g.vecPackageRand.add(it);
                        // contains compares by equals, so a promotion appears once in the result
                        // even when several items belong to it.
                        if (vecPackageExist.contains(it)==false) {
                            vecPackageExist.add(it);
                        }
                    }
                }
            }
        }
        return vecPackageExist;
    }

    //应用一次满减组合,条件不满足返回-1,否则按原价比例分摊后返回0
    private static int ProcessPackageRand_ApplyOne(List<OrderItem> vecSaleItems,
                                                   package_rand it, List<GoodOther> vecGoodsOtherTemp) {
        // Applies one promotion across every item whose vecPackageRand holds a promotion with the
        // same id; ProcessPackageRand_GetExistsList must have filled those lists first.
        double total_goods=0,//满减任务包含的商品总个数
                total_price=0;//满减任务包含的商品总价格
        int i;
        //标记商品是否属于该满减组合
        boolean[] vec_explore_data=new boolean[vecSaleItems.size()];
        // One record per member item touched by the rule, consumed by the averaging step at the
        // end.
        List<TEMP_PROCESS_SERIES> vec_buy_serials=new ArrayList<>();
        for (i=0; i<vecSaleItems.size(); i++)
        {
            OrderItem p1=vecSaleItems.get(i);
            vec_explore_data[i]=false;
            if (vecGoodsOtherTemp.get(i).PackageRemainCount <= (0.0001))
                continue;
            for (package_rand it_task:vecGoodsOtherTemp.get(i).vecPackageRand)
            {
                if (it_task.id == it.id)
                {
                    vec_explore_data[i] = true;
                    total_goods += (vecGoodsOtherTemp.get(i).PackageRemainCount);
                    // The spend threshold uses the lower of original and cart price per unit.
                    total_price = total_price + Math.min(p1.getOriginalPrice() ,p1.getMiddlePrice())
                            * vecGoodsOtherTemp.get(i).PackageRemainCount;
                    break;
                }
            }
        }
        // Every type except the spend rule first needs at least fM member units in total; a
        // shortfall returns -1 before any state changes.
        if (it.iRType == 1)//买M送N
        {
            if (total_goods + 0.0001 < it.fM)
            {
                return -1;
            }
            else
            {
                // Buy M get N: a task is M paid plus N free units, and temp carries progress
                // through a task across items so one task can span several items.
                double each_task_total = (it.fM + it.fN);//一次可以完成的任务量
                double temp = 0,t;
                for (i=0; i<vecSaleItems.size(); i++)
                {
                    OrderItem p1=vecSaleItems.get(i);
                    if (vec_explore_data[i] == false || vecGoodsOtherTemp.get(i).PackageRemainCount <= (0.0001))
                        continue;
                    TEMP_PROCESS_SERIES ser=new TEMP_PROCESS_SERIES();
                    ser.fTotal = 0;
                    ser.fNum = 0;
                    ser.index = i;
                    vec_buy_serials.add(ser);
                    // Whole tasks this item fills alone cost M original-price units each. Example
                    // with M = 2, N = 1 and 4 units at 10: one task covers 3 units for 20, then
                    // the leftover unit is paid at 10 and temp becomes 1.
                    int cc = (int)Math.floor(vecGoodsOtherTemp.get(i).PackageRemainCount / each_task_total + 0.0001);
                    if (cc >= 1) {
                        ser.fNum += (cc *each_task_total);
                        ser.fTotal += (cc * (it.fM*p1.getOriginalPrice()));
                    }
                    // Leftover units first fill the paid part of the current task, then the free
                    // part; a negative bound from temp past M yields no paid units.
                    t = Math.min(it.fM - temp,
                            vecGoodsOtherTemp.get(i).PackageRemainCount - ser.fNum);
                    if (t >= 0.0001)
                    {
                        ser.fTotal += p1.getOriginalPrice() * t;
                        ser.fNum += t;
                        temp += t;
                    }
                    // Leftover units that fit neither part stay in PackageRemainCount for later
                    // per-item pricing.
                    t = Math.min(each_task_total - temp,
                            vecGoodsOtherTemp.get(i).PackageRemainCount -ser.fNum);
                    if (t >= 0.0001)
                    {
                        ser.fNum += t;
                        temp += t;
                    }
                    // When a task completes, temp wraps so the next item starts a new task.
                    if (temp + 0.0001 >= each_task_total)
                        temp -= each_task_total;
                }
            }
        }
        else if (it.iRType == 2)
        {
            if (total_goods + 0.0001 < it.fM)
            {
                return -1;
            }
            else
            {
                //第M件N折
                double temp = 0,t;
                TEMP_PROCESS_SERIES ser;
                for (i=0; i<vecSaleItems.size(); i++)
                {
                    OrderItem p1=vecSaleItems.get(i);
                    if (vec_explore_data[i] == false || vecGoodsOtherTemp.get(i).PackageRemainCount <= (0.0001))
                        continue;
                    ser=new TEMP_PROCESS_SERIES();
                    ser.fTotal = 0;
                    ser.fNum = 0;
                    ser.index = i;
                    vec_buy_serials.add(ser);

                    //第1~M-1件原价
                    t = (temp+0.0001>=it.fM - 1) ? 0 :
                                Math.min(it.fM - 1 - temp,
                                vecGoodsOtherTemp.get(i).PackageRemainCount -ser.fNum);
                    // Mth unit at N: across member items in list order, the first M - 1 units are
                    // charged at original price and every later unit at original times fN. Example
                    // M = 2, fN = 0.5: one unit of A at 10 costs 10, then three of B at 8 cost 12.
                    if (t >= 0.0001)
                    {
                        ser.fTotal += p1.getOriginalPrice() * t;
                        ser.fNum += t;
                        temp += t;
                    }

                    //第M 件N折
                    t = vecGoodsOtherTemp.get(i).PackageRemainCount - ser.fNum;
                    if (t >= 0.0001)
                    {
                        ser.fTotal += p1.getOriginalPrice() * t* it.fN;
                        ser.fNum += t;
                        temp += t;
                    }
                }
            }

        }
        else if (it.iRType == 3)
        {
            if (total_goods + 0.0001 < it.fM)
            {
                return -1;
            }
            else
            {
                //整单N折
                for (i=0; i<vecSaleItems.size(); i++)
                {
                    OrderItem p1=vecSaleItems.get(i);
                    if (vec_explore_data[i] == false || vecGoodsOtherTemp.get(i).PackageRemainCount <= (0.0001))
                        continue;
                    TEMP_PROCESS_SERIES ser=new TEMP_PROCESS_SERIES();
                    ser.fTotal = 0;
                    ser.fNum = 0;
                    ser.index = i;
                    vec_buy_serials.add(ser);
                    // Whole-quantity factor: every remaining member unit costs original times fN
                    // once fM units are present.
                    double t = vecGoodsOtherTemp.get(i).PackageRemainCount;
                    ser.fTotal += p1.getOriginalPrice() * t* it.fN;
                    ser.fNum += t;
                }
            }
        }
        else if (it.iRType == 4)//每M件N折
        {
            if (total_goods + 0.0001 < it.fM)
            {
                return -1;
            }
            else
            {
                // Every Mth unit at N: each task is M units, M - 1 at original price and one at
                // original times fN, with temp carrying a partial task across items.
                double each_task_total = it.fM;//一次可以完成的任务量
                double  temp = 0,t;
                for (i=0; i<vecSaleItems.size(); i++)
                {
                    OrderItem p1=vecSaleItems.get(i);
                    if (vec_explore_data[i] == false || vecGoodsOtherTemp.get(i).PackageRemainCount <= (0.0001))
                        continue;
                    TEMP_PROCESS_SERIES ser=new TEMP_PROCESS_SERIES();
                    ser.fTotal = 0;
                    ser.fNum = 0;
                    ser.index = i;
                    vec_buy_serials.add(ser);
                    int cc = (int)Math.floor(vecGoodsOtherTemp.get(i).PackageRemainCount / each_task_total + 0.0001);
                    if (cc >= 1)
                    {
                        ser.fNum += (cc * each_task_total);
                        // Example M = 3, fN = 0.5, 4 units at 10: one whole task costs (2 + 0.5) *
                        // 10 = 25, then the leftover unit is paid at 10 and temp becomes 1.
                        ser.fTotal += (cc * ((it.fM-1+it.fN)*p1.getOriginalPrice()));
                    }
                    t = Math.min(it.fM-1-temp,
                            vecGoodsOtherTemp.get(i).PackageRemainCount - ser.fNum);
                    if (t >= 0.0001)
                    {
                        ser.fTotal += p1.getOriginalPrice() * t;
                        ser.fNum += t;
                        temp += t;
                    }
                    // After the full-price part, at most one leftover unit takes the factor.
                    t = Math.min(1,
                            vecGoodsOtherTemp.get(i).PackageRemainCount -ser.fNum);
                    if (t >= 0.0001)
                    {
                        ser.fTotal += p1.getOriginalPrice() * t* it.fN ;
                        ser.fNum += t;
                        temp += t;
                    }
                    if (temp + 0.0001 >= each_task_total)
                        temp -= each_task_total;
                }
            }
        }//每M件N折
        else if (it.iRType == 5)//M元N件
        {
            if (total_goods + 0.0001 < it.fM)
            {
                return -1;
            }
            else
            {
                double each_task_total = it.fM;//一次可以完成的任务量
                // M units for N yuan: only whole groups qualify. Example M = 3, N = 20 with 4
                // member units: 1 group, so 3 units cost 20 / 3 each across items in order and the
                // fourth pays original price.
                double total_finished_goods = Math.floor(total_goods / each_task_total+0.0001);//完成了多少次
                total_goods = total_finished_goods * each_task_total;//按优惠价购买的件数
                double temp = 0,t;
                for (i=0; i<vecSaleItems.size(); i++)
                {
                    OrderItem p1=vecSaleItems.get(i);
                    if (vec_explore_data[i] == false || vecGoodsOtherTemp.get(i).PackageRemainCount <= (0.0001))
                        continue;
                    TEMP_PROCESS_SERIES ser=new TEMP_PROCESS_SERIES();
                    ser.fTotal = 0;
                    ser.fNum = 0;
                    ser.index = i;
                    vec_buy_serials.add(ser);
                    t = Math.min(total_goods - temp,vecGoodsOtherTemp.get(i).PackageRemainCount
                            - ser.fNum);
                    if (t >= 0.0001)
                    {
                        ser.fTotal += t * (it.fN / it.fM);
                        ser.fNum += t;
                        temp = temp + (t);
                    }
                    // Units past the grouped count pay original price; this only happens once the
                    // grouped quota is used up.
                    t = (vecGoodsOtherTemp.get(i).PackageRemainCount - ser.fNum);
                    if (t >= 0.0001)
                    {
                        ser.fTotal += p1.getOriginalPrice() * t;
                        ser.fNum += t;
                        temp += t;
                    }
                }
            }
        }//每M元N件
        else //满M元减N元
        {
            // Spend M get N off, the branch for any other iRType: the member items' value at the
            // lower of original and cart price must reach fM.
            if (total_price + 0.0001 < it.fM)
            {
                return -1;
            }
            else
            {
                double temp = 0,t;
                for (i=0; i<vecSaleItems.size(); i++)
                {
                    OrderItem p1=vecSaleItems.get(i);
                    if (vec_explore_data[i] == false || vecGoodsOtherTemp.get(i).PackageRemainCount <= (0.0001))
                        continue;
                    double temp_money = Math.min(p1.getOriginalPrice(),p1.getMiddlePrice()),
                            temp_min = Math.min(p1.getOriginalPrice(), p1.getMiddlePrice());
                    TEMP_PROCESS_SERIES ser=new TEMP_PROCESS_SERIES();
                    ser.fTotal = 0;
                    ser.fNum = 0;
                    ser.index = i;
                    vec_buy_serials.add(ser);
                    // Each item contributes just enough units, rounded up, to reach fM, or all its
                    // units if fewer. Example fM = 50, fN = 10, unit price 20, 5 units: ceil(50 /
                    // 20) = 3 units worth 60, so fTotal is 60 - 10 = 50 and the loop stops,
                    // leaving 2 units for later pricing.
                    t = Math.min(Math.ceil( (it.fM - temp)/temp_min )
                            ,vecGoodsOtherTemp.get(i).PackageRemainCount - ser.fNum);//向上取整数
                    temp += (t*temp_min);
                    ser.fTotal += (t*temp_money);
                    ser.fNum += t;
                    if (temp + 0.0001 >= it.fM)
                    {
                        // The deduction goes on the item that crosses the threshold; items after
                        // it get no record and keep all their units.
                        ser.fTotal -= (it.fN);
                        break;
                    }//买到M元了,减去N元,结束for循环
                }			//for循环
            }

        }
        // Spread the rule's total charge over consumed units in proportion to original price, so
        // every item gets the same percentage off.
        double total_ori = 0;
        double total_real = 0;
        for (TEMP_PROCESS_SERIES t : vec_buy_serials)
        {
            total_real = total_real + t.fTotal;
            total_ori = total_ori + t.fNum * vecSaleItems.get(t.index).getOriginalPrice();
        }
        // With nothing consumed the ratio step is skipped and the state is unchanged; the method
        // still returns 0.
        if (total_ori > 0.0001)// 平均价格,按照原价1比1拆分
        {
            // Example from the Mth-unit case: charges 10 + 12 = 22 against an original 10 + 24 =
            // 34 give ratio 0.647, so A records 6.47 and B 15.53.
            total_real = total_real / total_ori;
            for (TEMP_PROCESS_SERIES t : vec_buy_serials)
            {
                vecGoodsOtherTemp.get(t.index).PackageDoneMoney += t.fNum * vecSaleItems.get(t.index).getOriginalPrice()*(total_real);//均摊到原价
                vecGoodsOtherTemp.get(t.index).PackageDoneCount += t.fNum;
                vecGoodsOtherTemp.get(t.index).PackageRemainCount -= t.fNum;
            }
        }

        return 0;
    }//打包一次完成
    private static int ProcessPackageRand_All(List<OrderItem> vecSaleItems,
                                              List<GoodOther> vecGoodsOtherAdd, ArrayList<package_rand> vecPackageRandAll) {
        // Used when only promotions exist: applies each listed promotion once, in list order, to a
        // single clone, with no search over orders or subsets.
        int result=-1;
        List<package_rand> vecPackageExist = ProcessPackageRand_GetExistsList(vecSaleItems,vecGoodsOtherAdd,vecPackageRandAll);
        if (vecPackageExist.size() > 0)
        {
            List<GoodOther> vecGoodsOtherTemp = BackupPackage_MallocAndInit(null,vecGoodsOtherAdd);

            //依次应用所有满减组合
            for (package_rand it : vecPackageExist) {
                // Each application sees the units earlier promotions left, so list order decides
                // which promotion gets shared units.
                int pp = ProcessPackageRand_ApplyOne(vecSaleItems, it, vecGoodsOtherTemp);
                if (pp == 0)
                    result = 0;
            }
            // The clone is copied back only if at least one promotion qualified; otherwise the
            // live state stays as it was.
            if (result == 0){
                for (int i=0; i<vecGoodsOtherTemp.size(); i++){
                    vecGoodsOtherAdd.set(i,vecGoodsOtherTemp.get(i));
                }
            }
        }
        return result;
    }
    private static double myround_li(double d){
        // Rounds to three decimal places with Math.round, so halves go up; e.g. 50 / 7 = 7.142857
        // becomes 7143 / 1000 = 7.143.
        return Math.round(d*1000)/1000.0;
    }
    private static double myround_j(double d){
        // Rounds to one decimal place, used for the 保留至角 option; e.g. 7.25 * 10 = 72.5 rounds to
        // 73, giving 7.3.
        double d2=Math.round(d*10)/10.0;
        if (d2<0 && d2>=-0.00001) d2=0.0;
        return d2;
    }
    //按商品自身的折扣信息计算实际价格,有折扣生效返回1
    //nIndex 指向 vecSaleItems的序号 !
    private static int ProcessDiscount_OnlyModifyActualPrice(int nOrderIndex,TreeMap<Integer,Integer> map_id_vecidx,
                boolean isOpa, int nIndex, List<OrderItem> vecSaleItems, List<GoodOther> vecOrderGoodsOtherAdd){

        // Prices row nIndex by its own parsed rule using its current quantity, which
        // discount_entry may have lowered to the units left after bundles; returns 1 when the
        // rule's threshold was met and TempCalcMoney was set.
        int bHaveTaskAlso=0;
        OrderItem item=vecSaleItems.get(nIndex);
        GoodOther  od=vecOrderGoodsOtherAdd.get(nIndex);
        double total_money;
        // Zero or negative quantity returns 0 without touching the prices.
        if (item.getQuantity() < 0.0001) return bHaveTaskAlso;

        switch (od.DiscountType.iDiscountType)
        {
            case DiscountType_BuyMTaskNFree://买M送N
                // Below threshold the unit price is the lower of cart and original price and no
                // discount is reported, leaving TempCalcMoney as it was.
                if (item.getQuantity() +0.0001<od.DiscountType.fDiscountM )
                    item.setActualPrice(Math.min(item.getMiddlePrice(),item.getOriginalPrice()));
                else {
                    // Example M = 2, N = 1, quantity 7 at 10: 2 whole tasks pay 4 units, and the 1
                    // leftover unit is paid (at most M leftover units are paid), so 5 * 10 = 50
                    // and the unit price is 50 / 7 rounded, 7.143.
                    int task_nums = (int)(0.0001+(item.getQuantity() / (od.DiscountType.fDiscountM + od.DiscountType.fDiscountN)));
                    total_money = task_nums * (od.DiscountType.fDiscountM );
                    double tt = item.getQuantity() - (task_nums * (od.DiscountType.fDiscountM + od.DiscountType.fDiscountN));
                    total_money += tt +0.0001 > od.DiscountType.fDiscountM ? od.DiscountType.fDiscountM :tt;
                    total_money = total_money* item.getOriginalPrice();
                    // Every discounted total is rounded to three decimals and capped at cart price
                    // times quantity.
                    total_money=Math.min(myround_li(total_money),item.getMiddlePrice()*item.getQuantity());
                    item.setTempCalcMoney(total_money);
                    item.setActualPrice(myround_li(total_money / item.getQuantity()));
                    bHaveTaskAlso = 1;
                }
                break;
            case DiscountType_HowMuch_FromItDiscount://第M件N折
                if (item.getQuantity() +0.0001< od.DiscountType.fDiscountM)
                    item.setActualPrice(Math.min(item.getMiddlePrice(),item.getOriginalPrice()));
                else {
                    bHaveTaskAlso = 1;

                    // Discounted unit price is original times N, rounded to one decimal first when
                    // iRoundType is 1.
                    total_money = item.getOriginalPrice() * od.DiscountType.fDiscountN;
                    if (od.DiscountType.iRoundType == 1)
                        total_money = myround_j(total_money);
                    // First M - 1 units at original, the rest discounted. Example M = 2, N = 0.5,
                    // quantity 3 at 10: 5 * 2 + 10 = 20.
                    total_money = total_money * (item.getQuantity() - (od.DiscountType.fDiscountM - 1)) + (od.DiscountType.fDiscountM - 1) * item.getOriginalPrice();
                    total_money=Math.min(myround_li(total_money),item.getMiddlePrice()*item.getQuantity());

                    item.setTempCalcMoney(total_money);
                    item.setActualPrice(myround_li(total_money / item.getQuantity()));
                }
                break;
            case DiscountType_HowMuch_AllDiscount://整体N折
                if (item.getQuantity() +0.0001< od.DiscountType.fDiscountM)
                    item.setActualPrice(Math.min(item.getOriginalPrice() ,item.getMiddlePrice()));
                else {
                    bHaveTaskAlso = 1;
                    // Every unit at the discounted price once quantity reaches M.
                    total_money = item.getOriginalPrice() * od.DiscountType.fDiscountN;
                    if (od.DiscountType.iRoundType == 1)
                        total_money = myround_j(total_money);
                    total_money = total_money * item.getQuantity();
                    total_money=Math.min(myround_li(total_money),item.getMiddlePrice()*item.getQuantity());
                    item.setTempCalcMoney(total_money);
                    item.setActualPrice(myround_li(total_money / item.getQuantity()));
                }
                break;
            case DiscountType_EveryMDiscount://每M件N折
                if (item.getQuantity() +0.0001< od.DiscountType.fDiscountM)
                    item.setActualPrice(Math.min(item.getMiddlePrice(),item.getOriginalPrice()));
                else {
                    bHaveTaskAlso = 1;

                    // Whole groups of M, each with M - 1 units at original and one discounted; the
                    // remainder pays original. Example M = 3, N = 0.5, quantity 7 at 10: (20 + 5)
                    // * 2 + 10 = 60.
                    int task_nums = (int)(item.getQuantity() / od.DiscountType.fDiscountM + 0.0001);
                    total_money = item.getOriginalPrice() * od.DiscountType.fDiscountN;
                    if (od.DiscountType.iRoundType == 1)
                        total_money = myround_j(total_money);
                    total_money = ((od.DiscountType.fDiscountM - 1) * item.getOriginalPrice() + total_money) * task_nums
                            + (item.getQuantity() - od.DiscountType.fDiscountM * task_nums) * item.getOriginalPrice();
                    total_money=Math.min(myround_li(total_money),item.getMiddlePrice()*item.getQuantity());

                    item.setTempCalcMoney(total_money);
                    item.setActualPrice(myround_li(total_money / item.getQuantity()));
                }
                break;
        }
        //最大不能超过购物车 的价钱
        if (item.getActualPrice() > item.getMiddlePrice()){
            item.setActualPrice(item.getMiddlePrice());
            item.setTempCalcMoney(myround_li(item.getActualPrice()*item.getQuantity()));
        }
        return bHaveTaskAlso;
    }
    //复制一份商品属性列表,vecGoodsOtherAdd为null时复制vecOrderGoodsOtherAdd
    private static List<GoodOther> BackupPackage_MallocAndInit(List<GoodOther> vecGoodsOtherAdd,
                                                               List<GoodOther> vecOrderGoodsOtherAdd)
    {
        // Clones each record of the first list, or of the second when the first is null; the new
        // list lets callers set or add elements without altering the source list.
        List<GoodOther> new_package=new ArrayList<>();
        List<GoodOther> source;
        if (vecGoodsOtherAdd==null){
            source=vecOrderGoodsOtherAdd;
            for (int k=0; k<source.size(); k++)
            {
                new_package.add(source.get(k).clone());
            }
        }
        else{
            source=vecGoodsOtherAdd;
            for (int k=0; k<source.size(); k++)
            {
                new_package.add(source.get(k).clone());
            }
        }


        return new_package;
    }
    //商品折扣与打包优惠计算入口,返回订单总金额
    public static double discount_entry(int nEntryOrUpdate, List<OrderItem> vecSaleItems,
                 ArrayList<package_fixed> ArrPackage, ArrayList<package_rand> ArrPackageRand){
        // Maps each goods ID to its lowest row index: rows are visited last to first, so earlier
        // rows overwrite later ones.
        TreeMap<Integer,Integer> mid_goods_id_vecidx=new TreeMap<>();
        for (int i=vecSaleItems.size()-1; i>=0; i--){
            mid_goods_id_vecidx.put(vecSaleItems.get(i).getID(),i);
        }

        // One GoodOther per row, kept at the same index as its OrderItem for the whole run.
        List<GoodOther> vecGoodsOtherAdd =new ArrayList<>();// 来储存商品自有的属性信息
        for (OrderItem item: vecSaleItems) {
            GoodOther other=new GoodOther();
            vecGoodsOtherAdd.add(other);
            other.PackageRemainCount = item.getQuantity();
            // Rows with no quantity start unbundleable and, holding nothing to allocate, are
            // skipped by the search.
            other.CanPackage = (other.PackageRemainCount >= 0.0001);
            other.PackageDoneCount = 0;
            other.PackageDoneMoney = 0;
            // Fills DiscountType from the row's note, or leaves it at no discount when the note
            // holds no valid rule.
            SetAndShowDiscountInfo(item,other);
            // Starting line total from the incoming actual price; later steps overwrite it.
            item.setTempCalcMoney(other.PackageRemainCount * item.getActualPrice());
        }

        if (vecSaleItems.size() > 0 && (ArrPackage.size() > 0 || ArrPackageRand.size() > 0))
        {
            // With bundles present the combined search also tries promotions; membership lists are
            // filled on the live state before it is cloned for the search.
            if (ArrPackage.size() > 0){
                List<package_rand> vecPackageExist=ProcessPackageRand_GetExistsList(vecSaleItems,vecGoodsOtherAdd,ArrPackageRand);
                List<GoodOther> vecGoodsOtherTemp=BackupPackage_MallocAndInit(null,vecGoodsOtherAdd);
                // Search results replace the records only on success; a failed search leaves the
                // live records as built above.
                if (0 == GetBestPackage_All(ArrPackage,ArrPackageRand,vecSaleItems,vecPackageExist,vecGoodsOtherTemp)){
                    for (int i=0; i<vecGoodsOtherTemp.size(); i++){
                        vecGoodsOtherAdd.set(i,vecGoodsOtherTemp.get(i));
                    }
                }
            }
            else{
                //只有满减任务
                ProcessPackageRand_All( vecSaleItems,
                        vecGoodsOtherAdd,ArrPackageRand);
            }
            // Combine allocated money with pricing of what remains for each row.
            for (int i=0; i<vecSaleItems.size(); i++){
                OrderItem item=vecSaleItems.get(i);
                GoodOther other=vecGoodsOtherAdd.get(i);
                double total_money;
                // Fully allocated rows cost just the bundle and promotion money recorded for them.
                if (other.PackageRemainCount <= 0.0001)
                    total_money=other.PackageDoneMoney;
                else {
                    // The row's quantity is swapped for the leftover count so the per-item rule
                    // prices only those units, then restored in both branches.
                    double vecSaleItems_num = item.getQuantity();
                    item.setQuantity(other.PackageRemainCount);
                    if (0 != ProcessDiscount_OnlyModifyActualPrice(nEntryOrUpdate,mid_goods_id_vecidx,false, i,
                            vecSaleItems,vecGoodsOtherAdd)){//有折扣,算好后的tempCalcMoney 加上 打包完成后记录的钱
                        item.setQuantity(vecSaleItems_num);
                        total_money=other.PackageDoneMoney+item.getTempCalcMoney();
                    }
                    else{//打包完成后，未打包的按购物车价格
                        item.setQuantity(vecSaleItems_num);
                        // Without a triggered rule the leftover units pay cart price.
                        total_money=other.PackageDoneMoney+other.PackageRemainCount * item.getMiddlePrice();
                    }
                }
                // The row total never exceeds cart price times full quantity; ActualPrice is then
                // the total divided by quantity, or cart price for zero quantity.
                if (total_money > item.getQuantity() * item.getMiddlePrice()) total_money = item.getQuantity() * item.getMiddlePrice();
                item.setTempCalcMoney(total_money);
                if (Math.abs(item.getQuantity())>=0.0001)
                    item.setActualPrice(total_money/item.getQuantity());
                else item.setActualPrice(item.getMiddlePrice());
            }
        }
        else{//无打包，只有纯商品
            // Without bundles or promotions each row is priced only by its own rule at full
            // quantity; rows without a triggered rule keep the TempCalcMoney set above.
            for (int i=0; i<vecSaleItems.size(); i++){
                ProcessDiscount_OnlyModifyActualPrice( nEntryOrUpdate,mid_goods_id_vecidx,true, i,
                        vecSaleItems,vecGoodsOtherAdd);
            }
        }
        // The order total is the sum of each row's getMoneyOfOneRow after all prices were updated.
        double all_money=0;
        for (OrderItem item: vecSaleItems) {
            all_money+=item.getMoneyOfOneRow();
        }
        return all_money;
    }

}
