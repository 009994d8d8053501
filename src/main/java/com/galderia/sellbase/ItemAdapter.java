/*
 * Turns the shared list of Items into ItemRow views, alternating two background colors by position
 * and passing the active shop ids to every row. Each row reports checkbox changes to this adapter,
 * which forwards them to one replaceable listener. Observer registration is overridden to keep a
 * single observer, and notifyChanged is what reaches it.
 */
package com.galderia.sellbase;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.galderia.sellbase.data.Item;
import com.galderia.sellbase.views.ItemRow;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ItemAdapter extends BaseAdapter implements OnCheckedChangeListener {

    private static final String TAG = "ItemAdapter";
    private ArrayList<Item> mItemStore;
    private DataSetObserver mObserver;
    private DecimalFormat mFormat;
    private Context mContext;
    private OnCheckedChangeListener mListener;
    private int [] mBgColors;
    private int[] mShops;

    /**
     * The list is kept by reference, so the caller's later changes appear after notifyChanged.
     */
    public ItemAdapter(ArrayList<Item> itemStore, Context context, int[] shopids, DecimalFormat format, OnCheckedChangeListener listener) {
        mItemStore = itemStore;
        mFormat = format;
        mContext = context;
        mListener = listener;
        mShops = shopids;
        mBgColors = new int[2];
        mBgColors[0] = context.getResources().getColor(R.color.list_row_bg1);
        mBgColors[1] = context.getResources().getColor(R.color.list_row_bg2);
        String out = "Activated shops are";
        for (int i : shopids) {
            out += " " + i;
        }
        Log.d(TAG, out);
    }
    
    
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }
    

    @Override
    public boolean isEnabled(int position) {
        // Every position reports disabled, so the ListView does not treat rows as clickable. Input
        // reaches the adapter through the row checkboxes.
        return false;
    }

    @Override
    public int getCount() {
        Log.d(TAG, "Count is " + mItemStore.size());
        return mItemStore.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemStore.get(position);
    }

    @Override
    public long getItemId(int position) {
        /*
         * An item changes when it is added, when its name is determined and when
         * its image is downloaded. Adding a large offset for the name and for the
         * image gives each of these states its own id.
         */
        
        Item item = mItemStore.get(position);
        
        // An item without name or image keeps its plain id. Getting a name adds Integer.MAX_VALUE,
        // and getting an image adds it again. Because hasStableIds is true, the changed id makes
        // the list treat the row as new.
        long id =  item.getId() + 
                (item.hasName() ? Integer.MAX_VALUE : 0) + 
                (item.hasImage() ? Integer.MAX_VALUE : 0);
        Log.d(TAG, "Id for " + position + " is " + id);
        return id;
        
    }

    @Override
    public int getItemViewType(int position) {

        return 0;
    }

    public void notifyChanged() {
        notifyDataSetChanged();

        // registerDataSetObserver is overridden without calling super, so the base class holds no
        // observers and the ListView learns of changes only through this call.
        if (mObserver != null)
            mObserver.onChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Item item = mItemStore.get(position);
        ItemRow row;
        // A recycled ItemRow is reused as is, so it keeps the position it was constructed with;
        // only newly built rows get the current position.
        if (convertView != null) {
            if (convertView instanceof ItemRow) {
                row = (ItemRow) convertView;
            } else {
                row = new ItemRow(mContext, mFormat, this, position);
            }
        } else {
            row = new ItemRow(mContext, mFormat, this, position);
        }
        
        row.setItem(item, mShops);
        // Even positions (0, 2, 4) get list_row_bg1 and odd positions get list_row_bg2.
        int color = position % mBgColors.length;
        row.setBackgroundColor(mBgColors[color]);
        Log.d(TAG, item.getEan() + ", Position "+ position + ", color " + color+ "/" + mBgColors[color]);
        return row;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return mItemStore.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        Log.d(TAG, "Registering observer");
        // Only one observer is held, and a new registration replaces the previous one.
        mObserver = observer;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Clears the held observer whichever observer is passed.
        mObserver = null;
    }

    public void setCheckedListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.d(TAG, "Checkbox checked");
        if (mListener != null) {
            mListener.onCheckedChanged(buttonView, isChecked);
        }
    }
}
