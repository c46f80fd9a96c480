// Stand-in for the push service SDK: its Google Play services checks. There is no Play Store
// here, so the app never asks for the error handling.
package com.urbanairship.google;

import android.app.Activity;

public class PlayServicesUtils {

    public static boolean isGooglePlayStoreAvailable() {
        // Always false here; the SDK checks for the Play Store.
        return false;
    }

    public static void handleAnyPlayServicesError(Activity activity) {
    }
}
