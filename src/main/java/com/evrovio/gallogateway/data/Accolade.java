/*
 * Accolade is a plain record of string fields with two helpers. AccoladeOffline builds SQL that
 * joins Accolade to Brand for one brand. AccoladeOnline implements SyncableEntity: it encrypts the
 * session id into a payload, requests accolade.aspx from the configured proxy directory, and turns
 * the JSON "accolade" array into Accolade records. The returned response always holds a success
 * flag. A failure keeps the server's status code, or 401 when the exception signals an expired
 * session, so callers can tell an expired session apart from other errors.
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
 * Wrapper class for Accolades
 * 
 * 
 */
public class Accolade {
	/**
	 * Offline data connection
	 * 
	 */
	public static class AccoladeOffline {

		/**
		 * Get accolades for a specific brand identifier
		 */
		public static DatabaseQuery getAccoladesByBrandId(String brandId) {
			// Escape single quotes so the value stays a string literal
			String query = "SELECT Accolade.rowid _id, Accolade.*, Brand.brandName FROM Accolade LEFT JOIN Brand ON Accolade.brandId = Brand.brandId WHERE Accolade.brandId = '" + String.valueOf(brandId).replace("'", "''")
					+ "'";

			// Newest vintage first; within one vintage, the latest entryDate comes first.
			query += " ORDER BY vintage DESC, entryDate DESC";

			return new DatabaseQuery("GalloWebServices", query);
		}

		/**
		 * Placeholder for a search by multiple criteria; always returns null
		 */
		public static DatabaseQuery getAccoladesBySearchCriteria(String paramsTBD) {
			return null;
		}
	}

	/**
	 * Download and update local database
	 */
	public static class AccoladeOnline implements SyncableEntity {

		@Override
		public SyncRequestResponse getRecords(Object... params) {
			// The callers must pass the session id String first and a Context second; any other
			// order or type throws ClassCastException.
			String sessionId = (String) params[0];
			Context context = (Context) params[1];

			return getAccolades(sessionId, context);
		}

		protected static class GetAccoladesResponse extends SyncRequestResponse {
			public Accolade[] records;

			@Override
			public Accolade[] getRecords() {
				return records;
			}
		}

		protected static GetAccoladesResponse getAccolades(String sessionId, Context context) {
			GetAccoladesResponse methodResponse = new GetAccoladesResponse();
			HttpURLConnection conn = null;

			try {
				EvrovioEncrypt encrypt = new EvrovioEncrypt();
				// The session id is URL-encoded inside the plain payload, then the encrypted
				// result is URL-encoded again as the query value.
				String payload = "sessionid=" + URLEncoder.encode(sessionId, "UTF-8");
				payload = encrypt.encrypt(payload);

				String baseUrl = context.getString(R.string.web_proxy_directory);
				URL iurl = new URL(baseUrl + "accolade.aspx?payload=" + URLEncoder.encode(payload, "UTF-8"));

				Log.d("DATASYNC", "Requesting data from " + baseUrl + "accolade.aspx");
				conn = (HttpURLConnection) iurl.openConnection();

				// getResponseCode sends the request; the code is stored before the check, so a
				// failed response still reports the server's status.
				methodResponse.responseCode = conn.getResponseCode();
				if (methodResponse.responseCode != HttpStatus.SC_OK) {
					// A non-200 status goes to the shared catch block, which marks the response
					// unsuccessful and keeps that status code.
					throw new Exception();
				}
				Log.d("DATASYNC", "Data received from " + baseUrl + "accolade.aspx");

				String response = UsefulJavaMethods.getTextFromHttp(conn);

				JSONObject responseObj = new JSONObject(response);

				// The JSON must be an object holding an "accolade" array. getString throws on any
				// missing key, so one incomplete element fails the whole sync instead of being
				// skipped.
				JSONArray array = responseObj.getJSONArray("accolade");
				List<Accolade> records = new ArrayList<Accolade>();

				for (int i = 0; i < array.length(); i++) {
					Accolade record = new Accolade();

					record.vineyardDescription = array.getJSONObject(i).getString("vineyardDescription");
					record.tierDescription = array.getJSONObject(i).getString("tierDescription");
					record.appellationDesc = array.getJSONObject(i).getString("appellationDesc");
					record.vintage = array.getJSONObject(i).getString("vintage");
					record.varietal = array.getJSONObject(i).getString("varietal");
					record.varietalId = array.getJSONObject(i).getString("varietalId");
					record.rating = array.getJSONObject(i).getString("rating");
					record.ratingId = array.getJSONObject(i).getString("ratingId");
					record.publication = array.getJSONObject(i).getString("publication");
					record.critic = array.getJSONObject(i).getString("critic");
					record.criticComments = array.getJSONObject(i).getString("criticComments");
					record.brandId = array.getJSONObject(i).getString("brandId");
					record.accoladeId = array.getJSONObject(i).getString("accoladeId");
					record.entryDate = array.getJSONObject(i).getString("entryDate");

					records.add(record);
				}

				// An empty array still succeeds, with a records array of length zero.
				methodResponse.records = records.toArray(new Accolade[records.size()]);
				methodResponse.isSuccess = true;

			} catch (Exception e) {
				// Check to see if the exception was caused by a session timeout
				if (e.getClass().equals(IOException.class) && e.getMessage().equals("No authentication challenges found")) {
					methodResponse.responseCode = HttpStatus.SC_UNAUTHORIZED;
				}
				Log.e("DATASYNC", e.toString());

				methodResponse.isSuccess = false;
				methodResponse.responseMessage = "We were unable to connect at this time.  Please try again later.";
			} finally {
				// Disconnects on success and on failure.
				if (conn != null)
					conn.disconnect();
			}
			return methodResponse;
		}
	}

	public String accoladeId;
	public String appellationDesc;
	public String brandId;
	public String critic;
	public String criticComments;
	public String entryDate;
	public String publication;
	public String rating;
	public String ratingId;
	public String tierDescription;
	public String varietal;
	public String varietalId;
	public String vineyardDescription;
	public String vintage;
}
