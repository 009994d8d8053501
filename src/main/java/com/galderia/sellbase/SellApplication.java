/*
 * Process-wide holder for state that the activities share: the configuration, the item store, the
 * shop and offer masters, and the NetworkService. Activities set these once and later activities
 * read them back. It also starts crash reporting and records at startup whether the device has a
 * rear camera.
 */
package com.galderia.sellbase;

import android.app.Application;
import android.content.pm.PackageManager;

import com.galderia.sellbase.data.Item;
import com.galderia.sellbase.data.OfferMaster;
import com.galderia.sellbase.data.ShopMaster;
import com.galderia.sellbase.shops.ShopBase;

import java.util.ArrayList;

import org.acra.ACRA;

public class SellApplication extends Application {
	protected SellConfig mConfig;
	public static final boolean GA = true; // Google Analytics
	private static final boolean mGgwAd = true;
	private boolean mDebug = true;
	private boolean mHasRearCam;
	
	private ArrayList<Item> mItemStore;
	
	private ShopMaster mMaster;
	private OfferMaster mOfferMaster;
	
	private NetworkService mService;
	
	@Override
	public void onCreate() {
		// Crash reporting is initialised first, before the framework's own onCreate runs.
		ACRA.init(this);
		super.onCreate();
		// FEATURE_CAMERA reports a camera facing away from the screen, hence the rear-camera flag.
		mHasRearCam = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		
	}

	public SellConfig getConfig() { return mConfig; }
	
	public boolean hasRearCam() { return mHasRearCam; }
	/**
	 * Must be called before getShops, which reads the shop list from this config.
	 */
	protected void setConfig(SellConfig config) { mConfig = config;}
	
	public boolean isDebug() { return mDebug; }
	
	
	public ArrayList<Item> getItemStore() { return mItemStore; }
	public void setItemStore(ArrayList<Item> iS) { mItemStore = iS; }
	
	/**
	 * @return the shops in use
	 */
	public ArrayList<ShopBase> getShops() { return mConfig.getShops(); }
	
	public void setShopMaster(ShopMaster shopMaster) { mMaster = shopMaster; }
	public ShopMaster getShopMaster() { return mMaster; }
	
	public void setOfferMaster(OfferMaster offerMaster) { mOfferMaster = offerMaster; }
	public OfferMaster getOfferMaster() { return mOfferMaster; }
	
	
	/**
	 * True once setService has stored a non-null service.
	 */
	public boolean hasService() {
		if (mService != null) { return true; }
		return false;
	}
	public NetworkService getService() { return mService; }
	public void setService(NetworkService s) {
		mService = s;
	}
	
	public boolean doGgwAd() { return mGgwAd; }
	
}
