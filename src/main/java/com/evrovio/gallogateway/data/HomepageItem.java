/*
 * Downloads the homepage items from the server during sync and supplies the query that reads them
 * back from the offline database. HomepageOnline sends the encrypted session id, parses the
 * homepageitem array into HomepageItem objects and wraps them in a SyncRequestResponse that
 * reports failure through isSuccess and responseCode. HomepageOffline joins the stored items to
 * the media cache so each row carries its cached image file name when one exists.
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

public class HomepageItem {

    public String title;
    public String description;
    public String imageURLInternal;
    public String imageURLExternal;

    public static class HomepageOnline implements SyncableEntity
    {

        @Override
        public SyncRequestResponse getRecords(Object... parameters) {
            String sessionId = (String)parameters[0];
            Context context = (Context)parameters[1];
            return getHomePageItems(sessionId, context);
        }

        protected static class GetHomepageItemsResponse extends SyncRequestResponse
        {
            public HomepageItem[] records;

            public HomepageItem[] getRecords()
            {
                return records;
            }

        }

        protected static GetHomepageItemsResponse getHomePageItems(String sessionID, Context context)
        {
            GetHomepageItemsResponse methodResponse = new GetHomepageItemsResponse();
            HttpURLConnection conn = null;
            try {

                //Collect data
                EvrovioEncrypt encrypter = new EvrovioEncrypt();
                // The session id is URL-encoded inside the payload, encrypted, and the result is
                // URL-encoded again for the query string.
                String payload = "sessionid=" + URLEncoder.encode(sessionID, "UTF-8");
                payload = encrypter.encrypt(payload);


                //Initiate connection
                String serverURL = context.getString(R.string.web_proxy_directory);
                URL iurl = new URL(serverURL + "homepage.aspx?" + "payload=" + URLEncoder.encode(payload, "UTF-8"));

                Log.d("DATASYNC", "Requesting data from " + iurl.toString());
                conn = (HttpURLConnection) iurl.openConnection();
                methodResponse.responseCode = conn.getResponseCode();
                // A non-200 status is thrown into the catch, which keeps that status in
                // responseCode so doSync can react to a 401.
                if (methodResponse.responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception();
                } else {
                    Log.d("DATASYNC", "Data received from " + iurl.toString());
                }

                //Parse response
                String responseStr = UsefulJavaMethods.getTextFromHttp(conn);

                JSONObject jObject = new JSONObject(responseStr);
                JSONArray j = jObject.getJSONArray("homepageitem");

                List<HomepageItem> list = new ArrayList<HomepageItem>();

                // Each element must have all four string fields; one missing key fails the whole
                // response, while an empty array gives zero records and success.
                for(int i = 0; i < j.length(); i++)
                {
                    HomepageItem thisItem = new HomepageItem();
                    thisItem.title = j.getJSONObject(i).getString("title");
                    thisItem.description = j.getJSONObject(i).getString("description");
                    thisItem.imageURLInternal = j.getJSONObject(i).getString("imageURLInternal");
                    thisItem.imageURLExternal = j.getJSONObject(i).getString("imageURLExternal");

                    list.add(thisItem);
                }

                methodResponse.records = list.toArray(new HomepageItem[list.size()]);




                methodResponse.isSuccess = true;
            } catch (Exception e) {
                // Only this exact IOException class and message are reported as 401, the code
                // doSync passes to the session handler; other errors keep whatever responseCode
                // was set.
                if(e.getClass().equals(IOException.class) && e.getMessage().equals("No authentication challenges found"))
                {
                    methodResponse.responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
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

    public static class HomepageOffline
    {
        public static DatabaseQuery getAllHomepageItems()
        {
            // The LEFT JOIN keeps items with no cached image, giving them a null filename; rowid
            // is aliased to _id, the column Android cursor adapters require.
            String query = "SELECT HomepageItem.rowid _id, HomepageItem.*, MEDIACACHE.filename FROM HomepageItem LEFT JOIN MEDIACACHE ON HomepageItem.imageURLInternal = MEDIACACHE.internalId";
            return new DatabaseQuery(GalloWebServices.id, query);
        }
    }

}
