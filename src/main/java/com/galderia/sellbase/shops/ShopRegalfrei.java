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
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Shop implementation for Regalfrei.de.
 *
 */
public class ShopRegalfrei extends ShopBase {

	private static final String TAG = "ShopRegalfrei";

	/** The shop url. */
	private static final String SHOP_URL = "https://www.regalfrei.de/action/pages/offer/start.jsf";

	/** The shop referer url. Static id gets replaced by the dynamically retrieved one */
	private static final String SHOP_REFERER_URL = "https://www.regalfrei.de/action/pages/offer/start.jsf;jsessionid=%s";

	/** The shop id. */
	private static final int SHOP_ID = 3;

	/** The shop name. */
	private static final String SHOP_NAME = "Regalfrei.de";

	/** The shop price url. */
	private static final String SHOP_PRICE_URL = SHOP_URL;

	/** The currency. */
	private static final String SHOP_CURRENCY = "EUR";

	/** The min total for shipping. */
	private static final float SHOP_MIN_TOTAL = 10f;

	/** The min total for free shipping. */
	private static final float SHOP_MIN_FREE_SHIPPING = 0f;

	private String mFaceId;

	private BasicCookieStore mStore;

	private AndroidHttpClient mClient;

	private BasicHttpContext mContext;

	private String mVersionName;
	private String mAppPackage;

	private Pattern mPricePattern;

	private String mSessionId;

	public ShopRegalfrei() {
		// This fallback view state is sent whenever initialize finds no javax.faces.ViewState
		// field in the search form.
		mFaceId = "j_id1";
		mStore = new BasicCookieStore();
		mClient = AndroidHttpClient.newInstance("Opera/9.80 (X11; Linux i686; U; en) Presto/2.6.30 Version/10.61");
		mContext = new BasicHttpContext();
		mContext.setAttribute(ClientContext.COOKIE_STORE, mStore);

		// Euros, then optionally a comma or point and the cents: "12,50 €" and "€ 12,50" give 12.5,
		// "12 €" gives 12 and "12,5" gives 12.5.
		mPricePattern = Pattern.compile("([0-9]+)[,.]?([0-9]*)");
	}


	@Override
	public void initialize(Context context) throws MalformedURLException, IOException, URISyntaxException {
		URI url = new URI(SHOP_URL);

		HttpGet request = new HttpGet();
		request.setURI(url);

		HttpResponse response = mClient.execute(request, mContext);

		String content = convertStreamToString(response.getEntity().getContent());

		// RegalFrei uses the JSF crap which forces us to parse the original form's ajax id because we have to send it along
		// with the price request..

		Element crapId = Jsoup.parse(content).select("form#searchForm > input[type=hidden][name=javax.faces.ViewState]").first();
		if (crapId != null) {
			mFaceId = crapId.attr("value");
			Log.d(TAG, "Found faceId thing: " + mFaceId);
		}

		// We also parse the jsessionid, which is sent along in the Referer header of the price request
		List<Cookie> cookies = mStore.getCookies();
		for (Cookie cookie : cookies) {
			Log.d(TAG, "After login, we have cookie " + cookie.getName() + " for domain/path " + cookie.getDomain() + "/" + cookie.getPath() + ", secure " + cookie.isSecure());

			// If several JSESSIONID cookies exist, the last one in the store wins.
			if (cookie.getName().equals("JSESSIONID")) {
				mSessionId = cookie.getValue();
			}
		}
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
		return R.drawable.regalfrei;
	}

	@Override
	public float getOffer(Item item, ExternalStorageWatcher externalStorage) throws IOException, URISyntaxException {
		// Build the request url

		URL url = new URL(SHOP_PRICE_URL);

		HttpPost request = new HttpPost();
		request.setURI(url.toURI());

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("searchForm", "searchForm"));
		nameValuePairs.add(new BasicNameValuePair("searchForm:searchBox", String.valueOf(item.getEan())));
		nameValuePairs.add(new BasicNameValuePair("javax.faces.ViewState", mFaceId));
		Log.d(TAG, "Set faceId " + mFaceId);
		nameValuePairs.add(new BasicNameValuePair("searchForm:startSearch", "searchForm:startSearch"));
		request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		// Without a session id from initialize, the price request goes out with no Referer header.
		if (mSessionId != null) {
			String referer = String.format(SHOP_REFERER_URL, mSessionId);
			request.setHeader("Referer", referer);
			Log.d(TAG, "Set referer header");
		}

		HttpResponse response = mClient.execute(request, mContext);
		String reply = convertStreamToString(response.getEntity().getContent());

		float price = 0f;

		String name = null;

		try {
			Document doc = Jsoup.parse(reply);

			// Parse all table rows and search for the price
			Element tablebody = doc.select("div.tblBody").first();

			// A page without div.tblBody gives a null element here. The resulting exception is
			// caught below and the price stays 0.
			Elements rows = tablebody.select("tr.dr-table-firstrow");

			Log.d(TAG, "Found " + rows.size() + " rows");

			for (Element row : rows) {
				// The second cell holds the EAN. A row with fewer than two cells throws and ends
				// the whole search at the catch.
				Element ean = row.child(1);

				// Check if the ean is equal to current item
				String theRowsEan = ean.text().trim();
				Log.d(TAG, "EAN for this row is " + theRowsEan);

				// Every matching row is checked, so the last matching row's price wins.
				if (theRowsEan.equals(item.getEan())) {
					// Yeah --> Get the book price from this row
					Elements bookPriceEntry = row.select("div.bookPrice");
					Log.d(TAG, "Bookprice entries found " + bookPriceEntry.size());

					if (bookPriceEntry.size() > 0) {
						// Get the price text
						String priceStr = bookPriceEntry.last().text().trim();

						Matcher m = mPricePattern.matcher(priceStr);
						if (m.find()) {
							// The second group is read as decimals, so "12,5" gives 12.50.
							price = Float.parseFloat(m.group(1) + "." + m.group(2));
						}

						Log.d(TAG, "PriceStr is " + priceStr + ", price is " + price);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot read price info ", e);
		}

		// The offer is always marked available and added, even at price 0.
		Offer offer = new Offer(SHOP_ID, price, "", System.currentTimeMillis(), true, this);

		Log.d(TAG, "Offer up to now: " + offer.toString() + " for item " + item.toString());
		// Add the offer to the item
		item.addOffer(offer);

		if (name != null && !item.hasName()) {
			item.setName(name);
		}

		// Items still without a type are taken as books.
		if (!item.hasType()) {
			item.setType(Item.TYPE_BOOK);
		}

		return price;

	}

	@Override
	protected InputStream getImageInputStream(String url) throws IOException, URISyntaxException {
		URL rmUrl = new URL(url);

		HttpGet request = new HttpGet();
		request.setURI(rmUrl.toURI());
		HttpResponse response = mClient.execute(request, mContext);
		return response.getEntity().getContent();
	}

	@Override
	public List<Cookie> getSessionCookie() {
		// No cookies are exposed for this shop. Callers receive null, not an empty list.
		return null;
	}

	@Override
	public void sellItem(Item item, Offer offer) throws URISyntaxException, IllegalStateException, IOException {
	}

	@Override
	public boolean canSell() {
		// Selling is not offered, which matches the empty sellItem.
		return false;
	}

	@Override
	public void setAppId(String appId) {
	}

	@Override
	public String getLastError() {
		return null;
	}

	@Override
	public void setMeta(String versionName, String appPackage) {
		mVersionName = versionName;
		mAppPackage = appPackage;
	}
}
