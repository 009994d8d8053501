/*
 * Opens the SQLite database of items and offers, reading both CREATE statements from string
 * resources when constructed; onCreate runs them for a new database and onUpgrade rebuilds only
 * the offers table.
 */
package com.galderia.sellbase.data;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galderia.sellbase.R;

public class ItemOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "items";
    private static final int DATABASE_VERSION = 6;
    private static final String ITEM_TABLE_NAME = "items";

    private String mItemsCreate;
    
    private String mOffersCreate;

    public ItemOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // The statements are read here because onCreate and onUpgrade receive only the database,
        // not a context.
        Resources res = context.getResources();
        mItemsCreate = res.getString(R.string.create_item_table);
        mOffersCreate = res.getString(R.string.create_offers_table);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(mItemsCreate);
        sqLiteDatabase.execSQL(mOffersCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Every version below 100, which includes all versions up to the current 6, gets the same
        // treatment: all item types are reset to 0 (TYPE_EMPTY), and the offers table is dropped
        // and recreated empty, so stored offers are lost.
        if(oldVersion < 100){
            sqLiteDatabase.execSQL("UPDATE items set type=0");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS offers");
            sqLiteDatabase.execSQL(mOffersCreate);
        }
    }
}
