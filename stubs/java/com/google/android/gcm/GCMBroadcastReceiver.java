// Stand-in for the GCM client library: the receiver of GCM intents. It hands each one, with its
// action and extras, to the app's GCM service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unlike the library, no wake lock is taken before the service starts.
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(serviceIntent);
    }

    /**
     * The service that gets the intents; by default GCMIntentService in the app's package.
     */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
