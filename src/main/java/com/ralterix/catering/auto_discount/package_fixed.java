/*
 * One fixed package: a total price, a discount and up to five goods-id and quantity pairs, filled
 * in field order by PosDataManager.loadPackageFixed.
 */
package com.ralterix.catering.auto_discount;

public class package_fixed {
    public double FTotalMoney;//套餐整体售价
    public double FDiscount;//0.98表示折扣
    public int FID1;//商品ID，-1表示无
    public int FNum1;
    public int FID2;
    public int FNum2;
    public int FID3;
    public int FNum3;
    public int FID4;
    public int FNum4;
    public int FID5;
    public int FNum5;
    public package_fixed(){}
}
