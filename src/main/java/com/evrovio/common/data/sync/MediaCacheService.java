/*
 * Downloads queued media URLs into a local folder, tracking each item in a MEDIACACHE table of a
 * named offline database by internalId, url, filename and cacheStatus. Callers add rows with
 * enqueueURL and call startCache, which runs one AsyncStartCache at a time. That task walks every
 * row below DOWNLOAD_COMPLETE, marks it in progress, fetches it over HTTP, saves it under a random
 * name and records that name as complete, then deletes any folder file no row refers to. The
 * caching and awaitingMediaCache flags fold overlapping start requests into one follow-up run, and
 * failed runs are retried after a delay. Bound clients get item-change callbacks and status text
 * through StatusManager.
 */
package com.evrovio.common.data.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.evrovio.common.StatusManager;
import com.evrovio.common.data.DatabaseQuery;
import com.evrovio.common.data.OfflineDatabase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class MediaCacheService extends Service {
    /**
     * Status values are ordered: a cache run selects every row below DOWNLOAD_COMPLETE, so
     * awaiting, in-progress and failed rows are all tried again, and DOWNLOAD_COMPLETE must stay
     * the highest value.
     */
    public static final int AWAITING_DOWNLOAD = 1;
    public static final int DOWNLOAD_IN_PROGRESS = 2;
    public static final int DOWNLOAD_FAILED = 3;
    public static final int DOWNLOAD_COMPLETE = 4;
    /**
     * Set by every startCache call and cleared only when that call actually launches a task; if it
     * is still set when a run finishes, onPostExecute starts another run.
     */
    public boolean awaitingMediaCache;
    /**
     * Count of failed runs in a row; onPostExecute uses it to limit the delayed retries.
     */
    int failureCount;
    /**
     * Created on the thread that builds the service, so the delayed retry posted to it runs on
     * that thread.
     */
    final Handler handler = new Handler();
    /**
     * True while an AsyncStartCache task is running; startCache checks it so a second run is not
     * launched alongside.
     */
    boolean caching = false;
    /**
     * Set in onCreate and used by the background task for database access.
     */
    private Context ctx;

    /**
     * Database of the latest startCache call; the background task and cleanMediaCacheFolder both
     * read it.
     */
    private String databaseName;
    /**
     * Plain list, iterated in onProgressUpdate on the main thread and in clearCache.
     */
    private ArrayList<MediaCacheListener> listeners = new ArrayList<MediaCacheListener>();
    /**
     * Copy-on-write, because the background task iterates it while binders may add to it.
     */
    private CopyOnWriteArrayList<StatusManager> statusListeners = new CopyOnWriteArrayList<StatusManager>();
    /**
     * Target of the delayed retry; it passes false so the failure count carries over from one
     * retry to the next.
     */
    Runnable mediaCache = new Runnable() {
        public void run() {
            startCache(databaseName, false);
        }
    };
    private final IBinder mBinder = new LocalBinder();

    // doubles single quotes so the value can sit inside an SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Asks the application, which must be a MediaCacheApp or the cast throws, for the cache folder
     * path, and creates the folder if it is missing so callers can list or write into it.
     */
    private String getMediaCacheDirectory(){
        MediaCacheApp app = (MediaCacheApp)getApplicationContext();
        String returnVal = app.getMediaCacheDirectory();

        File directory = new File(returnVal);
        directory.mkdirs();

        return returnVal;
    }

    /**
     * Delegates to the application; the task checks it before a pass and again before each item,
     * and returns false to stop.
     */
    private boolean readyToCache(){
        MediaCacheApp app = (MediaCacheApp)getApplicationContext();
        return app.readyToCache();
    }

    /**
     * Records the database for the run and raises awaitingMediaCache; only when no task is running
     * does it mark caching, clear the pending flag and launch the task. A call made during a run
     * leaves the flag set, so that run's onPostExecute starts one follow-up, which picks up rows
     * queued in the meantime. clearCount resets the failure streak.
     */
    public void startCache(String databaseName, boolean clearCount) {
        this.databaseName = databaseName;

        awaitingMediaCache = true;

        if (caching == false) {
            caching = true;
            if (clearCount)
                failureCount = 0;
            awaitingMediaCache = false;
            new AsyncStartCache().execute();
        }
    }

    /**
     * Form that resets the failure count; the follow-up run in onPostExecute also uses it.
     */
    public void startCache(String databaseName) {
        this.startCache(databaseName, true);
    }

    /**
     * Adds a row in AWAITING_DOWNLOAD only when no row exists for internalId, so a duplicate id is
     * ignored and keeps its first URL and status. Values are escaped before going into the SQL
     * text: a value such as it's is written as it''s.
     */
    public void enqueueURL(String internalId, String URL, String databaseName, Context ctx, boolean startCache) {
        DatabaseQuery dbQuery = new DatabaseQuery(
                databaseName, "SELECT * FROM MEDIACACHE WHERE internalId = '" + escapeSql(internalId) +
                "'");
        Cursor cursor = OfflineDatabase.getCursorFromQuery(dbQuery, ctx);
        if (cursor.getCount() == 0) {
            String query = "INSERT INTO MEDIACACHE(url, internalId, cacheStatus) VALUES('" + escapeSql(URL) + "','" +
                    escapeSql(internalId) + "'," + AWAITING_DOWNLOAD + ")";
            OfflineDatabase.executeSQLNoResult(new DatabaseQuery(databaseName, query), ctx);
        }
        cursor.close();
        // Starting from here also resets the failure count.
        if (startCache)
            startCache(databaseName, true);
    }

    /**
     * Sets every complete row back to awaiting download with an empty filename, deletes every file
     * in the cache folder, then notifies listeners; rows in other states are left as they are.
     */
    public void clearCache(String databaseName, Context ctx) {
        DatabaseQuery dbQuery = new DatabaseQuery(
                databaseName, "UPDATE MEDIACACHE SET cacheStatus=" + AWAITING_DOWNLOAD + ", filename='' WHERE cacheStatus = " + DOWNLOAD_COMPLETE);
        OfflineDatabase.executeSQLNoResult(dbQuery, ctx);

        //clear the media cache
        File directory = new File(getMediaCacheDirectory());
        File[] files = directory.listFiles();
        for (File file : files)
            file.delete();

        for (MediaCacheListener listener : listeners)
            listener.onItemCacheStatusChange();
    }

    /**
     * Deletes the cached file named by the row, if there is one, and then the row itself; an
     * unknown internalId changes nothing.
     */
    public void removeURL(String internalId, String databaseName, Context ctx) {
        DatabaseQuery dbQuery = new DatabaseQuery(
                databaseName, "SELECT * FROM MEDIACACHE WHERE internalId = '" + escapeSql(internalId) +
                "'");
        Cursor cursor = OfflineDatabase.getCursorFromQuery(dbQuery, ctx);

        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            String fileName = cursor.getString(cursor.getColumnIndex("filename"));

            // A null or empty filename means nothing has been saved yet, so there is no file to
            // delete.
            if (fileName != null && !fileName.equals("")) {
                //remove file
                File directory = new File(getMediaCacheDirectory());
                File fileToBeDeleted = new File(directory, fileName);
                fileToBeDeleted.delete();
            }

            //delete the record
            String query = "DELETE FROM MEDIACACHE WHERE internalId = '" + escapeSql(internalId) + "'";
            OfflineDatabase.executeSQLNoResult(new DatabaseQuery(databaseName, query), ctx);
        }
        cursor.close();
    }

    /**
     * Each status manager gets a status line added when a pass starts, and removed when the pass
     * ends or stops early.
     */
    public void addNotificationListener(StatusManager listener) {
        statusListeners.add(listener);
    }

    public void addListener(MediaCacheListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(MediaCacheListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Gives in-process clients the service instance itself.
     */
    public class LocalBinder extends Binder {
        public MediaCacheService getService() {
            return MediaCacheService.this;
        }
    }

    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void onCreate() {
        super.onCreate();
        ctx = this;
    }

    /**
     * If the system kills the started service, it recreates it and delivers the last intent again.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_REDELIVER_INTENT;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Gathers every non-empty filename recorded in MEDIACACHE and deletes each folder file whose
     * name is not among them, such as a partial download whose row was marked failed before a
     * filename was stored.
     */
    private void cleanMediaCacheFolder() {
        DatabaseQuery mediaCacheFiles = new DatabaseQuery(databaseName,
                "SELECT * FROM MEDIACACHE WHERE not ((filename is null) or (length(filename) =0))");
        Cursor listOFiles = OfflineDatabase.getCursorFromQuery(mediaCacheFiles, ctx);

        ArrayList<String> files = new ArrayList<String>();

        if (listOFiles != null && listOFiles.moveToFirst()) {
            do {
                files.add(listOFiles.getString(listOFiles.getColumnIndex("filename")));
            } while (listOFiles.moveToNext());
        }
        if (listOFiles != null)
            listOFiles.close();

        //delete all files not in the database
        File myDir = new File(getMediaCacheDirectory());
        File[] listFiles = myDir.listFiles();
        for (File listFile : listFiles) {
            if (!files.contains(listFile.getName())) {
                boolean didDelete = listFile.delete();
                if (!didDelete)
                    System.err.println("Unable to delete file: " + listFile);
            }
        }
    }

    /**
     * Runs one cache pass off the main thread. The result is false when the app is not ready or
     * any item threw, and that result drives the retry logic.
     */
    private class AsyncStartCache extends AsyncTask<Void, Integer, Boolean> {
        protected Boolean doInBackground(Void... params) {
            Boolean allMediaCached = true;

            // Not being ready counts as a failed run, so onPostExecute schedules a retry.
            if(!readyToCache())
                return false;

            Log.i("SERVICE", "Media Cache Starting");
            for(StatusManager listener : statusListeners)
                listener.addStatus("Media Cache in Progress...");
            DatabaseQuery dbQuery = new DatabaseQuery(
                    databaseName, "SELECT * FROM MEDIACACHE WHERE cacheStatus<" + DOWNLOAD_COMPLETE);
            Cursor toBeCached = OfflineDatabase.getCursorFromQuery(dbQuery, ctx);

            if (toBeCached != null && toBeCached.moveToFirst()) {
                do {
                    // Checked again for each item so a pass stops as soon as the app stops being
                    // ready; the status line is removed and the folder is not cleaned.
                    if(!readyToCache()) {
                        toBeCached.close();
                        for(StatusManager listener : statusListeners)
                            listener.removeStatus("Media Cache in Progress...");
                        return false;
                    }

                    String iUrl = toBeCached.getString(toBeCached.getColumnIndex("url"));
                    String internalId = toBeCached.getString(toBeCached.getColumnIndex("internalId"));

                    //get the internal url
                    if(ctx.getApplicationContext() instanceof MediaCacheApp){
                        MediaCacheApp app = (MediaCacheApp)ctx.getApplicationContext();

                        String internalUrl = app.calculateMediaURL(internalId);
                        if(internalUrl != null && !internalUrl.equals(""))
                            iUrl = internalUrl;
                    }

                    // Because the row is marked first, a row left in this state, as after a 401 or
                    // an unhandled response code, is still below DOWNLOAD_COMPLETE and is picked
                    // up by the next pass.
                    String query = "UPDATE MEDIACACHE SET cacheStatus=" + DOWNLOAD_IN_PROGRESS +
                            " WHERE internalId='" + escapeSql(internalId) + "'";
                    OfflineDatabase.executeSQLNoResult(new DatabaseQuery(databaseName, query), ctx);

                    Log.d("MEDIACACHE", "Downloading file at " + iUrl);
                    HttpURLConnection connection = null;
                    FileOutputStream out = null;
                    try {
                        URL url = new URL(iUrl);

                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.connect();
                        int code = connection.getResponseCode();
                        Log.d("MEDIACACHE", "File returned response code of " + code);

                        // A 401 is handed to the application, and the row stays in progress
                        // without counting as a failure.
                        if(code == HttpURLConnection.HTTP_UNAUTHORIZED && MediaCacheApp.class.isAssignableFrom(ctx.getApplicationContext().getClass())){
                            MediaCacheApp app = (MediaCacheApp)ctx.getApplicationContext();
                            app.handle401(ctx);
                        } else {
                            // Codes -1, 500 and 404 are thrown so the catch marks the row
                            // DOWNLOAD_FAILED and the pass as not fully cached; any other non-200
                            // code leaves the row in progress.
                            if (code == -1 || code == HttpURLConnection.HTTP_INTERNAL_ERROR || code == HttpURLConnection.HTTP_NOT_FOUND) {
                                throw new Exception("Unable to reach the server, trying again later.");
                            }
                            else if (code == HttpURLConnection.HTTP_OK) {
                                String contentType = connection.getContentType();
                                // Drops parameters: for example, image/png; charset=x becomes
                                // image/png, which the map turns into png.
                                String fileType = contentType.split(";")[0];

                                MimeTypeMap mime = MimeTypeMap.getSingleton();
                                String extension = mime.getExtensionFromMimeType(fileType);
                                // Fallback for one type the platform map returns null for.
                                if(extension == null && fileType.equals("video/x-m4v"))
                                    extension = "m4v";

                                File myDir = new File(getMediaCacheDirectory());
                                String uuid;
                                String completeFileName;
                                File file;
                                // Draws random UUIDs until a name is free, so an existing cached
                                // file is not overwritten.
                                do {
                                    //create a random filename
                                    uuid = UUID.randomUUID().toString();
                                    completeFileName = uuid + "." + extension;
                                    file = new File(myDir, completeFileName);
                                } while (file.exists());

                                Log.d("MEDIACACHE", "File found, saving to " + completeFileName);

                                InputStream in = connection.getInputStream();
                                BufferedInputStream bis = new BufferedInputStream(in);

                                out = new FileOutputStream(file);

                                final int APPROX_MAX_PAGE_SIZE = 4096;
                                byte[] buf = new byte[APPROX_MAX_PAGE_SIZE];
                                ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(APPROX_MAX_PAGE_SIZE);

                                int current;
                                // read returns -1 only at end of stream; a read of 0 bytes writes
                                // nothing and loops again.
                                do {
                                    current = bis.read(buf, 0, buf.length);
                                    if (current > 0) {
                                        byteArrayBuffer.append(buf, 0, current);
                                        out.write(byteArrayBuffer.toByteArray());
                                        byteArrayBuffer.clear();
                                    }
                                } while (current >= 0);

                                out.close();
                                bis.close();
                                in.close();

                                // Only a fully written file is recorded, so the filename and the
                                // DOWNLOAD_COMPLETE status are stored together.
                                query = "UPDATE MEDIACACHE SET filename='" + completeFileName +
                                        "', cacheStatus=" + DOWNLOAD_COMPLETE + " WHERE internalId='" + escapeSql(internalId) + "'";
                                OfflineDatabase.executeSQLNoResult(new DatabaseQuery(databaseName, query), ctx);

                                Log.d("MEDIACACHE", "File saved at " + completeFileName);

                                // Triggers onProgressUpdate on the main thread, so listeners hear
                                // about each finished item.
                                publishProgress();
                            }
                        }
                        connection.disconnect();
                    } catch (Exception e) {
                        // A file created before the failure has no row pointing at it, and
                        // cleanMediaCacheFolder removes it at the end of a pass that runs to
                        // completion.
                        query = "UPDATE MEDIACACHE SET cacheStatus=" + DOWNLOAD_FAILED +
                                " WHERE internalId='" + escapeSql(internalId) + "'";
                        OfflineDatabase.executeSQLNoResult(new DatabaseQuery(databaseName, query), ctx);
                        Log.d("MEDIACACHE", "Error encountered while downloading file: " + e);
                        allMediaCached = false;
                    } finally {
                        // Closing twice does nothing; this covers a download that threw midway.
                        try {
                            if (out != null)
                                out.close();
                        } catch (Exception e) {
                        }
                        if (connection != null)
                            connection.disconnect();
                    }
                } while (toBeCached.moveToNext());
            }
            if (toBeCached != null)
                toBeCached.close();

            // Removes leftover files, including partial downloads from items that failed in this
            // pass.
            cleanMediaCacheFolder();

            Log.i("SERVICE", "Media Cache Complete");
            for(StatusManager listener : statusListeners)
                listener.removeStatus("Media Cache in Progress...");

            return allMediaCached;
        }

        /**
         * Called on the main thread for each publishProgress; no values are passed on to
         * listeners.
         */
        protected void onProgressUpdate(Integer... progress) {
            for (MediaCacheListener listener : listeners) {
                listener.onItemCacheStatusChange();
            }
        }

        /**
         * On failure the count rises and, while it is below 4, a retry is posted 20 minutes
         * (1,200,000 ms) later. Failures 1, 2 and 3 schedule retries; the fourth resets the count
         * to 0 and schedules none. caching is cleared before the pending check so that startCache
         * can launch the follow-up.
         */
        protected void onPostExecute(Boolean success) {
            if (!success) {
                failureCount++;
                if (failureCount < 4)
                    handler.postDelayed(mediaCache, 20 * 60 * 1000);
                else
                    failureCount = 0;
            }
            caching = false;
            if (awaitingMediaCache)
                startCache(databaseName);
        }
    }

    /**
     * Called on the main thread after each downloaded item, and by clearCache on its caller's
     * thread.
     */
    public interface MediaCacheListener {
        public void onItemCacheStatusChange();
    }
}
