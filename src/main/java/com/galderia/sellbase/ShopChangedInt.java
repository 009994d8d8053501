/*
 * Callback for switching the shop at a given index on or off.
 */
package com.galderia.sellbase;

public interface ShopChangedInt {
	public void setShopEnabled(int index, boolean value);
}
