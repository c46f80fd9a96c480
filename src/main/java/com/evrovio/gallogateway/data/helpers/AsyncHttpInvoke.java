/*
 * Overrides only doInBackground and runs on the common AsyncTask's own thread. Nothing is
 * delivered back, and onPostExecute receives null.
 */
package com.evrovio.gallogateway.data.helpers;

import android.util.Log;

import com.evrovio.common.AsyncTask;
import com.evrovio.common.EvrovioEncrypt;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the web proxy's home cache which user is on the home screen. execute takes the user name,
 * sent encrypted as the "payload" query parameter of a GET. Failures are logged and ignored.
 */
public class AsyncHttpInvoke extends AsyncTask<String, Void, Void> {

	public static final String HOME_CACHE_URL = "http://localhost:18089/gateway/homecache.aspx";

	@Override
	protected Void doInBackground(String... params) {
		try {
			// A null user name throws inside URLEncoder and ends in the catch.
			String payload = "username=" + URLEncoder.encode(params[0], "UTF-8");
			// The URL-safe Base64 from encrypt uses only letters, digits, - and _, which
			// URLEncoder leaves unchanged.
			URL iurl = new URL(HOME_CACHE_URL + "?payload=" + URLEncoder.encode(new EvrovioEncrypt().encrypt(payload), "UTF-8"));
			HttpURLConnection conn = (HttpURLConnection) iurl.openConnection();
			// getResponseCode sends the GET. The response body is never read.
			int responseCode = conn.getResponseCode();
			conn.disconnect();
			Log.i("HOMECACHE", "Home cache called, response " + responseCode);
		} catch (Exception e) {
			Log.e("HOMECACHE", "Error calling the home cache: " + e.getMessage());
		}
		return null;
	}
}
