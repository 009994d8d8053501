/*
 * Holds the configured shops, in the order they were added, together with a package name.
 */
package com.galderia.sellbase;

import com.galderia.sellbase.shops.ShopBase;

import java.util.ArrayList;

public class SellConfig {
	private ArrayList<ShopBase> mShops;
	private String mPackageName;
	
	public SellConfig() {
		mShops = new ArrayList<ShopBase>();
	}
	
	public void addShop(ShopBase s) { mShops.add(s); }
	
	/**
	 * Returns the live list, so callers see and make changes in place.
	 */
	public ArrayList<ShopBase> getShops() { return mShops; }
	
	public String getPackage() { return mPackageName; }
	public void setPackageName(String s) { mPackageName = s; }
}
