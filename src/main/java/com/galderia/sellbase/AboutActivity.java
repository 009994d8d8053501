/*
 * Shows an about page in a web view, reusing the application's shared NetworkService or creating
 * and registering one if none exists yet. After setting the layout and title, it scans the
 * service's shop list for a ShopAnkaufSoftware with a non-null about URL and loads that page. If
 * no shop qualifies, the view stays empty and only a log line records it.
 */
package com.galderia.sellbase;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.galderia.sellbase.shops.ShopAnkaufSoftware;
import com.galderia.sellbase.shops.ShopBase;

import java.util.ArrayList;

public class AboutActivity extends Activity {

	private static final String TAG = "AboutActivity";
	private NetworkService mService;
	private SellApplication mApplication;
	/**
	 * The action bar exists only from Honeycomb on, so the title call is guarded by this flag.
	 */
	private static boolean mHoney = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	private WebView mWeb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Now binding service");
		setContentView(R.layout.activity_about);
		mApplication = (SellApplication) getApplication();
		if (mApplication.hasService()) {
			Log.d(TAG, "I already have the service");
			mService = mApplication.getService();
		} else {
			Log.d(TAG, "Now binding service");
			mService = new NetworkService(getApplicationContext(), mApplication);
			mApplication.setService(mService);
		}

		mWeb = (WebView) findViewById(R.id.about_webview);
		if (mHoney) {
			getActionBar().setTitle(R.string.about);
		}

		initializeFromService();
	}

	public void initializeFromService() {
		ArrayList<ShopBase> shops = mService.getShopMaster().getShops();
		for (ShopBase shop : shops) {
			if (shop instanceof ShopAnkaufSoftware) {
				ShopAnkaufSoftware ggwShop = (ShopAnkaufSoftware) shop;
				String aboutUrl = ggwShop.getAboutUrl();
				if (aboutUrl != null) {
					mWeb.loadUrl(aboutUrl);
					Log.d(TAG, "Opening URL " + aboutUrl);
					// Stops at the first matching shop, so URLs of later shops are ignored.
					return;
				}
			}
		}
		Log.d(TAG, "Couldn't find shop with about url");
	}
}
