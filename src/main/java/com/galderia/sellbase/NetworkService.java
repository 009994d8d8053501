/*
 * Owns the item database, the shop manager and the item list shared through SellApplication.
 * Construction opens a writable database, starts the storage watcher and registers the configured
 * shops. It then reuses the item store and offer master kept on the application, or creates them
 * and loads items and offers from the database. Other classes reach the store, offers, shop ids
 * and format through getters. onDestroy shuts down the shop manager, closes the database and
 * unregisters the storage receiver.
 */
package com.galderia.sellbase;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.galderia.sellbase.data.Item;
import com.galderia.sellbase.data.ItemOpenHelper;
import com.galderia.sellbase.data.OfferMaster;
import com.galderia.sellbase.data.ShopMaster;
import com.galderia.sellbase.shops.ShopBase;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.acra.ErrorReporter;

public class NetworkService {

    private static final String TAG = "NetworkService";
    private ShopMaster mMaster;
    private ArrayList<Item> mItemStore;
    private ItemOpenHelper mDbHelper;
    private SQLiteDatabase mDb;
    private OfferMaster mOfferMaster;
    private Handler mHandler;
    private DecimalFormat mFormat;
    private int[] mShopIds;
    private SellConfig mConfig;
    private ExternalStorageWatcher mWatcher;
    private Context mContext;
    private SellApplication mApplication;

    public NetworkService(Context context, SellApplication app) {
        
        mContext = context;
        mApplication = app;
        
        // Calling onCreate again would open the database again and register a second storage
        // receiver.
        onCreate();
        
    }
    
    public void onCreate() {

        mDbHelper = new ItemOpenHelper(mContext);
        mDb = mDbHelper.getWritableDatabase();
        mWatcher = new ExternalStorageWatcher();
        mWatcher.startWatchingExternalStorage(mContext);
        mMaster = new ShopMaster(mDbHelper, mHandler, mWatcher, mContext);
        
        mConfig = mApplication.getConfig();

        for (ShopBase shop : mConfig.getShops()) {
            shop.setAppId("1");
            mMaster.addShop(shop);
        }
        
        mShopIds = mMaster.getShopIds();

        // unthaw becomes true only when the application had no item store yet. Only then is the
        // database read into the new empty list; an existing store is reused without rereading.
        boolean unthaw = false;
        mItemStore = mApplication.getItemStore();
        if (mItemStore == null) {
            mItemStore = new ArrayList<Item>();
            mApplication.setItemStore(mItemStore);
            unthaw = true;
        }
        
        mOfferMaster = mApplication.getOfferMaster();
        if (mOfferMaster == null) {
            mOfferMaster = new OfferMaster(mMaster.getShops(), mItemStore);
            mApplication.setOfferMaster(mOfferMaster);
        }
            
        if (unthaw) {
            // Runs after mOfferMaster is set, because every Item built from a row receives it.
            checkDb(mDb);
        } 
        mMaster.setItemStore(mItemStore);
        mFormat = new DecimalFormat("###0.00€");

        mMaster.initialize(null);
    }
    

    public void onDestroy() {       

        mMaster.shutdown();
        
        mDb.close();
        
        Log.d(TAG, "Closed database");
        
        mWatcher.stopWatchingExternalStorage(mContext);
        
    }



    /**
     * Loads every items row into the store in query order. It then merges the offers, sorted by
     * itemId, against the item list, which must already be in ascending id order. Trace: items 1,
     * 3, 4 and offers 1, 1, 3, 5. Both offers for 1 go to item 1. Offer 3 advances the items to 3
     * and matches. Offer 5 advances to item 4, finds no further item and is logged as unmatched.
     */
    private void checkDb(SQLiteDatabase db) {
        Cursor cursor = db.query("items",
                new String[] {"_id", "ean", "state", "name", "type", "author"},
                null, null, null, null, null);

        // On an empty table isAfterLast is true, so no items are built.
        cursor.moveToFirst();
        int count = 0;
        
        while (!cursor.isAfterLast()) {
            Item newItem = new Item(cursor, mWatcher, mOfferMaster);
            mItemStore.add(newItem);
            cursor.moveToNext();
            count++;
        }
        
        Log.d(TAG, "Just read in " + count + " items");
        cursor.close();
        
        cursor = db.query("offers",
                new String[] {"itemId","shopId","value","message","timestamp","willBuy", "serverId", "localId", "timeout"},
                null, null, null, null, "itemId");
        
        Log.d(TAG, "Number of offers stored " + cursor.getCount());
        cursor.moveToFirst();
        Iterator<Item> items = mItemStore.iterator();
        if (items.hasNext()) {
            Item item = items.next();
            
            while (!cursor.isAfterLast()) {
                int cmp = cursor.getInt(0);
                Log.d(TAG, "Comparing " + cmp + " with " + item.getId());
            
                while (cmp > item.getId() && items.hasNext()) {
                    item = items.next();
                }
                
                // Skips offers whose itemId is below the current item, i.e. offers with no item in
                // the store. For example, offers 2 and 3 with current item 3 skip 2 and match 3.
                while (cmp < item.getId() && !cursor.isAfterLast()) {
                    if (cursor.moveToNext()) {
                        try { 
                            cmp = cursor.getInt(0);
                        } catch (CursorIndexOutOfBoundsException ex) {
                            ErrorReporter.getInstance().handleSilentException(ex);
                        }
                    }
                }
                
                if (cmp == item.getId()) {                
                    item.unthawOffer(cursor);
                } else {
                    Log.d(TAG, "Did not find item with id " + cmp + " while unthawing offers");
                }
                cursor.moveToNext();                
            }
        } else {
            Log.d(TAG, "no items?");
        }
        cursor.close();
    }

    public void deleteItem(String ean) {
        // Removes matching rows from the items table only; the in-memory store and the offers
        // table are left as they are.
        mDb.delete("items", "ean=?", new String[]{ean});
    }

    /**
     * On IllegalStateException, such as a closed database, it reopens through checkDatabase and
     * retries once. A second failure propagates to the caller.
     */
    public void addToDb(Item newItem) {
        try {            
            newItem.saveToDb(mDb);
        } catch (IllegalStateException ex) {
            checkDatabase();
            newItem.saveToDb(mDb);
        }       
    }


    public OfferMaster getOfferMaster() {
        return mOfferMaster;
    }

    public ArrayList<Item> getItemStore() {
        return mItemStore;
    }

    public int[] getShopIds() {
        return mShopIds;
    }

    public DecimalFormat getFormat() {
        return mFormat;
    }

    public ShopMaster getShopMaster() {
        return mMaster;
    }


    /**
     * Returns early only when a handle exists and is still open. Otherwise it asks the helper for
     * a writable database again.
     */
    public void checkDatabase() {
        if (mDb != null) {
            Log.d(TAG, "DB already known");
            if (mDb.isOpen()) {
                Log.d(TAG, "DB already open");
                return;
            }
        }
        
        mDb = mDbHelper.getWritableDatabase();
    }


    public void purgeImages() {
        mWatcher.purgeImages();
    }
    
}
