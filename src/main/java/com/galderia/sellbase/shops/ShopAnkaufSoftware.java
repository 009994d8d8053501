package com.galderia.sellbase.shops;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galderia.sellbase.ExternalStorageWatcher;
import com.galderia.sellbase.R;
import com.galderia.sellbase.data.Item;
import com.galderia.sellbase.data.Logging;
import com.galderia.sellbase.data.Offer;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shop on the Ankauf software: settings, offers and sales go through its server's JSON API.
 * In debug mode each request's URL and reply go to the collector through Logging.
 */
public class ShopAnkaufSoftware extends ShopBase {

	/** The shop id. */
	private static final int SHOP_ID = 4;

	/** The min total for shipping. */
	private static final float SHOP_MIN_TOTAL = 0f;

	/** The min total for free shipping. */
	private static final float SHOP_MIN_FREE_SHIPPING = 0f;

	private final String mUrl;
	private final String mName;
	private final String mHomeUrl;
	private final String mTag;

	private BasicCookieStore mStore;
	private AndroidHttpClient mClient;
	private BasicHttpContext mContext;
	private Logging mLogging;

	private String mAppId;
	private String mVersionName;
	private String mAppPackage;

	private String mAboutUrl;
	private String mBannerUrl;
	private String mBannerLink;
	private String mLastError;
	private String mEmail;

	/** Offer ids of the items given to sellItem, sent together by sell. */
	private final ArrayList<String> mSaleOfferIds = new ArrayList<String>();

	public ShopAnkaufSoftware(boolean debug, String url, String name, String homeUrl, String tag, String userAgent) {
		mUrl = url;
		mName = name;
		mHomeUrl = homeUrl;
		mTag = tag;
		mStore = new BasicCookieStore();
		mClient = AndroidHttpClient.newInstance(userAgent);
		mContext = new BasicHttpContext();
		mContext.setAttribute(ClientContext.COOKIE_STORE, mStore);
		if (debug) {
			try {
				mLogging = new Logging();
			} catch (URISyntaxException e) {
				Log.e(mTag, "Cannot log requests", e);
			}
		}
	}

	/** The URL of an API call, naming the app and its version. */
	private String apiUrl(String call) {
		return mUrl + "api/" + call + "?app=" + mAppPackage + "&version=" + mVersionName;
	}

	/** Sends the request and returns the reply; in debug mode both go to the collector. */
	private String request(HttpUriRequest request) throws IOException {
		HttpResponse response = mClient.execute(request, mContext);
		String reply = convertStreamToString(response.getEntity().getContent());
		if (mLogging != null) {
			mLogging.log(mClient, mVersionName, Build.VERSION.SDK_INT, mAppId, request.getURI().toString(), reply);
		}
		return reply;
	}

	/**
	 * Reads the about page's URL and the banner, if the shop names one.
	 */
	@Override
	public void initialize(Context context) throws MalformedURLException, IOException, URISyntaxException {
		String reply = request(new HttpGet(new URI(apiUrl("settings"))));
		try {
			JSONObject settings = new JSONObject(reply);
			mAboutUrl = settings.optString("about", null);
			mBannerUrl = settings.optString("banner", null);
			mBannerLink = settings.optString("bannerLink", null);
		} catch (JSONException e) {
			Log.e(mTag, "Cannot read settings", e);
		}
	}

	@Override
	public void shutdown() {
		if (mClient != null) {
			mClient.close();
		}
	}

	@Override
	public void setMeta(String versionName, String appPackage) {
		mVersionName = versionName;
		mAppPackage = appPackage;
	}

	@Override
	public void setAppId(String appId) {
		mAppId = appId;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public int getShopId() {
		return SHOP_ID;
	}

	@Override
	public String getHomeUrl() {
		return mHomeUrl;
	}

	@Override
	public float getMinTotalFreeShipping() {
		return SHOP_MIN_FREE_SHIPPING;
	}

	@Override
	public float getMinTotal() {
		return SHOP_MIN_TOTAL;
	}

	@Override
	public int getIconRessource() {
		return R.drawable.icon;
	}

	/**
	 * Adds the shop's offer to the item, with the reason in getLastError when the shop won't buy
	 * it, and fills in what the item lacks of name, type, author and cover.
	 */
	@Override
	public float getOffer(Item item, ExternalStorageWatcher diskReceiver) throws IOException, URISyntaxException {
		String reply = request(new HttpGet(new URI(apiUrl("offer") + "&ean=" + URLEncoder.encode(item.getEan(), "UTF-8"))));
		float price = 0f;
		try {
			JSONObject json = new JSONObject(reply);
			boolean willBuy = json.getBoolean("willBuy");
			mLastError = willBuy ? null : json.optString("reason", null);
			if (willBuy) {
				price = (float) json.getDouble("price");
			}
			item.addOffer(new Offer(SHOP_ID, price, mLastError, System.currentTimeMillis(), willBuy, this,
					json.optString("id", null)));

			if (json.has("name") && !item.hasName()) {
				item.setName(json.getString("name"));
			}
			if (json.has("type") && !item.hasType()) {
				item.parseType(json.getString("type"));
			}
			if (json.has("author") && !item.hasAuthor()) {
				item.setAuthor(json.getString("author"));
			}
			if (json.has("cover") && !item.hasImage()) {
				item.setImage(downloadItemCover(item, json.getString("cover"), diskReceiver));
			}
		} catch (JSONException e) {
			Log.e(mTag, "Cannot read offer", e);
		}
		return price;
	}

	@Override
	protected InputStream getImageInputStream(String url) throws IOException, URISyntaxException {
		return mClient.execute(new HttpGet(new URI(url)), mContext).getEntity().getContent();
	}

	/**
	 * Takes the item into the sale that sell sends; an item without an offer id is left out.
	 */
	@Override
	public void sellItem(Item item, Offer offer) {
		if (offer != null && offer.getLocalId() != null) {
			mSaleOfferIds.add(offer.getLocalId());
		}
	}

	/**
	 * Sends the items given to sellItem and the e-mail as one sale. Returns whether the shop took
	 * it; if not, getLastError says why.
	 */
	public boolean sell() throws IOException, URISyntaxException {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("email", mEmail));
		form.add(new BasicNameValuePair("offers", TextUtils.join(",", mSaleOfferIds)));
		mSaleOfferIds.clear();

		HttpPost post = new HttpPost(new URI(apiUrl("sell")));
		post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		try {
			JSONObject json = new JSONObject(request(post));
			mLastError = json.optString("error", null);
			return json.getBoolean("ok");
		} catch (JSONException e) {
			Log.e(mTag, "Cannot read sale", e);
			mLastError = null;
			return false;
		}
	}

	@Override
	public List<Cookie> getSessionCookie() {
		return mStore.getCookies();
	}

	@Override
	public String getLastError() {
		return mLastError;
	}

	@Override
	public boolean canSell() {
		return true;
	}

	public String getAboutUrl() {
		return mAboutUrl;
	}

	public boolean hasAd() {
		return mBannerUrl != null;
	}

	public String getBannerUrl() {
		return mBannerUrl;
	}

	public String getBannerLink() {
		return mBannerLink;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public String getEmail() {
		return mEmail;
	}
}
