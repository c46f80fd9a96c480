// Stand-in for the GCM client library: the registration helpers. The registration id is kept in
// the app's SharedPreferences; no GCM service runs here, so register sends nothing and a test
// answers as the service would, with a REGISTRATION intent to the app's receiver.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public final class GCMRegistrar {

    private static final String PREFERENCES = "gcm_registrar";
    private static final String PROPERTY_REG_ID = "registration_id";

    private GCMRegistrar() {
    }

    /**
     * GCM needs API level 8 or later.
     */
    public static void checkDevice(Context context) {
        // The library also requires the Google Services Framework package; this stub checks only
        // the API level.
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("GCM needs API level 8, this device has "
                    + Build.VERSION.SDK_INT);
        }
    }

    /**
     * The app must declare a receiver for GCM messages.
     */
    public static void checkManifest(Context context) {
        Intent intent = new Intent(GCMBaseIntentService.ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
            throw new IllegalStateException("No receiver for " + GCMBaseIntentService.ACTION_RECEIVE
                    + " in the manifest of " + context.getPackageName());
        }
    }

    /**
     * The stored registration id, or "" when the device is not registered.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Empty here; the library sends a REGISTER intent to the GCM service.
     */
    public static void register(Context context, String... senderIds) {
    }

    static void setRegistrationId(Context context, String registrationId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
