/*
 * Binds to UploadQueueService through the application context and, once connected, registers the
 * given listener so it hears about each upload attempt. getService returns null until then, and
 * unbind releases the connection.
 */
package com.evrovio.common.data.sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class UploadQueueServiceBinder {
    UploadQueueService.UploadQueueListener listener;
    Context context;
    /**
     * True between connect and either disconnect or unbind.
     */
    boolean mBound = false;

    UploadQueueService mService;
    ServiceConnection mConnection;

    public UploadQueueService getService(){
        return mService;
    }

    public void bind(Context ctx){
        // Callbacks arrive on the main thread, so mService is set there and not during bind.
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // cast the IBinder and get the UploadQueueService instance
                UploadQueueService.LocalBinder binder = (UploadQueueService.LocalBinder) service;
                mService = binder.getService();
                mService.addListener(listener);
                mBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                mBound = false;
            }
        };
        Intent uploadQueueServiceIntent = new Intent(ctx.getApplicationContext(), UploadQueueService.class);
        // BIND_AUTO_CREATE creates the service if it is not running.
        ctx.getApplicationContext().bindService(uploadQueueServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds, also before the connection has been made, through the application context of the
     * context given to the constructor.
     */
    public void unbind(){
        if(mConnection != null){
            context.getApplicationContext().unbindService(mConnection);
            mConnection = null;
            mBound = false;
        }
    }

    /**
     * The context is kept for unbind; the listener is registered only once bind connects.
     */
    public UploadQueueServiceBinder(UploadQueueService.UploadQueueListener listener, Context context){
        this.listener = listener;
        this.context = context;
    }
}
