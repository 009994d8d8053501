/*
 * Configures the parent shop class with this shop's fixed addresses and names.
 */
package com.galderia.sellbase.shops;

public class ShopGeldGegenWare extends ShopAnkaufSoftware {
	/**
	 * Constructor
	 */
	public ShopGeldGegenWare(boolean debug, String userAgent) {
		// The first address uses https, while the later home address uses http.
		super(debug,
				"https://www.geldgegenware.com/",
				"Geld gegen Ware",
				"http://www.geldgegenware.com/",
				"ShopGeldGegenWare",
				userAgent);
	}

}
