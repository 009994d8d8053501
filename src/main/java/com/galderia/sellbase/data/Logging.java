/*
 * Posts records of shop requests to a fixed collecting URI off the calling thread. log wraps its
 * parameters into a LogEntry and starts a new AsyncTask for it. The task sends each entry as a
 * UTF-8 form with the fields appVersion, os, appid, url and response through the HTTP client the
 * caller supplied. Failures are only written to the log; the caller gets no result.
 */
package com.galderia.sellbase.data;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends log entries about shop requests to a collecting server.
 */

public class Logging {
    private static final String TAG = "Logging";
    private URI mUri;

    public Logging() throws URISyntaxException {
        mUri = new URI("http://collector.example/collect.php");
    }

    /**
     * Returns at once; the caller's client must stay open until the background post finishes,
     * because the task uses it later.
     */
    public void log(AndroidHttpClient client, String appVersion, int os, String appId,
            String url, String response) {
        LogEntry e = new LogEntry(client, appVersion, os, appId, url, response);
        new LogTask().execute(e);
    }

    /**
     * Holds one request's data, including the client that will send it.
     */
    public class LogEntry {
        public String mAppVersion;
        public int mOs;
        public String mAppId;
        public String mUrl;
        public String mResponse;
        public AndroidHttpClient mClient;

        public LogEntry(AndroidHttpClient client, String version, int os, String appId, String url,
                String response) {
            mAppVersion = version;
            mOs = os;
            mAppId = appId;
            mUrl = url;
            mResponse = response;
            mClient = client;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("LogEntry Version ");
            sb.append(mAppVersion).append(", os ").append(mOs);
            sb.append(", appId ").append(mAppId).append(", url ").append(mUrl);
            return sb.toString();
        }
    };

    public class LogTask extends AsyncTask<LogEntry, Void, Boolean> {

        @Override
        protected Boolean doInBackground(LogEntry... entries) {

            HttpPost request;
            HttpResponse response;

            // One request object is reused for every entry; its body is replaced before each send.
            request = new HttpPost(mUri);
            // The try encloses the whole loop, so an encoding or I/O failure on one entry logs the
            // error and skips the remaining entries.
            try {
                for (LogEntry e : entries) {
                    Log.d(TAG, e.toString());
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("appVersion", e.mAppVersion));
                    nameValuePairs.add(new BasicNameValuePair("os", Integer.toString(e.mOs)));
                    nameValuePairs.add(new BasicNameValuePair("appid", e.mAppId));
                    nameValuePairs.add(new BasicNameValuePair("url", e.mUrl));
                    nameValuePairs.add(new BasicNameValuePair("response", e.mResponse));
                    request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    response = e.mClient.execute(request);
                    Log.d(TAG, "Response status code is " + response.getStatusLine().getStatusCode());
                    // Reading the reply to its end hands the connection back to the client's pool.
                    if (response.getEntity() != null) {
                        response.getEntity().consumeContent();
                    }
                }
            } catch (UnsupportedEncodingException ex) {
                Log.e(TAG, "Logging failed", ex);
            } catch (IOException ex) {
                Log.e(TAG, "Logging failed", ex);
            }

            // Reports true whether or not the posts succeeded.
            return true;
        }

    }

}
