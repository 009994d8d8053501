/*
 * Stand-in for android.net.http.AndroidHttpClient, which left the Android platform: the members
 * this project calls, handing on to Apache HttpClient 4.0.1. The connection manager is thread-safe,
 * since one client serves several threads.
 */
package android.net.http;

import android.util.Log;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient {
	private static final int SOCKET_TIMEOUT = 60 * 1000;

	private final DefaultHttpClient mClient;
	private volatile String mCurlTag;
	private volatile int mCurlLevel;

	private AndroidHttpClient(DefaultHttpClient client) {
		mClient = client;
		// Each request is logged as a curl command once enableCurlLogging has named a tag.
		mClient.addRequestInterceptor(new HttpRequestInterceptor() {
			@Override
			public void process(HttpRequest request, HttpContext context) {
				if (mCurlTag == null) {
					return;
				}
				StringBuilder curl = new StringBuilder("curl -X ").append(request.getRequestLine().getMethod());
				for (Header header : request.getAllHeaders()) {
					curl.append(" --header \"").append(header).append('"');
				}
				HttpHost host = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				curl.append(" \"").append(host != null ? host.toURI() : "").append(request.getRequestLine().getUri()).append('"');
				Log.println(mCurlLevel, mCurlTag, curl.toString());
			}
		});
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, SOCKET_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		HttpProtocolParams.setUserAgent(params, userAgent);

		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return new AndroidHttpClient(new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params));
	}

	public HttpParams getParams() {
		return mClient.getParams();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mClient.execute(request);
	}

	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
		return mClient.execute(request, context);
	}

	public void enableCurlLogging(String tag, int level) {
		mCurlLevel = level;
		mCurlTag = tag;
	}

	public void close() {
		mClient.getConnectionManager().shutdown();
	}
}
