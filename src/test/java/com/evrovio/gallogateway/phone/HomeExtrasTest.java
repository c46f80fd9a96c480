/*
 * Drives a logged-in LoggedInActivity through its home-screen extras: two web pages opened from
 * home icons, the notifications list with delete, and the offline, failed-delete and
 * expired-session paths. Each test logs in with loginAndSync and then uses the small helpers below
 * to tap home icons, read the shown dialog's message and inspect the URL a fragment's WebView
 * loaded. Every fragment lookup idles the main looper first, so pending transactions are applied.
 * online swaps the shadow connectivity manager's active network and must be called with false
 * before true: it saves the live network on the way out and restores that same object on the way
 * back.
 */
package com.evrovio.gallogateway.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.TimeZone;

public class HomeExtrasTest extends AppTestBase {

    /**
     * The exact text the app puts in the "dialog" fragment's arguments when it finds no active
     * network; it is compared with assertEquals, so even a change in spacing breaks these tests.
     */
    private static final String NO_INTERNET = "No internet connection detected.  Please check settings and try again.";

    private LoggedInActivity lia;

    /**
     * Idles first so a fragment added by a click or a showFragment call is committed before the
     * lookup; returns null when no fragment has the tag.
     */
    private Fragment find(String tag) {
        idle();
        return lia.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Returns null when the home layout has no view with that id, which is how the first test
     * shows that an icon is absent.
     */
    private View home(int id) {
        return find(HomeFragment.TAG).getView().findViewById(id);
    }

    private void tap(int id) {
        home(id).performClick();
        idle();
    }

    /**
     * Dismisses the dialog so that later lookups of "dialog" can only see a newer one; its
     * arguments bundle is still readable after the dismissal. Fails with a NullPointerException
     * when no dialog is showing.
     */
    private String dialogMessage() {
        DialogFragment dialog = (DialogFragment) find("dialog");
        dialog.dismiss();
        return dialog.getArguments().getString("message");
    }

    /**
     * Holds the active network while the test is offline, so it can be put back.
     */
    private NetworkInfo network;

    /**
     * Going offline reads and keeps the current active network before clearing it, and going
     * online hands back that saved object. Two offline calls in a row would overwrite the saved
     * info with null, so calls must alternate, starting with false.
     */
    private void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = on ? network : cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    /**
     * Fetches the page over a real URL connection. The "\\A" delimiter makes the Scanner return
     * the whole stream as one token, and next() throws NoSuchElementException when the body is
     * empty.
     */
    private static String page(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static WebView webView(Fragment fragment) {
        return (WebView) fragment.getView().findViewById(R.id.webView);
    }

    /**
     * Returns the last URL the shadow WebView was asked to load, which is not necessarily what it
     * rendered.
     */
    private String webUrl(String tag) {
        return shadowOf(webView(find(tag))).getLastLoadedUrl();
    }

    @Test
    public void whereToDineAndHomeCacheWithoutChallenges() throws Exception {
        lia = loginAndSync("wineryuser", "winery123");
        // This user's home layout has no challenges icon at all.
        assertNull(home(R.id.challengesicon));
        // The home cache request runs in the background after the sync, so the test polls the
        // server's record until this user appears in it.
        waitFor("the home cache call", () -> server.homeCacheUsers().contains("wineryuser"));

        online(false);
        // With no active network the icon shows the no-internet dialog, adds no fragment and
        // leaves the title at Home.
        tap(R.id.w2ddineicon);
        assertEquals(NO_INTERNET, dialogMessage());
        assertNull(find("w2dFragment"));
        assertEquals("Home", lia.getSupportActionBar().getTitle());

        online(true);
        tap(R.id.w2ddineicon);
        String url = webUrl("w2dFragment");
        // The loaded URL is the configured resource plus the current session id as a query
        // parameter, for example base?sessionid=abc.
        assertEquals(app.getString(R.string.where_to_dine_url) + "?sessionid=" + app.getSessionId(), url);
        assertTrue(page(url).contains("Trattoria Lume"));
        assertEquals("Where To Dine", lia.getSupportActionBar().getTitle());

        // Counting the calls before going home lets the wait detect exactly one new home cache
        // call; index calls is that new entry.
        int calls = server.homeCacheUsers().size();
        SocialSettingsTest.menu(lia, R.id.home);
        waitFor("the second home cache call", () -> server.homeCacheUsers().size() == calls + 1);
        assertEquals("wineryuser", server.homeCacheUsers().get(calls));
    }

    @Test
    public void challengesShowAndReloadForEngageRole() throws Exception {
        // Unlike the winery user, this account has the challenges icon.
        lia = loginAndSync("salesrep", "rep123");
        tap(R.id.challengesicon);
        EngagementFragment challenges = (EngagementFragment) find("engFragment");
        String url = webUrl("engFragment");
        assertEquals(app.getString(R.string.challenges_url) + "?username=salesrep&sessionid=" + app.getSessionId(), url);
        assertTrue(page(url).contains("Challenges for salesrep"));

        SocialSettingsTest.menu(lia, R.id.home);
        tap(R.id.challengesicon);
        // A second tap reuses the fragment already held under its tag and reloads its WebView
        // once, instead of creating a new fragment.
        assertSame(challenges, find("engFragment"));
        assertEquals(1, shadowOf(webView(challenges)).getReloadInvocations());
        assertEquals("Challenges", lia.getSupportActionBar().getTitle());
    }

    /**
     * Shows the fragment under its own tag so that find can return it.
     */
    private NotificationsFragment showNotifications() {
        lia.showFragment(new NotificationsFragment(), NotificationsFragment.TAG, NotificationsFragment.DISPLAYTAG);
        return (NotificationsFragment) find(NotificationsFragment.TAG);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationsListNewestFirstAndDelete() throws Exception {
        // Row dates are formatted in the default time zone, so the test pins one zone and restores
        // the previous one in finally, leaving other tests unaffected.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            lia = loginAndSync("salesrep", "rep123");
            final NotificationsFragment list = showNotifications();
            // The adapter is set only when the background load finishes, so null means the list is
            // still loading.
            waitFor("the notifications", () -> list.getListAdapter() != null);
            final ListAdapter before = list.getListAdapter();
            assertEquals(2, before.getCount());
            View newest = before.getView(0, null, list.getListView());
            // Row 0 is the newest notification. The date uses a two-digit month, day and year with
            // a 12-hour clock.
            assertEquals("02/01/24 12:00 AM", text(newest, R.id.notificationDate));
            assertEquals("New Copper Ridge tasting notes are available.", text(newest, R.id.notificationMessage));
            assertEquals("Holiday Gifting displays are due this week.",
                    text(before.getView(1, null, list.getListView()), R.id.notificationMessage));

            newest.findViewById(R.id.deleteicon).performClick();
            // The delete triggers a reload that installs a new adapter, so the wait compares the
            // adapter's identity with the old one.
            waitFor("the refreshed list", () -> list.getListAdapter() != before);
            assertEquals(1, list.getListAdapter().getCount());
            assertEquals("Holiday Gifting displays are due this week.",
                    text(list.getListAdapter().getView(0, null, list.getListView()), R.id.notificationMessage));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void notificationErrors() throws Exception {
        lia = loginAndSync("salesrep", "rep123");
        online(false);
        // While offline, the fragment shows the no-internet dialog and never sets an adapter.
        NotificationsFragment list = showNotifications();
        assertEquals(NO_INTERNET, dialogMessage());
        assertNull(list.getListAdapter());

        online(true);
        SocialSettingsTest.menu(lia, R.id.home);
        showNotifications();
        waitFor("the notifications", () -> list.getListAdapter() != null);
        ListAdapter shown = list.getListAdapter();
        // Removing a row from the server's table before the click makes the delete request fail on
        // the server.
        server.table("usernotification").remove(1);
        shown.getView(0, null, list.getListView()).findViewById(R.id.deleteicon).performClick();
        waitFor("the delete error", () -> find("dialog") != null);
        assertEquals("We were unable to delete this notification at this time.  Please try again later.", dialogMessage());
        // After a failed delete the list keeps the same adapter instance.
        assertSame(shown, list.getListAdapter());

        // With the sessions expired, the next notifications load ends the session: the activity
        // finishes, LoginActivity starts with the title extra "Session Expired", and the app
        // reports that it is logged out.
        server.expireSessions();
        SocialSettingsTest.menu(lia, R.id.home);
        showNotifications();
        waitFor("the logout", () -> lia.isFinishing());
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("Session Expired", login.getStringExtra("title"));
        assertFalse(app.isLoggedIn());
    }
}
