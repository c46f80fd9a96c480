/*
 * Gets the option lists for the app's drop-down menus from the web proxy and reads them back from
 * the local DropDownListOption table. The online class plugs into a sync framework: getRecords
 * unpacks the session id and Context, the proxy reply is parsed into DropDownListOption records,
 * and the response object hands them back through its own getRecords. The offline class returns
 * one query per list, chosen by listId.
 */
package com.evrovio.gallogateway.data;

import android.content.Context;
import android.util.Log;

import com.evrovio.common.UsefulJavaMethods;
import com.evrovio.common.EvrovioEncrypt;
import com.evrovio.common.data.DatabaseQuery;
import com.evrovio.common.data.sync.SyncRequestResponse;
import com.evrovio.common.data.sync.SyncableEntity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One option row: key and value as the server sent them, and listId naming its list, such as
 * Country or Varietal.
 */
public class DropDownListOption {
	public String key;
	public String value;
	public String listId;
	
	public static class DropDownListOptionOnline  implements SyncableEntity  {

		@Override
		public SyncRequestResponse getRecords(Object... values) {
			// Arguments are positional: the session id string first, then the Context. Another
			// order or a missing value throws a ClassCastException or
			// ArrayIndexOutOfBoundsException.
			String sessionID = (String) values[0];
			Context context = (Context) values[1];
			
			return getDropDownListOptions(sessionID, context);
		}
		
		/**
		 * Calls the Drop Down List Option endpoint of the web proxy
		 */
		protected static GetDropDownListOptionsResponse getDropDownListOptions(String sessionID, Context context) { 
			GetDropDownListOptionsResponse methodResponse = new GetDropDownListOptionsResponse();
			HttpURLConnection conn = null;
			
			try {
				EvrovioEncrypt encrypt = new EvrovioEncrypt();
				
				// The session id is the only field. It is encrypted, then URL-encoded again as the
				// single payload parameter.
				String payload = "sessionid=" + URLEncoder.encode(sessionID, "UTF-8");
				payload = encrypt.encrypt(payload);
				
				String baseUrl = context.getString(R.string.web_proxy_directory);
				URL iurl = new URL(baseUrl+"dropdownlistoption.aspx?payload=" + URLEncoder.encode(payload, "UTF-8"));
				Log.d("DATASYNC", "Requesting data from "+iurl.toString());

				conn = (HttpURLConnection) iurl.openConnection();
				methodResponse.responseCode = conn.getResponseCode();
				
				if (methodResponse.responseCode == HttpURLConnection.HTTP_OK) {
					Log.d("DATASYNC", "Data received from "+iurl.toString());
					
					String response = UsefulJavaMethods.getTextFromHttp(conn);
					
					JSONObject jObject = new JSONObject(response);
					// The reply must be an object with a dropdownlistoption array, and every entry
					// needs key, value and listId strings. One missing key throws and fails the
					// whole request, so no partial list is returned.
					JSONArray jArray = jObject.getJSONArray("dropdownlistoption");
					List<DropDownListOption> records = new ArrayList<DropDownListOption>();

					for (int i = 0; i < jArray.length(); i++) {
						DropDownListOption record = new DropDownListOption();
						record.key = jArray.getJSONObject(i).getString("key");
						record.value = jArray.getJSONObject(i).getString("value");
						record.listId = jArray.getJSONObject(i).getString("listId");
						records.add(record);
					}
					// records is set only on success and stays null on failure.
					methodResponse.records = records.toArray(new DropDownListOption[records.size()]);
					methodResponse.isSuccess = true;
				} else {
					// Any status other than 200 goes to the catch block; responseCode keeps the
					// received code.
					throw new Exception();
				} 
				
			} catch (Exception e) {
				if (e.getClass().equals(IOException.class) && e.getMessage().equals("No authentication challenges found")) {
					methodResponse.responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
				}
				methodResponse.isSuccess = false;
				// Every failure gets this fixed message, so the cause shows only through
				// responseCode.
				methodResponse.responseMessage = "We were unable to connect at this time.  Please try again later.";
			} finally {
				if (conn != null)
					conn.disconnect();
			}
			
			return methodResponse;
		}
		
		protected static class GetDropDownListOptionsResponse extends SyncRequestResponse {
			public DropDownListOption[] records;
			
			@Override
			public DropDownListOption[] getRecords() {
				return records;
			}
		}

	}
		
	public static class DropDownListOptionOffline {
		
		/**
		 * Returns  the list of countries
		 */
		public static DatabaseQuery getCountries() {
			// rowid becomes _id for cursor adapters; countries are sorted by their display value.
			String query = "SELECT rowid _id, * FROM DropDownListOption WHERE listId='Country' ORDER BY value";
			return new DatabaseQuery("GalloWebServices", query);
		}
		
		/**
		 * Returns  the list of price categories
		 */
		public static DatabaseQuery getPriceCategories() {
			// There is no ORDER BY, so price ranges come back in whatever order SQLite reads them.
			String query = "SELECT rowid _id, * FROM DropDownListOption WHERE listId='PricingList'";
			return new DatabaseQuery("GalloWebServices", query);
		}
		
		/**
		 * Returns  the list of ratings categories
		 */
		public static DatabaseQuery getRatingsCategories() {
			// Sorted by value in descending order, comparing values as stored in the column.
			String query = "SELECT rowid _id, * FROM DropDownListOption WHERE listId='RatingList' ORDER BY value DESC";
			return new DatabaseQuery("GalloWebServices", query);
		}
		
		/**
		 * Returns  the list of varietals
		 */
		public static DatabaseQuery getVarietals() {
			String query = "SELECT rowid _id, * FROM DropDownListOption WHERE listId='Varietal' ORDER BY value";
			return new DatabaseQuery("GalloWebServices", query);
		}
	}
}
