/*
 * Maps one resource row and moves it two ways. An online fetch encrypts the session ID, calls
 * resource.aspx under the proxy directory held in a string resource, and parses the JSON reply
 * into Resource objects inside a sync response. Offline helpers build queries against the local
 * GalloWebServices database. The offline read joins each row with the media cache and sorts by
 * priority, while the other helper clears a row's isModified flag.
 */
package com.evrovio.gallogateway.data;

import android.content.Context;
import android.util.Log;

import com.evrovio.common.EvrovioEncrypt;
import com.evrovio.common.data.DatabaseQuery;
import com.evrovio.common.data.OfflineDatabase;
import com.evrovio.common.data.sync.SyncRequestResponse;
import com.evrovio.common.data.sync.SyncableEntity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Resource {

	public String contentId;
	public String title;
	public String externalURL;
	public String internalURL;
	public Boolean isFavorite;
	public String itemTypeCode;
	public String prioritySequence;

	public static class ResourceOnline implements SyncableEntity {

		@Override
		public SyncRequestResponse getRecords(Object... parameters) {
			// Callers must pass the session ID string first and an Android Context second;
			// anything else fails with a cast or index exception.
			String sessionID = (String) parameters[0];
			Context context =  (Context) parameters[1];
			return getResources(sessionID, context);
		}


		protected static class GetResourcesResponse extends SyncRequestResponse {
			public Resource[] records;
			@Override
			public Resource[] getRecords() {return records;}		
		}		
		
		protected static GetResourcesResponse getResources(String sessionID, Context context){
	
			final GetResourcesResponse methodResponse = new GetResourcesResponse();	
			HttpURLConnection conn = null;
			
			try {
				EvrovioEncrypt encrypt = new EvrovioEncrypt();
				// The encrypted payload is URL-encoded again so it travels as one query value.
				String payload = "sessionid=" + URLEncoder.encode(sessionID, "UTF-8");
				payload = encrypt.encrypt(payload);
			    
				String baseUrl = context.getString(R.string.web_proxy_directory);
				URL iurl = new URL(baseUrl + "resource.aspx?payload=" + URLEncoder.encode(payload, "UTF-8"));
	
				// the query carries the encrypted session, so it is left out of the log
				Log.d("DATASYNC", "Requesting data from " + baseUrl + "resource.aspx");
				conn = (HttpURLConnection) iurl.openConnection();       
				
				// getResponseCode sends the request; a non-200 code stays in responseCode while
				// the plain exception jumps to the failure path.
				methodResponse.responseCode = conn.getResponseCode();
				if (methodResponse.responseCode != HttpURLConnection.HTTP_OK)
					throw new Exception();
				Log.d("DATASYNC", "Data received from " + baseUrl + "resource.aspx");
				
				String text = com.evrovio.common.UsefulJavaMethods.getTextFromHttp(conn);
				
				JSONObject jObject  = new JSONObject(text); 
				JSONArray array = jObject.getJSONArray("resource");
				
				List<Resource> records = new ArrayList<Resource>();
				
				for (int i=0; i<array.length(); i++) {
					Resource record = new Resource();
					
					// A missing or mistyped key throws and fails the whole batch, and records then
					// stays null.
					record.contentId = array.getJSONObject(i).getString("resourceId");
					record.title = array.getJSONObject(i).getString("title");
					record.externalURL = array.getJSONObject(i).getString("externalURL");
					record.internalURL = array.getJSONObject(i).getString("internalURL");
					record.isFavorite = array.getJSONObject(i).getBoolean("isFavorite");
					record.itemTypeCode = array.getJSONObject(i).getString("itemTypeCode");
					record.prioritySequence = array.getJSONObject(i).getString("prioritySequence");
					
					records.add(record);
				}
				
				methodResponse.records = records.toArray(new Resource[records.size()]);
				methodResponse.isSuccess = true;
				
			} catch (Exception e) {
				// Only an exception of exactly class IOException with this message becomes a 401;
				// other failures keep whatever responseCode was already set.
				if (e.getClass().equals(java.io.IOException.class) && e.getMessage().equals("No authentication challenges found"))
					methodResponse.responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;				
				methodResponse.isSuccess = false;
				methodResponse.responseMessage = "We were unable to connect at this time.  Please try again later.";
			} finally {
				if (conn != null)
					conn.disconnect();
			}
			
			return methodResponse;
		}		
		
	}
	
	
	public static class ResourceOffline {

		public static DatabaseQuery getAllResources() {
			// The empty aliases match the extra columns of ThematicContent's query, and _id is the
			// rowid name Android cursor adapters need; the LEFT JOIN leaves filename null for
			// uncached items.
			String query = "SELECT Resource.rowid _id, Resource.*, '' as brandId, '' as internalURLHighRes, MEDIACACHE.filename, itemTypeCode, 'Resource' as tableName, '' as brandName, '' as parentProgramId, '' as contentCategory";
	        query += " FROM Resource"; 
	        query += " LEFT JOIN MEDIACACHE ON MEDIACACHE.internalId = Resource.internalURL";
			// The cast gives numeric order, so "2" sorts before "10".
			query += " ORDER BY CAST(Resource.prioritySequence AS INTEGER) ASC";
			return(new DatabaseQuery("GalloWebServices", query));
		}
		
		public static void favoriteUploaded(String contentId, Context viewContext) {
			// Quotes are doubled to keep one SQL literal, so O'Neil becomes 'O''Neil'.
			String sql = "UPDATE Resource SET isModified=0 WHERE contentId='" + String.valueOf(contentId).replace("'", "''") + "'";
			OfflineDatabase.executeSQLNoResult(new DatabaseQuery("GalloWebServices", sql), viewContext);			
		}

		
	}
}
