/*
 * Loads the stored items and their offers into memory once, then hands the whole set to the
 * application's shop master for checking. On the first load, checkDb reads every item row into
 * mItemStore. It then walks the offer rows, ordered by item id, alongside the items to attach each
 * offer to its item. Later loads reuse the same list, and loadInBackground returns null, so the
 * loader itself delivers no list.
 */
package com.galderia.sellbase.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.galderia.sellbase.ExternalStorageWatcher;
import com.galderia.sellbase.SellApplication;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OfferLoader extends AsyncTaskLoader<List<Item>> {

    private ArrayList<Item> mItemStore = new ArrayList<Item>();
    private ItemOpenHelper mDbHelper;
    private SQLiteDatabase mDb;
    private ExternalStorageWatcher mWatcher;
    private DecimalFormat format;
    private ShopMaster mMaster;
    private SellApplication mApplication;
    private boolean mInitialized;

    private final static String TAG = "OfferLoader";

    /**
     * The database is opened on the thread that constructs the loader and closed when it is reset.
     * The items get the application's masters as they are when the loader loads.
     */
    public OfferLoader(Context context) {
        super(context);
        // Loader keeps the application context, so this cast requires the app's Application class
        // to be SellApplication.
        mApplication = (SellApplication) getContext();
        mDbHelper = new ItemOpenHelper(getContext());
        mDb = mDbHelper.getWritableDatabase();
        mWatcher = new ExternalStorageWatcher();
        format = new DecimalFormat("####.00\u20ac");
    }

    private void checkDb(SQLiteDatabase db) {
        // fetch items from DB
        Cursor cur = db.query("items", new String[] {
                "_id",
                "ean",
                "state",
                "name",
                "type",
                "author",
                }, null, null, null, null, null);
        Log.d(TAG, "Cursor has columns " + cur.getColumnCount() + ": " + cur.getColumnName(2));
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            mItemStore.add(new Item(cur, mWatcher, mApplication.getOfferMaster()));
            cur.moveToNext();
        }
        cur.close();

        // unthaw offers, sorted by item id
        cur = db.query("offers", new String[] {
                "itemId",
                "shopId",
                "value",
                "message",
                "timestamp",
                "willBuy",
                "serverId",
                "localId",
                "timeout"
        }, null, null, null, null, "itemId");
        Log.d(TAG, "Number of offers stored " + cur.getCount());
        cur.moveToFirst();
        // The merge walk relies on items arriving in ascending id order, matching the offers
        // sorted by itemId.
        Iterator<Item> itemIter = mItemStore.iterator();
        Item currEntry;
        // With no items, no offer can be attached, so the cursor is closed and loading stops.
        if(itemIter.hasNext()){
            currEntry = itemIter.next();
        }else{
            Log.d(TAG, "no items?");
            cur.close();
            return;
        }
        int currItemId;
        while (!cur.isAfterLast()) {
            currItemId = cur.getInt(0);
            Log.d(TAG, "Comparing " + currItemId + " with " + currEntry.getId());
            // Advances to the first item whose id is at least the offer's item id, or stays on the
            // last item.
            while(currItemId > currEntry.getId() && itemIter.hasNext()){
                currEntry = itemIter.next();
            }
            // Skips offers whose item id is lower than the current item's, since no item matches
            // them, and stops after the last offer.
            while(currItemId < currEntry.getId() && (!cur.isAfterLast())){
                if (cur.moveToNext()) {
                    currItemId = cur.getInt(0);
                }
            }
            // With items 1 and 3 and offers for 1, 2 and 3, offer 1 attaches to item 1. Offer 2
            // moves the walk to item 3, the inner loop steps past offer 2 to offer 3, and offer 3
            // attaches to item 3.
            if(currItemId == currEntry.getId()){
                currEntry.unthawOffer(cur);
            }else{
                Log.d(TAG, "Did not find item with id " + currItemId + " while unthawing offers");
            }
            cur.moveToNext();
        }
        cur.close();
    }

    @Override
    public List<Item> loadInBackground() {
        // The database is read only on the first load; later loads check the items already in
        // memory.
        if(!mInitialized){
            checkDb(mDb);
            mInitialized = true;
        }
        
        mMaster = mApplication.getShopMaster();
        // Checks every item with the shop master current at load time on each load; the second
        // argument is passed as null.
        mMaster.checkItems(mItemStore, null);

        return null;
    }

    @Override
    protected void onReset() {
        super.onReset();
        mDb.close();
    }

}
