/*
 * Builds a header view from the item_header layout in which shop icons act as on/off toggles.
 * setInfoForIcon finds an icon view in the inflated layout by id and gives it a TransitionDrawable
 * that fades between the plain icon and the icon covered by a semi-transparent grey layer. A tap
 * runs that fade and reports the shop's new enabled state to the listener passed to the
 * constructor. A long press opens the shop's url in a viewing activity.
 */
package com.galderia.sellbase.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galderia.sellbase.R;
import com.galderia.sellbase.ShopChangedInt;

public class ItemHeader extends LinearLayout {
	
	private static final String TAG = "ItemHeader";
	
	protected TextView mNameView;
	private TextView mValueView;
	private ImageView mImageView;
	
	private String mUrl;
	
	private ShopChangedInt mListener;

	public ItemHeader(Context context, ShopChangedInt changeListener, int[] shopIconRes, String[] urls, int[] shopIds) {
		super(context);
		
		// Inflate the layout
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_header, this);
		
		findViewById(R.id.HeaderFav);
		
		mListener = changeListener;
	}
	
	/**
	 * ressId is the id of an ImageView inside the inflated layout, and iconRes is the drawable to
	 * show in it. If either lookup comes back null, the call logs and returns, leaving that view
	 * untouched.
	 */
	public void setInfoForIcon(int ressId, int iconRes, String url, int shopId) {
		Log.d(TAG, "About to set icon ressId " + iconRes + " for ress " + ressId);
		Resources res = getContext().getResources();
		Drawable drawable = res.getDrawable(iconRes);
		if (drawable == null) {
			Log.e(TAG, "Couldn't find drawable for ressId " + iconRes);
			return;
		}
		ImageView view = (ImageView) findViewById(ressId);
		if (view == null) {
			Log.e(TAG, "Couldn't find icon imageView for ressId " + ressId);
			return;
		}
		
		Drawable greyBkgd = res.getDrawable(R.drawable.semi_transparent_grey);
		// Layers draw in array order, so the grey drawable is painted on top of the icon, giving
		// the dimmed look.
		LayerDrawable backDraw = new LayerDrawable(new Drawable[] { drawable, greyBkgd });

		// The transition starts on its first layer, the plain icon, and startTransition fades
		// toward the dimmed layer.
		TransitionDrawable trans = new TransitionDrawable(new Drawable[] {drawable, backDraw});
		
		view.setImageDrawable(trans);
		view.setOnClickListener(new DisableClickListener(shopId));
		view.setLongClickable(true);
		view.setOnLongClickListener(new IconClickListener(url, getContext()));
	}
	
	
	
	/**
	 * Each icon gets its own instance, so each shop keeps its own toggle state. isEnabled starts
	 * true to match the undimmed drawable. The first tap dims the icon over 500 ms and reports
	 * false, and the second tap reverses the fade and reports true.
	 */
	private class DisableClickListener implements View.OnClickListener {
		
		private boolean isEnabled = true;
		
		private ImageView mParent;
		
		private int mShopId;

		public DisableClickListener(int shopId) {
			super();
			mShopId = shopId;
		}

		@Override
		public void onClick(View view) {
			if (view instanceof ImageView) {
				ImageView img = (ImageView) view;
				// The drawable set by setInfoForIcon is the TransitionDrawable that this cast
				// relies on.
				TransitionDrawable trans = (TransitionDrawable) img.getDrawable();
				if (isEnabled) {
					trans.startTransition(500);
				} else {
					trans.reverseTransition(500);
				}
				isEnabled = !isEnabled;
				
				mListener.setShopEnabled(mShopId, isEnabled);
			}
		}
		
	}
	
	private class IconClickListener implements View.OnLongClickListener {

		private String mUrl;
		private Context mContext;
		
		public IconClickListener(String url, Context context) {
			super();
			mUrl = url;
			mContext = context;
		}


		@Override
		public boolean onLongClick(View v) {
			Intent webIntent = new Intent(Intent.ACTION_VIEW);
			webIntent.setData(Uri.parse(mUrl));
			mContext.startActivity(webIntent);
			// Returning true consumes the long press, so the tap toggle does not also fire.
			return true;
		}
		
	}

}
