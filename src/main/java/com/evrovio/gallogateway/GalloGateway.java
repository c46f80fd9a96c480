/*
 * Base application class that binds the data-sync, media-cache and upload-queue services at
 * startup and coordinates them around login state. Login schedules the first data sync for when
 * the hourly interval since the last recorded sync runs out, and purges the offline database when
 * a different user signs in. Starting data sync stops the upload timer. A completed sync records
 * its time and triggers media caching, and repeated upload failures switch back to data sync. The
 * class also rewrites media URLs to carry the session id or to go through an encrypted proxy, and
 * decides from user preferences whether caching may run.
 */
package com.evrovio.gallogateway;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evrovio.common.SharedPreferencesHelper;
import com.evrovio.common.StatusManager;
import com.evrovio.common.EvrovioEncrypt;
import com.evrovio.common.data.OfflineDatabase;
import com.evrovio.common.data.sync.DataSyncListener;
import com.evrovio.common.data.sync.DataSyncService;
import com.evrovio.common.data.sync.DataSyncServiceBinder;
import com.evrovio.common.data.sync.MediaCacheApp;
import com.evrovio.common.data.sync.MediaCacheService;
import com.evrovio.common.data.sync.MediaCacheServiceBinder;
import com.evrovio.common.data.sync.UploadQueueManager;
import com.evrovio.common.data.sync.UploadQueueService;
import com.evrovio.common.data.sync.UploadQueueServiceBinder;
import com.evrovio.common.pushnotifications.GCMIntentService;
import com.evrovio.gallogateway.data.GalloWebServices;
import com.evrovio.gallogateway.data.R;
import com.evrovio.gallogateway.data.helpers.WiFiReceiver;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;

public abstract class GalloGateway extends Application implements MediaCacheApp, DataSyncListener, MediaCacheService.MediaCacheListener, UploadQueueService.UploadQueueListener, UploadQueueManager {
	
	@Override
	public abstract String getMediaCacheDirectory();
	
	StatusManager statusManager = new StatusManager();
	EvrovioEncrypt encrypt = new EvrovioEncrypt();
	WiFiReceiver wifiReceiver = new WiFiReceiver();
	
	DataSyncServiceBinder dataSyncBinder;
	Intent dataSyncServiceIntent;
	/**
	 * Used both as the sync timer period and as the window Login measures the last sync against.
	 */
	long syncInterval = AlarmManager.INTERVAL_HOUR;

	MediaCacheServiceBinder mediaCacheBinder;
	Intent mediaCacheServiceIntent;

	UploadQueueServiceBinder uploadQueueBinder;
	Intent uploadQueueServiceIntent;
	private boolean awaitingUploads;
	/**
	 * Reset by stopUploads, counted up by failed upload attempts.
	 */
	int failedUploadAttempts;
	
	/**
	 * Created with the application, so dataSync runs on the thread that created it.
	 */
	final Handler handler = new Handler();
	
	@Override
	public void onCreate() {
		// Each binder gets this application as its listener, so sync, cache and upload callbacks
		// come back to the methods below.
		dataSyncBinder = new DataSyncServiceBinder(this, statusManager, this.getApplicationContext());
		dataSyncBinder.bind(this);

		mediaCacheBinder = new MediaCacheServiceBinder(this, statusManager, this.getApplicationContext());
		mediaCacheBinder.bind(this);

		uploadQueueBinder = new UploadQueueServiceBinder(this, this.getApplicationContext());
		uploadQueueBinder.bind(this);

        IntentFilter filter = new  IntentFilter();
        // Wi-Fi state changes are delivered to WiFiReceiver from application start.
        filter.addAction("android.net.wifi.STATE_CHANGE");
        registerReceiver(wifiReceiver, filter);  
	}

	/**
	 * Null or empty input gives null. A URL containing ProductData passes unchanged, and one
	 * containing gallosellsheets gets the session id appended. Any other ejgallo.com URL is
	 * replaced by the content proxy URL carrying an encrypted payload of url and session id, and
	 * any remaining URL is returned unchanged. The checks run in that order, and an encoding or
	 * encryption error gives null.
	 */
	@Override
	public String calculateMediaURL(String url) {
		String calculatedUrl = url;	
    	if (url == null || url.equals("")) {
    		calculatedUrl = null;
    	} else {
	    	if (url.contains("ProductData")) {
	    		calculatedUrl = url;
	    	} else if (url.contains("gallosellsheets")) {
	    		calculatedUrl = url + "?sessionid=" + getSessionId();
	    	} else {
	    		try {
	    			if (url.contains("ejgallo.com")) {
	    				String contentProxy = getString(R.string.content_proxy);
	    				String payload = "url=" + URLEncoder.encode(url, "UTF-8") + "&sessionid=" + URLEncoder.encode(getSessionId(), "UTF-8");
	    				// Encoded twice: the url and session id before encryption, then the
	    				// encrypted text so it fits in the query string.
	    				calculatedUrl = contentProxy + "?payload=" + URLEncoder.encode(encrypt.encrypt(payload), "UTF-8");
	    			}
	    		} catch (Exception ex) {
	    			Log.e("CALCURL", "Error encountered: " + ex.getMessage());
	    			calculatedUrl = null;
	    		}
	    	}
    	}
    	
    	return calculatedUrl;
	}

	public StatusManager getStatusManager() {
		return statusManager;
	}

	public GCMIntentService getGCMService() {
		return null;
	}

	public MediaCacheService getMediaCacheService() {
		return (mediaCacheBinder != null ? mediaCacheBinder.getService() : null);
	}

	public DataSyncService getDataSyncService() {
		return (dataSyncBinder != null ? dataSyncBinder.getService() : null);
	}

	public void Login(String sessionId, String username) {
		
		SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(this);

		prefs.setBoolean("IS_LOGGED_IN", true);

		// Example: with the hourly interval and a last sync 20 minutes ago, diff is 1,200,000 ms
		// and the first run waits 2,400,000 ms. A stored date of 0 makes the wait 0.
		long lastSyncDate = prefs.getLong("LAST_SYNC_DATE", 0);
		long now = new Date().getTime();
		long diff = now - lastSyncDate; //ms
		long firstRunIn = Math.max(syncInterval - diff, 0); //time left until the next sync is due, 0 if it should run immediately
		String lastUsername = prefs.getString("LAST_USERNAME", "");
		// A user different from the last one wipes the offline database and syncs at once; a first
		// login with a non-empty name counts as different.
		if (!lastUsername.equals(username)) {
			OfflineDatabase db = OfflineDatabase.getInstance(this, "GalloWebServices");
			db.purgeDatabase();
			firstRunIn = 0;
			prefs.setString("LAST_USERNAME", username);
		}

		// startDataSync removes this posting, so starting sync early cancels the pending first
		// run.
		handler.postDelayed(dataSync, firstRunIn);
	}

	/**
	 * Marks the user logged out, stops the sync timer and drops a pending first sync; the upload
	 * timer is left running.
	 */
	public void Logout(Context context, String title, String message) {
		SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(this);
		prefs.setBoolean("IS_LOGGED_IN", false);
		stopDataSync();
		handler.removeCallbacks(dataSync);
	}

	public boolean isLoggedIn() {
		return SharedPreferencesHelper.getInstance(this).getBoolean("IS_LOGGED_IN", false);
	}

	/**
	 * Returns an empty string when no session id has been stored.
	 */
	public String getSessionId() {
		return SharedPreferencesHelper.getInstance(this).getString("LAST_SUCCESSFUL_SESSIONID", "");
	}

	Runnable dataSync = new Runnable() {
	public void run() {
			startDataSync();
		}
	};

	public void startDataSync() {
		// Data sync and uploads do not run together: starting sync stops the upload timer and
		// resets the failure count.
		handler.removeCallbacks(dataSync);
		stopUploads();
		Log.i("SERVICE", "Starting Data Sync Service");
		// Requires the sync service to be bound by now, since getService() is dereferenced without
		// a check.
		dataSyncBinder.getService().startTimer(syncInterval, new GalloWebServices());
		Log.i("SERVICE", "Data Sync Service Started");
	}

	private void stopDataSync() {
		Log.i("SERVICE", "Stopping Data Sync Service");
		if (dataSyncBinder != null) dataSyncBinder.getService().stopTimer();
		Log.i("SERVICE", "Data Sync Service Stopped");
	}

	@Override
	public void onSyncComplete(String TAG) {
		// Only DATASYNCCOMPLETE updates the time that Login measures against.
		if (TAG != null && TAG.equals("DATASYNCCOMPLETE")) {
			SharedPreferencesHelper.getInstance(this).setLong("LAST_SYNC_DATE", System.currentTimeMillis());
		}
		// Media caching follows every completion except media-cache completion and favorite
		// toggles, so caching does not retrigger itself; a null tag also starts caching.
		if (TAG == null || !(TAG.equals("MEDIACACHECOMPLETE") || TAG.equals("FAVORITETOGGLED"))) {
			startMediaCaching();
		}
	}

	public void startMediaCaching() {
		// The cache is prepared with the items to fetch before startCache is called; both steps
		// are skipped when the service is not bound.
		if (mediaCacheBinder.getService() != null) {
			new GalloWebServices().prepareMediaCache(mediaCacheBinder.getService(), this);
		}
		
		MediaCacheService mcs = mediaCacheBinder.getService();
		if (mcs != null) {
			mcs.startCache("GalloWebServices");
		}
	}
	
	@Override
	public boolean isAwaitingUploads() {
		return awaitingUploads;
	}

	public void startUploads() {
		stopUploads();
		Log.i("SERVICE", "Starting Upload Queues Service");
		// Upload timer period of 180000 ms, three minutes.
		uploadQueueBinder.getService().startTimer(180000L, new GalloWebServices());
		Log.i("SERVICE", "Upload Queues Service Started");
	}
	
	public void stopUploads() {
		Log.i("SERVICE", "Stopping Upload Queue Service");
		if (uploadQueueBinder != null) uploadQueueBinder.getService().stopTimer();
		awaitingUploads = false;
		failedUploadAttempts = 0;
		Log.i("SERVICE", "Upload Queue Service Stopped");
	}
	


	@Override
	public void onUploadAttemptComplete(boolean success) {
		// Example: failures one to three keep the upload timer running, and the fourth makes the
		// count 4, stops uploads and resumes data sync. A success clears awaitingUploads but
		// leaves the count as it is.
		awaitingUploads = !success;
		if (awaitingUploads) {
			failedUploadAttempts++;
			if (failedUploadAttempts > 3) {
				stopUploads();
				startDataSync();
			}
		}
	}

	@Override
	public void onItemCacheStatusChange() {
		
	}

	public void clearMediaCache() {
		mediaCacheBinder.getService().clearCache("GalloWebServices", this);
		// Besides the media cache, this deletes every file directly inside the app's internal
		// files directory.
		File cacheFolder = getFilesDir();
		File[] cacheFiles = cacheFolder.listFiles();
		for (File f : cacheFiles) {
			f.delete();
		}
	}

	@Override
	public boolean readyToCache() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Minimum free space in megabytes, stored as a string, default 100; a non-numeric value
		// makes parseDouble throw.
		String freeSpace = prefs.getString("pref_free_space", "100");

		double dFreeSpace = Double.parseDouble(freeSpace);

		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Example: 25,600 available blocks of 4,096 bytes gives exactly 100 MB.
		double megAvailable = (double) stat.getAvailableBlocks() * stat.getBlockSize() / 1048576.0;

		if (megAvailable < dFreeSpace) {
			return false;
		} else {
			boolean requireWifi = prefs.getBoolean("pref_wifi", true);
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// With the Wi-Fi preference on, the default, caching needs a connected Wi-Fi network;
			// with it off, only the space check applies.
			return !requireWifi || mWifi.isConnected();
		}
		
	}

	@Override
	public void handle401(Context context) {

		// Clears the stored username, session id and password hash, then logs out, which stops
		// sync. The calling fragments finish their activity afterwards.
		SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(this);

		prefs.setString("USERNAME", "");
		prefs.setString("SessionID", "");
		prefs.setString("passwordHash", "");
		
		Logout(context, "Session Expired", "Your credentials have expired and you have been logged out.  Please log in again.");
		
	}
	
	
}
