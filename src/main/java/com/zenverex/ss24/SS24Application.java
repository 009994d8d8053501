/*
 * Configures the shared sell application with one ShopSS24, built from the debug flag and the
 * current user agent, plus the package name, before installing that config.
 */
package com.zenverex.ss24;

import com.galderia.sellbase.SellApplication;
import com.galderia.sellbase.SellConfig;
import com.galderia.sellbase.data.ShopMaster;
import com.galderia.sellbase.shops.ShopSS24;

public class SS24Application extends SellApplication {

	private final static String TAG = "GGWApplication";

	public SS24Application() {
		SellConfig config = new SellConfig();
		config.addShop(new ShopSS24(this.isDebug(),
				ShopMaster.getCurrentUserAgent()));
		config.setPackageName("com.zenverex.ss24");
		this.setConfig(config);
	}

}
