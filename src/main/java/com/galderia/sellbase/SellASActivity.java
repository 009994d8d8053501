/*
 * Checkout screen that sells the collected items through the first configured shop. On creation it
 * reuses or creates the shared NetworkService and pulls the offer master, shop master and item
 * store from it. It then shows how many items are being sold and for what total. Pressing sell
 * passes the entered email to the shop and starts the sale with a DataHandler. Results come back
 * as messages: success shows the thank-you state and deletes the sold items from memory, images
 * and the database; failure shows the error and lets the user retry.
 */
package com.galderia.sellbase;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.galderia.sellbase.data.Item;
import com.galderia.sellbase.data.ItemOpenHelper;
import com.galderia.sellbase.data.OfferMaster;
import com.galderia.sellbase.data.ShopMaster;
import com.galderia.sellbase.shops.ShopAnkaufSoftware;
import com.galderia.sellbase.shops.ShopBase;

import java.util.ArrayList;

// Checkout
@SuppressLint("NewApi")
public class SellASActivity extends FragmentActivity {
	private SellApplication mApplication;
	/**
	 * Shared through the application object, so every activity works on the same service and its
	 * stores.
	 */
	private NetworkService mService;
	private boolean mBound;
	private static final String TAG = "SellASActivity";

	private ShopMaster mMaster;
	private DataHandler mHandler;
	private ArrayList<Item> mItemStore;
	private ArrayList<ShopBase> mShops;
	private OfferMaster mOfferMaster;
	private float mTotalValue;
	/**
	 * Count shown in the summary: the selected items, or the whole store when none are selected.
	 */
	private int mNumSelected;
	/**
	 * Set to true when initializeFromService finds at least one selected item; showSuccess uses it
	 * to choose between removing only the selected items and clearing the whole store.
	 */
	private boolean mItemsAreSelected;
	
	/**
	 * True on API 11 and up, where getActionBar exists; computed once per process.
	 */
	private static boolean mHoney = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	
	@Override
	public void onCreate(Bundle b) {
        super.onCreate(b);
        
        mApplication = (SellApplication) getApplication();
        // The service lives in the application, so it outlives this activity; only the first
        // caller constructs it and stores it for reuse.
        if (mApplication.hasService()) {
        	Log.d(TAG, "I already have the service");
            // We are all set up already
        	mService = mApplication.getService();
        } else {
            Log.d(TAG, "Now binding service");
            mService = new NetworkService(getApplicationContext(), mApplication);
            mApplication.setService(mService);
        }
        
        // Created on the main thread during onCreate, so its messages are handled on the UI
        // thread, where views may be changed.
        mHandler = new DataHandler();
        
        setContentView(R.layout.activity_sell_as);
        if (mHoney) {
	        getActionBar().setTitle(R.string.sell_cart);
        }
        // Get account info
    	Account[] myAcc = AccountManager.get(this).getAccountsByType("com.google");
        // Prefills the email field with the first Google account name; with no such account the
        // field keeps its layout default.
        if (myAcc.length != 0)
        {
            Account acc = myAcc[0];
            Log.d(TAG, "Name "+acc.name);
            EditText ed = (EditText)findViewById(R.id.edit_email);
            ed.setText(acc.name);
        }
        
        // Must come after setContentView, because it writes the summary into text_sell.
        initializeFromService();
    }
	
    @Override
    public void onStart() {
        super.onStart();
		EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
    
    /**
     * setContentView re-inflates the layout with its default states, so each view's visibility,
     * enabled state and text are read before it and put back after.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	int vProgress = findViewById(R.id.progress_sell).getVisibility();
    	int vError = findViewById(R.id.text_error).getVisibility();
    	int vThank = findViewById(R.id.text_thank_you).getVisibility();
    	int vOk = findViewById(R.id.button_ok).getVisibility();
    	boolean vButtonEnabled = findViewById(R.id.button_sell).isEnabled();
    	boolean vEmailEnabled = findViewById(R.id.edit_email).isEnabled();
    	// All five views extend TextView (EditText and Button included), so a single cast reads
    	// and restores their text.
    	int[] textIds = {R.id.text_sell, R.id.edit_email, R.id.button_sell, R.id.text_error, R.id.text_thank_you};
    	String[] texts = new String[textIds.length];
    	for (int i = 0; i < textIds.length; i++) {
    		texts[i] = ((TextView) findViewById(textIds[i])).getText().toString();
    	}
    	
    	Log.d(TAG, "Config changed, setting up views again");
    	setContentView(R.layout.activity_sell_as);
    	findViewById(R.id.progress_sell).setVisibility(vProgress);
    	findViewById(R.id.text_error).setVisibility(vError);
    	findViewById(R.id.text_thank_you).setVisibility(vThank);
    	findViewById(R.id.button_sell).setEnabled(vButtonEnabled);
    	findViewById(R.id.button_ok).setVisibility(vOk);
    	findViewById(R.id.edit_email).setEnabled(vEmailEnabled);
    	for (int i = 0; i < textIds.length; i++) {
    		((TextView) findViewById(textIds[i])).setText(texts[i]);
    	}
    }
    
    public void sellClicked(View v) {
    	findViewById(R.id.progress_sell).setVisibility(View.VISIBLE);
    	// Stays disabled until showFail enables it again, so a pending sale cannot be started
    	// twice.
    	findViewById(R.id.button_sell).setEnabled(false);
    	
    	EditText e = (EditText)findViewById(R.id.edit_email);
    	// hide the keyboard
    	InputMethodManager imm = (InputMethodManager)getSystemService(
    		      Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(e.getWindowToken(), 0);


    	// Requires the first shop in the list to be a ShopAnkaufSoftware; an empty list or a shop
    	// of another type throws here.
    	ShopAnkaufSoftware s = (ShopAnkaufSoftware) mMaster.getShops().get(0);
    	s.setEmail(e.getText().toString());
    	mMaster.sellSA(mHandler);
    }
    
    public void okClicked(View v) {
    	this.finish();
    }
    
    /**
     * Runs on message 0; the string placed in text_thank_you comes from msg.obj.
     */
    public void showSuccess(String email) {
    	findViewById(R.id.progress_sell).setVisibility(View.GONE);
    	findViewById(R.id.text_error).setVisibility(View.GONE);
    	TextView tv = (TextView)findViewById(R.id.text_thank_you);
    	tv.setText(email);
    	tv.setVisibility(View.VISIBLE);
    	findViewById(R.id.edit_email).setEnabled(false);
    	findViewById(R.id.button_ok).setVisibility(View.VISIBLE);
    	
    	// Remove selected items from our data store
    	ItemOpenHelper database = new ItemOpenHelper(this);
    	SQLiteDatabase db = database.getWritableDatabase();
    	if (mItemsAreSelected) { 		
	    	synchronized(mItemStore) {
	    		int n = mItemStore.size();
	    		// Removing an item shifts later ones down, so both i and n are stepped back.
	    		// Example: for [A selected, B selected, C], i=0 removes A, then i=0 again removes
	    		// B, then i=0 checks C, which is kept.
	    		for (int i=0; i < n; i++) {
	    			Item item = mItemStore.get(i);
	    			
		    		if (item.isSelected()) {
		    			db.delete("items", "ean=?", new String[] {item.getEan()});
		    			item.deleteImage();
		    			mItemStore.remove(i);
		    			n--;
		    			i--;
		    		}	
		    	}
	    	}
    	} else {
    		// With nothing selected the whole store was sold, so the list, the images held by the
    		// service and every row in items are cleared.
    		mItemStore.clear();
    		mService.purgeImages();
    		db.execSQL("DELETE FROM items");
    	}
    	// The helper is created on each call, so both it and the database are closed once the
    	// deletes are done.
    	db.close();
    	database.close();
    }
    
    public void showFail(Object ms) {
    	findViewById(R.id.progress_sell).setVisibility(View.GONE);
    	Button b = (Button)findViewById(R.id.button_sell);
    	b.setEnabled(true);
    	b.setText(getResources().getString(R.string.try_again));
    	TextView tv = (TextView)findViewById(R.id.text_error);
    	// Only a String payload is shown; anything else, null included, falls back to the generic
    	// error text.
    	if (ms instanceof String) {
        	tv.setText((String) ms);
    	} else {
    		tv.setText(R.string.error);
    	}
    	
    	tv.setVisibility(View.VISIBLE);
    }
    
    /**
     * The offer master's total is the default, replaced by the sum of best values of the selected
     * items when any are selected. Example: two of three items selected, with best values 4.5 and
     * 2.0, give 2 items and 6.5. With none selected in a five-item store, the count is 5 and the
     * offer master's total stays.
     */
    public void initializeFromService() {
    	// Check how many items are selected
    	mOfferMaster = mService.getOfferMaster();
    	mOfferMaster.calculateValue();
    	mTotalValue = mOfferMaster.getTotalValue();
    	
    	mMaster = mService.getShopMaster();
    	mItemStore = mService.getItemStore();
    	mShops = mMaster.getShops();
    	
    	
    	// Count selected items and total their value
    	float selectedVal = 0;
    	mNumSelected = 0;
    	// Synchronize over the store because you could be loading data while this is called
    	synchronized(mItemStore) {
    		int n = mItemStore.size();
	    
	    	for (int i = 0; i < n; i++) {
	    		if (mItemStore.get(i).isSelected()) { 
	    			mNumSelected++;
	    			selectedVal += mItemStore.get(i).getBestValue();
	    		}
	    	}
    	}
    	if (mNumSelected > 0) {
    		mTotalValue = selectedVal;
    		mItemsAreSelected = true;
    	} else {
    		// No selection means the whole store is being sold, so its size becomes the count.
    		mNumSelected = mItemStore.size();
    	}
    	TextView tv = (TextView)findViewById(R.id.text_sell);
    	tv.setText(getResources().getString(R.string.selling, mNumSelected, mTotalValue));
    	
    	
   }
    
    public class DataHandler extends Handler {
    	private static final String TAG = "SellSAHandler";
    	
        @Override
        public void handleMessage(Message msg) {
        	// Message 0 carries a success string and message 1 a failure payload; other codes are
        	// ignored.
        	switch (msg.what) {
        	case 0: 
        		showSuccess((String)msg.obj);
        		break;
        		
        	case 1:
        		showFail(msg.obj);
        		break;
        	}
        }
    }
    
    
}
