/*
 * Award is a plain record of string fields with two helpers. AwardOffline builds a query for one
 * brand's rows in the local Award table. AwardOnline implements SyncableEntity: it encrypts the
 * session id, requests award.aspx from the configured proxy directory, and maps the JSON "award"
 * array to Award records. Success, status code and a user-facing message travel back in
 * GetAwardsResponse, with 401 set when the exception signals an expired session.
 */
package com.evrovio.gallogateway.data;

import android.content.Context;
import android.util.Log;

import com.evrovio.common.UsefulJavaMethods;
import com.evrovio.common.EvrovioEncrypt;
import com.evrovio.common.data.DatabaseQuery;
import com.evrovio.common.data.sync.SyncRequestResponse;
import com.evrovio.common.data.sync.SyncableEntity;
import com.evrovio.gallogateway.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Wrapper class for Awards
 * 
 * 
 */
public class Award {
	/**
	 * Offline data connection
	 * 
	 */
	public static class AwardOffline {

		/**
		 * Get awards by brand identifier
		 */
		public static DatabaseQuery getAwardsByBrandId(String brandId) {
			// Escape single quotes so the value stays a string literal
			String query = "SELECT rowid _id, * FROM Award WHERE brandId = '" + String.valueOf(brandId).replace("'", "''") + "'";

			return new DatabaseQuery("GalloWebServices", query);
		}

	}

	/**
	 * Download and update local database
	 */
	public static class AwardOnline implements SyncableEntity {
		@Override
		public SyncRequestResponse getRecords(Object... params) {
			// params[0] must be the session id String and params[1] a Context; any other order or
			// type throws ClassCastException.
			String sessionId = (String) params[0];
			Context context = (Context) params[1];

			return getAwards(sessionId, context);
		}

		protected static class GetAwardsResponse extends SyncRequestResponse {
			public Award[] records;

			@Override
			public Award[] getRecords() {
				return records;
			}
		}

		protected static GetAwardsResponse getAwards(String sessionId, Context context) {
			GetAwardsResponse methodResponse = new GetAwardsResponse();
			HttpURLConnection conn = null;

			try {
				EvrovioEncrypt encrypt = new EvrovioEncrypt();
				// The session id is URL-encoded into the plain payload; after encryption, the
				// ciphertext is URL-encoded again for the query string.
				String payload = "sessionid=" + URLEncoder.encode(sessionId, "UTF-8");
				payload = encrypt.encrypt(payload);

				String baseUrl = context.getString(R.string.web_proxy_directory);
				URL iurl = new URL(baseUrl + "award.aspx?payload=" + URLEncoder.encode(payload, "UTF-8"));
				Log.d("DATASYNC", "Requesting data from " + baseUrl + "award.aspx");

				conn = (HttpURLConnection) iurl.openConnection();

				// The status is saved first so callers can see it even when the check below fails.
				methodResponse.responseCode = conn.getResponseCode();
				if (methodResponse.responseCode != HttpStatus.SC_OK) {
					// A non-200 status goes to the catch block, which marks the response
					// unsuccessful.
					throw new Exception();
				}
				Log.d("DATASYNC", "Data received from " + baseUrl + "award.aspx");

				String response = UsefulJavaMethods.getTextFromHttp(conn);

				JSONObject responseObj = new JSONObject(response);

				// Each element of the "award" array must hold all seven keys; one missing key
				// fails the whole request.
				JSONArray array = responseObj.getJSONArray("award");
				List<Award> records = new ArrayList<Award>();

				for (int i = 0; i < array.length(); i++) {
					Award record = new Award();

					record.vintage = array.getJSONObject(i).getString("vintage");
					record.varietal = array.getJSONObject(i).getString("varietal");
					record.award = array.getJSONObject(i).getString("award");
					record.competition = array.getJSONObject(i).getString("competition");
					record.brandId = array.getJSONObject(i).getString("brandId");
					record.vineyardDescription = array.getJSONObject(i).getString("vineyardDescription");
					record.appellationDesc = array.getJSONObject(i).getString("appellationDesc");

					records.add(record);
				}

				// An empty array gives a successful response with zero records.
				methodResponse.records = records.toArray(new Award[records.size()]);
				methodResponse.isSuccess = true;

			} catch (Exception e) {
				// Check to see if the exception was caused by a session timeout
				if (e.getClass().equals(IOException.class) && e.getMessage().equals("No authentication challenges found")) {
					methodResponse.responseCode = HttpStatus.SC_UNAUTHORIZED;
				}

				methodResponse.isSuccess = false;
				methodResponse.responseMessage = "We were unable to connect at this time.  Please try again later.";
			} finally {
				if (conn != null)
					conn.disconnect();
			}

			return methodResponse;
		}
	}

	public String vintage;
	public String varietal;
	public String award;
	public String competition;
	public String brandId;
	public String vineyardDescription;
	public String appellationDesc;
}
