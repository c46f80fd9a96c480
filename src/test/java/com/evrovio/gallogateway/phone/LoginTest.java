/*
 * Exercises LoginActivity against the local test server: online login with a progress dialog and a
 * terms page, offline login checked against the last stored user, logout with remembered
 * credentials, field validation, the error page for each user type, and a session that expires
 * during a resync. Each test builds the activity with Robolectric, fills the two text fields with
 * type or typeAndLogin, and then polls with waitFor for the asynchronous result. The terms must be
 * accepted before the session is kept and LoggedInActivity starts. Helpers at the end wait for the
 * terms view, check an error dialog's asset page, open the logged-in activity once the first sync
 * has finished, and select options-menu items.
 */
package com.evrovio.gallogateway.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evrovio.common.SharedPreferencesHelper;
import com.evrovio.common.data.sync.DataSyncService;
import com.evrovio.common.ui.EvrovioAuthMsgSupport;
import com.evrovio.common.ui.EvrovioProgressDialogSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/** J2 online login, J3 offline login, J24 logout, and their error paths (wrong password, empty field, 401). */
public class LoginTest extends AppTestBase {

    @Test
    public void onlineLoginShowsTermsUntilAcceptedThenStoresSession() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, "salesrep", "rep123");
        login.findViewById(R.id.w2dbutton).performClick();
        login.getSupportFragmentManager().executePendingTransactions();
        // The "authenticating" fragment is the progress dialog shown while the request is in
        // flight; it must be gone by the time the terms appear.
        Fragment progress = login.getSupportFragmentManager().findFragmentByTag("authenticating");
        assertTrue(progress instanceof EvrovioProgressDialogSupport && ((DialogFragment) progress).getDialog().isShowing());
        waitTerms(login);
        assertNull(login.getSupportFragmentManager().findFragmentByTag("authenticating"));
        // The server logs each request as the page name followed by its form fields, so this
        // string matches the exact credentials that were sent.
        assertTrue(server.requests().contains("altlogin.aspx {username=salesrep, password=rep123}"));
        // Rejecting the terms hides the terms view and leaves the user logged out, so the same
        // button can start another login.
        login.findViewById(R.id.buttonReject).performClick();
        assertEquals(View.INVISIBLE, login.findViewById(R.id.termsView).getVisibility());

        login.findViewById(R.id.w2dbutton).performClick();
        waitTerms(login);
        login.findViewById(R.id.buttonAccept).performClick();
        SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(app);
        // Accepting the terms stores the session id, user name and role under these preference
        // keys, then finishes the activity.
        assertFalse(prefs.getString("LAST_SUCCESSFUL_SESSIONID", "").isEmpty());
        assertEquals("salesrep", prefs.getString("LAST_SUCCESSFUL_USERNAME", ""));
        assertEquals("engage", prefs.getString("LAST_SUCCESSFUL_ROLE", ""));
        assertTrue(app.isLoggedIn() && login.isFinishing());
        LoggedInActivity home = loggedIn(shadowOf(login).getNextStartedActivity());
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG).isVisible());

        // A new LoginActivity started while the user is logged in finishes at once and forwards to
        // LoggedInActivity.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(LoggedInActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineLoginChecksLastUserAndPasswordHash() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        typeAndLogin(login, "salesrep", "rep123");
        waitTerms(login);
        login.findViewById(R.id.buttonReject).performClick();
        // The session id from the online login, which the offline login must reuse.
        String session = app.getSessionId();
        // Clearing the active network forces the offline path; the request count taken next proves
        // that no request is sent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int requests = server.requests().size();

        // Offline, the wrong password is rejected without the server and shows the winery error
        // page, while the terms view stays hidden.
        typeAndLogin(login, "salesrep", "wrong");
        assertErrorPage(login, "winery");
        assertEquals(View.INVISIBLE, login.findViewById(R.id.termsView).getVisibility());
        typeAndLogin(login, "salesrep", "rep123");
        waitTerms(login);
        login.findViewById(R.id.buttonAccept).performClick();
        // The correct password passes the offline check with no server request, and the session id
        // from the earlier login is kept.
        assertEquals(requests, server.requests().size());
        assertTrue(app.isLoggedIn());
        assertEquals(session, app.getSessionId());
        loggedIn(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logoutStopsSyncAndNextLoginIsRememberedWithoutTerms() throws Exception {
        // Both checkboxes are ticked so that the LoginActivity opened after logout finds the user
        // name and password already filled in.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.checkBox1)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.passwordCheckBox)).setChecked(true);
        typeAndLogin(login, "salesrep", "rep123");
        waitTerms(login);
        login.findViewById(R.id.buttonAccept).performClick();
        LoggedInActivity home = loggedIn(shadowOf(login).getNextStartedActivity());

        // Logging out ends the session and finishes the activity before LoginActivity is started.
        menu(home, R.id.logout);
        assertFalse(app.isLoggedIn());
        assertTrue(home.isFinishing());
        // The sync timer is a static field read by reflection. java.util.Timer throws
        // IllegalStateException when a task is scheduled on a cancelled timer, so reaching fail
        // means logout did not cancel it.
        Field timer = DataSyncService.class.getDeclaredField("timer");
        timer.setAccessible(true);
        try {
            ((Timer) timer.get(null)).schedule(new TimerTask() { public void run() { } }, 60000);
            fail("the sync timer still runs");
        } catch (IllegalStateException cancelled) {
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // Built from the logout intent so the activity sees the same extras.
        LoginActivity relogin = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals("salesrep", ((EditText) relogin.findViewById(R.id.editText1)).getText().toString());
        assertEquals("rep123", ((EditText) relogin.findViewById(R.id.editText2)).getText().toString());
        // This check passes only if the app has backup turned off.
        assertEquals("the remembered password stays out of backups", 0, app.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
        relogin.findViewById(R.id.w2dbutton).performClick();
        // This remembered login finishes the activity directly, without showing the terms view.
        waitFor("the login", relogin::isFinishing);
        assertEquals(View.INVISIBLE, relogin.findViewById(R.id.termsView).getVisibility());
        assertEquals(LoggedInActivity.class.getName(), shadowOf(relogin).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.isLoggedIn());
    }

    @Test
    public void emptyFieldOrWrongPasswordShowsTheRightDialog() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An empty password is caught before any request: the "Required Fields Missing" alert
        // shows, no login fragment is added and the server log stays empty.
        typeAndLogin(login, "salesrep", "");
        assertEquals("Required Fields Missing", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(login.getSupportFragmentManager().findFragmentByTag("loginFragment"));
        assertTrue(server.requests().isEmpty());

        // Each user type gets its own asset error page: a wrong salesrep password shows the winery
        // page, and a wrong distuser password shows the distributor page.
        typeAndLogin(login, "salesrep", "wrong");
        assertErrorPage(login, "winery");
        typeAndLogin(login, "distuser", "wrong");
        assertErrorPage(login, "distributor");
        assertTrue(server.requests().contains("altlogin.aspx {username=distuser, password=wrong}"));
        assertEquals(View.INVISIBLE, login.findViewById(R.id.termsView).getVisibility());
    }

    @Test
    public void expiredSessionDuringResyncLogsOutWithSessionExpired() throws Exception {
        LoggedInActivity home = loginAndSync("wineryuser", "winery123");
        // The default of 0 stands for no sync yet.
        final long synced = SharedPreferencesHelper.getInstance(app).getLong("LAST_SYNC_DATE", 0);
        server.expireSessions();
        menu(home, R.id.resync);
        // Waiting for a newer sync date marks the end of the resync attempt before the logout is
        // checked.
        waitFor("the resync", () -> SharedPreferencesHelper.getInstance(app).getLong("LAST_SYNC_DATE", 0) > synced);
        assertFalse(app.isLoggedIn());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Session Expired", next.getStringExtra("title"));

        // Starting LoginActivity from that intent shows an alert titled with the intent's title
        // extra; idle lets the alert appear.
        Robolectric.buildActivity(LoginActivity.class, next).setup();
        idle();
        assertEquals("Session Expired", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * editText1 takes the user name and editText2 the password.
     */
    private static void type(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.editText1)).setText(user);
        ((EditText) login.findViewById(R.id.editText2)).setText(password);
    }

    /**
     * The terms view becoming visible is the sign that the credentials were accepted.
     */
    private static void waitTerms(LoginActivity login) throws Exception {
        waitFor("the terms", () -> login.findViewById(R.id.termsView).getVisibility() == View.VISIBLE);
    }

    /**
     * Given "winery" or "distributor", checks that the dialog shows the matching asset page.
     * Opening the asset throws an IOException when the file is absent, so a wrong name fails here.
     * Dismissing and idling removes the "mydialog" fragment, so a later call waits for a fresh
     * dialog instead of finding this one.
     */
    private static void assertErrorPage(LoginActivity login, String userType) throws Exception {
        waitFor("the error dialog", () -> login.getSupportFragmentManager().findFragmentByTag("mydialog") != null);
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("mydialog");
        assertTrue(dialog instanceof EvrovioAuthMsgSupport);
        WebView page = (WebView) shadowOf((AlertDialog) dialog.getDialog()).getView();
        assertEquals("file:///android_asset/" + userType + "-login-error.html", shadowOf(page).getLastLoadedUrl());
        login.getAssets().open(userType + "-login-error.html").close();
        dialog.dismiss();
        idle();
    }

    /**
     * The first sync runs in the background, so this waits for LAST_SYNC_DATE to become positive
     * before building the activity from the intent.
     */
    private LoggedInActivity loggedIn(Intent next) throws Exception {
        assertEquals(LoggedInActivity.class.getName(), next.getComponent().getClassName());
        waitFor("the first sync", () -> SharedPreferencesHelper.getInstance(app).getLong("LAST_SYNC_DATE", 0) > 0);
        return Robolectric.buildActivity(LoggedInActivity.class, next).setup().get();
    }

    /**
     * Lets the activity inflate its options menu into a RoboMenu, selects the item by id, and
     * idles so the item's work is applied.
     */
    private static void menu(LoggedInActivity activity, int id) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        idle();
    }
}
