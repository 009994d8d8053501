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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Shop interface to momox.de.
 * @category Shops
 */

public class ShopMomox extends ShopBase {
	/** Tag */
	private static final String TAG 		= "ShopMomox";

	/** HTTP client */
	private AndroidHttpClient mClient;

	/**
	 * Carries mStore so that cookies set by the pages loaded in initialize are sent with later
	 * price and image requests.
	 */
	private BasicHttpContext  mContext;

	/** Cookie store */
	private BasicCookieStore  mStore		= new BasicCookieStore();


	/**
	 * Group 1 holds the euros, group 2 the cents.
	 */
	private Pattern mPricePattern;

	/**
	 * Set by initialize; stays null when the form id is not found, and String.format then inserts
	 * "null" into the price URL.
	 */
	private String mFormId;

	/** Application id */
	private String mAppId;

	/**
	 * Constructor
	 */
	public ShopMomox() {
		// The client has to be released through shutdown.
		mClient = AndroidHttpClient.newInstance(
				"Opera/9.80 (X11; Linux i686; U; en) Presto/2.6.30 Version/10.61"
		);
		// Redirects are followed by the client, so the 301 checks below only log Location headers
		// and never change which body is read.
		HttpClientParams.setRedirecting(mClient.getParams(), true);

		mContext = new BasicHttpContext();
		mContext.setAttribute(ClientContext.COOKIE_STORE, mStore);

		mPricePattern = Pattern.compile("([0-9]*),([0-9]*) &euro");
	}

	/** Initialize this object, load forms and all necessary things to be able to
	 * get prices from this shop.
	 */
	public void initialize(final Context context) throws 
	MalformedURLException, IOException, URISyntaxException {
		// Read root page and keep cookies
		URI siteUri = new URI(SHOP_URL);
		HttpGet request = new HttpGet();
		request.setURI(siteUri);

		// This first request only collects cookies; its body is read to the end and then replaced.
		HttpResponse response = mClient.execute(request, mContext);
		Log.d(TAG, "Response status code is "+response.getStatusLine().getStatusCode());
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY) {
			for (Header h : response.getHeaders("Location")) {
				Log.d(TAG, "Redirecting to " + h.getValue());
			}

		}

		String doc = convertStreamToString(
				response.getEntity().getContent());

		/* Read sales page to get the form id */
		URI formUri = new URI(SHOP_FORM_URL);
		request = new HttpGet();
		request.setURI(formUri);
		response = mClient.execute(request, mContext);
		Log.d(TAG, "Response status code is "+response.getStatusLine().getStatusCode());
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY) {
			for (Header h : response.getHeaders("Location")) {
				Log.d(TAG, "Redirecting to " + h.getValue());
			}

		}
		doc = convertStreamToString(
				response.getEntity().getContent());

		/* Now search for required "formId" */ 
		Pattern formPattern = Pattern.compile("var globalFormId = '([0-9a-f]+)';");
		Matcher formMatcher = formPattern.matcher(doc);
		if (formMatcher.find()) {
			mFormId = formMatcher.group(1);
			Log.d(TAG, "formId is " + formMatcher.group(1));
		} else {
			// Only logs; initialize still returns normally.
			Log.e(TAG, "Cannot find formId");
		}
	}

	/** Shut down shop, close any open connections */
	public void shutdown() {
		if (mClient != null)
			mClient.close();
	}

	/** Get shop name */
	public String getName() {
		return SHOP_NAME;
	}

	/** Get ID of shop */
	public int getShopId() {
		// Returns this class's own SHOP_ID of 1, which hides ShopBase's -1; Offer below uses the
		// same value, so OfferMaster can match offers to this shop.
		return SHOP_ID;
	}

	/** Get home page of this shop */
	public String getHomeUrl() {
		return SHOP_URL;
	}
	public String getLastError() {
		return null;
	}
	/** Ask shop for the required sum to get free shipping */
	public float getMinTotalFreeShipping() {
		return SHOP_MIN_FREE_SHIPPING;
	}

	/** Ask shop for lower threshold required to be able to sell items to this shop */
	public float getMinTotal() {
		return SHOP_MIN_TOTAL;
	}

	/** Resource id for icon */
	public int getIconRessource() {
		return R.drawable.momox;
	}

	/** Query the shop for its offer on the given item */
	public float getOffer(Item item, 
			ExternalStorageWatcher 
			externalStorageWatcher) 
					throws IOException, URISyntaxException  {

		/* Query momox.de for prices */
		// Fills in the form id and the EAN; "%%3A" in the template becomes "%3A", giving
		// "val=0%3A" followed by the EAN.
		String url = String.format(SHOP_PRICE_URL, mFormId, item.getEan());
		URL newurl = new URL(url);
		HttpGet request = new HttpGet();
		request.setURI(newurl.toURI());

		HttpResponse response = mClient.execute(request, mContext);
		InputStream jsonStream = response.getEntity().getContent();
		String strJson = convertStreamToString(jsonStream);
		Log.d(TAG, "Content for " + url + " is " + strJson);

		/* Try parsing this JSON */
		boolean validOffer = false;
		// Stays 0 when purchaseOk is missing or false, or the price does not match mPricePattern.
		float price = 0.0f;
		String imagePath = null;
		String itemName = null;
		
		try {
			JSONObject jsonObject = new JSONObject(strJson);
			if (jsonObject.has("purchaseOk")) {
				validOffer = jsonObject.getBoolean("purchaseOk");
				if (validOffer) {
					if (jsonObject.has("price")) {
						String priceString = jsonObject.getString("price");
						/* 4,12 &euro; */
						Matcher match = mPricePattern.matcher(priceString);
						if (match.find()) {
							// Group 2 is read as hundredths: "4,12 &euro;" gives 4 + 12/100 =
							// 4.12. An empty group makes parseInt throw NumberFormatException,
							// which the JSONException handler does not catch.
							price = Integer.parseInt(match.group(1)) + 
									Integer.parseInt(match.group(2))/100.0f;
						}
					}
				}
			}
			
			/* Some cases have either no or no valid offer, but still give product info */
			if (jsonObject.has("offerInfo")) {
				// Parsed even without a valid offer, so name, type and cover can still be filled.
				// first() returns null for a part the info lacks, which is then left out.
				Document doc = Jsoup.parse(jsonObject.getString("offerInfo"));

				/* Cover image path */
				Element itemCover = doc.select("div.offerInfoImg > img").first();
				if (itemCover != null)
					imagePath = itemCover.attr("src");
				
				/* Product name */
				Element itemText = doc.select("div.offerInfoTxt > strong").first();
				if (itemText != null)
					itemName = itemText.text();
				
				/* Kind of product */
				Element itemKind = doc.select("div.offerInfoTxt > em").first();
				if (itemKind != null && !item.hasType())
					item.parseType(itemKind.text());
			}
			
			// An offer is added even when purchaseOk is false, then with price 0 and the validity
			// flag false. A JSONException thrown earlier means no offer is added.
			Offer offer = new Offer(SHOP_ID, price, "", System.currentTimeMillis(), validOffer, this);
			Log.d(TAG, "Offer up to now: " + offer.toString() + " for item " + item.toString());

			item.addOffer(offer);

			/* Set known name */
			if (itemName != null && !item.hasName())
				item.setName(itemName);
			
			/* Set cover image */
			if (imagePath != null && !item.hasImage())
				item.setImage(downloadItemCover(item, imagePath, externalStorageWatcher));
			

		} catch (JSONException e) {
			Log.e(TAG, "Cannot read price info ", e);
		}
		return price;
	}

	/** Open a stream for the image at the given path of the shop */
	protected InputStream getImageInputStream(
			String imgPath) 
					throws IOException, URISyntaxException  {
		// The src attribute is appended to the home URL as it stands, so it has to be a path
		// relative to it.
		String url = SHOP_URL + imgPath;
		URL newurl = new URL(url);
		HttpGet request = new HttpGet();
		request.setURI(newurl.toURI());

		HttpResponse response = mClient.execute(request, mContext);
		// The caller owns the stream; downloadImage closes it after copying to the cache.
		return response.getEntity().getContent();
	}


	/** Essential cookie */
	public List<Cookie> getSessionCookie() {
		return null; 
	}

	/** Ask to sell this item */
	public void sellItem(Item item, Offer offer) throws URISyntaxException, IllegalStateException,
	IOException {
	}

	@Override
	public boolean canSell() {
		return false;
	}

	/** Pass application id */
	public void setAppId(String appId) {
		mAppId = appId;
	}

	/** Set version and application package name */
	private String mVersionName;
	private String mAppPackage;
	public void setMeta(String versionName, String appPackage) {
		this.mVersionName = versionName;
		this.mAppPackage = appPackage;
	}
	/** Shop id of this shop */
	private static final int SHOP_ID = 1;

	/** Name of this shop */
	private static final String SHOP_NAME = "Momox.de";

	/** Homepage URL */
	private static final String SHOP_URL = "http://www.momox.de/";

	/** URL to load the sale form */
	private static final String SHOP_FORM_URL = SHOP_URL + 
			"schneller-verkaufen/ganz-schnell-ihre-buecher-cds-dvds-spiele-verkaufen.html";

	/**
	 * Zero thresholds make OfferMaster treat both requirements as always met and skip this shop in
	 * checkShopRequirements.
	 */
	private static final float SHOP_MIN_FREE_SHIPPING = 0.0f;

	private static final float SHOP_MIN_TOTAL = 0.0f;

	private static final String SHOP_PRICE_URL = SHOP_URL + "?ajax=offer/multi&safeFormId=%s&key=getOfferInfo&val=0%%3A%s";

	private static final String SHOP_CURRENCY = "EUR";

}
