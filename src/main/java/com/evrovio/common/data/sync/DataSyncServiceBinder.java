/*
 * Binds to DataSyncService through the application context and, once connected, registers the
 * given listener and optional StatusManager with it. Call bind first and unbind when done;
 * getService stays null until the connection arrives.
 */
package com.evrovio.common.data.sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evrovio.common.StatusManager;

public class DataSyncServiceBinder {
    DataSyncService mService;
    boolean mBound = false;
    DataSyncListener listener;
    Context context;
    StatusManager statusManager;

    public DataSyncServiceBinder(DataSyncListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public DataSyncServiceBinder(DataSyncListener listener,  StatusManager statusListener, Context context) {
        this.listener = listener;
        this.context = context;
        this.statusManager = statusListener;
    }

    /**
     * Returns the bound service, or null if not yet connected.
     */
    public DataSyncService getService() {
        return mService;
    }

    ServiceConnection mConnection;

    public void bind(Context _context) {
        // A new connection is made per bind; unbind needs this same object to release it.
        mConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                mBound = false;
            }

            @Override
            public void onServiceConnected(ComponentName arg0,
                                           IBinder binder) {
                // The cast works only because DataSyncService returns its LocalBinder, so the
                // service must run in this process.
                DataSyncService.LocalBinder b = (DataSyncService.LocalBinder) binder;
                mService = b.getService();
                mService.addListener(listener);
                if (statusManager != null) {
                    mService.addNotificationListener(statusManager);
                }
                mBound = true;
            }
        };
        Intent intent = new Intent(_context.getApplicationContext(),
                DataSyncService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, and binding through the
        // application context ties the binding to no single activity.
        _context.getApplicationContext().bindService(intent, mConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Removes the listener from the service and unbinds, also when the connection has not been
     * made yet or the service has disconnected.
     */
    public void unbind() {
        if (mService != null) {
            mService.removeListener(listener);
        }
        if (mConnection != null) {
            // Clearing mConnection makes a second unbind a no-op instead of unbinding an
            // unregistered connection.
            context.getApplicationContext().unbindService(mConnection);
            mConnection = null;
            mBound = false;
        }
    }

}
