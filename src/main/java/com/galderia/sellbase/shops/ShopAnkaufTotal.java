/*
 * Configures the parent shop class with this shop's fixed addresses and names.
 */
package com.galderia.sellbase.shops;

public class ShopAnkaufTotal extends ShopAnkaufSoftware {
	/**
	 * Constructor
	 */
	public ShopAnkaufTotal(boolean debug, String userAgent) {
		// The debug flag and user agent come from the caller.
		super(debug, 
				"http://www.ankauf-total.de/",
				"ankauf-total",
				"http://www.ankauf-total.de/",
				"ShopAnkaufTotal",
				userAgent);
	}

}
