/*
 * Passes fixed URLs, a name and a tag, plus the given user agent, to ShopAnkaufSoftware.
 */
package com.galderia.sellbase.shops;

public class ShopSS24 extends ShopAnkaufSoftware{

	public ShopSS24(boolean debug, String userAgent) {
			super(true, "http://www.salesalon24.de/", "Sales Salon 24", "http://www.salesalon24.de/", "ShopSS24", userAgent);
	}
}
