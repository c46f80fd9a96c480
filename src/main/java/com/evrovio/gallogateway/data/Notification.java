/*
 * Models a user notification and the two server calls around it: fetching the current user's
 * notifications and deleting one. getUserNotifications sends the encrypted session id, turns each
 * notificationTime into a Date shifted by the device's time zone offset, and sorts the list newest
 * first. The sorting uses NotificationComparator, which reverses the ascending time order defined
 * by compareTo. DeleteNotification sends the session id and notification id and treats only a 201
 * reply as success. Both calls report failure through isSuccess, responseCode and a generic
 * message instead of throwing.
 */
package com.evrovio.gallogateway.data;

import android.content.Context;
import android.util.Log;

import com.evrovio.common.UsefulJavaMethods;
import com.evrovio.common.EvrovioEncrypt;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Notification implements Comparable<Notification> {


    /**
     * Orders newest first by swapping the arguments to compareTo, so a 10:00 notification sorts
     * ahead of a 09:00 one.
     */
    public static class NotificationComparator implements Comparator<Notification> {

        @Override
        public int compare(Notification lhs, Notification rhs) {
            return rhs.compareTo(lhs);
        }
    }

    public static class NotificationOnline {


        /**
         * A plain result type rather than a SyncRequestResponse; notifications are fetched on
         * demand and are not in doSync's entity list.
         */
        public static class GetNotificationsResponse {

            //Data
            public ArrayList<Notification> records;

            //Validation values
            public boolean isSuccess;
            public int responseCode;
            public String responseMessage;
        }

        public static GetNotificationsResponse getUserNotifications(String sessionId, Context context) {

            GetNotificationsResponse methodResponse = new GetNotificationsResponse();
            HttpURLConnection conn = null;
            try {

                //Collect data
                EvrovioEncrypt encrypter = new EvrovioEncrypt();
                // The session id is URL-encoded, encrypted, then the encrypted text is URL-encoded
                // again for the query string.
                String payload = "sessionid=" + URLEncoder.encode(sessionId, "UTF-8");
                payload = encrypter.encrypt(payload);


                //Initiate connection
                String serverURL = context.getString(R.string.web_proxy_directory);
                URL iurl = new URL(serverURL + "usernotification.aspx?" + "payload=" + URLEncoder.encode(payload, "UTF-8"));

                Log.d("NOTIFICATION", "Requesting data from " + iurl.toString());
                conn = (HttpURLConnection) iurl.openConnection();
                methodResponse.responseCode = conn.getResponseCode();
                // A non-200 status is thrown into the catch, which keeps that status in
                // responseCode.
                if (methodResponse.responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception();
                } else {
                    Log.d("NOTIFICATION", "Data received from " + iurl.toString());
                }

                //Parse response
                String responseStr = UsefulJavaMethods.getTextFromHttp(conn);

                JSONObject jObject = new JSONObject(responseStr);
                JSONArray j = jObject.getJSONArray("usernotification");

                ArrayList<Notification> records = new ArrayList<Notification>();

                // Each element needs notificationId, a numeric notificationTime and message; one
                // missing or malformed field fails the whole fetch.
                for (int i = 0; i < j.length(); i++) {
                    Notification thisRecord = new Notification();

                    thisRecord.notificationId = j.getJSONObject(i).getString("notificationId");

                    long time = j.getJSONObject(i).getLong("notificationTime");
                    //get the current TimeZone using getDefault. getOffset returns the amount of
                    //milliseconds to add to UTC to get the local time in this TimeZone at that moment
                    TimeZone tz = TimeZone.getDefault();
                    // Subtracting shifts the instant by the zone's offset at that moment, daylight
                    // saving included: with a +2 hour zone, 1,000,000,000,000 becomes
                    // 999,992,800,000, and a zone west of UTC moves it forward instead.
                    time -= tz.getOffset(time);
                    thisRecord.notificationTime = new Date(time);
                    thisRecord.message = j.getJSONObject(i).getString("message");

                    records.add(thisRecord);
                }

                // Sorted here so callers receive the newest first; Collections.sort is stable, so
                // equal times keep the server's order.
                Collections.sort(records, new NotificationComparator());

                methodResponse.records = records;


                methodResponse.isSuccess = true;
            } catch (Exception e) {
                // Only this exact IOException class and message are reported as 401; other errors
                // keep the earlier responseCode.
                if (e.getClass().equals(IOException.class) && e.getMessage().equals("No authentication challenges found")) {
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

        public static class DeleteNotificationResponse {

            //Validation values
            public boolean isSuccess;
            public int responseCode;
            public String responseMessage;
        }

        /**
         * Succeeds only on 201 Created; a 200 or any other status is reported as failure, with
         * that status kept in responseCode.
         */
        public static DeleteNotificationResponse DeleteNotification(String sessionId, String notificationId, Context context) {

            DeleteNotificationResponse methodResponse = new DeleteNotificationResponse();
            HttpURLConnection conn = null;
            try {

                //Collect data
                EvrovioEncrypt encrypter = new EvrovioEncrypt();
                String payload = "sessionid=" + URLEncoder.encode(sessionId, "UTF-8");
                // Each value is URL-encoded before the pair string is encrypted, and the encrypted
                // whole is encoded once more for the query.
                payload += "&notificationId=" + URLEncoder.encode(notificationId, "UTF-8");
                payload = encrypter.encrypt(payload);


                //Initiate connection
                String serverURL = context.getString(R.string.web_proxy_directory);

                URL iurl = new URL(serverURL + "deletenotification.aspx?" + "payload=" + URLEncoder.encode(payload, "UTF-8"));

                Log.d("NOTIFICATION", "Requesting data from " + iurl.toString());
                conn = (HttpURLConnection) iurl.openConnection();
                methodResponse.responseCode = conn.getResponseCode();
                if (methodResponse.responseCode != HttpURLConnection.HTTP_CREATED) {
                    throw new Exception();
                } else {
                    Log.d("NOTIFICATION", "Data received from " + iurl.toString());
                }

                // No response body is read; the status code alone decides the result.
                methodResponse.isSuccess = true;
            } catch (Exception e) {
                if (e.getClass().equals(IOException.class) && e.getMessage().equals("No authentication challenges found")) {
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


    /**
     * Filled only by getUserNotifications; notificationTime must be non-null on both sides for
     * compareTo and the comparator to work.
     */
    public String notificationId;
    public Date notificationTime;
    public String message;

    /**
     * Ascending by time, oldest first; NotificationComparator reverses this for the newest-first
     * list.
     */
    public int compareTo(Notification n) {
        return this.notificationTime.compareTo(n.notificationTime);
    }
}
