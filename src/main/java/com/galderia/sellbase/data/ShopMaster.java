package com.galderia.sellbase.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.galderia.sellbase.ExternalStorageWatcher;
import com.galderia.sellbase.ListIntf;
import com.galderia.sellbase.SellApplication;
import com.galderia.sellbase.shops.ShopAnkaufSoftware;
import com.galderia.sellbase.shops.ShopBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.cookie.Cookie;

/**
 * Holds the shops and does their network work in the background. One thread runs the tasks in
 * the order they were given, so every request waits for initialize.
 */
public class ShopMaster {
	private static final String TAG = "ShopMaster";

	private final ArrayList<ShopBase> mShops = new ArrayList<ShopBase>();
	private final ItemOpenHelper mDbHelper;
	private final ExternalStorageWatcher mWatcher;
	private final Context mContext;
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private ArrayList<Item> mItemStore;

	public ShopMaster(ItemOpenHelper dbHelper, Handler handler, ExternalStorageWatcher watcher, Context context) {
		mDbHelper = dbHelper;
		mWatcher = watcher;
		mContext = context;
	}

	/**
	 * The device's HTTP user agent; null where the system names none.
	 */
	public static String getCurrentUserAgent() {
		return System.getProperty("http.agent");
	}

	public void addShop(ShopBase shop) {
		mShops.add(shop);
	}

	/**
	 * The list itself, not a copy.
	 */
	public ArrayList<ShopBase> getShops() {
		return mShops;
	}

	public int[] getShopIds() {
		int[] ids = new int[mShops.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = mShops.get(i).getShopId();
		}
		return ids;
	}

	public void setItemStore(ArrayList<Item> itemStore) {
		mItemStore = itemStore;
	}

	/**
	 * Gives each shop the app's version name and package, then initializes it in the background.
	 */
	public void initialize(Context context) {
		String versionName = null;
		try {
			versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Cannot read the version name", e);
		}
		final String version = versionName;
		final String appPackage = ((SellApplication) mContext.getApplicationContext()).getConfig().getPackage();
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				for (ShopBase shop : mShops) {
					shop.setMeta(version, appPackage);
					try {
						shop.initialize(mContext);
					} catch (IOException e) {
						Log.e(TAG, "Cannot initialize " + shop.getName(), e);
					} catch (URISyntaxException e) {
						Log.e(TAG, "Cannot initialize " + shop.getName(), e);
					}
				}
			}
		});
	}

	public void shutdown() {
		for (ShopBase shop : mShops) {
			shop.shutdown();
		}
	}

	public void orderItemChecked(Item item, ListIntf listener) {
		ArrayList<Item> items = new ArrayList<Item>();
		items.add(item);
		checkItems(items, listener);
	}

	/**
	 * Asks each enabled shop without a fresh offer for an item's offer and stores the item. The
	 * listener, if any, hears on the main thread of an item that no shop buys and of every change.
	 */
	public void checkItems(final ArrayList<Item> items, final ListIntf listener) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				for (final Item item : items) {
					String reason = null;
					for (ShopBase shop : mShops) {
						if (!shop.isEnabled() || item.hasFreshOffer(shop.getShopId())) {
							continue;
						}
						try {
							shop.getOffer(item, mWatcher);
						} catch (IOException e) {
							Log.e(TAG, "Cannot get offer of " + shop.getName(), e);
						} catch (URISyntaxException e) {
							Log.e(TAG, "Cannot get offer of " + shop.getName(), e);
						}
						if (shop.getLastError() != null) {
							reason = shop.getLastError();
						}
					}
					item.updateDb(mDbHelper);

					final String noOfferReason = reason;
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (listener == null) {
								return;
							}
							if (!item.hasOffers()) {
								listener.showNoOffer(noOfferReason);
							}
							listener.refreshList();
						}
					});
				}
			}
		});
	}

	/**
	 * Sells the ticked items, or all items when none is ticked, to shop 0 as one sale. The handler
	 * gets what=0 with the e-mail on success, what=1 with the shop's error text on failure.
	 */
	public void sellSA(final Handler handler) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				ShopAnkaufSoftware shop = (ShopAnkaufSoftware) mShops.get(0);
				ArrayList<Item> items = new ArrayList<Item>();
				synchronized (mItemStore) {
					for (Item item : mItemStore) {
						if (item.isSelected()) {
							items.add(item);
						}
					}
					if (items.isEmpty()) {
						items.addAll(mItemStore);
					}
				}

				boolean sold = false;
				for (Item item : items) {
					shop.sellItem(item, item.getOfferForShopId(shop.getShopId()));
				}
				try {
					sold = shop.sell();
				} catch (IOException e) {
					Log.e(TAG, "Cannot sell to " + shop.getName(), e);
				} catch (URISyntaxException e) {
					Log.e(TAG, "Cannot sell to " + shop.getName(), e);
				}

				if (sold) {
					handler.obtainMessage(0, shop.getEmail()).sendToTarget();
				} else {
					handler.obtainMessage(1, shop.getLastError()).sendToTarget();
				}
			}
		});
	}

	/**
	 * Puts each item whose best offer is from the given shop into that shop's cart, reporting
	 * progress with what=0, then hands the shop's session to the web view and its page with what=1.
	 */
	public void startSale(final Handler handler, final int shopId) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				ShopBase shop = null;
				for (ShopBase s : mShops) {
					if (s.getShopId() == shopId) {
						shop = s;
					}
				}
				ArrayList<Item> items = new ArrayList<Item>();
				synchronized (mItemStore) {
					for (Item item : mItemStore) {
						if (item.getBestShopId() == shopId) {
							items.add(item);
						}
					}
				}

				for (int i = 0; i < items.size(); i++) {
					Item item = items.get(i);
					try {
						shop.sellItem(item, item.getBestOffer());
					} catch (IOException e) {
						Log.e(TAG, "Cannot sell " + item.getEan() + " to " + shop.getName(), e);
					} catch (URISyntaxException e) {
						Log.e(TAG, "Cannot sell " + item.getEan() + " to " + shop.getName(), e);
					}
					handler.obtainMessage(0, 100 * (i + 1) / items.size(), 0, shop.getName()).sendToTarget();
				}

				List<Cookie> session = shop.getSessionCookie();
				if (session != null) {
					CookieManager cookieManager = CookieManager.getInstance();
					for (Cookie cookie : session) {
						cookieManager.setCookie(shop.getHomeUrl(), cookie.getName() + "=" + cookie.getValue()
								+ "; domain=" + cookie.getDomain() + "; path=" + cookie.getPath());
					}
					CookieSyncManager.getInstance().sync();
				}
				handler.obtainMessage(1, shop.getHomeUrl()).sendToTarget();
			}
		});
	}

	/**
	 * The shop's banner, cached in the watcher's path under the MD5 of its URL.
	 */
	public Bitmap downloadAd(ShopAnkaufSoftware shop) throws NoSuchAlgorithmException, IOException,
			URISyntaxException {
		String url = shop.getBannerUrl();
		byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
		File cacheFile = new File(mWatcher.getExternalStoragePath(), String.format("%032x", new BigInteger(1, digest)));
		if (!cacheFile.exists()) {
			InputStream in = new URI(url).toURL().openStream();
			FileOutputStream out = new FileOutputStream(cacheFile);
			boolean written = false;
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > -1) {
					out.write(buffer, 0, count);
				}
				written = true;
			} finally {
				out.close();
				in.close();
				// A banner cut short by an error is not left behind to be taken as cached.
				if (!written) {
					cacheFile.delete();
				}
			}
		}
		return BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
	}
}
