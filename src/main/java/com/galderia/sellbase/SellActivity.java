/*
 * Screen that runs a sale across the shops held by the application's shop master. It starts the
 * sale with a DataHandler, and the master reports back by message. Message 0 sets the shop being
 * sold to and a progress value; message 1 asks the JavaScript-enabled web view to load a URL.
 */
package com.galderia.sellbase;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galderia.sellbase.data.Item;
import com.galderia.sellbase.data.ShopMaster;
import com.galderia.sellbase.shops.ShopBase;

import java.util.ArrayList;

public class SellActivity extends Activity {
	private static final String TAG = "SellActivity";

	private SellApplication mApplication;
	private ArrayList<Item> mItemStore;
	private ArrayList<ShopBase> mShops;
	private WebView mWeb;
	private ProgressBar mProgress;
	private TextView mDescription;
	private ShopMaster mMaster;
	private DataHandler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApplication = (SellApplication) getApplication();
		mItemStore = mApplication.getItemStore();
		mShops = mApplication.getShops();

		
		setContentView(R.layout.sell_activity);
		mProgress = (ProgressBar) findViewById(R.id.SaleProgress);
		// Progress values arrive in msg.arg1 and are read against this maximum of 100.
		mProgress.setMax(100);

		mWeb = (WebView) findViewById(R.id.SaleWeb);
		mDescription = (TextView) findViewById(R.id.SaleDescription);
		mMaster = mApplication.getShopMaster();
		mHandler = new DataHandler();
		mWeb.getSettings().setJavaScriptEnabled(true);
		
		startSale();
	}
	
	protected void startSale() {
		// The cookie sync manager must exist before it can be used for the web view's cookies, so
		// it is created before the sale starts.
		CookieSyncManager.createInstance(this);
		mProgress.setProgress(0);
		mMaster.startSale(mHandler, 2);
	}
	
	public class DataHandler extends Handler {
	    private static final String TAG = "DataHandler";
	    
	    @Override
	    public void handleMessage(Message msg) {
	    	switch (msg.what) {
	    	case 0: // Sale progress
	    		String sh = (String) msg.obj; // Shop name
	    		// arg1 is taken as the overall progress, 0 to 100.
	    		int progress = msg.arg1;
	    		mDescription.setText("Selling " + sh);
	    		mProgress.setProgress(progress);
	    		break;
	    		
	    	case 1: // Request to load URL in web view
	    		String url = (String) msg.obj;
	    		mWeb.loadUrl(url);
	    		break;
	    	}
	    }
	}
}
