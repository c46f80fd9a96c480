package com.evrovio.gallogateway.phone.push;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {

    /**
     * GCM will attempt to start this {@link IntentService} that must be
     * implemented by the application.
     */
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        // Overrides the library default so GCM intents go to GCMIntentServiceImpl.
        return GCMIntentServiceImpl.class.getName();
    }

}
