// Stand-in for the push service SDK: its analytics entry point. No events are recorded or sent.
package com.urbanairship.analytics;

import android.app.Activity;

public class Analytics {

    /**
     * Does nothing, unlike the SDK, which tracks the activity.
     */
    public static void activityStarted(Activity activity) {
    }
}
