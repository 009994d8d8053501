package com.galderia.sellbase.shops;

import android.content.Context;
import android.util.Log;

import com.galderia.sellbase.ExternalStorageWatcher;
import com.galderia.sellbase.data.Item;
import com.galderia.sellbase.data.Offer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.cookie.Cookie;

/** Base class of shops */
public abstract class ShopBase
{
	/**
	 * Shops start enabled; OfferMaster skips disabled shops both in offer selection and in
	 * requirement checks.
	 */
	protected boolean mEnabled = true;
	/**
	 * These three flags are rewritten by OfferMaster on every calculateValue.
	 */
	private boolean mHasReachedLimit;
	private boolean mHasReachedFreeShipping;
	private boolean mHasBrokenEven;
	
	/**
	 * Decodes the whole stream as UTF-8; an empty stream gives "".
	 */
	public static String convertStreamToString(InputStream is)
			throws UnsupportedEncodingException, IOException {
	        BufferedReader reader = new BufferedReader(new InputStreamReader(
	                        is, "UTF-8"));
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        try {
	                while ((line = reader.readLine()) != null) {
	                        // Every line gets "\n" appended, so "\r\n" endings become "\n" and a
	                        // last line without a line break gains one.
	                        sb.append(line + "\n");
	                }
	        } finally {
	                // The stream is closed here after everything has been read, or a read failed.
	                is.close();
	        }
	        return sb.toString();
		}
	/**
	 * Enable or disable shop
	 * @param enabled Enable shop if true, disable otherwise
	 */
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	/**
	 * Check if shop is enabled
	 * @return Enabled if true, disabled otherwise
	 */
	public boolean isEnabled() {
		return mEnabled;
	}
	/** Tag */
	protected static final String TAG = "ShopBase";

	/** Shop id of this shop */
	protected static final int SHOP_ID = -1;

	/** Name of this shop */
	protected static final String SHOP_NAME = "Empty";

	/** Homepage URL */
	protected static final String SHOP_URL = "";


	/**
	 * Initialize this shop
	 * @param context Android app context
	 * @throws URISyntaxException 
	 * @throws IOException 
	 * @throws MalformedURLException 
	 */
	abstract public void initialize(final Context context) 
			throws MalformedURLException, IOException, URISyntaxException;

	/**
	 * Shut down shop, close any open connections
	 */
	abstract public void shutdown();

	/**
	 * Set these parameters
	 * @param versionName
	 * @param appPackage
	 */
	abstract public void setMeta(String versionName, String appPackage);

	/**
	 * Set ID of application
	 * @param appId Application id
	 */
	public abstract void setAppId(String appId);

	/**
	 * Get shop name
	 * @return Name as string
	 */
	abstract public String getName();

	/**
	 * Get ID of shop
	 * @return ID as int
	 */
	abstract public int getShopId();

	/**
	 * Get home page of this shop
	 * @return Home page as string
	 */
	abstract public String getHomeUrl();

	/**
	 * Ask shop for the required sum to get free shipping 
	 * @return Required sum
	 */
	public abstract float getMinTotalFreeShipping();

	/**
	 * Ask shop for lower threshold required to be able to sell items to
	 * this shop
	 * @return Required sum
	 */
	public abstract float getMinTotal();

	/**
	 * Resource id for icon
	 */
	public abstract int getIconRessource();


	/**
	 * Check if this shop accepts the given item, and if so, check for current price
	 * @param item Item to read 
	 * @param diskReceiver 
	 * @return Offered value for this item
	 * @throws URISyntaxException 
	 * @throws IOException 
	 */
	abstract public float getOffer(
			Item item,
			ExternalStorageWatcher diskReceiver) 
			throws IOException, URISyntaxException;

	/**
	 * Ask to sell this item
	 * @throws URISyntaxException 
	 * @throws IOException 
	 * @throws IllegalStateException 
	 */
	abstract public void sellItem(Item item, Offer offer)
			throws URISyntaxException, IllegalStateException, IOException;
	


	/** Possible items in raw html that need replacing */
	private static final String[] ENTITIES = 
		new String[] {"&auml;", "&ouml;", "&uuml;", "&szlig;", "&Auml;", "&Ouml;", "&Uuml;"};

	/** Replacements for entities. Order is identical to ENTITIES above. */
	private static final String[] REPLACEMENTS = 
		new String[] {"ä", "ö", "ü", "ß", "Ä", "Ö", "Ü"};

	/** Replace alot of entities in html */
	public String replaceEntities(String source)
	{
		// ENTITIES and REPLACEMENTS are paired by index, so both arrays must keep the same length
		// and order, e.g. "&auml;" becomes "ä". A null source throws NullPointerException.
		int i = 0;
		for (String entity : ENTITIES) 
		{
			// String.replace treats the entity as plain text, not as a regular expression.
			source = source.replace(entity, REPLACEMENTS[i++]);
		}
		
		return source;
	}

	/** If minimum of items has been reached in the items to be sold */
	public boolean hasReachedLimit() {
		return mHasReachedLimit;
	}
	
	/** Set that this shop has reached its limit or not*/
	public void setLimitReached(boolean hasReachedLimit) {
		mHasReachedLimit = hasReachedLimit;
	}
	
	/** If minimum of free shipping has been reached in the items to be sold */
	public boolean hasReachedFreeShipping() {
		return mHasReachedFreeShipping;
	}
	/** Set that this shop has reached free shipping or not*/
	public void setFreeShippingReached(boolean hasReachedFreeShipping) {
		mHasReachedFreeShipping = hasReachedFreeShipping;
	}

	/** If shop has broken even */
	public boolean hasBrokenEven() {
		return mHasBrokenEven;
	}

	/** Set that this shop has broken even or not */
	public void setHasBrokenEven(boolean hasBrokenEven) {
		mHasBrokenEven = hasBrokenEven;
	}

	/** Download cover for this item, cached under the item's id.
	 * 
	 * @param item Item the cover belongs to
	 * @param imagePath Path of the image at the shop
	 */
	protected File downloadItemCover(Item item, String imagePath,
			ExternalStorageWatcher externalStorageWatcher) 
					throws IOException, URISyntaxException {
		// The cache file name depends only on the item id, so every shop shares the same cover
		// file for an item.
		return downloadImage(item.getId() + ".png", imagePath, externalStorageWatcher);
	}

	/** Returns InputStream for the image at the given path
	 * @throws URISyntaxException */
	protected abstract InputStream getImageInputStream(
			String imagePath) 
					throws IOException, URISyntaxException;

	/** Save image to given path and return handle */
	protected File downloadImage(
			String fileName, 
			String imagePath,
			ExternalStorageWatcher externalStorageWatcher
			) 
					throws IOException, URISyntaxException
					{		
		// Returns null when external storage is not readable or not writable, since then nothing
		// is cached.
		File cacheFile = null;
		byte[] imageBuffer = null;
		InputStream inputStream = null;
		boolean loadFromCache = false;

		/* Read from cache if possible */
		if (externalStorageWatcher.isExternalStorageReadable()) {
			File root = externalStorageWatcher.getExternalStoragePath();
			cacheFile = new File(root, fileName);               
			Log.d(TAG, "Cache file would be " + cacheFile.getAbsolutePath());

			if (cacheFile.exists()) {
				// An existing file is reused without checking its size or content.
				return cacheFile;
			} 
		}

		/* Download file from web */
		if (!loadFromCache) {
			Log.d(TAG, "Cache file doesn't exist, not reading from there");
			// The network is only contacted on a cache miss.
			inputStream = getImageInputStream(imagePath);

			/* Save image to buffer */
			imageBuffer = new byte[1024*64];
		}

		/* and possibly store to cache */
		if (externalStorageWatcher.isExternalStorageWritable() && 
				!loadFromCache &&
				imageBuffer != null &&
				cacheFile != null) {

			// Creates the file, or truncates an existing one.
			FileOutputStream f = new FileOutputStream(cacheFile);
			boolean written = false;

			try {
				int count = -1;
				// read returns -1 at end of stream; a read of 0 bytes keeps the loop going.
				while ((count = inputStream.read(imageBuffer)) > -1) {
					f.write(imageBuffer, 0, count);
					Log.d(TAG, "Writing to cache: " + count + " bytes");
				}
				f.flush();
				written = true;
			} finally {
				f.close();
				inputStream.close();
				// A cover cut short by an error is not left behind to be taken as cached.
				if (!written) {
					cacheFile.delete();
				}
			}
		} else {
			// Nothing could be cached: the download is released and no file is handed out.
			inputStream.close();
			cacheFile = null;
		}

		return cacheFile;

					}

	/**Get essensial cookie
	 */
	abstract public List<Cookie> getSessionCookie();

	public abstract String getLastError();
	public abstract boolean canSell();


}
