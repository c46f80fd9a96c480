/*
 * Fetches key/value settings from the server during sync and offers a query that reads the roles
 * list back from the offline database. MobileSettingOnline parses the settings array into
 * MobileSetting objects tagged with their listId and returns them in a SyncRequestResponse.
 * Failures are reported through isSuccess and responseCode, not by throwing. MobileSettingOffline
 * selects the rows whose listId is roles.
 */
package com.evrovio.gallogateway.data;

import android.content.Context;
import android.util.Log;

import com.evrovio.common.UsefulJavaMethods;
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

public class MobileSetting {

    /**
     * Names the list a setting belongs to; getRoles relies on the value roles here.
     */
    public String listId;
    public String key;
    public String value;

    public static class MobileSettingOnline implements SyncableEntity
    {

        @Override
        public SyncRequestResponse getRecords(Object... parameters) {
            String sessionId = (String)parameters[0];
            Context context = (Context)parameters[1];
            return getMobileSetting(sessionId,context);
        }
        protected static class GetMobileSettingResponse extends SyncRequestResponse
        {
            public MobileSetting[] records;

            public MobileSetting[] getRecords()
            {
                return records;
            }

        }

        protected static GetMobileSettingResponse getMobileSetting(String sessionID, Context context)
        {
            GetMobileSettingResponse methodResponse = new GetMobileSettingResponse();
            HttpURLConnection conn = null;
            try {

                //Collect data
                String payload = "sessionid=" + URLEncoder.encode(sessionID, "UTF-8");


                //Initiate connection
                String serverURL = context.getString(R.string.web_proxy_directory);

                //todo: get a stored procedure made
                URL iurl = new URL(serverURL + "userroles.aspx?" + "sessionid=" + sessionID);

                Log.d("DATASYNC", "Requesting data from " + serverURL + "userroles.aspx");
                // The session id travels as a plain sessionid query parameter, not in an encrypted
                // payload like the other requests; the log line above prints the page without that
                // query.
                conn = (HttpURLConnection) iurl.openConnection();
                methodResponse.responseCode = conn.getResponseCode();
                // A non-200 status is thrown into the catch, which keeps that status in
                // responseCode.
                if (methodResponse.responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception();
                } else {
                    Log.d("DATASYNC", "Data received from " + serverURL + "userroles.aspx");
                }

                //Parse response
                String responseStr = UsefulJavaMethods.getTextFromHttp(conn);

                //TODO - Implement our parsing of this type of list.  Maybe a generic class of some sort.
                JSONObject jObject = new JSONObject(responseStr);
                JSONArray j = jObject.getJSONArray("gallogatewayMobileSetting");

                List<MobileSetting> list = new ArrayList<MobileSetting>();

                // Each element needs key, value and listId strings; one missing key fails this
                // entity's whole sync, while an empty array gives zero records and success.
                for(int i = 0; i < j.length(); i++)
                {
                    MobileSetting thisItem = new MobileSetting();
                    thisItem.key = j.getJSONObject(i).getString("key");
                    thisItem.value = j.getJSONObject(i).getString("value");
                    thisItem.listId = j.getJSONObject(i).getString("listId");

                    list.add(thisItem);
                }

                methodResponse.records = list.toArray(new MobileSetting[list.size()]);




                methodResponse.isSuccess = true;
            } catch (Exception e) {
                // Only this exact IOException class and message are reported as 401, so doSync
                // passes it to the session handler.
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

    public static class MobileSettingOffline
    {
        /**
         * Returns every stored setting whose listId is roles, with rowid aliased to _id for cursor
         * adapters.
         */
        public static DatabaseQuery getRoles()
        {
            //TODO - we may need to change this stored procedure up for this.  we may also just be able to hard code in logic from the mobile side and have a separate listId string that stores the name of the role that we're selecting.

            String query = "SELECT rowid _id, * FROM MobileSetting WHERE listId='roles'";
            return new DatabaseQuery(GalloWebServices.id, query);
        }
    }
}
