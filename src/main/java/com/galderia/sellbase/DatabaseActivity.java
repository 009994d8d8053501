/*
 * Shows the list of scanned items and lets the user add items by barcode scan or typed number,
 * select and delete them, and see the totals and a Sell action. onCreate reuses or creates the
 * NetworkService kept by the application, and initializeFromService then takes the offer master,
 * shop master, item store, shop ids and number format from it and binds the list adapter.
 * Selection lives in each Item and is mirrored by a running counter, and showSelectionBar shows it
 * as an action mode on API 11+ or as a view-flipper page on older versions. Dialogs are numbered:
 * 1 typed number, 2 scan choice, 3 delete confirmation, 4 and 5 error.
 */
package com.galderia.sellbase;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.galderia.sellbase.data.Item;
import com.galderia.sellbase.data.ItemOpenHelper;
import com.galderia.sellbase.data.OfferMaster;
import com.galderia.sellbase.data.ShopMaster;
import com.galderia.sellbase.shops.ShopAnkaufSoftware;
import com.galderia.sellbase.shops.ShopBase;
import com.galderia.sellbase.views.FixedViewFlipper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Shows our database.
 */
public class DatabaseActivity extends FragmentActivity implements ShopChangedInt, CompoundButton.OnCheckedChangeListener, ListIntf {
	private final static String TAG = "DatabaseActivity";
	
    private TextView mSelectionText;
    private FixedViewFlipper mActionFlipper;
	private Dialog mDialog;
	private int[] mShopIds;
	private DecimalFormat mFormat;
	private NetworkService mService;
	private boolean mBound;
	private ItemOpenHelper mDbHelper;
	private OfferMaster mOfferMaster;
	private ShopMaster mMaster;
	/**
	 * EANs that arrive before mItemStore exists; addEan queues them here and onCreate replays
	 * them, but only in the branch that creates a new service.
	 */
	private ArrayList<String> mAddedItems;
	/**
	 * Item list taken from the service and shared with the adapter; additions and deletions lock
	 * on it.
	 */
	private ArrayList<Item> mItemStore;
	private float[] mTotals;
	private boolean[] mShopsShipping;
	private boolean[] mShopsTotalReached;
	private float mTotalValue;
	private ItemAdapter mAdapter;
	/**
	 * Count of selected items; countCheckedItems recomputes it from the items and onCheckedChanged
	 * adjusts it step by step, and it drives the selection bar and the delete message.
	 */
	private int mNumItemsChecked;
	private DatabaseFragment mListFragment;
	/**
	 * While true, each non-empty scan result starts the next scan; an empty or null result clears
	 * it.
	 */
	protected boolean mMultiScanning;
	private ImageView mAdView;
	/**
	 * Banner URL last requested; showGgwAd reloads the ad only when the shop's URL differs from
	 * it.
	 */
	private String mLastAdUrl;
	private SellApplication mApplication;
	/**
	 * Message for the next error dialog; building dialog 4 or 5 consumes it and sets it back to
	 * null.
	 */
	private String mLastError;
	/**
	 * True on API 11+, which picks the action-bar menus, the action mode and the options-menu Sell
	 * item instead of the flipper and plain views.
	 */
	private static boolean mHoney = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	private Tracker tracker;
	private ModeCallback mModeCallback;
	/**
	 * The running selection action mode, or null when none is open.
	 */
	private ActionMode mSelectMode;
	/**
	 * Read by onPrepareOptionsMenu on API 11+ and set by updateTotal.
	 */
	private boolean mShowSellButton = false;
	private ImageView mNumbersButton;
	private ImageView mDeleteButton;
	private int mOrientation;

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		
		mApplication = (SellApplication) getApplication();
		
		EasyTracker.getInstance().setContext(this);
		
		mApplication.getConfig();
		
		// Views must exist first, because initializeFromService sets the adapter on mListFragment.
		setupViews();

		// Reuse the service held by the application instead of building a second one.
		if (mApplication.hasService()) {
			Log.d(TAG, "I already have the service");
			mService = mApplication.getService();
			initializeFromService();
		}
		else {
			Log.d(TAG, "Now binding service");
			mService = new NetworkService(getApplicationContext(), mApplication);
			mApplication.setService(mService);
			initializeFromService();
			// mItemStore is set by now, so each queued EAN goes straight into the list; clearing
			// stops them from being added again.
			if (mAddedItems != null) {
				for (String ean: mAddedItems) {
					addEan(ean);
				}
				mAddedItems.clear();
			}
		}
	}

	@Override
	public void onStart() {
		// Each time the activity becomes visible the list, totals and selection bar are re-synced
		// from the items; the tracker is only fetched here, so the menu handlers check it for
		// null.
		super.onStart();
		if (mService != null) {
			refreshList();
			countCheckedItems();
		}

		EasyTracker.getInstance().activityStart(this);
		tracker = EasyTracker.getTracker();
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the shop master published to the application in initializeFromService.
		mApplication.setShopMaster(null);
		mMaster = null;
	}
	
	@SuppressLint("NewApi")
	private void setupViews() {
		setContentView(R.layout.database_activity);
		mOrientation = getResources().getConfiguration().orientation;
		
		mActionFlipper = (FixedViewFlipper) findViewById(R.id.ABFlipper);
        mListFragment = (DatabaseFragment) getSupportFragmentManager().findFragmentById(R.id.listfragment);
		
		// The multi-choice listener needs API 11. The rows' check boxes keep the selection in the
		// items and showSelectionBar starts the action mode, so the list's own choice mode stays
		// off: it would set every row to the list's empty check states on each layout.
		if (mHoney) {
			ListView lv = mListFragment.getListView();
			lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
			mModeCallback = new ModeCallback();
			lv.setMultiChoiceModeListener(mModeCallback);
			Log.d(TAG, "Set HC action Mode");
		}
		
		// The selection text is only looked up when the layout has the flipper; otherwise it stays
		// null and every use checks for null.
		if (mActionFlipper != null) {
			mSelectionText = (TextView) findViewById(R.id.text_selection);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mHoney) {
			MenuItem sellItem = menu.findItem(R.id.menu_sell);
			if (sellItem != null) {
				sellItem.setVisible(mShowSellButton);
			}
		}
		
		return true;
	}
	
    /**
     * Recounts from the items rather than trusting the running counter, then opens or closes the
     * selection bar; for example 3 items with 2 selected give a count of 2, the bar is shown and
     * its text reports 2.
     */
    private void countCheckedItems() {
        // Count the items that are still checked.
        mNumItemsChecked = 0;
        for (Item item: mItemStore) {
        	if (item.isSelected()) {
        		mNumItemsChecked++;
        	}
        }
        
        if (mNumItemsChecked > 0) {
    		showSelectionBar(true);
    		if (mSelectionText != null) {
    			mSelectionText.setText(getResources().getString(R.string.items_selected, mNumItemsChecked));
    		}
        }
        else {
    		showSelectionBar(false);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (mHoney) {
			inflater.inflate(R.menu.database_menu_ab, menu);
		}
		else {
			inflater.inflate(R.menu.database_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {		
		final int itemId = item.getItemId();
		final boolean handled;
		Intent intent;
		if (itemId == R.id.menu_about) {
			if (tracker != null) tracker.sendEvent("Clicks", "Menu", "about", 1L);
			intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			handled = true;
		}
		else if (itemId == R.id.menu_add) {
			if (tracker != null) tracker.sendEvent("Clicks", "Menu", "add", 2L);
			addClicked(null);
			handled = true;
		}
		else if (itemId == R.id.menu_sell) {
			if (tracker != null) tracker.sendEvent("Clicks", "Menu", "sell", 3L);
			sellClicked(null);
			handled = true;
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			mDialog = new Dialog(this);
			mDialog.setContentView(R.layout.number_dialog);
			mDialog.setTitle(getResources().getString(R.string.add_product));
			View v = mDialog.findViewById(R.id.DialogSendButton);
			if (v != null) {
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Reads the typed code and clears the field before dismissing, so the
						// cached dialog opens empty next time, then hands the text to addEan.
						TextView numTV = (TextView) mDialog.findViewById(R.id.DialogCode);
						CharSequence text = numTV.getText();
						numTV.setText("");
						mDialog.dismiss();
						addEan(text.toString());
					}
				});
			}
			dialog = mDialog;
			break;
			
		case 2:
			mDialog = new Dialog(this);
			mDialog.setTitle(getResources().getString(R.string.add_product));
			mDialog.setContentView(R.layout.dialog_add);
	        mDialog.findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tracker != null) tracker.sendEvent("Clicks", "Scan", "single", 1L);
					// The choice dialog is dismissed before the scanner starts; the result comes
					// back through onActivityResult.
					dismissDialog(2);
					IntentIntegrator.initiateScan(DatabaseActivity.this, R.string.download_title,
							R.string.download_body, R.string.yes, R.string.no);
				}
			});
	        mDialog.findViewById(R.id.add_multi_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tracker != null) tracker.sendEvent("Clicks", "Scan", "multi", 1L);
					dismissDialog(2);
					// With this flag set, onActivityResult keeps starting new scans until one
					// returns empty.
					mMultiScanning = true;
					IntentIntegrator.initiateScan(DatabaseActivity.this, R.string.download_title,
							R.string.download_body, R.string.yes, R.string.no);
				}
			});
	        mDialog.findViewById(R.id.edit_number_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Switches from the scan choice to the typed-number dialog.
					dismissDialog(2);
					showDialog(1);
				}
			});
	        dialog = mDialog;
			break;
			
		case 3:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.are_you_sure_delete, mNumItemsChecked))
					.setCancelable(false)
					.setTitle(getResources().getString(R.string.delete_items))
					.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
			        		// Removing index i shifts the next item into i, so i and length step
			        		// back to check that slot again; for [A selected, B selected, C], A is
			        		// removed at 0, then B at 0, then C stays at 0. Each selected item is
			        		// deleted from the database through the service, its image is deleted,
			        		// and it leaves the list.
			        		synchronized (mItemStore) {
				            	int length = mItemStore.size();
				            	
				            	for (int i = 0; i < length; i++) {
				            		Log.d(TAG, "Deleting: is "+i+"selected? " + mItemStore.get(i).isSelected());
				            		Item item = mItemStore.get(i);
			            			if (item.isSelected()) {
			            				mService.deleteItem(item.getEan());
			            				item.deleteImage();
			            				mItemStore.remove(i);
			            				length--;
			            				i--;
			            			}
				            	}
			        		}
			        		mAdapter.notifyChanged();
			        		updateTotal();
			        		// Ending the action mode calls onDestroyActionMode, which runs
			        		// closeClicked to clear the checkboxes; the nested
			        		// showSelectionBar(false) finds mSelectMode already null and does
			        		// nothing.
			        		showSelectionBar(false);
			        		mNumItemsChecked = 0;
						}
					})
					.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
					
			dialog = builder.create();
			break;

		case 4:
		case 5: // Error
			builder = new AlertDialog.Builder(this);
			// The stored error is appended once and cleared, so a later error without a message
			// shows the generic text.
			if (mLastError != null) {
				builder.setMessage(getResources().getString(R.string.cant_buy_because) + mLastError);
				mLastError = null;
			}
			else {
				builder.setMessage(R.string.cant_buy);
			}
			builder.setCancelable(true)
					.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
					
			dialog = builder.create();
			break;

		default:
			break;
		}
		
		return dialog;
	}
	
	public void addClicked(View button) {
		// With a rear camera the user chooses between scanning and typing; otherwise the
		// typed-number dialog opens directly.
		if (mApplication.hasRearCam()) {
			showDialog(2);
		}
		else {
			showDialog(1);
		}
	}

	public void sellClicked(View button) {
		if (tracker != null) tracker.sendEvent("Clicks", "Sell", "all", 1L);
		Intent intent = new Intent(this, SellASActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Clears selection both in the fragment's checkboxes and in every item, then zeroes the
	 * counter; the action mode's destroy callback also lands here.
	 */
	public void closeClicked(View button) {
		showSelectionBar(false);
		mListFragment.deselectCheckboxes();
		for (Item item: mItemStore) {
			item.setChecked(false);
		}
		mNumItemsChecked = 0;
	}
	
	public void trashClicked(View button) {
		// Removing first forces the message to be rebuilt with the current mNumItemsChecked.
		removeDialog(3);
		showDialog(3);
	}

	@SuppressLint("NewApi")
	private void showSelectionBar(boolean visible) {
		if (mHoney) {
			if (visible) {
				// A mode already open stays: starting another would end it, and with it the
				// selection.
				if (mSelectMode == null) {
					mSelectMode = startActionMode(mModeCallback);
				}
			}
			else {
				if (mSelectMode != null) {
					// The field is cleared before finish because finish calls onDestroyActionMode,
					// then closeClicked, then this method again; with the field null that nested
					// call does nothing.
					ActionMode tmp = mSelectMode;
					mSelectMode = null;
					tmp.finish();
				}
			}
		}
		else {
			if (visible) {
				// Child 1 is shown while items are selected, child 0 otherwise.
				mActionFlipper.setDisplayedChild(1);
			} else {
				mActionFlipper.setDisplayedChild(0);
			}
		}
	}
	
	/**
	 * This is called by the IntentIntegrator that is used for
	 * scanning bar codes.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		// A null result or empty contents both end multi-scanning; a non-empty code is added and,
		// in multi mode, the next scan starts at once.
		if (scanResult != null) {
			String contents = scanResult.getContents();
			if (contents != null && !contents.equals("")) {
				addEan(contents);
				
				if (mMultiScanning) {
					IntentIntegrator.initiateScan(this);
				}
			}
			else {
				mMultiScanning = false;
			}
			
			return;
		}
		else {
			mMultiScanning = false;
		}
	}


	/**
	 * A 13-digit code starting with 978 becomes a 10-digit ISBN: the prefix and the old check
	 * digit are dropped and a new check digit is the sum of digit times position 1 to 9, mod 11,
	 * with 10 written as X. For example, 9780306406157 gives 030640615, sum 145, 145 mod 11 = 2,
	 * so 0306406152.
	 */
	protected void addEan(final String eanOrg) {
		String ean = eanOrg;
		
		if (ean.length() == 13 && ean.startsWith("978")) {
			ean = ean.substring(3, 12);
			// Compute checksum digit 
			int sum = 0;
			int length = ean.length();
			for (int i = 0; i < length; i++) {
				int digit = ean.charAt(i) - '0';
				sum += ((i + 1) * digit);
			}
			int checkSum = (sum % 11);
			if (checkSum == 10) {
				ean = ean + "X";
			}
			else {
				ean = ean + String.valueOf(checkSum);
			}
		}
		Log.d(TAG, "Got EAN " + ean);
		
		if (ean == null) {
			Log.e(TAG, "EAN is null");
		}
		else if (mItemStore == null) {
			if (mAddedItems == null) {
				mAddedItems = new ArrayList<String>();
			}
			mAddedItems.add(ean);
		}
		else {
			// Check whether the item is already there.
			synchronized (mItemStore) {
				int position = 0;
				for (final Item item: mItemStore) {
					if (item == null) continue;
					
					final String thisEan = item.getEan();
					if (thisEan != null && thisEan.equals(ean)) {
						// Scroll the position into view
			            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			            	mListFragment.getListView().smoothScrollToPosition(position);
			            }
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.already_there), Toast.LENGTH_SHORT).show();
						return;
					}
					
					position++;
				}
			}
			
			// New items start with id 0, are stored through the service, appended under the lock,
			// and then sent to the shop master with this activity as its listener.
			Item newItem = new Item(0L, ean, mOfferMaster);
			mService.addToDb(newItem);
			
		    synchronized (mItemStore) {
		    	mItemStore.add(newItem);
		    }
			
	    	mMaster.orderItemChecked(newItem, this);
	      	mAdapter.notifyChanged();
	      	mListFragment.getListView().invalidate();
		}
	}


	/**
	 * Does nothing until the offer master is set. The Sell action is shown only while the total is
	 * above zero, through the menu flag on API 11+ or the separator and SellButton views
	 * otherwise.
	 */
	protected void updateTotal() {
		if (mOfferMaster != null) {
	    	mOfferMaster.calculateValue();
      		
	    	mListFragment.setTotal(mOfferMaster);
			
	    	View v;
			if (mOfferMaster.getTotalValue() > 0) {
				if (mHoney) {
					mShowSellButton = true;
					invalidateOptionsMenu();
				}
				else {
					// Show the separator and the Sell button
					v = findViewById(R.id.separator);
					if (v != null) v.setVisibility(View.VISIBLE);
					
					v = findViewById(R.id.SellButton);
					if (v != null) v.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (mHoney) {
					mShowSellButton = false;
					invalidateOptionsMenu();
				}
				else {
					v = findViewById(R.id.separator);
					if (v != null) v.setVisibility(View.GONE);
					
					v = findViewById(R.id.SellButton);
					if (v != null) v.setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	public void refreshList() {
		Log.d(TAG, "Dataset changed message received");
		mAdapter.notifyChanged();
		if (mListFragment.isVisible() && mListFragment.isInLayout()) {
			mListFragment.getListView().invalidate();
		}
		updateTotal();
	}
	
	@Override
	public void setShopEnabled(int shopId, boolean enabled) {
		for (ShopBase shop: mMaster.getShops()) {
			if (shop.getShopId() == shopId && shop.isEnabled() != enabled) {
				Log.d(TAG, "Setting shop " + shop.getName() + " to state " + enabled);
		    	shop.setEnabled(enabled);
		    	updateTotal();
				return;
			}
		}
		
		Log.e(TAG, "Couldn't find shopId " + shopId + " to set to state " + enabled);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Keep track when the number of checkboxes get checked or unchecked.
		Item item = (Item) buttonView.getTag();
		// Comparing with the item's state before setChecked means a callback that leaves the state
		// unchanged leaves the count alone. The bar opens on the step from 0 to 1 and closes on
		// the step from 1 to 0; two checked items unchecked one by one give 1 (bar stays) and then
		// 0 (bar closes). The Item is read from the button's tag.
		if (isChecked) {
			if (!item.isSelected()) {
				mNumItemsChecked++;
				if (mNumItemsChecked == 1) {
		    		showSelectionBar(true);
				}
			}
		}
		else {
			if (item.isSelected()) {
				mNumItemsChecked--;
				if (mNumItemsChecked < 0) mNumItemsChecked = 0;
				if (mNumItemsChecked == 0) {
		    		showSelectionBar(false);
				}
			}
		}
		
		item.setChecked(isChecked);
		
		if (mSelectionText != null) {
            mSelectionText.setText(getResources().getString(R.string.items_selected, mNumItemsChecked));
		}

		Log.d(TAG, "Item " + ((Item) buttonView.getTag()).getEan() + " checked with " + isChecked + ", now " + mNumItemsChecked + " selected");
	}
	
    public void initializeFromService() {
        // Order matters: the database is checked before masters and items are read, and the
        // adapter needs mShopIds and mFormat set first. Needs mListFragment from setupViews.
        mService.checkDatabase();
    	
        mOfferMaster = mService.getOfferMaster();
        mMaster = mService.getShopMaster();
        mApplication.setShopMaster(mMaster);

        // Load the items
        mItemStore = mService.getItemStore();
        Log.d(TAG, "List store has " + mItemStore.size() + " items");

		mShopIds = mService.getShopIds();
        mFormat = mService.getFormat();
        mAdapter = new ItemAdapter(mItemStore, this, mShopIds, mFormat, this);
    	mListFragment.setListAdapter(mAdapter);
        
    	countCheckedItems();
    	updateTotal();
    	
		showGgwAd();
    }
    
    public void showGgwAd() {
		// Runs only when the application enables it. The shop list is locked while iterating, and
		// only ShopAnkaufSoftware shops that have an ad are considered.
		if (!mApplication.doGgwAd()) {
			return;
		}
		
		Log.d(TAG, "Checking for ggw ad");
		ArrayList<ShopBase> shops = mMaster.getShops(); 
		synchronized (shops) {
			for (ShopBase shop: shops) {
				if (!(shop instanceof ShopAnkaufSoftware)) {
					continue;
				}
				ShopAnkaufSoftware ggwShop = (ShopAnkaufSoftware) shop;
				if (ggwShop.hasAd()) {
					if (mLastAdUrl == null || !mLastAdUrl.equals(ggwShop.getBannerUrl())) {
						Log.d(TAG, "Reloading ggw ad");
						// The ImageView is built once; its tag holds the banner link, which the
						// click listener opens with ACTION_VIEW.
						if (mAdView == null) {
							mAdView = new ImageView(this);
							mAdView.setTag(ggwShop.getBannerLink());
							
							// Adding an on click listener
							mAdView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(final View clickedView) {
									String adLink = (String) clickedView.getTag();
									if (adLink != null) {
										Intent i = new Intent(Intent.ACTION_VIEW);
										i.setData(Uri.parse(adLink));
										startActivity(i);
									}
								}
							});
						}
						mLastAdUrl = ggwShop.getBannerUrl();
						
						// Make async task loading the image.
						new AdDownloadTask(mMaster).execute(ggwShop);
					}
				}
			}
		}
    }

	@Override
	public void showNoOffer(String errorMsg) {
		// Removing dialog 5 makes onCreateDialog rebuild it with the new message; mLastError is
		// only set when a message is given.
		removeDialog(5);
		if (errorMsg != null) {
			mLastError = errorMsg;
			showDialog(5);
		}
		else {
			showDialog(5);
		}
	}
    
	/**
	 * Downloads the banner through the shop master in the background and, on the UI thread, puts
	 * it in mAdView and adds that view to MainLL once per task.
	 */
	public class AdDownloadTask extends AsyncTask<ShopAnkaufSoftware, Void, Bitmap> {
		private ShopMaster mMaster;
		private boolean mAdVisible;
		
		public AdDownloadTask(ShopMaster master) {
			mMaster = master;
		}
		
		@Override
		protected Bitmap doInBackground(ShopAnkaufSoftware... shop) {
			Bitmap result = null;
			
			// Expects exactly one shop; any other count logs and returns null.
			if (shop.length != 1) {
				Log.e(TAG, "More than one ggw shop?");
			}
			else {
				try {
					// Any of the three exceptions is logged and leaves the result null.
					result = mMaster.downloadAd(shop[0]);
				} catch (NoSuchAlgorithmException e) {
					Log.e(TAG, "Cannot download ad image", e);
				} catch (IOException e) {
					Log.e(TAG, "Cannot download ad image", e);
				} catch (URISyntaxException e) {
					Log.e(TAG, "Cannot download ad image", e);
				}
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Bitmap ad) {
			mAdView.setImageBitmap(ad);
			
			// mAdVisible belongs to this task, so it only stops a second add within the same task.
			if (!mAdVisible) {
				LinearLayout mainLL = (LinearLayout) findViewById(R.id.MainLL);
				if (mainLL != null) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					mainLL.addView(mAdView, lp);
					Log.d(TAG, "Ad now visible");
				}
				mAdVisible = true;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressLint("NewApi")
	private class ModeCallback implements AbsListView.MultiChoiceModeListener {

	        @Override
	        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	            MenuInflater inflater = getMenuInflater();
	            inflater.inflate(R.menu.database_menu_ab_selected, menu);

	            mode.setTitle(getResources().getString(R.string.selection));
	            
	            return true;
	        }

	        @Override
	        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	            return true;
	        }

	        @Override
	        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	            final int itemId = item.getItemId();
	            Log.d(TAG, "Item clicked: " + itemId);
	            if (itemId == R.id.menu_trash) {
	            	Log.d(TAG, "Trash clicked");
	            	trashClicked(null);
	            }
	            else if (itemId == R.id.menu_sell) {
	            	sellClicked(null);
	            	mode.finish();
	            }

	            return true;
	        }

	        @Override
	        public void onDestroyActionMode(ActionMode mode) {
	        	closeClicked(null);
	        }

			@Override
			public void onItemCheckedStateChanged(ActionMode mode,
					int position, long id, boolean checked) {
				// Only logs the list's count; the selection count used elsewhere comes from
				// onCheckedChanged.
				int checkedCount = mListFragment.getListView().getCheckedItemCount();
				Log.d(TAG, "checked count " + checkedCount);
			}
	    }
}
