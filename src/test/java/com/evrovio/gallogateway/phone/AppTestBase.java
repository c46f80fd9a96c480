package com.evrovio.gallogateway.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.evrovio.common.SharedPreferencesHelper;
import com.evrovio.common.data.OfflineDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import webproxy.WebProxyStandIn;

/**
 * The host's part for the tests and the start class: the web proxy stand-in, and waits for the
 * app's background threads. Robolectric binds the app's real services (robolectric.bindRealServices).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected WebProxyStandIn server;
    protected GalloGatewayPhone app;

    @Before
    public void startHost() throws Exception {
        // the app's offline database is a process-wide singleton; each test has a new application
        Field db = OfflineDatabase.class.getDeclaredField("mInstance");
        db.setAccessible(true);
        db.set(null, null);
        server = WebProxyStandIn.start();
        app = (GalloGatewayPhone) RuntimeEnvironment.getApplication();
        // Runs the tasks the application posted while starting, so each test begins from a settled
        // main looper.
        idle();
    }

    @After
    public void stopHost() {
        // getDataSyncService can return null, so its timer is stopped only when a service exists.
        if (app.getDataSyncService() != null) {
            app.getDataSyncService().stopTimer();
        }
        app.stopUploads();
        server.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after a failed check, so the condition always runs at least
        // once and may run once more after ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The short sleep gives background threads time to post results before the next idle.
            Thread.sleep(20);
        }
    }

    /** Waits until the stand-in has had no request for half a second. */
    protected void waitForQuiet() throws Exception {
        // Starts at -1 so the first poll never counts as quiet. With requests steady at 5, the
        // polls compare -1 with 5 and then 5 with 5, so the wait takes at least one second.
        int[] seen = { -1 };
        waitFor("the requests to stop", () -> {
            int before = seen[0];
            Thread.sleep(500);
            // Each poll sleeps 500 ms itself, so the ten-second limit allows roughly twenty
            // comparisons.
            return before == (seen[0] = server.requests().size());
        });
    }

    /** Types the credentials into a started LoginActivity and taps the login button. */
    protected static void typeAndLogin(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.editText1)).setText(user);
        ((EditText) login.findViewById(R.id.editText2)).setText(password);
        login.findViewById(R.id.w2dbutton).performClick();
        idle();
    }

    /**
     * Logs the user in through LoginActivity, accepts the terms, waits for the first sync and
     * returns the LoggedInActivity the app starts.
     */
    protected LoggedInActivity loginAndSync(String user, String password) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        typeAndLogin(login, user, password);
        // Accepts either outcome: the terms view is shown, or the login activity is already
        // finishing. The accept tap is made only in the first case.
        waitFor("the terms", () -> login.findViewById(R.id.termsView).getVisibility() == View.VISIBLE
                || login.isFinishing());
        if (!login.isFinishing()) {
            login.findViewById(R.id.buttonAccept).performClick();
        }
        // The intent LoginActivity started is reused to build LoggedInActivity, so that activity
        // gets the same extras the app passes.
        Intent next = shadowOf(login).getNextStartedActivity();
        // A LAST_SYNC_DATE above zero in the shared preferences marks the first completed sync.
        waitFor("the first sync", () -> SharedPreferencesHelper.getInstance(app).getLong("LAST_SYNC_DATE", 0) > 0);
        return Robolectric.buildActivity(LoggedInActivity.class, next).setup().get();
    }
}
