/*
 * Moves thematic programs from the thematicprogram.aspx endpoint into Java records and reads them
 * back from the local GalloWebServices database. The online fetch follows the same encrypt,
 * request and parse sequence as the other content types, and it reports the outcome through the
 * sync response fields. Offline, two queries join each program's display image with the media
 * cache: one returns all rows and one filters by title. A FilterQueryProvider reruns the filtered
 * query each time a list's filter text changes.
 */
package com.evrovio.gallogateway.data;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.FilterQueryProvider;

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

public class ThematicProgram {

	public String thematicProgramId;
	public String displayImageURL;
	public String title;
	public String description;
	public String prioritySequence;
	
	public static class ThematicProgramOnline implements SyncableEntity {

		@Override
		public SyncRequestResponse getRecords(Object... parameters) {
			// Index 0 must be the session ID string, and index 1 the Context used to read the
			// proxy directory.
			String sessionID = (String) parameters[0];
			Context context =  (Context) parameters[1];
			return getThematicPrograms(sessionID, context);
		}


		protected static class GetThematicProgramsResponse extends SyncRequestResponse {
			public ThematicProgram[] records;
			@Override
			public ThematicProgram[] getRecords() {return records;}		
		}		
		
		protected static GetThematicProgramsResponse getThematicPrograms(String sessionID, Context context){
	
			final GetThematicProgramsResponse methodResponse = new GetThematicProgramsResponse();	
			HttpURLConnection conn = null;
			
			try {
				EvrovioEncrypt encrypt = new EvrovioEncrypt();
				String payload = "sessionid=" + URLEncoder.encode(sessionID, "UTF-8");
				payload = encrypt.encrypt(payload);
			    
				String baseUrl = context.getString(R.string.web_proxy_directory);
				// The payload is URL-encoded after encryption so it fits as a single query value.
				URL iurl = new URL(baseUrl + "thematicprogram.aspx?payload=" + URLEncoder.encode(payload, "UTF-8"));
	
				// the query carries the encrypted session, so it is left out of the log
				Log.d("DATASYNC", "Requesting data from " + baseUrl + "thematicprogram.aspx");
				conn = (HttpURLConnection) iurl.openConnection();       
				
				methodResponse.responseCode = conn.getResponseCode();
				// A non-200 status is kept in responseCode before the bare exception moves to the
				// failure path.
				if (methodResponse.responseCode != HttpURLConnection.HTTP_OK)
					throw new Exception();
				Log.d("DATASYNC", "Data received from " + baseUrl + "thematicprogram.aspx");
				
				String text = com.evrovio.common.UsefulJavaMethods.getTextFromHttp(conn);
				
				JSONObject jObject  = new JSONObject(text); 
				JSONArray array = jObject.getJSONArray("thematicprogram");
				
				List<ThematicProgram> records = new ArrayList<ThematicProgram>();
				
				for (int i=0; i<array.length(); i++) {
					ThematicProgram record = new ThematicProgram();
					
					// Every key must be present with the right type; one bad record throws and
					// leaves records null for the whole response.
					record.thematicProgramId = array.getJSONObject(i).getString("thematicProgramId");
					record.displayImageURL = array.getJSONObject(i).getString("displayImageURL");
					record.title = array.getJSONObject(i).getString("title");
					record.description = array.getJSONObject(i).getString("description");
					record.prioritySequence = array.getJSONObject(i).getString("prioritySequence");
					
					records.add(record);
				}
				
				methodResponse.records = records.toArray(new ThematicProgram[records.size()]);
				methodResponse.isSuccess = true;
				
			} catch (Exception e) {
				// A 401 is reported only for this exact IOException message; other errors keep the
				// earlier responseCode.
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
	
	
	public static class ThematicProgramOffline {

		public static DatabaseQuery getAllThematicPrograms() {
			// The join here uses displayImageURL, not internalURL, so filename is the cached image
			// or null.
			String query = "SELECT ThematicProgram.rowid _id, ThematicProgram.*, MEDIACACHE.filename"
					+" FROM ThematicProgram"
			        +" LEFT JOIN MEDIACACHE ON ThematicProgram.displayImageURL = MEDIACACHE.internalId"
			        +" ORDER BY prioritySequence ";
			return(new DatabaseQuery("GalloWebServices", query));
		}

		public static DatabaseQuery getThematicProgramsByName(String searchTerm) {
			String query = "SELECT ThematicProgram.rowid _id, ThematicProgram.*, MEDIACACHE.filename"
					+" FROM ThematicProgram"
			        +" LEFT JOIN MEDIACACHE ON ThematicProgram.displayImageURL = MEDIACACHE.internalId"
					+" WHERE ThematicProgram.title LIKE '%" + String.valueOf(searchTerm).replace("'", "''") + "%'"
			        +" ORDER BY prioritySequence";
 
			return(new DatabaseQuery("GalloWebServices", query));
		}
		
		public static FilterQueryProvider getThematicProgramsFilterProvider(Context context) {
			// Copied to a final local so the anonymous provider can capture it.
			final Context viewContext = context;

			return( new FilterQueryProvider() {
				@Override
				public Cursor runQuery(CharSequence constraint) { 
					// A null constraint becomes an empty term, which returns every program that
					// has a title.
					String searchTerm = constraint == null ? "" : constraint.toString();  
					return OfflineDatabase.getCursorFromQuery(ThematicProgramOffline.getThematicProgramsByName(searchTerm), viewContext);
				}
			});
		}
						
		
	}
	
	
	
}
