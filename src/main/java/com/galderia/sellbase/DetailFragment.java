/*
 * Fills a detail screen for one Item: product code, name, a type and author description, the
 * cached cover image and the best offer price. onCreateView caches the five views and setItem
 * writes into them, so setItem must run after the view has been created.
 */
package com.galderia.sellbase;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galderia.sellbase.data.Item;

import java.io.File;

public class DetailFragment extends Fragment {

    private static final String TAG = "DetailFragment";
    private TextView mTitleView;
    private ImageView mCoverView;
    private TextView mCodeView;
    private TextView mDetailView;
    private TextView mPriceView;
    private View mLayout;

    @Override
    public View onCreateView(LayoutInflater inflater,
    ViewGroup container,
    Bundle savedInstanceState) {
        
        mLayout = inflater.inflate(R.layout.fragment_item_scanned, container, false);
        
        mCoverView = (ImageView) mLayout.findViewById(R.id.detail_cover);
        mTitleView = (TextView)  mLayout.findViewById(R.id.detail_title);
        mCodeView = (TextView)   mLayout.findViewById(R.id.detail_code);
        mDetailView = (TextView) mLayout.findViewById(R.id.detail_detail);
        mPriceView = (TextView)  mLayout.findViewById(R.id.detail_price);
        
        return mLayout;
    }

    /**
     * The type value indexes the types array, and an index past the end falls back to entry 0. For
     * example, type 7 with a five-entry array shows typestr[0]. Entry 0 also stands in for a
     * missing author.
     */
    public void setItem(Item item) {
        String codestr = getResources().getString(R.string.product_code_, item.getEan());
        mCodeView.setText(codestr);
        if (item.hasName()) {
            // With no name, the title keeps whatever text it already had.
            mTitleView.setText(item.getName());           
        }
        
        String type = null;
        String author = null;
        
        String [] typestr = getResources().getStringArray(R.array.types); 
        
        if (item.getType() < typestr.length ) {
            type = typestr[item.getType()];
        } else {
            type = typestr[0];
        }
    
        if (item.hasAuthor()) {
            author = item.getAuthor();
        } else {
            author = typestr[0];
        }
    
        // The formatted string is parsed as HTML, so markup in the resource, the type or the
        // author is rendered rather than shown as text.
        String html = getResources().getString(R.string.description_format, type, author);
        
        Spanned descwithtype = Html.fromHtml(html);
        mDetailView.setText(descwithtype);
        
        // Show the cached cover image, if there is one
        File cacheFile;
        if (item.hasImage()) {
            cacheFile = item.getImage();
            Bitmap bm;
            try {
                // decodeFile returns null rather than throwing when the file is missing or
                // unreadable, and setImageBitmap(null) then clears the cover. The catch handles
                // any other exception.
                bm = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                mCoverView.setImageBitmap(bm);              
            } catch (Exception ex) {
                Log.e(TAG, "Cannot decode image", ex);
            }
        } else {
            mCoverView.setImageResource(R.drawable.unknown);
        }
        
        if (item.hasOffers()) {
            float price = item.getBestOffer().getValue();
            // Rounds to two decimals in the default locale, e.g. 3.456 gives "3.46", or "3,46"
            // where a comma is the decimal separator.
            String price_string = String.format("%.2f", price);
            String total = getResources().getString(R.string.will_sell_for, price_string);
            mPriceView.setText(total);
        } else {
            mPriceView.setText(R.string.wont_buy);
        }
        
        
        
    }
}
