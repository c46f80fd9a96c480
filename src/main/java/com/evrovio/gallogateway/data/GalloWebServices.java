/*
 * Acts as the app's sync data source: it pushes favorites changed while offline to the server,
 * pulls every listed entity type into the offline database, keeps the media cache in step with
 * favorites, and handles login both online and offline. clearUploadQueue and doSync read the
 * session id from the application object and do no work without one. A 401 from either path is
 * passed to the application object's handle401. Login stands apart and stores a salt, password
 * hash, username, session id and role in shared preferences, which the offline branch of a later
 * Login reads back.
 */
package com.evrovio.gallogateway.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evrovio.common.BCrypt;
import com.evrovio.common.SharedPreferencesHelper;
import com.evrovio.common.UsefulAndroidMethods;
import com.evrovio.common.UsefulJavaMethods;
import com.evrovio.common.EvrovioEncrypt;
import com.evrovio.common.data.OfflineDatabase;
import com.evrovio.common.data.sync.MediaCacheService;
import com.evrovio.common.data.sync.SyncRequestResponse;
import com.evrovio.common.data.sync.SyncableDataSource;
import com.evrovio.common.data.sync.SyncableEntity;
import com.evrovio.gallogateway.GalloGateway;

import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class GalloWebServices implements SyncableDataSource, Parcelable {

    //Response code used when the server rejects the credentials
    public static final int InvalidLogin = 932;

    /**
     * Key passed to OfflineDatabase, DatabaseQuery and the media cache service so they select this
     * source's database and cache entries.
     */
    public static final String id = "GalloWebServices";



    //It has no class variables to pass along
    public static final Parcelable.Creator<GalloWebServices> CREATOR
            = new Parcelable.Creator<GalloWebServices>()
    {
        public GalloWebServices createFromParcel(Parcel in)
        {
            // Reads nothing from the parcel, matching writeToParcel, which writes nothing; adding
            // instance fields means changing both.
            return new GalloWebServices();
        }

        public GalloWebServices[] newArray (int size)
        {
            return new GalloWebServices[size];
        }
    };


    @Override
    public boolean clearUploadQueue(Context context) {
        boolean response = false;
        /***
         * This method uploads every favorite that was changed while offline, one by one.
         *
         * It returns false if there is no session or if any of the uploads fail.
         *
         */

        GalloGateway g = (GalloGateway) context.getApplicationContext();
        String sessionID = g.getSessionId();

        // Without a session no upload is attempted, the changed favorites are left as they are,
        // and false is returned.
        if (sessionID == null || sessionID.length() == 0) {
            return false;
        }

        // Starts true so an empty queue or a null cursor counts as success; any single failed
        // upload flips it to false, but the loop still tries the remaining rows.
        response = true;
        Cursor cFav = OfflineDatabase.getCursorFromQuery(CrossEntityQueries.CrossEntityQueriesOffline.getChangedFavorites(), context);

        if (cFav != null && cFav.moveToFirst()) {
            do {


                String identifier = cFav.getString(cFav.getColumnIndex("contentId"));
                int isFavorite = cFav.getInt(cFav.getColumnIndex("isFavorite"));
                String table = cFav.getString(cFav.getColumnIndex("tableName"));
                String brandId = null;

                // Maps the source table to the server's content type: Resource gives RES,
                // ThematicContent gives TPC, BrandContent takes its category and brand id from the
                // row, and any other table leaves type null.
                String type = null;
                if(table.equals("Resource"))
                    type = "RES";
                else if(table.equals("BrandContent"))
                {
                    brandId = cFav.getString(cFav.getColumnIndex("brandId"));
                    type = cFav.getString(cFav.getColumnIndex("contentCategory"));
                }
                else if(table.equals("ThematicContent"))
                    type = "TPC";


                // An isFavorite of 1 sends true; 0 or any other value sends false.
                CrossEntityQueries.CrossEntityQueriesOnline.CrossEntityQueriesResponse resp = CrossEntityQueries.CrossEntityQueriesOnline.toggleFavorite(identifier,type,isFavorite == 1,sessionID,brandId,context);

                if (resp.isSuccess) {
                    // Only a successful upload is marked as uploaded in the offline database; a
                    // failed row is not touched here.
                    CrossEntityQueries.CrossEntityQueriesOffline.favoriteUploaded(table,identifier,brandId,context);
                } else {
                    response = false;
                    // A 401 is handed to the application object's session handling; other failures
                    // only change the return value.
                    if(resp.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                        g.handle401(context);
                }
            }
            while (cFav.moveToNext());

        }
        // Closed whether or not the cursor had rows, since moveToFirst may have failed on an empty
        // result.
        if (cFav != null)
            cFav.close();




        return response;
    }

    @Override
    public void doSync(Context context) {

        GalloGateway g = (GalloGateway) context.getApplicationContext();
        String sessionID = g.getSessionId();

        // With no session id nothing is fetched and the cache cleanup at the end is skipped too.
        if (sessionID == null || sessionID.length() == 0) {
            return;
        }





        //Cycle through a list of SyncableEntities and perform a sync for each of them
        OfflineDatabase db = OfflineDatabase.getInstance(context, id);
        // Entities are synced one request each, in the order getSyncableEntities lists them.
        for(Class<? extends SyncableEntity> rClass : getSyncableEntities())
        {
            try {
                // Each listed class needs a no-argument constructor; a reflection failure lands in
                // the catch below and only skips that entity.
                Constructor<? extends SyncableEntity> constructor = rClass.getDeclaredConstructor();
                SyncableEntity thisInstance = constructor.newInstance();
                // The session id goes first and the context second, the order every entity's
                // getRecords casts its parameters in.
                SyncRequestResponse syncResponse = thisInstance.getRecords(sessionID,context);
                if(syncResponse.isSuccess) {
                    // Records are loaded only on success; on failure loadTableContent is not
                    // called, so this entity's tables are not changed by this pass.
                    UsefulAndroidMethods.loadTableContent(db, syncResponse.getRecords(), context);
                }else{
                    if(syncResponse.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                        g.handle401(context);
                }
            }catch (Exception e)
            {
                // Any exception, including one from the table load, is logged and the loop moves
                // on to the next entity.
                Log.e("Gallo Edge Express", "Data Sync Exception", e);
            }


        }

        // Runs after every entity has been tried, whether or not any of them succeeded.
        UsefulAndroidMethods.clearOldFilesFromCache(context, 7);

    }

    @Override
    public void prepareMediaCache(MediaCacheService mediaCacheService, Context context) {


        // First pass: each favorite whose media is not yet cached is queued for download under
        // this source's id.
        Cursor cFav = OfflineDatabase.getCursorFromQuery(CrossEntityQueries.CrossEntityQueriesOffline.getUncachedFavoriteMediaURLs(), context);

        if (cFav != null && cFav.moveToFirst()) {
            do {

                String internalId = cFav.getString(cFav.getColumnIndex("internalId"));
                String url = cFav.getString(cFav.getColumnIndex("url"));
                mediaCacheService.enqueueURL(internalId, url, GalloWebServices.id, context, false);


            } while (cFav.moveToNext());

        }

        if (cFav != null)
            cFav.close();
        // Second pass, reusing the variable after the first cursor is closed: media still cached
        // for items that are not favorites is removed from the cache.
        cFav = OfflineDatabase.getCursorFromQuery(CrossEntityQueries.CrossEntityQueriesOffline.getCachedNonFavoriteMediaURLs(), context);

        if (cFav != null && cFav.moveToFirst()) {
            do {

                String internalId = cFav.getString(cFav.getColumnIndex("internalId"));
                mediaCacheService.removeURL(internalId, GalloWebServices.id, context);


            } while (cFav.moveToNext());

        }
        if (cFav != null)
            cFav.close();


    }

    /**
     * Builds a new list on each call; its order is the sync order in doSync, and every class in it
     * must implement SyncableEntity with a no-argument constructor.
     */
    private static ArrayList<Class<? extends SyncableEntity> > getSyncableEntities()
    {
        ArrayList<Class<? extends SyncableEntity> > classes = new ArrayList<Class<? extends SyncableEntity> >();
        classes.add(BrandContent.BrandContentOnline.class);
        classes.add(Brand.BrandOnline.class);
        classes.add(Resource.ResourceOnline.class);
        classes.add(Accolade.AccoladeOnline.class);
        classes.add(Award.AwardOnline.class);
        classes.add(DropDownListOption.DropDownListOptionOnline.class);
        classes.add(ThematicProgram.ThematicProgramOnline.class);
        classes.add(ThematicContent.ThematicContentOnline.class);
        classes.add(HomepageItem.HomepageOnline.class);
        classes.add(MobileSetting.MobileSettingOnline.class);
        return classes;
    }
    /**
     * Result of Login; isSuccess is boxed but always set, and responseCode stays 0 in the offline
     * branch because nothing there assigns it.
     */
    public static class LoginResponse {

        //Login data
        public String responseSessionID;

        //Validation values
        public Boolean isSuccess;
        public int responseCode;
        public String responseMessage;

        //User permissions
        public List<String> userTypes;
        public List<String> userRoles;
    }


    /**
     * Online, it sends the credentials to the server and, on success, saves what the offline
     * branch needs; offline, it accepts the login only if it matches the last successful online
     * login. A failed online attempt never falls back to the offline check.
     */
    public static LoginResponse Login (String username, String password, Context context)
    {

        SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(context.getApplicationContext());
        // The salt is kept across logins: a stored value is reused, a missing or empty one is
        // replaced by a fresh BCrypt salt, and the result is written back each time.
        String salt = prefs.getString("passwordSalt", BCrypt.gensalt(5));
        if(salt.equals(""))
            salt = BCrypt.gensalt(5);
        prefs.setString("passwordSalt", salt);

        LoginResponse response = new LoginResponse();
        response.isSuccess = false;

        boolean connected = UsefulAndroidMethods.isOnline(context);
        if(connected)
        {

            HttpURLConnection conn = null;
            try {

                //Collect data
                EvrovioEncrypt encrypter = new EvrovioEncrypt();
                // Both fields are URL-encoded inside the payload, and the encrypted payload is
                // URL-encoded again so it can sit in the query string.
                String payload = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
                payload = encrypter.encrypt(payload);

                //Initiate connection
                String serverURL = context.getString(R.string.web_proxy_directory);
                URL iurl = new URL(serverURL + "altlogin.aspx?" + "payload=" + URLEncoder.encode(payload, "UTF-8"));
                Log.d("LOGIN", "Contacting gallo at: " + serverURL + "altlogin.aspx");
                conn = (HttpURLConnection) iurl.openConnection();
                response.responseCode = conn.getResponseCode();
                // Any status but 200 jumps to the catch, which keeps that status in responseCode
                // and sets the generic message.
                if (response.responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception();
                }

                //Parse response
                String responseStr = UsefulJavaMethods.getTextFromHttp(conn);

                //The response is JSON with the response code, session id, user types and user roles
                JSONObject jObject = new JSONObject(responseStr);
                // Parsed before responsecode is checked, so both keys must be present in every
                // reply or the catch takes over; "a,b" becomes the fixed-size list [a, b].
                response.userTypes = Arrays.asList(jObject.getString("usertype").split(","));
                response.userRoles = Arrays.asList(jObject.getString("userroles").split(","));

                if (jObject.getString("responsecode").equals("1")) {
                    response.isSuccess = true;
                    response.responseSessionID = jObject.getString("sessionid");
                } else {
                    // On rejection responseCode is overwritten with InvalidLogin and the server's
                    // own message is passed through.
                    response.responseCode = InvalidLogin;
                    response.responseMessage = jObject.getString("responsemessage");
                }
            } catch (Exception e) {
                response.isSuccess = false;
                response.responseMessage = "We were unable to connect at this time.  Please try again later.";
            } finally {
                if (conn != null)
                    conn.disconnect();
            }

            // These preferences are what the offline branch checks, so each successful online
            // login refreshes them.
            if (response.isSuccess) {
                //Only generate the hash of the password if we successfully logged in.
                prefs.setString("LAST_SUCCESSFUL_PASSWORD_HASH", BCrypt.hashpw(password, salt));

                //TODO: We should have a check here to make sure the response has a role associated with GalloGateway before we allow them in to the app
                //store last credentials so they can login while offline
                prefs.setString("LAST_SUCCESSFUL_USERNAME", username);
                prefs.setString("LAST_SUCCESSFUL_SESSIONID", response.responseSessionID);

                //storing the role in Shared Preferences here so that when we reset the app they can log back in as being the same role
                if( response.userRoles.contains("engage") ) {
                    // The role is written only when the roles include engage; otherwise any role
                    // stored earlier is kept.
                    prefs.setString("LAST_SUCCESSFUL_ROLE", "engage");
                }
            }
        }
        else
        {
            //When we check login information we need to verify the password using check pw instead of checking hashes
            String savedUserName = prefs.getString("LAST_SUCCESSFUL_USERNAME","");
            String savedPwHash = prefs.getString("LAST_SUCCESSFUL_PASSWORD_HASH","");

            //If the check passes, proceed
            if(
                    (savedUserName.equals(username) && BCrypt.checkpw(password, savedPwHash)) &&
                    (!savedPwHash.equals(""))
                    )
            {
                // The session id saved by the last online login is returned; no server call
                // confirms it.
                response.isSuccess = true;
                response.responseSessionID = prefs.getString("LAST_SUCCESSFUL_SESSIONID","");
            }
            else
            {
                response.isSuccess = false;
                response.responseMessage = "The username or password you have entered is invalid and we are unable to confirm your credentials at this time.  Please try again later.";
            }
        }

        return response;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }




}
