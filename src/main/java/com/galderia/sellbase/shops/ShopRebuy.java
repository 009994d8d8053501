/*
 * Looks up a buy-back offer for an item on the rebuy site by its EAN, and can add that item to the
 * site's purchase cart. The constructor creates one HTTP client and one context holding a cookie
 * store, and every request here reuses them, so cookies set while initialize loads the home page
 * are sent with getOffer, cover downloads and sellItem. getOffer posts a JSON search and reads the
 * first result. It adds an Offer carrying that result's server id to the item and fills in the
 * item's name, type and cover if they are missing. sellItem then posts that server id to the cart
 * URL.
 */
package com.galderia.sellbase.shops;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.galderia.sellbase.ExternalStorageWatcher;
import com.galderia.sellbase.R;
import com.galderia.sellbase.data.Item;
import com.galderia.sellbase.data.Offer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shop implementation for Rebuy.de.
 *
 */
public class ShopRebuy extends ShopBase {

	private static final String TAG = "ShopRebuy";

	/** The shop url. */
	private static final String SHOP_URL = "https://www.rebuy.de/";

	/** The shop id. */
	private static final int SHOP_ID = 2;

	/** The shop name. */
	private static final String SHOP_NAME = "Rebuy.de";

	/** The shop price url. */
	private static final String SHOP_PRICE_URL = SHOP_URL + "verkaufen/suchen?";


	/**
	 * Target of sellItem's POST; unlike the other URLs it is not built from SHOP_URL.
	 */
	private static final String SHOP_SELL_URL = "https://www.rebuy.de/purchase/cart/add-item/";

	/** The currency. */
	private static final String SHOP_CURRENCY = "EUR";

	/** The min total for shipping. */
	private static final float SHOP_MIN_TOTAL = 0f;

	/** The min total for free shipping. */
	private static final float SHOP_MIN_FREE_SHIPPING = 20f;

	/**
	 * Cookies collected by every request made through mContext end up here, and getSessionCookie
	 * reads them.
	 */
	private BasicCookieStore mStore;

	private AndroidHttpClient mClient;

	private BasicHttpContext mContext;

	private String mVersionName;
	private String mAppPackage;

	private Pattern mPricePattern;

	public ShopRebuy() {
		mStore = new BasicCookieStore();
		mClient = AndroidHttpClient.newInstance("Opera/9.80 (X11; Linux i686; U; en) Presto/2.6.30 Version/10.61");
		// Redirects are followed, so every response read below comes from the final location.
		HttpClientParams.setRedirecting(mClient.getParams(), true);
		mContext = new BasicHttpContext();
		// Registering the store on the context is what lets each execute call that passes mContext
		// send and keep cookies.
		mContext.setAttribute(ClientContext.COOKIE_STORE, mStore);

		// The euro sign is optional, but the space before it is required:
		// "12,99 €" and "12,99 " both match.
		mPricePattern = Pattern.compile("([0-9]*),([0-9]*) \u20ac?");
	}


	@Override
	public void initialize(Context context) throws MalformedURLException, IOException, URISyntaxException {
		URI url = new URI(SHOP_URL);

		HttpGet request = new HttpGet();
		request.setURI(url);

		// Run with mContext so that cookies from the home page land in mStore for the requests
		// that follow.
		HttpResponse response = mClient.execute(request, mContext);

		Log.d(TAG, "Response status code is " + response.getStatusLine().getStatusCode());
		String content = convertStreamToString(response.getEntity().getContent());
		Log.d(TAG, "Content is " + content);

		Pattern p = Pattern.compile("var globalFormId = '([0-9a-f]+)';");
		p.matcher(content);

	}

	@Override
	public void shutdown() {
		if (mClient != null) {
			mClient.close();
		}
	}

	@Override
	public String getName() {
		return SHOP_NAME;
	}

	@Override
	public int getShopId() {
		return SHOP_ID;
	}

	@Override
	public String getHomeUrl() {
		return SHOP_URL;
	}

	@Override
	public float getMinTotalFreeShipping() {
		return SHOP_MIN_FREE_SHIPPING;
	}

	/* (non-Javadoc)
	 * @see com.galderia.sellbase.shops.ShopBase#getMinTotal()
	 */
	@Override
	public float getMinTotal() {
		return SHOP_MIN_TOTAL;
	}

	/* (non-Javadoc)
	 * @see com.galderia.sellbase.shops.ShopBase#getIconRessource()
	 */
	@Override
	public int getIconRessource() {
		return R.drawable.rebuy;
	}

	@Override
	public float getOffer(Item item, ExternalStorageWatcher externalStorage) throws IOException, URISyntaxException {
		// Build the request url

		URL url = new URL(SHOP_PRICE_URL);

		HttpPost request = new HttpPost();
		// Curl logging stays switched on for the shared client, so it applies to every later
		// request as well, not only this one.
		mClient.enableCurlLogging("curl", Log.DEBUG);
		request.setURI(url.toURI());

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		// The EAN is the search term; format=json selects the JSON reply parsed below.
		nameValuePairs.add(new BasicNameValuePair("q", String.valueOf(item.getEan())));
		nameValuePairs.add(new BasicNameValuePair("c", "0"));
		nameValuePairs.add(new BasicNameValuePair("sortBy", "priority"));
		nameValuePairs.add(new BasicNameValuePair("page", "1"));
		nameValuePairs.add(new BasicNameValuePair("ipp", "10"));
		nameValuePairs.add(new BasicNameValuePair("format", "json"));
		request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		HttpResponse response = mClient.execute(request, mContext);

		Log.d(TAG, "Response status code is " + response.getStatusLine().getStatusCode());
		String reply = convertStreamToString(response.getEntity().getContent());

		// These defaults stay in place for any field the reply lacks: not purchasable, price 0,
		// and no id, name or cover.
		boolean shopAvailable = false;

		float price = 0f;

		String imageUrl = null;
		String name = null;
		String serverId = null;

		try {
			JSONObject json = new JSONObject(reply);

			if (json.has("result")) {
				JSONArray results = json.getJSONArray("result");
				// Only the first result is used; with an empty list an offer with price 0 is still
				// added below.
				if (results.length() >= 1) {
					JSONObject result = results.getJSONObject(0);

					// Check id

					if (result.has("id")) {
						serverId = result.getString("id");
					}

					// Check the name
					if (result.has("name")) {
						name = result.getString("name");
					}

					// Check image
					if (result.has("cover_path")) {
						imageUrl = result.getString("cover_path");
					}

					// Check allowed purchase
					if (result.has("allowed_purchase")) {
						// Only the exact string "1" marks the item as purchasable; any other value
						// leaves shopAvailable false.
						if (result.getString("allowed_purchase").equals("1")) {
							shopAvailable = true;
						}
					}

					// Check the price
					if (result.has("price_purchase")) {
						// The value is read as whole cents, so "1299" gives 12.99; a non-numeric
						// string throws NumberFormatException out of getOffer.
						price = Integer.parseInt(result.getString("price_purchase")) / 100f;
					}

					// The category is applied only when the item has no type yet, so a type set
					// earlier is kept.
					if (!item.hasType() && result.has("category_name")) {
						item.parseType(result.getString("category_name"));
					}
				}
			}

			// The offer is built after parsing, so it holds the defaults for any missing field,
			// and the server id set on it is what sellItem later posts.
			Offer offer = new Offer(SHOP_ID, price, "", System.currentTimeMillis(), shopAvailable, this);
			offer.setServerId(serverId);


			Log.d(TAG, "Offer up to now: " + offer.toString() + " for item " + item.toString());
			// Add the offer to the item
			item.addOffer(offer);

			if (name != null && !item.hasName()) {
				item.setName(name);
			}

			if (imageUrl != null && !item.hasImage()) {
				// The cover is fetched only when the item has no image yet, so repeated lookups do
				// not download it again.
				item.setImage(downloadItemCover(item, imageUrl, externalStorage));
			}
		} catch (JSONException e) {
			// A malformed reply is only logged. No offer is added, and getOffer returns the price
			// parsed before the failure, or 0 if the reply could not be parsed at all.
			Log.e(TAG, "Cannot read price info ", e);
		}

		return price;

	}

	@Override
	protected InputStream getImageInputStream(String url) throws IOException, URISyntaxException {
		URL rmUrl = new URL(url);

		HttpGet request = new HttpGet();
		request.setURI(rmUrl.toURI());
		// This uses the shared context, so cover requests carry the same session cookies.
		HttpResponse response = mClient.execute(request, mContext);
		return response.getEntity().getContent();
	}


	@Override
	public void sellItem(Item item, Offer offer) throws URISyntaxException, IllegalStateException, IOException {
		URL url = new URL(SHOP_SELL_URL);

		HttpPost request = new HttpPost();

		request.setURI(url.toURI());

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		// The server id that getOffer stored on the offer identifies the item to add to the cart.
		nameValuePairs.add(new BasicNameValuePair("itemId", offer.getServerId()));
		nameValuePairs.add(new BasicNameValuePair("format", "json"));

		try {
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = mClient.execute(request, mContext);
			String reply = convertStreamToString(response.getEntity().getContent());

			try {
				JSONObject json = new JSONObject(reply);
				// A reply without an integer "value" means the item was not added.
				float value = json.getInt("value");
				Log.d(TAG, "Added item " + item.getName() + " with value " + value);
			}
			catch (JSONException e) {
				// The raw reply goes into the IOException, so the caller sees what the site
				// answered.
				throw new IOException("Cannot sell item " + item.getName() + ": " + reply);
			}
		}
		catch (UnsupportedEncodingException e) {
			// An UnsupportedEncodingException, for example from building the form entity, is only
			// logged, and sellItem then returns normally.
			Log.e(TAG, "Cannot sell item " + item.getName(), e);
		}
	}

	@Override
	public boolean canSell() {
		return true;
	}

	@Override
	public String getLastError() {
		return null;
	}

	@Override
	public List<Cookie> getSessionCookie() {
		// Exposes the cookies gathered in the shared store by all requests made so far.
		return mStore.getCookies();
	}

	@Override
	public void setAppId(String appId) {

	}

	@Override
	public void setMeta(String versionName, String appPackage) {
		mVersionName = versionName;
		mAppPackage = appPackage;
	}
}
