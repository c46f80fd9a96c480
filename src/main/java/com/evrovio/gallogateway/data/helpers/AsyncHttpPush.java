/*
 * doInBackground pairs each param with the key at the same index, encrypts the joined form with
 * EvrovioEncrypt and posts it; the response code is only logged. The order of the nine execute
 * arguments is the only contract with callers.
 */
package com.evrovio.gallogateway.data.helpers;

import android.util.Log;

import com.evrovio.common.AsyncTask;
import com.evrovio.common.EvrovioEncrypt;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reports one item action (view, email, favorite) to the web proxy. execute takes nine values in
 * the order of KEYS; they are sent encrypted as the "payload" field of a form POST. Failures are
 * logged and ignored.
 */
public class AsyncHttpPush extends AsyncTask<String, Void, Void> {

	public static final String ITEM_ACTION_URL = "http://localhost:18089/gateway/itemaction.aspx";

	/**
	 * The position in this array names the value at the same index of params, so params[1] is the
	 * actionCode logged after the post.
	 */
	private static final String[] KEYS = { "userId", "actionCode", "parentProgramId", "itemTypeCode", "brandId", "contentCategory", "isFavorite", "contentId", "title" };

	@Override
	protected Void doInBackground(String... params) {
		try {
			// Each value is URL-encoded before encryption; a null value is sent as "".
			StringBuilder payload = new StringBuilder();
			// With fewer than nine params, the loop throws ArrayIndexOutOfBoundsException, which
			// the catch logs.
			for (int i = 0; i < KEYS.length; i++) {
				if (i > 0) {
					payload.append('&');
				}
				// Encoding each value keeps the separators intact: a title of Red & White becomes
				// Red+%26+White, so its & does not split the pair.
				payload.append(KEYS[i]).append('=').append(params[i] == null ? "" : URLEncoder.encode(params[i], "UTF-8"));
			}
			// The whole encrypted string travels as one form field.
			String body = "payload=" + URLEncoder.encode(new EvrovioEncrypt().encrypt(payload.toString()), "UTF-8");

			HttpURLConnection conn = (HttpURLConnection) new URL(ITEM_ACTION_URL).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// getResponseCode completes the request. Any status, including an error status, is
			// only logged.
			int responseCode = conn.getResponseCode();
			conn.disconnect();
			Log.i("ITEMACTION", "Item action " + params[1] + " sent, response " + responseCode);
		} catch (Exception e) {
			Log.e("ITEMACTION", "Error sending item action: " + e.getMessage());
		}
		return null;
	}
}
