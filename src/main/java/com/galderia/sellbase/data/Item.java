/*
 * Holds one scanned article, identified by its EAN, together with its descriptive fields, an
 * optional cover image on external storage and the offers shops made for it. An item is built
 * either from a code alone or from a database row. Stored offers are attached through unthawOffer,
 * and new ones arrive through addOffer, which merges them by shop id and tracks the highest value
 * seen. Setters mark the item dirty and any addOffer call marks the offer list maybe-dirty;
 * updateDb writes only what those flags name and then clears them, while saveToDb inserts the row
 * and takes its new id. Selection state follows a checkbox through the listener interface.
 */
package com.galderia.sellbase.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.CompoundButton;

import com.galderia.sellbase.ExternalStorageWatcher;

import java.io.File;
import java.util.ArrayList;

public class Item implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "Item";
    public static final int NEW = 0;
    public static final int TYPED = 1;

    /**
     * Type codes stored in the type column; hasType treats only values above zero as set, so
     * TYPE_EMPTY reads as no type while TYPE_UNKNOWN counts as a type.
     */
    public static final int TYPE_EMPTY = 0;
    public static final int TYPE_BOOK = 1; // 1 == book
    public static final int TYPE_GAME = 2; // 2 is game
    public static final int TYPE_CD = 3; // 3 is CD
    public static final int TYPE_DVD = 4; // 4 is DVD
    public static final int TYPE_BD = 5; // 5 is BD
    public static final int TYPE_SOFTWARE = 6; // 6 is Software
    public static final int TYPE_UNKNOWN = 255; // unknown

    private long mId;
    private String mEan;
    
    private int mState;

    private OfferMaster mOfferMaster;

    private boolean mIsSelected;

    private String mName = null;
    private int mType = TYPE_EMPTY;
    private File mImagePath;

    private String mImageUrl = null;
    private String mAuthor;

    /**
     * Highest offer value seen so far; because it starts at zero, an offer worth zero or less
     * never becomes the best through addOffer or unthawOffer.
     */
    private float mBestValue = 0.0f;
    private int mBestShopId;
    private Offer mBestOffer;

    private ArrayList<Offer> mOffers;
    
    /**
     * Set on every addOffer call, merged or not; updateDb then asks each offer to write itself,
     * and each offer decides by its own flags whether anything reaches the database.
     */
    private boolean mOffersMaybeDirty = false;
    /**
     * True while the item row may differ from the database; items built from parameters start
     * dirty, rows read by the cursor constructor start clean.
     */
    private boolean mIsDirty = false;


    public Item(long id, String ean, int state, OfferMaster offerMaster) {
        mId = id;
        mEan = ean;
        mState = state;
        mOffers = new ArrayList<Offer>();
        mOfferMaster = offerMaster;
        mIsDirty = true;
    }

    public Item(long id, String ean, OfferMaster offerMaster) {
        mId = id;
        mEan = ean;
        mOffers = new ArrayList<Offer>();
        mOfferMaster = offerMaster;
        mIsDirty = true;
    }

    /**
     * Reads columns by position, so the query must list _id, ean, state, name, type and author in
     * that order, as OfferLoader does. The image is looked up as the id followed by ".png" under
     * the external storage path and kept only when storage is readable and the file exists.
     */
    public Item(Cursor cur, ExternalStorageWatcher externalStorageWatcher, OfferMaster offerMaster) {
        mId = cur.getInt(0);
        mEan = cur.getString(1);
        mState = cur.getInt(2);
        mName = cur.getString(3);
        mType = cur.getInt(4);
        mAuthor = cur.getString(5);
        mOffers = new ArrayList<Offer>();
        mOfferMaster = offerMaster;

        if (externalStorageWatcher.isExternalStorageReadable()) {
            File f = new File(externalStorageWatcher.getExternalStoragePath(),
                    String.valueOf(mId) + ".png");
            if (f.exists()) {
                mImagePath = f;
            }
        }
    }

    // create item only from ean
    public Item(String ean, OfferMaster offerMaster) {
        // -1 marks an item not yet stored; saveToDb replaces it with the row id from the insert.
        mId = -1;
        mEan = ean;
        mOffers = new ArrayList<Offer>();
        mOfferMaster = offerMaster;
        mIsDirty = true;
    }
    
    public String getEan() {
        return mEan;
    }
    public int getState() {
        return mState;
    }
    public long getId() {
        return mId;
    }

    public boolean hasName() {
        return (mName != null);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
        mIsDirty = true;
    }

    /**
     * Checks the file on every call, so an image removed from storage after loading reads as
     * absent.
     */
    public boolean hasImage() {
        return ((mImagePath != null) && mImagePath.exists());
      }

      public File getImage() {
        return mImagePath;
      }

      public void setImage(File file) {
        mImagePath = file;
      }

      /**
       * Returns false without touching storage when there is no existing image; mImagePath stays
       * set after a delete, and hasImage then reports false because the file is gone.
       */
      public boolean deleteImage() {
        if (hasImage()) {
          return mImagePath.delete();
        } else {
          return false;
        }
      }

    public boolean hasType() {
        return (mType > 0);
    }

    public boolean hasAuthor() {
        return (mAuthor != null);
    }

    public void setAuthor(String author) {
        mAuthor = author;
        mIsDirty = true;
    }

    /**
     * Lower-cases and trims the label, then maps a fixed set of German and English labels to a
     * type; unmatched labels leave the type unchanged. Returns true and marks the item dirty only
     * when the type changes: "  DVD " becomes "dvd", sets TYPE_DVD and returns true unless the
     * item already had TYPE_DVD. A null label throws NullPointerException.
     */
    public boolean parseType(String s) {
        s = s.toLowerCase().trim();
        boolean retval = false;
        int oldType = mType;
        if (s.equals("buch") || s.equals("book") || s.equals("bücher") || s.equals("buch / hörbuch")) {
            mType = TYPE_BOOK;
        } else if (s.equals("spiel") || s.equals("game") || s.equals("pc spiele")) {
            mType = TYPE_GAME;
        } else if (s.equals("musik-cd") || s.equals("cd")) {
            mType = TYPE_CD;
        } else if (s.equals("software")) {
            mType = TYPE_SOFTWARE;
        } else if (s.equals("film/dvd") || s.equals("dvd")) {
            mType = TYPE_DVD;
        }
        // ignore TYPE_BD any time here
        if (mType != oldType) {
            retval = true;
            mIsDirty = true;
        }

        return retval;
    }

    public int getType() {
        return mType;
    }

    /**
     * Under the list's lock, first raises the best value if the incoming offer is strictly higher,
     * then lets the first stored offer with the same shop id absorb it; only when no offer for
     * that shop exists is the new object appended. Offers of 3.5 and then 2.0 from two shops leave
     * the best at 3.5 with both stored.
     */
    public void addOffer(Offer o) {
        boolean merged = false;
        Log.d(TAG, "Adding offer of shop " + o.getShopId() + " with value " + o.getValue()
                + " to item " + mId);
        
        // hasFreshOffer locks the same list, so the two never walk it at once.
        synchronized(mOffers){
            if (mBestValue < o.getValue()) {
                mBestValue = o.getValue();
                mBestShopId = o.getShopId();
                mBestOffer = o;
            }

            for (Offer offer : mOffers) {
                if (offer.updateIfNewer(o)) {
                    merged = true;
                    Log.d(TAG, "Offer for shop " + offer.getShopId() + " is already there");
                    break;
                }
            }

            // only add if it is a new offer
            if (merged) {
                mOffersMaybeDirty = true;
            } else {
                mOffersMaybeDirty = true;
                mOffers.add(o);
                Log.d(TAG, "Added offer for shop " + o.getShopId() + " to item " + mId
                        + ", now has " + mOffers.size() + " offers");
            }
            
        }
        
    }

    /**
     * Looks only at the first offer for the shop; a shop with no offer counts as not fresh.
     */
    public boolean hasFreshOffer(int shopId) {
      boolean isFresh = false;
      long currTime = System.currentTimeMillis();
      synchronized (mOffers) {
        for (Offer offer : mOffers) {
          if (offer.getShopId() == shopId) {
            if (offer.isFreshOffer(currTime)) {
              isFresh = true;
            }
            break;
          }
        }
      }
      return isFresh;
    }

    /**
     * Reads an offer from a database fetch and unthaws it into memory. Hands the offer to the
     * OfferMaster to be connected with a active shop
     * 
     * @param cur
     */
    public void unthawOffer(Cursor cur) {
        // Offers read from rows start saved; the best offer is chosen by the same strictly-greater
        // rule as in addOffer.
        Offer offer = new Offer(cur, mOfferMaster);
        mOffers.add(offer);
        if (mBestValue < offer.getValue()) {
            mBestValue = offer.getValue();
            mBestShopId = offer.getShopId();
            mBestOffer = offer;
        }
    }
    
    private ContentValues getDbValues(){
        ContentValues retval = new ContentValues();
        retval.put("ean", mEan);
        retval.put("name", mName);
        retval.put("state", mState);
        retval.put("type", mType);
        retval.put("author", mAuthor);
        return retval;
    }
    
    /**
     * Saves this item to the database.
     * @param db
     */
    public void saveToDb(SQLiteDatabase db){
        synchronized (db) {
            // The row id returned by insert becomes the item id that updateDb and the offer rows
            // use; Android's insert returns -1 when the row cannot be added.
            mId = db.insert("items", "ean", getDbValues());
        }
        mIsDirty = false;
    }
    
    /**
     * Returns true when the item row, the offers or both were written; the row is matched by _id,
     * so the item must already carry its database id.
     */
    public boolean updateDb(ItemOpenHelper dbHelper){
        boolean retval = false;
        if(mIsDirty){
            synchronized (dbHelper) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.update("items", getDbValues(), "_id=?", new String[]{String.valueOf(mId)});
            }
            retval = true;
            mIsDirty = false;
        }
        if(mOffersMaybeDirty){
            for(Offer o : mOffers){
                o.updateDb(dbHelper, mId);
            }
            retval = true;
            mOffersMaybeDirty = false;
        }
        return retval;
    }

    public float getBestValue() {
        return mBestValue;
    }

    public int getBestShopId() {
        return mBestShopId;
    }

    public Offer getBestOffer() {
        if (hasOffers()) {
            if (mBestOffer != null) {
                return mBestOffer;
            } else {
                return mOffers.get(0);
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the live list that addOffer and hasFreshOffer lock on.
     */
    public ArrayList<Offer> getOffers() {
        return mOffers;
    }

    public Offer getOfferForShopId(int shopId) {
        for (Offer offer : mOffers) {
            if (offer.getShopId() == shopId) {
                return offer;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "Item " + mId + " with EAN " + mEan + " has type " + mType + " and name " + mName
                + " is in state " + mState;
    }

    public void setType(int type) {
        mType = type;
        mIsDirty = true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mIsSelected = isChecked;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setChecked(boolean checked) {
        mIsSelected = checked;
    }

    /**
     * The shop id comes from the parameter, not from the offer, so the two can differ. A null
     * offer leaves the item without a best offer.
     */
    public void setBestOffer(Offer offer, int shopId) {
        mBestValue = offer != null ? offer.getValue() : 0.0f;
        mBestShopId = shopId;
        mBestOffer = offer;
    }

    public boolean hasOffers() {
        // Needs both a stored offer and a recorded best offer; an item whose offers are all worth
        // zero or less therefore reports no offers.
        return ((mOffers.size() > 0) && (mBestOffer != null));
    }

    public String getAuthor() {
        return mAuthor;
    }

}
