/*
 * Covers the social brand list with its analytics tracking, the separate timestamp of each tracked
 * event, and the settings screen that decides whether media may be cached and can clear the cache.
 * A Robolectric shadow replaces Analytics.trackAction and records each call in static lists. These
 * lists persist across tests, so tests clear them before reading. menu is shared with
 * HomeExtrasTest for selecting options items on LoggedInActivity, row finds a list row by its
 * title, and opens checks the view intent that a click starts.
 */
package com.evrovio.gallogateway.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.mobile.Analytics;
import com.belrovel.gallogateway.SiteCatalyst.SiteCatalyst;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * instrumentedPackages lets Robolectric shadow the analytics library's class, which it would
 * otherwise leave uninstrumented.
 */
@Config(shadows = SocialSettingsTest.Tracked.class, instrumentedPackages = "com.adobe.mobile")
public class SocialSettingsTest extends AppTestBase {

    @Implements(Analytics.class)
    public static class Tracked {
        /**
         * Each entry is the action followed by the data's service and brand values, for example
         * "socialMedia Facebook <brand>".
         */
        static final List<String> ACTIONS = new ArrayList<String>();
        /**
         * Holds the Timestamp values in call order, parallel to ACTIONS.
         */
        static final List<Object> TIMES = new ArrayList<Object>();

        @Implementation
        protected static void trackAction(String action, Map<String, Object> data) {
            ACTIONS.add(action + " " + data.get("Social Media Service") + " " + data.get("Brand Name"));
            TIMES.add(data.get("Timestamp"));
        }
    }

    /**
     * Package-visible so that other tests can select options items the same way.
     */
    static void menu(LoggedInActivity lia, int id) {
        RoboMenu menu = new RoboMenu(lia);
        lia.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        lia.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        idle();
    }

    /**
     * Inflates each row in turn and compares its title; throws AssertionError when no row has the
     * title.
     */
    private static View row(ListAdapter adapter, ListView list, String title) {
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, list);
            if (((TextView) v.findViewById(R.id.title)).getText().toString().equals(title)) {
                return v;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Checks that the click started an ACTION_VIEW intent for exactly that address.
     */
    private void opens(View button, String url) {
        button.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    @Test
    public void socialListsBrandsAndOpensTheirPages() throws Exception {
        LoggedInActivity lia = loginAndSync("salesrep", "rep123");
        menu(lia, R.id.social);
        final ListFragment social = (ListFragment) lia.getSupportFragmentManager().findFragmentByTag(SocialFragment.TAG);
        // The brands load in the background, so the wait lasts until the adapter has rows.
        waitFor("the brands", () -> social.getListAdapter().getCount() > 0);
        ListAdapter adapter = social.getListAdapter();
        ListView list = social.getListView();
        assertEquals(6, adapter.getCount());
        assertEquals("Social", lia.getSupportActionBar().getTitle());

        View alder = row(adapter, list, "Alder Creek Vineyards");
        View copper = row(adapter, list, "Copper Ridge Estate");
        // A brand without a link for a network shows that network's icon as INVISIBLE rather than
        // GONE.
        assertEquals(View.INVISIBLE, row(adapter, list, "Fuego Andino").findViewById(R.id.twitterIcon).getVisibility());
        assertEquals(View.INVISIBLE, copper.findViewById(R.id.facebookIcon).getVisibility());
        assertEquals(View.VISIBLE, alder.findViewById(R.id.twitterIcon).getVisibility());

        // Cleared so that only the two clicks below are recorded.
        Tracked.ACTIONS.clear();
        opens(alder.findViewById(R.id.facebookIcon), "https://www.facebook.com/aldercreekvineyards");
        opens(copper.findViewById(R.id.twitterIcon), "https://twitter.com/copperridgewine");
        assertEquals("[socialMedia Facebook Alder Creek Vineyards, socialMedia Twitter Copper Ridge Estate]",
                Tracked.ACTIONS.toString());
    }

    @Test
    public void eachTrackedEventCarriesItsOwnTime() throws Exception {
        // With a second's sleep between the taps, equal timestamps could only come from one shared
        // stored value, even at one-second resolution.
        Tracked.TIMES.clear();
        SiteCatalyst.manager(app).trackIconTap(SiteCatalyst.SITE_CATALYST_ICON_HOME);
        Thread.sleep(1000);
        SiteCatalyst.manager(app).trackIconTap(SiteCatalyst.SITE_CATALYST_ICON_HOME);
        assertNotEquals(Tracked.TIMES.get(0), Tracked.TIMES.get(1));
    }

    @Test
    public void settingsRuleCachingAndClearTheCache() throws Exception {
        LoggedInActivity lia = loginAndSync("salesrep", "rep123");
        menu(lia, R.id.settings);
        Intent open = shadowOf(lia).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        CheckBoxPreference wifi = (CheckBoxPreference) settings.findPreference("pref_wifi");
        EditTextPreference freeSpace = (EditTextPreference) settings.findPreference("pref_free_space");
        // The defaults require Wi-Fi and set a free-space threshold of "100".
        assertTrue(wifi.isChecked());
        assertEquals("100", freeSpace.getText());

        // Robolectric's StatFs shadow uses 4096-byte blocks, so 51200 available blocks make
        // 209,715,200 bytes. The first check fails only because Wi-Fi is required and not
        // connected. Without that requirement, thresholds of 100 and 150 pass and 300 fails.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 51200, 51200);
        assertFalse(app.readyToCache());
        wifi.setChecked(false);
        assertTrue(app.readyToCache());
        freeSpace.setText("300");
        assertFalse(app.readyToCache());
        freeSpace.setText("150");
        wifi.setChecked(true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(app.readyToCache());

        // One file goes in the media cache and one in the app's files directory; clearing the
        // cache removes both.
        File cached = new File(app.getMediaCacheDirectory(), "cached.pdf");
        File own = new File(app.getFilesDir(), "download.pdf");
        assertTrue(cached.createNewFile() && own.createNewFile());
        // Cancelling the dialog leaves both files in place.
        clearCache(settings, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cached.exists() && own.exists());
        clearCache(settings, AlertDialog.BUTTON_POSITIVE);
        assertFalse(cached.exists() || own.exists());
    }

    /**
     * Row 2 of the settings list opens the confirmation dialog, and the chosen button is then
     * clicked on the latest dialog.
     */
    private static void clearCache(SettingsActivity settings, int button) {
        settings.getListView().performItemClick(null, 2, 2);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }
}
