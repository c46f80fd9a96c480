/*
 * Wraps binding to MediaCacheService for one listener and an optional StatusManager. bind starts
 * the connection through the application context, and once the service connects both are
 * registered with it. getService returns null until then. unbind removes the listener if the
 * service is connected and releases the connection, and it can be called before the connection
 * arrives.
 */
package com.evrovio.common.data.sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evrovio.common.StatusManager;

public class MediaCacheServiceBinder {
    MediaCacheService.MediaCacheListener listener;
    Context context;
    StatusManager statusManager;
    /**
     * Set true on connect, and false on disconnect or unbind.
     */
    boolean mBound = false;

    MediaCacheService mService;
    ServiceConnection mConnection;

    public MediaCacheService getService() {
        return mService;
    }

    public void bind(Context ctx) {
        // Replaced on each bind call; unbind releases only the most recent connection.
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // cast the IBinder and get the MediaCacheService instance
                MediaCacheService.LocalBinder binder = (MediaCacheService.LocalBinder) service;
                mService = binder.getService();
                mService.addListener(listener);
                if (statusManager != null)
                    mService.addNotificationListener(statusManager);
                mBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                mBound = false;
            }
        };
        Intent mediaCacheServiceIntent = new Intent(ctx.getApplicationContext(), MediaCacheService.class);
        // BIND_AUTO_CREATE creates the service if needed; the result arrives later in
        // onServiceConnected on the main thread.
        ctx.getApplicationContext().bindService(mediaCacheServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        if (mService != null)
            mService.removeListener(listener);
        if (mConnection != null) {
            // Uses the constructor's context; its application context is the same object that bind
            // used.
            context.getApplicationContext().unbindService(mConnection);
            mConnection = null;
            mBound = false;
        }
    }

    public MediaCacheServiceBinder(MediaCacheService.MediaCacheListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public MediaCacheServiceBinder(MediaCacheService.MediaCacheListener listener, StatusManager statusListener, Context context) {
        this.listener = listener;
        this.context = context;
        this.statusManager = statusListener;
    }
}
