/*
 * Keeps one brand content item and the code that syncs and queries it. BrandContentOnline asks the
 * web proxy for all content with an encrypted session payload, parses the "brandcontent" JSON
 * array into BrandContent objects and returns them in a getBrandContentResponse, signalling
 * failure through flags rather than exceptions. BrandContentOffline reads the local BrandContent
 * table, left-joined to MEDIACACHE on internalURL, and also updates it: toggleFavorite sets
 * isFavorite and marks the row with isModified=1, and favoriteUploaded later clears that mark for
 * the same contentId and brandId pair.
 */
package com.evrovio.gallogateway.data;

import android.content.Context;
import android.util.Log;

import com.evrovio.common.UsefulJavaMethods;
import com.evrovio.common.EvrovioEncrypt;
import com.evrovio.common.data.DatabaseQuery;
import com.evrovio.common.data.OfflineDatabase;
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
 * Plain record filled field by field from the JSON key of the same name in getBrandContent.
 */
public class BrandContent {

    public String brandId;
    public String contentId;
    public String expressTypeCode;
    public String externalURL;
    public String internalURLHighRes;
    public String internalURL;
    /**
     * Filled with getBoolean and sortOrder with getInt, so a parsed item never has null here; a
     * missing or mistyped value fails the whole fetch.
     */
    public Boolean isFavorite;
    public String itemTypeCode;
    public String parentProgramId;
    public int sortOrder;
    public String title;
    public String contentCategory;

    /**
     * Online side of the content data, exposed through SyncableEntity.getRecords like the brand
     * fetch.
     */
    public static class BrandContentOnline implements SyncableEntity {

        @Override
        public SyncRequestResponse getRecords(Object... parameters) {
            // Argument order is fixed: session id string first, Context second; anything else
            // throws before the request.
            String sessionID = (String)parameters[0];
            Context context = (Context) parameters[1];

            return getBrandContent(sessionID, context);
        }

        /**
         * Never throws: a non-OK status is forced into the catch block, so every failure ends with
         * isSuccess false, the fixed message and a null content array.
         */
        protected static getBrandContentResponse getBrandContent(String sessionID, Context context)
        {
            getBrandContentResponse brandContentResponse = new getBrandContentResponse();
            HttpURLConnection conn = null;

            try
            {
                EvrovioEncrypt encrypt = new EvrovioEncrypt();
                String payload = "sessionid=" + URLEncoder.encode(sessionID, "UTF-8");
                // The session id is URL-encoded, encrypted, and then the encrypted text is
                // URL-encoded again for the query string.
                payload = encrypt.encrypt(payload);

                String baseUrl = context.getString(R.string.web_proxy_directory);

                final URL iurl = new URL(
                        baseUrl + "brandcontent.aspx?payload="
                                + URLEncoder.encode(payload, "UTF-8"));
                Log.d("DATASYNC", "Requesting data from " + iurl.toString());
                conn = (HttpURLConnection) iurl.openConnection();

                // Kept even when the request then fails, so callers can read the server's actual
                // status code.
                brandContentResponse.responseCode = conn.getResponseCode();

                if (brandContentResponse.responseCode == HttpURLConnection.HTTP_OK) {

                    Log.d("DATASYNC", "Data received from " + iurl.toString());

                    String response = UsefulJavaMethods.getTextFromHttp(conn);

                    // A single element missing any expected key aborts parsing, and no partial
                    // list is returned.
                    JSONArray array = new JSONObject(response)
                            .getJSONArray("brandcontent");

                    List<BrandContent> brandContent = new ArrayList<BrandContent>();

                    for (int i = 0; i < array.length(); i++) {
                        BrandContent content = new BrandContent();

                        content.brandId = array.getJSONObject(i).getString("brandId");
                        content.contentId = array.getJSONObject(i).getString("contentId");
                        content.expressTypeCode = array.getJSONObject(i).getString("expressTypeCode");
                        content.externalURL = array.getJSONObject(i).getString("externalURL");
                        content.internalURLHighRes = array.getJSONObject(i).getString("internalURLHighRes");
                        content.internalURL = array.getJSONObject(i).getString("internalURL");
                        content.isFavorite = array.getJSONObject(i).getBoolean("isFavorite");
                        content.itemTypeCode = array.getJSONObject(i).getString("itemTypeCode");
                        content.parentProgramId = array.getJSONObject(i).getString("parentProgramId");
                        content.sortOrder = array.getJSONObject(i).getInt("sortOrder");
                        content.title = array.getJSONObject(i).getString("title");
                        content.contentCategory = array.getJSONObject(i).getString("contentCategory");

                        brandContent.add(content);
                    }

                    // An empty JSON array gives an empty array and still reports success.
                    brandContentResponse.content = brandContent.toArray(new BrandContent[brandContent.size()]);
                    brandContentResponse.isSuccess = true;
                } else {
                    // The server responded with something we can handle, but not handle intelligently - send back that info
                    throw new Exception();
                }
            }
            catch (Exception e)
            {
                // Only an exact IOException with this message is mapped to 401; every other
                // failure keeps the last status code stored, or zero if none was read.
                if(e.getClass().equals(IOException.class) && e.getMessage().equals("No authentication challenges found")){
                    brandContentResponse.responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                }

                brandContentResponse.isSuccess = false;
                brandContentResponse.responseMessage = "We were unable to connect at this time.  Please try again later.";
            }
            finally
            {
                // Releases the connection on every path; conn is still null when the failure
                // happened before openConnection.
                if (conn != null)
                    conn.disconnect();
            }

            return brandContentResponse;
        }

        /**
         * Response wrapper whose getRecords returns the parsed content array, or null after a
         * failure.
         */
        protected static class getBrandContentResponse extends SyncRequestResponse {
            public BrandContent[] content;

            @Override
            public BrandContent[] getRecords() {
                return content;
            }
        }
    }

    /**
     * All reads add the constant columns tableName 'BrandContent' and an empty brandName to every
     * row, and keep items whose media file is not cached, with filename null.
     */
    public static class BrandContentOffline {

        // Doubles single quotes so a value can sit inside a quoted SQL literal
        private static String sqlEscape(String value) {
            return value == null ? null : value.replace("'", "''");
        }

        public static DatabaseQuery getAllNonProgramBrandContentByBrandId(String brandId){
            // Takes only items with an empty parentProgramId for this brand, leaving out item
            // types 'TWT' and 'FBS'; a NULL parentProgramId does not equal '' and is excluded too.
            String query = "SELECT BrandContent.rowid _id, BrandContent.*, MEDIACACHE.filename, " +
                    "'BrandContent' as tableName, '' as " +
                    "brandName " +
                    "FROM BrandContent LEFT JOIN MEDIACACHE ON MEDIACACHE.internalId = " +
                    "BrandContent.internalURL " +
                    "WHERE BrandContent.parentProgramId = '' AND BrandContent.brandId = '" + sqlEscape(brandId) + "' AND BrandContent.itemTypeCode != 'TWT' AND BrandContent.itemTypeCode != 'FBS'";
            return new DatabaseQuery("GalloWebServices", query);
        }

        public static DatabaseQuery getRetailNonProgramBrandContentByBrandId(String brandId){
            // Same filter as the unrestricted query, further limited to expressTypeCode 'RTL' or
            // 'ROP'.
            String query = "SELECT BrandContent.rowid _id, BrandContent.*, MEDIACACHE.filename, " +
                    "'BrandContent' as tableName, '' as " +
                    "brandName " +
                    "FROM BrandContent LEFT JOIN MEDIACACHE ON MEDIACACHE.internalId = " +
                    "BrandContent.internalURL " +
                    "WHERE BrandContent.parentProgramId = '' AND (BrandContent.expressTypeCode = 'RTL' or " +
                    "BrandContent.expressTypeCode = 'ROP') AND BrandContent.brandId = '" + sqlEscape(brandId) + "' AND BrandContent.itemTypeCode != 'TWT' AND BrandContent.itemTypeCode != 'FBS'";
            return new DatabaseQuery("GalloWebServices", query);
        }

        public static DatabaseQuery getOnPremiseNonProgramBrandContentByBrandId(String brandId){
            // Same filter again, limited to expressTypeCode 'ONP' or 'ROP', so 'ROP' items appear
            // in both this query and the previous one.
            String query = "SELECT BrandContent.rowid _id, BrandContent.*, MEDIACACHE.filename, " +
                    "'BrandContent' as tableName, '' as " +
                    "brandName " +
                    "FROM BrandContent LEFT JOIN MEDIACACHE ON MEDIACACHE.internalId = " +
                    "BrandContent.internalURL " +
                    "WHERE BrandContent.parentProgramId = '' AND (BrandContent.expressTypeCode = 'ONP' or " +
                    "BrandContent.expressTypeCode = 'ROP') AND BrandContent.brandId = '" + sqlEscape(brandId) + "' AND BrandContent.itemTypeCode != 'TWT' AND BrandContent.itemTypeCode != 'FBS'";
            return new DatabaseQuery("GalloWebServices", query);
        }

        public static DatabaseQuery getProgramContentByProgramId(String programId, String brandId) {
            // Both ids must match; unlike the queries above, item types 'TWT' and 'FBS' are not
            // excluded here.
            String query = "SELECT BrandContent.rowid _id, BrandContent.*, MEDIACACHE.filename, " +
                    "'BrandContent' as tableName, '' as " +
                    "brandName " +
                    "FROM BrandContent LEFT JOIN MEDIACACHE ON MEDIACACHE.internalId = " +
                    "BrandContent.internalURL " +
                    "WHERE BrandContent.parentProgramId = '" + sqlEscape(programId) + "' AND BrandContent.brandId = '" + sqlEscape(brandId) + "'";
            return new DatabaseQuery("GalloWebServices", query);
        }

        public static void favoriteUploaded(String contentId, String brandId, Context context) {
            // Clears the modified mark only; isFavorite keeps whatever toggleFavorite wrote, so
            // this must run after that value has been sent, or a pending change is lost from the
            // modified set.
            String query = "UPDATE BrandContent SET isModified=0 WHERE contentId='" + sqlEscape(contentId) +
                    "' AND brandId='" + sqlEscape(brandId) + "'";
            OfflineDatabase.executeSQLNoResult(new DatabaseQuery("GalloWebServices",
                    query), context);
        }

        public static void toggleFavorite(String contentId, String brandId, int favorite,
                                          Context context) {
            // The favorite int is written as given, for example 1 or 0, and isModified=1 flags the
            // row until favoriteUploaded resets it.
            String query = "UPDATE BrandContent SET isModified=1, isFavorite=" +
                    Integer.toString(favorite) + " WHERE contentId='" + sqlEscape(contentId) + "' AND brandId='" +
                    sqlEscape(brandId) + "'";
            OfflineDatabase.executeSQLNoResult(new DatabaseQuery("GalloWebServices",
                    query), context);
        }
    }
}
