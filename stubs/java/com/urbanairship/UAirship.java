// Stand-in for the push service SDK: the shared instance the app takes off at start and reaches
// through shared(). It talks to no server; a test plays the push service through
// PushManager.deliverPush.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;
import com.urbanairship.richpush.RichPushManager;

public class UAirship {

    /**
     * Told once the instance made by takeOff is ready.
     */
    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship sharedAirship;

    private final RichPushManager richPushManager;
    private final PushManager pushManager;

    private UAirship(Application application) {
        richPushManager = new RichPushManager();
        pushManager = new PushManager(application, richPushManager.getRichPushInbox());
    }

    /**
     * Makes a new shared instance, replacing any earlier one, and calls the callback right away.
     */
    public static void takeOff(Application application, AirshipConfigOptions options, OnReadyCallback readyCallback) {
        // The SDK refuses a second takeOff and gets ready in the background.
        sharedAirship = new UAirship(application);
        if (readyCallback != null) {
            readyCallback.onAirshipReady(sharedAirship);
        }
    }

    public static void takeOff(Application application, OnReadyCallback readyCallback) {
        takeOff(application, AirshipConfigOptions.loadDefaultOptions(application), readyCallback);
    }

    public static UAirship shared() {
        return sharedAirship;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public RichPushManager getRichPushManager() {
        return richPushManager;
    }
}
