/*
 * Runs the app's cross-table data operations in two static groups. The online calls encrypt a
 * payload that carries the session, send it as one URL-encoded query parameter to the web proxy
 * directory taken from resources, and fold the HTTP outcome into a response object. The offline
 * calls build SQL strings over the local content, brand and media cache tables and wrap them in
 * DatabaseQuery objects for OfflineDatabase. Favorite changes move in a cycle: the offline
 * toggleFavorite marks a row with isModified=1, getChangedFavorites lists such rows with their
 * table name, and favoriteUploaded resets the flag to 0. The two media cache queries split the
 * cache into entries nothing references and referenced media not yet stored.
 */
package com.evrovio.gallogateway.data;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.FilterQueryProvider;

import com.evrovio.common.UsefulJavaMethods;
import com.evrovio.common.EvrovioEncrypt;
import com.evrovio.common.data.DatabaseQuery;
import com.evrovio.common.data.OfflineDatabase;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class CrossEntityQueries {

	/**
	 * Each online call needs a session id and a Context, which supplies the proxy base URL. Each
	 * returns a response object instead of throwing.
	 */
	public static class CrossEntityQueriesOnline {
		
		/**
		 * Requests the external (public) url of a single media item from the web proxy, using its internal content url
		 */
		public static GetPublicURLResponse getPublicURL(String internalContentUrl, String sessionID, Context context) {
			// Fields left unset keep their defaults: responseCode stays 0 if no status was read,
			// and externalUrl stays null on any failure.
			GetPublicURLResponse methodResponse = new GetPublicURLResponse();
			// Declared outside the try so the finally block can disconnect any connection that was
			// opened, on success or on failure.
			HttpURLConnection conn = null;
			
			try {
				EvrovioEncrypt encrypt = new EvrovioEncrypt();
				
				// Each value is URL-encoded before joining, so an '&' or '=' inside the session id
				// or content url cannot split the payload into extra fields.
				String payload = "sessionid=" + URLEncoder.encode(sessionID, "UTF-8");
				payload = payload + "&internalContentUrl=" + URLEncoder.encode(internalContentUrl, "UTF-8");
				// The whole query string is encrypted, then URL-encoded again when it is placed in
				// the request URL, so the ciphertext travels as one query value.
				payload = encrypt.encrypt(payload);
				
				// The endpoint name is appended directly to this resource value, so the base must
				// end with a path separator.
				String baseUrl = context.getString(R.string.web_proxy_directory);
				URL iurl = new URL(baseUrl+"emailcontent.aspx?payload=" + URLEncoder.encode(payload, "UTF-8"));
				Log.i("EMAILCONTENT","Contacting Northwind at: "+iurl.toString());

				conn = (HttpURLConnection) iurl.openConnection();
				// getResponseCode sends the request and blocks until the status arrives, so this
				// method must not run on Android's main thread.
				methodResponse.responseCode = conn.getResponseCode();
				
				// Only 200 counts as success. Any other status becomes an exception, so the catch
				// block builds every failure response in one place while responseCode keeps the
				// status received.
				if (methodResponse.responseCode == HttpURLConnection.HTTP_OK) {
					//Get response hopefully containing the external URL
					String response = UsefulJavaMethods.getTextFromHttp(conn);
					
					// The body must be a JSON object with an emailUrl string. A parse error or a
					// missing key throws JSONException and ends in the same failure path.
					JSONObject responseObject = new JSONObject(response);
					
					//Grab and set the external content URL
					methodResponse.externalUrl = responseObject.getString("emailUrl");
					
					//Set a success
					methodResponse.isSuccess = true;
				} else {
					//Raise an exception since the response code was not successful
					throw new Exception("We received an error from the server while attempting to procure an external url for the requested content.");
				}
				
			} catch (Exception e) {
				// An IOException with exactly this message is reported as 401, so callers can
				// treat it as an unauthorized session. Any other exception keeps whatever status
				// was read, or 0 if none was.
				if (e.getClass().equals(IOException.class) && e.getMessage().equals("No authentication challenges found")) {
					methodResponse.responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
				}
				Log.i("EMAILCONTENT","Exception: "+e.getMessage());
				methodResponse.isSuccess = false;
				// Holds the exception's toString, class name included, not text meant for the
				// user.
				methodResponse.responseMessage = e.toString();
			} finally {
				if (conn != null)
					conn.disconnect();
			}
			
			return methodResponse;
		}
		
		/**
		 * Sends an online request to toggle the favorite state of a content element (Resource, ThematicContent or BrandContent)
		 */
		public static CrossEntityQueriesResponse toggleFavorite(String contentId, String contentType, boolean isFavorite, String sessionID, String brandId, Context context) {
			CrossEntityQueriesResponse methodResponse = new CrossEntityQueriesResponse();
			
			try {
				EvrovioEncrypt encrypt = new EvrovioEncrypt();
				
				String payload = "sessionid=" + URLEncoder.encode(sessionID, "UTF-8");
				payload = payload + "&resourceId=" + URLEncoder.encode(contentId, "UTF-8");
				// isFavorite is sent as the literal text true or false, the state requested.
				payload = payload + "&isFavorite=" + (isFavorite ? "true" : "false");
				payload = payload + "&contentType=" + URLEncoder.encode(contentType, "UTF-8");
				// brandId is added only when non-null; an empty string still sends an empty
				// brandId field.
				payload = payload + (brandId == null ? "" : "&brandId=" + URLEncoder.encode(brandId, "UTF-8"));
				
				payload = encrypt.encrypt(payload);
				
				String baseUrl = context.getString(R.string.web_proxy_directory);
				URL iurl = new URL(baseUrl+"togglefavorite.aspx?payload=" + URLEncoder.encode(payload, "UTF-8"));
				Log.i("TOGGLEFAVORITE","Contacting Northwind at: "+iurl.toString());

				HttpURLConnection conn = (HttpURLConnection) iurl.openConnection();
				methodResponse.responseCode = conn.getResponseCode();
				// Only the status code is used, so the connection is closed before the status is
				// checked.
				conn.disconnect();
				
				// Success here is 201 Created, not 200; a 200 reply is treated as a failure.
				if (methodResponse.responseCode == HttpURLConnection.HTTP_CREATED) {
					//Set a success
					methodResponse.isSuccess = true;
				} else {
					throw new Exception("We received an error from the server while attempting to toggle the favorite");
				}
				
			} catch (Exception e) {
				if (e.getClass().equals(IOException.class) && e.getMessage().equals("No authentication challenges found")) {
					methodResponse.responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
				}
				Log.i("TOGGLEFAVORITE","Exception: "+e.getMessage());
				methodResponse.isSuccess = false;
				methodResponse.responseMessage = e.toString();
			}
			
			return methodResponse;
		}
		
		/**
		 * Common result shape for the online calls. isSuccess is set on every path, responseCode
		 * holds the HTTP status (or 401 for the special IOException), and responseMessage is
		 * filled only on failure.
		 */
		public static class CrossEntityQueriesResponse {
			public Boolean isSuccess;
			public int responseCode;
			public String responseMessage;
		}
		
		/**
		 * Adds externalUrl, which is set only when the call succeeds.
		 */
		public static class GetPublicURLResponse extends CrossEntityQueriesResponse {
			public String externalUrl;
		}
	}
	
	/**
	 * Most methods here only build SQL and return a DatabaseQuery for the caller to run. The two
	 * update methods execute their statements at once through OfflineDatabase.
	 */
	public static class CrossEntityQueriesOffline {
		
		/**
		 * Returns the accolades with their brands, filtered by the given search criteria (empty criteria are ignored)
		 */
		public static DatabaseQuery getBrandsByItemSearchCriteria(String countryCode, String varietalId, String ratingId, String priceRangeId) {
			// rowid is aliased to _id because Android's CursorAdapter classes need a column of
			// that name. The LEFT JOINs keep accolades that have no brand or no cached logo,
			// leaving those columns null.
			String query = "SELECT Accolade.rowid _id, Brand.brandLogoURLInternal, Brand.brandName as 'brandName',  Accolade.*, MEDIACACHE.filename";
			query = query +" FROM Accolade LEFT JOIN Brand";
			query = query +" ON Accolade.brandId = Brand.brandId LEFT JOIN MEDIACACHE ON Brand.brandLogoURLInternal = MEDIACACHE.internalId";
			
	    	UsefulJavaMethods util = new UsefulJavaMethods();
	    	UsefulJavaMethods.WhereManager wm = util.new WhereManager();
	      	// Each non-empty criterion adds one equality test that ends in AND; null or empty
	      	// values add nothing. Single quotes are doubled, so a value a'b becomes 'a''b' inside
	      	// the literal.
	      	if (ratingId != null && !ratingId.equals("")) {
        		query = query + wm.addWhere() + " Accolade.ratingId = '"+ratingId.replace("'", "''")+"' AND";
        	}
	      	if (varietalId != null && !varietalId.equals("")) {
	      		query = query + wm.addWhere() + " Accolade.varietalId = '"+varietalId.replace("'", "''")+"' AND";
	      	}
	      	if (priceRangeId != null && !priceRangeId.equals("")) {
	      		query = query + wm.addWhere() + " Brand.priceRangeId = '"+priceRangeId.replace("'", "''")+"' AND";
	      	}
	      	if (countryCode != null && !countryCode.equals("")) {
	      		query = query + wm.addWhere() + " Brand.countryCode = '"+countryCode.replace("'", "''")+"' AND";
	      	}
			
			// Strip the trailing " AND"
			if (wm.whereIncluded) {
				// Cutting four characters removes exactly the last clause's trailing " AND". With
				// only ratingId 90 given, the tail ...ratingId = '90' AND becomes ...ratingId =
				// '90'. When no criterion is given, no clause exists and nothing is cut.
				query = query.substring(0, query.length() - 4);
			}
			
			// Highest rating comes first, then brand name alphabetically, then the newest vintage,
			// so accolades with the same rating are grouped by brand.
			query = query+" ORDER BY Accolade.rating DESC, brandName ASC, Accolade.vintage DESC";
			
			return new DatabaseQuery("GalloWebServices", query);
		}
		
		/**
		 * Returns the cache entries that are not used by any favorite item, brand logo, thematic program image or homepage item
		 */
		public static DatabaseQuery getCachedNonFavoriteMediaURLs() {
			// Picks cache rows whose internalId appears in none of the listed columns. Brand
			// logos, program images and homepage images count as referenced whether or not they
			// are favorites.
			String query = "SELECT * FROM MEDIACACHE WHERE internalId NOT IN (";
			query = query + "SELECT internalURL FROM Resource WHERE isFavorite=1 ";
			query = query + "UNION ";
			query = query + "SELECT internalURL FROM BrandContent WHERE isFavorite=1 ";
			query = query + "UNION ";
			query = query + "SELECT internalURL FROM ThematicContent WHERE isFavorite=1 ";
			query = query + "UNION ";
			// The aliases to internalURL only keep the branches readable; UNION matches columns by
			// position, not by name.
			query = query + "SELECT brandLogoURLInternal internalURL FROM Brand ";
			query = query + "UNION ";
			query = query + "SELECT displayImageURL internalURL FROM ThematicProgram ";
			query = query + "UNION ";
			query = query + "SELECT imageURLInternal internalURL FROM HomepageItem";
			query = query + ")";
			
			return new DatabaseQuery("GalloWebServices", query);
		}
		
		/**
		 * Returns the not yet cached media of favorite items, brand logos, thematic program images and homepage items
		 * - returns the columns 'url' and 'internalId'
		 */
		public static DatabaseQuery getUncachedFavoriteMediaURLs() {
			// Each branch returns a url and internalId pair for media not yet in MEDIACACHE and
			// skips rows whose external and internal URLs are equal. UNION also drops duplicate
			// pairs across branches.
			String query = "SELECT externalURL url, internalURL internalId FROM Resource WHERE externalURL <> internalURL AND isFavorite=1 AND internalURL NOT IN (SELECT internalId from MEDIACACHE)";
			query = query + " UNION ";
			query = query + "SELECT externalURL url, internalURL internalId FROM BrandContent WHERE externalURL <> internalURL AND isFavorite=1 AND internalURL NOT IN (SELECT internalId from MEDIACACHE)";
			query = query + " UNION ";
			query = query + "SELECT externalURL url, internalURL internalId FROM ThematicContent WHERE externalURL <> internalURL AND isFavorite=1 AND internalURL NOT IN (SELECT internalId from MEDIACACHE)";
			query = query + " UNION ";
			query = query + "SELECT brandLogoURLExternal url, brandLogoURLInternal internalId FROM Brand WHERE brandLogoURLExternal <> brandLogoURLInternal AND brandLogoURLInternal NOT IN (SELECT internalId from MEDIACACHE)";
			query = query + " UNION ";
			// ThematicProgram supplies no external URL column here, so the literal 'n/a' fills url
			// and these rows skip the URL-equality filter.
			query = query + "SELECT 'n/a' url, displayImageURL internalId FROM ThematicProgram WHERE displayImageURL NOT IN (SELECT internalId from MEDIACACHE)";
			query = query + " UNION ";
			query = query + "SELECT imageURLExternal url, imageURLInternal internalId FROM HomepageItem WHERE imageURLExternal <> imageURLInternal AND imageURLInternal NOT IN (SELECT internalId from MEDIACACHE)";
			
			return new DatabaseQuery("GalloWebServices", query);
		}
		
		/**
		 * Returns a complete list of favorites
		 */
		public static DatabaseQuery getFavorites() {
			// _id joins rowid and the table name, so rowid 7 in Resource gives '7Resource' and ids
			// stay distinct across the three tables. Columns a table lacks are filled with '', so
			// every branch has the same fourteen columns in the same order. A BrandContent
			// favorite with no matching Brand row is dropped by the INNER JOIN.
			String query =
	        	"SELECT (Resource.rowid || 'Resource') _id, '' as brandId, '' as internalURLHighRes, filename, externalURL, internalURL, isFavorite, contentId, title, itemTypeCode, 'Resource' as tableName, '' as brandName, '' as parentProgramId, '' as contentCategory FROM Resource LEFT JOIN MEDIACACHE ON MEDIACACHE.internalId = Resource.internalURL WHERE Resource.isFavorite=1 " +
	        	"UNION "+
	        	"SELECT (BrandContent.rowid || 'BrandContent') _id, BrandContent.brandId, internalURLHighRes, filename, externalURL, internalURL, isFavorite, contentId, title, itemTypeCode, 'BrandContent' as tableName, Brand.brandName as brandName, parentProgramId, contentCategory FROM BrandContent INNER JOIN Brand on Brand.brandId = BrandContent.brandId LEFT JOIN MEDIACACHE ON MEDIACACHE.internalId = BrandContent.internalURL WHERE BrandContent.isFavorite=1 " +
	        	"UNION " +
	        	"SELECT (ThematicContent.rowid || 'ThematicContent') _id, '' as brandId, '' as internalURLHighRes, filename, externalURL, internalURL, isFavorite, contentId, title, itemTypeCode, 'ThematicContent' as tableName, '' as brandName, thematicProgramId as parentProgramId, '' as contentCategory  FROM ThematicContent LEFT JOIN MEDIACACHE ON MEDIACACHE.internalId = ThematicContent.internalURL WHERE ThematicContent.isFavorite=1";
			return new DatabaseQuery("GalloWebServices", query);
		}
		
		/**
		 * Returns items that have a modified 1 in the isModified flag
		 */
		public static DatabaseQuery getChangedFavorites() {
			// Lists rows flagged by the offline toggleFavorite, whether isFavorite is now 0 or 1,
			// since a removal is also a change. Each row carries the tableName, contentId and
			// brandId that favoriteUploaded takes.
			String query =
	        	"SELECT contentId, isFavorite, '' as brandId, '' as contentCategory, 'Resource' as tableName FROM Resource WHERE isModified=1 " +
	        	"UNION "+
	        	"SELECT contentId, isFavorite, brandId, contentCategory, 'BrandContent' as tableName FROM BrandContent WHERE isModified=1 " +
	        	"UNION " +
	        	"SELECT contentId, isFavorite, '' as brandId, '' as contentCategory, 'ThematicContent' as tableName FROM ThematicContent WHERE isModified=1";
			return new DatabaseQuery("GalloWebServices", query);
		}
		
		/**
		 * Toggles the favorite flag on a specific item and sets the isModified flag to 1
		 */
		public static void toggleFavorite(String tableName, String contentId, String brandId, int isFavorite, Context context) {
			// tableName goes into the statement as is, so it must name a table with isModified,
			// isFavorite and contentId columns, such as the tableName values the favorites queries
			// return. contentId passes through String.valueOf, so null becomes the text null.
			String query =
				"UPDATE "+tableName+" SET isModified=1, isFavorite="+Integer.toString(isFavorite)+" WHERE contentId='"+String.valueOf(contentId).replace("'", "''")+"'";
			// The brand filter applies only to a non-empty brandId. This separates BrandContent
			// rows that share a contentId across brands, while the other tables, whose rows carry
			// '' as brandId, match on contentId alone.
			if (brandId != null && brandId.length() > 0) {
				query = query + " AND brandId='"+brandId.replace("'", "''")+"'";
			}
			// Runs at once instead of returning a query; the isModified flag it sets is what
			// getChangedFavorites selects on.
			OfflineDatabase.executeSQLNoResult(new DatabaseQuery("GalloWebServices", query), context);
		}
		
		/**
		 * Sets the isModified flag to zero for a specific item
		 */
		public static void favoriteUploaded(String tableName, String contentId, String brandId, Context context) {
			// Clears only the pending flag; isFavorite keeps its value. Rows are matched by the
			// same contentId and optional brandId rule as toggleFavorite.
			String query =
				"UPDATE "+tableName+" SET isModified=0 WHERE contentId='"+String.valueOf(contentId).replace("'", "''")+"'";
			if (brandId != null && brandId.length() > 0) {
				query = query + " AND brandId='"+brandId.replace("'", "''")+"'";
			}
			OfflineDatabase.executeSQLNoResult(new DatabaseQuery("GalloWebServices", query), context);
		}
		
		/**
		 * Returns the favorites whose title contains the passed in string
		 */
		public static DatabaseQuery getFavoritesByName(String name) {
			// Quotes are doubled, but % and _ in name are not escaped, so they act as LIKE
			// wildcards. An empty name gives LIKE '%%', which matches every favorite with a
			// non-null title.
			String escapedName = name == null ? null : name.replace("'", "''");
			// Uses the same _id scheme as getFavorites but has twelve columns with filename
			// second. The three branches must keep the same column order for the UNION.
			String query =
	        	"SELECT (Resource.rowid || 'Resource') _id, filename, '' as brandId, '' as internalURLHighRes, externalURL, internalURL, isFavorite, contentId, title, itemTypeCode, 'Resource' as tableName, '' as brandName  FROM Resource LEFT JOIN MEDIACACHE ON MEDIACACHE.internalId = Resource.internalURL WHERE Resource.isFavorite=1 and title LIKE '%"+escapedName+"%' " +
	        	"UNION "+
	        	"SELECT (BrandContent.rowid || 'BrandContent') _id, filename, BrandContent.brandId, internalURLHighRes, externalURL, internalURL, isFavorite, contentId, title, itemTypeCode, 'BrandContent' as tableName, Brand.brandName as brandName FROM BrandContent INNER JOIN Brand on Brand.brandId = BrandContent.brandId LEFT JOIN MEDIACACHE ON MEDIACACHE.internalId = BrandContent.internalURL WHERE BrandContent.isFavorite=1 and title LIKE '%"+escapedName+"%' " +
	        	"UNION " +
	        	"SELECT (ThematicContent.rowid || 'ThematicContent') _id, filename, '' as brandId, '' as internalURLHighRes, externalURL, internalURL, isFavorite, contentId, title, itemTypeCode, 'ThematicContent' as tableName, '' as brandName FROM ThematicContent LEFT JOIN MEDIACACHE ON MEDIACACHE.internalId = ThematicContent.internalURL WHERE ThematicContent.isFavorite=1 and title LIKE '%"+escapedName+"%'";
			return new DatabaseQuery("GalloWebServices", query);
		}

		/**
		 * Returns an instance of a FilterQueryProvider that can be used as the provider for an autocompletetextview that will filter by favorite name
		 */
		public static FilterQueryProvider getFavoritesFilterProvider(Context context) {
			// Captured in a final local so the anonymous class can use it on every later filter
			// call.
			final Context viewContext = context;
			
			FilterQueryProvider favoritesFilterProvider = new FilterQueryProvider() {
				@Override
				public Cursor runQuery(CharSequence constraint) {
					// A null constraint becomes an empty name, which returns all favorites.
					String name = "";
					if (constraint != null) {
						name = constraint.toString();
					}
					
					// Each call runs the title search again and returns a new cursor.
					return OfflineDatabase.getCursorFromQuery(CrossEntityQueriesOffline.getFavoritesByName(name), viewContext);
				}
			};
			
			return favoritesFilterProvider;
		}
	}
}
