/*
 * Holds one order line (ID, name, quantity, three price stages and a table/info string) and turns
 * a list of such lines into the JSON sent for a sale or a return. The first constructor sets all
 * three prices to the same value; afterwards only middlePrice and actualPrice can change, and the
 * money for a row is always quantity times actualPrice. serializeOrder walks the list, skips empty
 * rows, flips the sign of amounts for returns and totals them. round_num_auto formats a number
 * with only as many decimals as it needs, up to three.
 */
package com.ralterix.catering.model;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderItem {
	private int ID;									// 商品ID
	private String name;							// 商品名
	private double quantity;						// 数量
	private double originalPrice;					// 原来的定价
	private double middlePrice;						// 选配置菜品后的根据事先定义的规则计算后得到的价格
	private double actualPrice;						// 实际的要收的售价（因为可能有特价）
	private String sInfo;							// 台位；
	private double fTempCalcMoney;					//临时算的账（打印用）
	
	public OrderItem(int id, String name, double quantity, double price, String sInfo) {
		this.ID = id;
		this.name = name;
		this.quantity = quantity;
		// All three price stages start equal, so a line with no options and no special price keeps
		// originalPrice == middlePrice == actualPrice.
		this.originalPrice = this.middlePrice = this.actualPrice = price;
		this.sInfo = sInfo;		
	}

	/**
	 * Copies every field except fTempCalcMoney, which starts at 0.0 in the copy.
	 */
	public OrderItem(OrderItem item) {
		ID = item.ID;
		name = item.name;
		quantity = item.quantity;
		originalPrice = item.originalPrice;
		middlePrice = item.middlePrice;
		actualPrice = item.actualPrice;	
		sInfo = item.sInfo;
	}
	
	public String getName() {
		return name;
	}
	
	public String getInfo() {
		return sInfo;
	}
	
	public double getQuantity() {
		return quantity;
	}
		
	public int getID() {
		return ID;
	}
	
	public double getOriginalPrice() {
		return originalPrice;
	}
	
	public double getMiddlePrice() {
		return middlePrice;
	}

	public double getActualPrice() {
		return actualPrice;
	}
	
	public double getTempCalcMoney() {
		return this.fTempCalcMoney;
	}
	
	/**
	 * Uses actualPrice, so a line with quantity 2 and actualPrice 12.5 gives 25.0, whatever
	 * originalPrice or middlePrice hold.
	 */
	public double getMoneyOfOneRow() {
		return quantity * actualPrice;
	}
	
	public void setQuantity(double f) {
		quantity = f;
	}

	public void setActualPrice(double f) {
		actualPrice = f;
	}
	
	public void setMiddlePrice(double f) {
		middlePrice = f;
	}
	
	public void setTempCalcMoney(double money) {
		fTempCalcMoney = money;
	}
	
	public void setName(String n) {
		name = n;
	}
	
	public void setInfo(String s) {
		this.sInfo = s; 
	}
	
	/**
	 * 卖价显示格式化（支持三位小数)
	 */
	static public String round_num_auto(double data) {
	    // Works on the fractional part only; for a negative value such as -1.25, floor gives -2,
	    // so the fraction is 0.75, which still has the same number of decimals.
	    final double decimal = Math.abs(data - Math.floor(data)); // 去掉整数部分，获取纯小数位

	    // Rounding to thousandths absorbs floating-point noise: 3.25 gives 250, which takes the
	    // two-decimal branch, and 0.9999 gives 1000, which drops to the "%.0f" branch and prints
	    // "1".
	    int decimal3 = (int) Math.round(decimal * 1000); // 尝试取小数点后3位
	    if (decimal3 % 10 != 0) {
	        // 位于千分位上有数(比如 xxxx.001),显示3位小数
	        return String.format("%.3f", data);
	    } else {
	        if (decimal3 % 100 != 0) {
	            // 千分位为0，但百分位上有数
	        	// 显示2位小数
	        	return String.format("%.2f", data);            
	        } else {
	            if (decimal3 % 1000 != 0) {
	                // 千分位和百分位 为0，但十分位上有数
	            	// 显示1位小数
	            	return String.format("%.1f", data);            
	            } else {
	            	// 都没小数
	                return String.format("%.0f", data);            
	            }
	        }
	    }
	}
	
	/**
	 * Returns null for a null or empty list, when every row is skipped, or when building the JSON
	 * throws, so callers must handle null.
	 */
	public static JSONObject serializeOrder(List<OrderItem> items, Boolean bIsReturn) {
		if (items == null || items.isEmpty()) {
			return null;
		}
		JSONArray mx = new JSONArray();
		double total = 0.;
		// For a return, factor -1 makes quantities, row money and the total negative, while the
		// price stays positive.
		int factor = bIsReturn ? -1 : 1;
		for (OrderItem item:items) {
			if (item == null) continue;
			// Null rows and quantities up to 0.0001 are dropped, which also drops negative
			// quantities.
			if (item.getQuantity() <= 0.0001) continue;
			
			double money = item.getMoneyOfOneRow();
			money *= factor;
			total += money;
			// Locale.CHINA fixes the decimal point as '.', so the comma-separated fields stay
			// parseable. For example, ID 7, price 12.5 and quantity 2 as a return give
			// "7,12.500,-2.000,-2.000,-25.000".
			String str = String.format(Locale.CHINA, "%d,%.3f,%.3f,%.3f,%.3f", 
					item.ID,
					item.getActualPrice(),
					item.getQuantity() * factor,
					item.getQuantity() * factor,
					money);
			
			mx.put(str);
		}
		if(mx.length()==0) {
			return null;
		}		
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("MX", mx);
			// The total is rounded to three decimals, which matches the precision of the row
			// strings.
			json.put("total", Math.round(total * 1000) / 1000.);
		} catch (JSONException e) {
			json = null;
		}
		return json;
	}
	
}
