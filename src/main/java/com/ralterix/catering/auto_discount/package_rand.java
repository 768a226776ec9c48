/*
 * One rule with an id, a type code, two amounts and the goods ids it covers, filled by
 * PosDataManager.loadPackageRand.
 */
package com.ralterix.catering.auto_discount;

import java.util.ArrayList;

public class package_rand {
    public int id;
    public int iRType;//1表示买M赠N，2表示满额立减,3表示满额打折，4表示满额赠礼
    public double fM;
    public double fN;
    public ArrayList<Integer> goods_ids=new ArrayList<>();
    public package_rand(){}
}
