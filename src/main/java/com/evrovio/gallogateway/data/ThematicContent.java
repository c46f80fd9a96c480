/*
 * Carries thematic content items between the server and the local GalloWebServices database. The
 * online class encrypts the session ID, requests thematiccontent.aspx under the configured proxy
 * directory, and turns the reply's thematiccontent array into records. It reports the outcome
 * through isSuccess and responseCode. The offline class reads one program's items joined with
 * cached media and keeps an isModified flag beside each favorite: toggleFavorite stores the new
 * value and sets the flag to 1, and favoriteUploaded resets it to 0.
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

public class ThematicContent {

	public String contentId;
	public String title;
	public String thematicProgramId;
	public String itemTypeCode;
	public String expressTypeCode;
	public String externalURL;
	public String internalURL;
	public String displayImageURL;
	public int sortOrder;
	public Boolean isFavorite;
	
	
	
	public static class ThematicContentOnline implements SyncableEntity {

		@Override
		public SyncRequestResponse getRecords(Object... parameters) {
			// parameters must hold the session ID at index 0 and a Context at index 1, in that
			// order.
			String sessionID = (String) parameters[0];
			Context context =  (Context) parameters[1];
			return getThematicContent(sessionID, context);
		}


		protected static class GetThematicContentResponse extends SyncRequestResponse {
			/**
			 * Left null whenever the fetch fails, so read it only after isSuccess is true.
			 */
			public ThematicContent[] records;
			@Override
			public ThematicContent[] getRecords() {return records;}		
		}		
		
		protected static GetThematicContentResponse getThematicContent(String sessionID, Context context){
	
			final GetThematicContentResponse methodResponse = new GetThematicContentResponse();	
			HttpURLConnection conn = null;
			
			try {
				EvrovioEncrypt encrypt = new EvrovioEncrypt();
				// The session ID is URL-encoded inside the plain text before encryption, and the
				// cipher text is encoded again when the URL is built.
				String payload = "sessionid=" + URLEncoder.encode(sessionID, "UTF-8");
				payload = encrypt.encrypt(payload);
			    
				String baseUrl = context.getString(R.string.web_proxy_directory);
				URL iurl = new URL(baseUrl + "thematiccontent.aspx?payload=" + URLEncoder.encode(payload, "UTF-8"));
	
				// the query carries the encrypted session, so it is left out of the log
				Log.d("DATASYNC", "Requesting data from " + baseUrl + "thematiccontent.aspx");
				conn = (HttpURLConnection) iurl.openConnection();       
				
				// Any non-200 code is kept in responseCode, and the bare Exception sends control
				// to the catch block.
				methodResponse.responseCode = conn.getResponseCode();
				if (methodResponse.responseCode != HttpURLConnection.HTTP_OK)
					throw new Exception();
				Log.d("DATASYNC", "Data received from " + baseUrl + "thematiccontent.aspx");
				
				String text = com.evrovio.common.UsefulJavaMethods.getTextFromHttp(conn);
				
				JSONObject jObject  = new JSONObject(text); 
				JSONArray array = jObject.getJSONArray("thematiccontent");
				
				List<ThematicContent> records = new ArrayList<ThematicContent>();
				
				for (int i=0; i<array.length(); i++) {
					ThematicContent record = new ThematicContent();
					
					record.contentId = array.getJSONObject(i).getString("contentId");
					record.title = array.getJSONObject(i).getString("title");
					record.thematicProgramId = array.getJSONObject(i).getString("thematicProgramId");
					record.itemTypeCode = array.getJSONObject(i).getString("itemTypeCode");
					record.expressTypeCode = array.getJSONObject(i).getString("expressTypeCode");
					record.externalURL = array.getJSONObject(i).getString("externalURL");
					record.internalURL = array.getJSONObject(i).getString("internalURL");
					record.displayImageURL = array.getJSONObject(i).getString("displayImageURL");
					// getInt accepts a number or a numeric string but throws on anything else,
					// which fails all records, not just this one.
					record.sortOrder = array.getJSONObject(i).getInt("sortOrder");
					record.isFavorite = array.getJSONObject(i).getBoolean("isFavorite");
					
					records.add(record);
				}
				
				methodResponse.records = records.toArray(new ThematicContent[records.size()]);
				methodResponse.isSuccess = true;
				
			} catch (Exception e) {
				// The class test is exact, so a subclass of IOException never maps to 401 even
				// with this message.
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
	
	
	public static class ThematicContentOffline {

		public static DatabaseQuery getThematicContentByProgramId(String thematicProgramId) {
			// parentProgramId copies thematicProgramId and the other aliases are empty, so cursors
			// from this table and Resource expose the same column names.
			String query = "SELECT ThematicContent.rowid _id, '' as brandId, '' as internalURLHighRes,"
					+" ThematicContent.*, MEDIACACHE.filename, 'ThematicContent' as tableName, '' as brandName, thematicProgramId as parentProgramId, '' as contentCategory"
			+" FROM ThematicContent"
	        +" LEFT JOIN MEDIACACHE ON MEDIACACHE.internalId = ThematicContent.internalURL"
			+" WHERE thematicProgramId = '" + String.valueOf(thematicProgramId).replace("'", "''") + "'";
			return(new DatabaseQuery("GalloWebServices", query));
		}
		
		public static void favoriteUploaded(String contentId, Context viewContext) {
			String sql = "UPDATE ThematicContent SET isModified=0 WHERE contentId='" + String.valueOf(contentId).replace("'", "''") + "'";
			OfflineDatabase.executeSQLNoResult(new DatabaseQuery("GalloWebServices", sql), viewContext);			
		}

		public static void toggleFavorite(String contentId, int toggle, Context viewContext) {
			// toggle is written as a bare integer, so 1 sets isFavorite=1; isModified=1 marks the
			// row changed until favoriteUploaded sets it back to 0.
			String sql = "UPDATE ThematicContent SET isModified=1, isFavorite=" + Integer.toString(toggle) + " WHERE contentId='" + String.valueOf(contentId).replace("'", "''") + "'";
			OfflineDatabase.executeSQLNoResult(new DatabaseQuery("GalloWebServices", sql), viewContext);			
		}
		
	}
}
