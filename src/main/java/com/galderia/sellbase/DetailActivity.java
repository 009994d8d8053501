/*
 * Shows the details of one item, chosen by the long "id" extra of the launching intent. It reuses
 * the NetworkService kept on the application, or creates one and stores it there. It then looks
 * the item up in that service's item store and hands it to the detail fragment declared in the
 * layout. A missing id or an unknown item finishes the activity. Analytics tracking starts and
 * stops with the activity's visible lifetime.
 */
package com.galderia.sellbase;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.galderia.sellbase.data.Item;

import java.util.ArrayList;

public class DetailActivity extends FragmentActivity {
    private static final String TAG = "DetailActivity";
    /**
     * Evaluated once when the class loads. It guards the action bar call, which exists only from
     * Honeycomb on; SuppressLint silences the lint check for that call.
     */
    private static boolean mHoney = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    private NetworkService mService;
    private SellApplication mApplication;
    private boolean mBound;
    private long mItemId;
    private DetailFragment mFragment;
    
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
        
        setContentView(R.layout.activity_details);
        
        FragmentManager fm = getSupportFragmentManager();
        mFragment = (DetailFragment) fm.findFragmentById(R.id.detailfragment);
        
        Intent which = getIntent();
        if (which.hasExtra("id")) {
            mItemId = which.getLongExtra("id", 0);
        } else {
            Log.e(TAG, "No item id passed");
            // finish only schedules closing; the rest of onCreate still runs with mItemId left at
            // 0.
            finish();
        }
        
        mApplication = (SellApplication) getApplication();
        if (mApplication.hasService()) {
            Log.d(TAG, "I already have the service");
            mService = mApplication.getService();           
        } else {            
            Log.d(TAG, "Now binding service");            
            // Storing the new service on the application lets later activities take the first
            // branch and share its database and item list.
            mService = new NetworkService(getApplicationContext(), mApplication);
            mApplication.setService(mService);
        }

        
        if (mHoney)
            getActionBar().setTitle(R.string.item_details);
        
        initializeFromService();
    }

    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }
    
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Scans the whole store without stopping at a match, so if several items share the id, the
     * last one is the one shown.
     */
    public void initializeFromService() {
        ArrayList<Item> items = mService.getItemStore();
        boolean found = false;
        for (Item item : items) {
            if (item.getId() == mItemId) {
                mFragment.setItem(item);
                found = true;
            }
        }
        if (!found) {
            Log.e(TAG, "Item " + mItemId + " is not in item list of length " + items.size());
            finish();
        }
        
    }
}
