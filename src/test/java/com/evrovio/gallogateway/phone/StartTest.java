/*
 * Checks what application start leaves in place: three bound service connections, both services
 * reachable, a receiver for Wi-Fi state changes and user push notifications switched on. It then
 * builds LoginActivity and checks which login views are visible.
 */
package com.evrovio.gallogateway.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.urbanairship.UAirship;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1: the application starts, binds its services, and LoginActivity shows the login screen. */
public class StartTest extends AppTestBase {

    @Test
    public void appStartsAndShowsLogin() {
        assertEquals(3, shadowOf(app).getBoundServiceConnections().size());
        assertNotNull(app.getDataSyncService());
        assertNotNull(app.getMediaCacheService());
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent("android.net.wifi.STATE_CHANGE")).isEmpty());
        assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());

        // setup() takes the activity through create, start, resume and visible, so its layout is
        // inflated and attached before the views are looked up.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.editText1).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.w2dbutton).getVisibility());
        // The terms view must be INVISIBLE, not GONE; a GONE view would fail this check.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.termsView).getVisibility());
    }
}
