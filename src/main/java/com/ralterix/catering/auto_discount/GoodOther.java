/*
 * Per-good discount and package state: a package flag, done and remaining counts, money done so
 * far, the package_rand rules that apply and one TDiscountType record.
 */
package com.ralterix.catering.auto_discount;

import java.util.ArrayList;
import java.util.List;

public class GoodOther implements Cloneable{
    public class TDiscountType {
        public int iID;
        public int iDiscountType;//0表示打折，1表示降价
        public double fDiscountN;
        public double fDiscountM;//N表示多少钱买多少钱，M表示多少钱打多少折
        public int iRoundType;//0表示四舍五入，1表示向上取整,2表示向下取整，3表示取5角的倍数
    }
    public boolean CanPackage=false;
    public double PackageDoneCount=0;
    public double PackageDoneMoney=0;
    public double PackageRemainCount=0;
    public List<package_rand> vecPackageRand=new ArrayList<>();
    public TDiscountType DiscountType=new TDiscountType();
    /**
     * The copy is shallow, so the original and the clone share one vecPackageRand list and one
     * DiscountType object; a change through either shows in both.
     */
    @Override
    public GoodOther clone() {
        try {
            // 浅拷贝
            return (GoodOther) super.clone();
        } catch (CloneNotSupportedException e) {
            // 不会发生，因为实现了Cloneable接口
            return null;
        }
    }
}
