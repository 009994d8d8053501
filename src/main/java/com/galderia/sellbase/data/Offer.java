/*
 * Represents one shop's quote for an item: its value, message, whether the shop will buy, when the
 * quote was made and how long it stays fresh. Offers built from parameters start unsaved, while
 * offers read from a database row start saved. updateIfNewer marks an offer dirty when a newer
 * quote for the same shop replaces its fields. updateDb uses the two flags to choose between
 * updating the existing row, matched by item and shop id, and writing a new row through saveToDb.
 */
package com.galderia.sellbase.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galderia.sellbase.shops.ShopBase;

/**
 * Stores the offer of one shop.
 *
 */
public class Offer {

    private static final String TAG = "Offer";

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day; the product fits in int before it is widened to
     * long.
     */
    private static final long TIMEOUT_FRESH_OFFER = 24 * 3600 * 1000;
    private long mTimeout;

    private String mMessage;
    private float mValue;
    private String mServerId;
    private String mLocalId;
    private int mShopId;
    private boolean mWillBuy;
    private long mTimeStamp;

    /**
     * mDirty means fields changed since the row was written, and mUnsaved means no row has been
     * written yet; offers built from parameters start with only mUnsaved set.
     */
    private boolean mDirty = false;
    private boolean mUnsaved = false;

    private ShopBase mShop;

    /**
     * Without a local id or timeout argument, the offer stays fresh for the default day.
     */
    public Offer(int shopId, float value, String message, long timeStamp, boolean willBuy,
            ShopBase shop) {
        mShopId = shopId;
        mValue = value;
        mMessage = message;
        mTimeStamp = timeStamp;
        mWillBuy = willBuy;
        mTimeout = TIMEOUT_FRESH_OFFER;
        mUnsaved = true;
        mShop = shop;
    }

    public Offer(int shopId, float value, String message, long timeStamp, boolean willBuy,
            ShopBase shop, String localId) {
        mShopId = shopId;
        mValue = value;
        mMessage = message;
        mTimeStamp = timeStamp;
        mWillBuy = willBuy;
        mTimeout = TIMEOUT_FRESH_OFFER;
        mUnsaved = true;
        mShop = shop;
        mLocalId = localId;
    }

    public Offer(int shopId, float value, String message, long timeStamp, boolean willBuy,
            ShopBase shop, String localId, long timeout) {
        mShopId = shopId;
        mValue = value;
        mMessage = message;
        mTimeStamp = timeStamp;
        mWillBuy = willBuy;
        mTimeout = timeout;
        mUnsaved = true;
        mShop = shop;
        mLocalId = localId;
    }

    /**
     * Reads columns by position in the order OfferLoader queries them; column 0 is the item id,
     * which the offer does not keep. willBuy is true only for a stored 1, and the shop is looked
     * up from the master by shop id.
     */
    public Offer(Cursor offCur, OfferMaster master) {
        mShopId = offCur.getInt(1);
        mValue = offCur.getFloat(2);
        mMessage = offCur.getString(3);
        mTimeStamp = offCur.getLong(4);
        mWillBuy = (offCur.getInt(5) == 1);
        mServerId = offCur.getString(6);
        mLocalId = offCur.getString(7);
        mTimeout = offCur.getLong(8);
        mUnsaved = false;
        mShop = master.getShopForId(mShopId);
    }

    // returns true, if it was an offer for the same shop id
    public boolean updateIfNewer(Offer o) {
        // Only the fields of a strictly newer quote are copied; the shop, the ids and the timeout
        // stay. With a stored stamp of 100, an incoming stamp of 200 copies value and message and
        // marks the offer dirty, while an incoming stamp of 100 changes nothing yet still returns
        // true.
        boolean retval = true;
        if (o.mShopId == mShopId) {
            if (mTimeStamp < o.mTimeStamp) {
                mWillBuy = o.mWillBuy;
                mValue = o.mValue;
                mTimeStamp = o.mTimeStamp;
                mMessage = o.mMessage;
                mDirty = true;
            }
        } else {
            retval = false;
        }
        return retval;
    }

    /**
     * Returns true if this offer was valid at the time given as a parameter
     * 
     * @param timeStamp The timestamp to check against
     * @return True if offer is not older than timeout
     */
    public boolean isFreshOffer(long timeStamp) {
        Log.d(TAG, "Our timestamp " + mTimeStamp + " + " + mTimeout + " = " + (mTimeStamp + mTimeout) + " < " + timeStamp + " = " + ((mTimeStamp + mTimeout) < timeStamp));
        // Fresh through the last millisecond of the window: an offer stamped at 1,000 with the
        // default timeout is fresh for times up to 86,401,000 and stale from 86,401,001.
        return ((mTimeStamp + mTimeout) >= timeStamp);
    }

    public int getShopId() {
        return mShopId;
    }

    public void setServerId(String serverId) {
        mServerId = serverId;
    }

    private ContentValues getDbValues(long itemId) {
        ContentValues val = new ContentValues();
        val.put("itemId", itemId);
        val.put("shopId", mShopId);
        // Stored as 1 or 0, which the cursor constructor reads back.
        val.put("willBuy", mWillBuy ? 1 : 0);
        val.put("value", mValue);
        val.put("message", mMessage);
        val.put("timestamp", System.currentTimeMillis());
        val.put("serverId", mServerId);
        val.put("localId", mLocalId);
        val.put("timeout", mTimeout);
        return val;
    }

    /**
     * Saves this offer to the database. Need the id of the Item to which this Offer belongs
     * 
     * @param dbHelper
     * @param itemId
     */
    public void saveToDb(ItemOpenHelper dbHelper, long itemId) {
        // Only unsaved offers are written; replace inserts the row or replaces one that clashes
        // with a unique constraint, and a constraint failure is only logged.
        if (mUnsaved) {
            try{
                synchronized (dbHelper) {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.replace("offers", "mValue", getDbValues(itemId));
                }
            }catch(SQLiteConstraintException ex){
                Log.e(TAG, "Cannot save offer", ex);
            }
            // Both flags are cleared because the written row holds all current fields.
            mUnsaved = mDirty = false;
        }
    }

    /**
     * Updates first and then saves, so a dirty saved offer is rewritten in place and an unsaved
     * one gets its row inserted; with neither flag set, nothing is written.
     */
    public void updateDb(ItemOpenHelper dbHelper, long itemId) {
        if (mDirty) {
            synchronized (dbHelper) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.update("offers", getDbValues(itemId),
                        "itemId=? AND shopId=?", new String[] {
                                String.valueOf(itemId),
                                String.valueOf(mShopId)
                        });
            }
            mDirty = false;
        }
        if (mUnsaved) {
            saveToDb(dbHelper, itemId);
        }
    }

    @Override
    public String toString() {
        StringBuilder retval = new StringBuilder("Offer for shopId ");
        retval.append(mShopId).append(": ");
        retval.append(mValue);
        retval.append(", which is ").append(mWillBuy ? "ok" : "not ok").append(".");
        return retval.toString();
    }

    public float getValue() {
        return mValue;
    }

    public ShopBase getShop() {
        return mShop;
    }

    public String getServerId() {
        return mServerId;
    }

    public String getLocalId() {
        return mLocalId;
    }

}
