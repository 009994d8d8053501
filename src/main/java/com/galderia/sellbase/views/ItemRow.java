/*
 * Shows one list row with an item's image, name, checkbox and price, and makes the whole row
 * Checkable by passing those calls through to its checkbox. setItem rebinds the row each time it
 * shows a new item. It stores the item id for opening DetailActivity on a tap, greys the text when
 * there are no offers, shows placeholder text until a name arrives, and hooks the checkbox to a
 * shared listener. The caller tracks the row's list position through setPosition and getPosition.
 */
package com.galderia.sellbase.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galderia.sellbase.DetailActivity;
import com.galderia.sellbase.R;
import com.galderia.sellbase.data.Item;
import com.galderia.sellbase.data.Offer;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Components: ImageView, name TextView, value TextView
 */
public class ItemRow extends LinearLayout implements Checkable {

	private static final String TAG = "ItemRow";
	
	private int mPosition;
	
	private String mFetchingText;

	private CheckBox mCheckBox;
	
	private TextView[] mValueViews;

	private DecimalFormat mFormat;

	private ImageView mImageView;

	private BitmapFactory.Options mOptions;

	private int mWhiteColor;

	private int mGrayColor;

	private CompoundButton.OnCheckedChangeListener mListener;

	protected TextView mNameView;

	private TextView mValueView;
	
	/**
	 * The listener is shared by every row and tells items apart through the checkbox tag, which
	 * setItem sets to the bound Item.
	 */
	public ItemRow(Context context, DecimalFormat format, CompoundButton.OnCheckedChangeListener listener, int position) {
		super(context);
		mFormat = format;
		mPosition = position;
		mListener = listener;
		
		mFetchingText = context.getResources().getString(R.string.fetching);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_row, this);
		
		mNameView = (TextView) findViewById(R.id.ItemName);
		mValueView = (TextView) findViewById(R.id.ItemValue);
		
		mCheckBox = (CheckBox) findViewById(R.id.ItemBox);
		
		mImageView = (ImageView) findViewById(R.id.ItemImage);
		
		// One options object is reused for every image decode in this row.
		mOptions = new BitmapFactory.Options();
		mOptions.inDither = true;
		mOptions.outHeight = 32;
		mOptions.outWidth = 32;
		
		mWhiteColor = context.getResources().getColor(R.color.text_white);
		mGrayColor = context.getResources().getColor(R.color.text_gray);
	}
	
	public void setItem(Item item, int[] shops) {
		// The click handler reads the id back from the row's tag and sends it to DetailActivity as
		// the "id" extra.
		setTag(Long.valueOf(item.getId()));
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent getDetails = new Intent(getContext(), DetailActivity.class);
				getDetails.putExtra("id", (Long) v.getTag());
				getContext().startActivity(getDetails);
			}
		});
		
		if (item.hasOffers()) {
			mNameView.setTextColor(mWhiteColor);
			mValueView.setTextColor(mWhiteColor);
		} else {
			mNameView.setTextColor(mGrayColor);
			mValueView.setTextColor(mGrayColor);
		}
		
		if (item.hasName()) {
			mNameView.setText(item.getName());
		} else {
			mNameView.setText(mFetchingText);
		}


		mCheckBox.setTag(item);
		// The tag is set before the listener and the listener before setChecked. So when restoring
		// the item's selection changes the box's state, the listener is notified and the tag
		// already points at this item.
		mCheckBox.setOnCheckedChangeListener(mListener);
		mCheckBox.setChecked(item.isSelected());

		
		// In the per-shop branch, the i-th text view shows the offer for shops[i], and the loop
		// stops once shops run out. A missing offer or a zero value shows "--". For example, with
		// shops {3, 7} and a single offer from shop 7 at 2.5, the first view reads "--" and the
		// second shows 2.5 formatted.
		if (mValueView == null) {
			ArrayList<Offer> offers = item.getOffers();
			int i = 0;
			int shopId;
			float value;
			for (TextView textView : mValueViews) {
				if (i < shops.length) {
					shopId = shops[i];
				} else {
					break;
				}
				
				boolean found = false;
				
				for (Offer offer : offers) {
					if (offer.getShopId() == shopId) {
						value = offer.getValue();
						if (value == 0f) {
							textView.setText("--");
						} else {
							textView.setText(mFormat.format(value));
						}
						found = true;
						break;
					}
				}
				
				if (!found) {
					textView.setText("--");
				}
				i++;
			}
		} else {
			// A best value of zero is taken as no price and shown as "--".
			float value = item.getBestValue();
			if (value == 0f) {
				mValueView.setText("--");
			} else {
				mValueView.setText(mFormat.format(value));
			}
		}
		
		
		if (item.hasImage()) {
			File cacheFile = item.getImage();
			try {
				// A decode that throws is only logged, and the row does not fall back to the
				// unknown placeholder in that case.
				Bitmap bm = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), mOptions);
				mImageView.setImageBitmap(bm);
			} catch (Exception e) {
				Log.e(TAG, "Cannot decode image", e);
			}
		} else {
			mImageView.setImageResource(R.drawable.unknown);
		}
		
		invalidate();
	}

	@Override
	public boolean isChecked() {
		return mCheckBox.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		mCheckBox.setChecked(checked);
	}

	@Override
	public void toggle() {
		mCheckBox.toggle();
	}
	
	public void setPosition(int position) {
		mPosition = position;
	}
	
	public int getPosition() {
		return mPosition;
	}
	

}
