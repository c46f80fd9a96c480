/*
 * Robolectric tests of the data sync and of the list screens a logged-in user reaches. Each test
 * drives the real UI: helpers open a fragment by clicking its icon, fire options-menu items
 * through a RoboMenu, type into search_box, tap rows and read rows back by building each adapter
 * view and flattening its visible texts into one string. Database state is read straight from the
 * offline database through column(), and asynchronous loads are awaited with waitFor polling a
 * condition. Expected rows are whole, space-joined strings, so a layout change that adds, removes
 * or hides a TextView changes them.
 */
package com.evrovio.gallogateway.phone;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrovio.common.SharedPreferencesHelper;
import com.evrovio.common.data.DatabaseQuery;
import com.evrovio.common.data.OfflineDatabase;
import com.evrovio.common.data.sync.DataSyncService;
import com.evrovio.common.data.sync.DataSyncServiceBinder;
import com.evrovio.common.data.sync.MediaCacheServiceBinder;
import com.evrovio.gallogateway.data.GalloWebServices;
import com.evrovio.gallogateway.data.MobileSetting;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** J4 sync and J23 status bar, J5 wines, J6 spirits, J7 thematic programs, J13 advanced search, J14 resources. */
public class SyncListsTest extends AppTestBase {

    /**
     * After login, each synced table must hold exactly as many rows as the server's table of the
     * same name. A resync with one brand renamed must then show the progress bar while it runs,
     * notify DATASYNCCOMPLETE, update the Brand row and the open wines list, and move
     * LAST_SYNC_DATE forward.
     */
    @Test
    public void syncFillsTablesAndResyncShowsStatusAndPicksUpChange() throws Exception {
        LoggedInActivity home = loginAndSync("salesrep", "rep123");
        for (String t : new String[] { "Brand", "BrandContent", "Resource", "Accolade", "Award", "DropDownListOption",
                "ThematicProgram", "ThematicContent", "HomepageItem" }) {
            int expected = server.table(t.equals("HomepageItem") ? "homepageitem" : t.toLowerCase()).length();
            // The table name is passed as the assertion message, so a failure names the table
            // whose row count differs.
            assertEquals(t, expected, column("SELECT rowid FROM " + t).size());
        }
        // The roles query is read by its key column; the expected order, sales before engage, is
        // the order in which the query returns its rows.
        assertEquals(asList("sales", "engage"), column(MobileSetting.MobileSettingOffline.getRoles().getSql(), "key"));
        long firstSync = lastSync();

        ListView wines = (ListView) open(home, R.id.wineicon, "winesFragment").findViewById(R.id.brandAlphaList);
        View bar = home.findViewById(R.id.status_message);
        // Waits for the bar left by the first sync to disappear, so the VISIBLE check below can
        // only be satisfied by the resync.
        waitFor("no status", () -> bar.getVisibility() == View.GONE);
        // A copy-on-write list, because the listener is called on the sync's thread while the test
        // thread reads the list.
        List<String> tags = new CopyOnWriteArrayList<String>();
        app.getDataSyncService().addListener(tags::add);
        // Renames the second brand row on the server; the assertion below expects that row to be
        // brandId B02.
        server.table("brand").getJSONObject(1).put("brandName", "Bella Fiore Riserva");
        // the stand-in answers under its own lock: holding it keeps the sync in progress
        synchronized (server) {
            menu(home, R.id.resync);
            waitFor("status bar", () -> bar.getVisibility() == View.VISIBLE);
            assertEquals("Data Refresh in Progress...", text(home.findViewById(R.id.statustext)));
            // No tag may have been notified yet, since the sync cannot finish while the lock is
            // held.
            assertTrue(tags.isEmpty());
        }
        // Waits for both the completion tag and the hidden bar; either one alone would not show
        // that the resync has ended on screen.
        waitFor("resync", () -> tags.contains("DATASYNCCOMPLETE") && bar.getVisibility() == View.GONE);
        assertEquals(asList("Bella Fiore Riserva"), column("SELECT brandName FROM Brand WHERE brandId='B02'"));
        // The wines list opened before the resync must reload on its own, without being opened
        // again.
        waitFor("wines reloaded", () -> rows(wines).contains("Bella Fiore Riserva"));
        assertTrue(lastSync() > firstSync);
    }

    @Test
    public void restartedSyncTimerLeavesNoOldTimerRunning() throws Exception {
        // Starts the timer twice with a 200 ms period and then stops it once; waitForQuiet
        // afterwards is what checks that no earlier timer is still firing.
        loginAndSync("salesrep", "rep123");
        DataSyncService sync = app.getDataSyncService();
        sync.startTimer(200L, new GalloWebServices());
        sync.startTimer(200L, new GalloWebServices());
        sync.stopTimer();
        waitForQuiet();
    }

    @Test
    public void bindersUnbindAndDropTheirListenerBeforeOrAfterConnecting() throws Exception {
        // The first half binds, unbinds and binds again, then checks that one change reaches the
        // listener exactly once; the second half unbinds before the connection is made.
        List<String> told = new CopyOnWriteArrayList<String>();
        DataSyncServiceBinder sync = new DataSyncServiceBinder(told::add, app);
        sync.bind(app);
        // idle lets the service connection complete before unbind is called.
        idle();
        sync.unbind();
        sync.bind(app);
        idle();
        app.getDataSyncService().notifyDataChange("X");
        // Exactly one entry: a listener left over from the first binding would make this [X, X].
        assertEquals("[X]", told.toString());

        int bound = shadowOf(app).getBoundServiceConnections().size();
        MediaCacheServiceBinder cache = new MediaCacheServiceBinder(() -> told.add("cache"), app);
        // No idle between bind and unbind, so the binder is released before it ever connects.
        cache.bind(app);
        cache.unbind();
        // The connection count taken before binding must be back to the same value after
        // unbinding.
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void winesListsGroupFilterAndOpenBrand() throws Exception {
        LoggedInActivity home = loginAndSync("salesrep", "rep123");
        View wines = open(home, R.id.wineicon, "winesFragment");
        ListView alpha = (ListView) wines.findViewById(R.id.brandAlphaList);
        ListView bu = (ListView) wines.findViewById(R.id.brandBUList);
        // Waits for all six brands in both the alphabetical list and the business-unit list before
        // reading them.
        waitFor("wines", () -> rows(alpha).size() == 6 && rows(bu).size() == 6);
        assertEquals(asList("Alder Creek Vineyards", "Bella Fiore", "Copper Ridge Estate", "Drift Bay", "Eastfield Cellars",
                "Fuego Andino"), rows(alpha));
        wines.findViewById(R.id.brandBUButton).performClick();
        assertEquals(View.VISIBLE, wines.findViewById(R.id.buWinesCombo).getVisibility());
        assertEquals(View.GONE, wines.findViewById(R.id.alphaWinesCombo).getVisibility());
        // A business-unit heading appears as a prefix only on the first row of its group; later
        // rows in the same group show just the brand name, as Bella Fiore does after Alder Creek
        // Vineyards.
        assertEquals(asList("Popular Alder Creek Vineyards", "Bella Fiore", "Premium Copper Ridge Estate", "Drift Bay",
                "Value Eastfield Cellars", "Fuego Andino"), rows(bu));

        // zzz matches no brand, so both empty-state views must show.
        filter(wines, "zzz");
        waitFor("no wines", () -> shown(wines, R.id.noAlphaWinesFound) && shown(wines, R.id.noBUWinesFound));
        // EL matches regardless of case: Bella Fiore and Eastfield Cellars both contain el, while
        // the other four names do not.
        filter(wines, "EL");
        waitFor("filtered", () -> rows(alpha).size() == 2 && rows(bu).size() == 2);
        assertEquals(asList("Bella Fiore", "Eastfield Cellars"), rows(alpha));
        // After filtering, each remaining row is the first row of its group, so each now carries a
        // heading, e.g. Bella Fiore gains Popular.
        assertEquals(asList("Popular Bella Fiore", "Value Eastfield Cellars"), rows(bu));
        assertFalse(shown(wines, R.id.noBUWinesFound));
        // Position 1 in the filtered business-unit list is Eastfield Cellars, so the opened brand
        // must be B05.
        tap(bu, 1);
        assertBrandOpened(home, "B05", "Eastfield Cellars");
    }

    @Test
    public void spiritsListFiltersAndOpensBrand() throws Exception {
        LoggedInActivity home = loginAndSync("salesrep", "rep123");
        // The tequila filter must leave Isla Azul Tequila, which is listed last because
        // quickSearch expects the surviving row to be the last name given.
        ListView list = quickSearch(home, R.id.spiritsicon, "spiritsFragment", "No Spirits Found", "tequila",
                "Glacier Peak Vodka", "Harbor Light Brandy", "Isla Azul Tequila");
        tap(list, 0);
        assertBrandOpened(home, "S03", "Isla Azul Tequila");
    }

    @Test
    public void thematicProgramsFilterAndOpenContent() throws Exception {
        LoggedInActivity home = loginAndSync("salesrep", "rep123");
        ListView list = quickSearch(home, R.id.thematicicon, "thematicProgramsFragment", "No Thematic Programs Found", "patio",
                "Holiday Gifting", "Patio Season");
        // Position 0 is the one program left after the patio filter, Patio Season, whose content
        // list and title are then checked.
        tap(list, 0);
        ListView content = ((ThematicContentFragment) fragment(home, ThematicContentFragment.TAG)).getListView();
        waitFor("program content", () -> rows(content).size() == 1);
        assertEquals(asList("Patio Season Playbook"), rows(content));
        assertEquals("Patio Season", home.getSupportActionBar().getTitle());
    }

    @Test
    public void advancedSearchChecksCriteriaAndOpensResults() throws Exception {
        LoggedInActivity home = loginAndSync("salesrep", "rep123");
        View adv = open(home, R.id.searchicon, "advSearchFragment");
        // Waits for the price spinner to fill; the other spinners are read immediately afterwards.
        waitFor("spinners", () -> items(adv, R.id.priceSpinner).size() == 4);
        assertEquals(asList("[Select]", "Argentina", "Italy", "Mexico", "New Zealand", "United States"), items(adv, R.id.cooBrandSpinner));
        assertEquals(asList("[Select]", "Cabernet Sauvignon", "Chardonnay", "Malbec", "Merlot", "Moscato", "Pinot Grigio",
                "Pinot Noir", "Sauvignon Blanc"), items(adv, R.id.varietalsSpinner));
        assertEquals(asList("[Select]", "95-100 Points", "90-94 Points", "85-89 Points"), items(adv, R.id.ratingSpinner));

        // With no criterion selected, the brand search answers with an error dialog instead of
        // opening results.
        assertEquals("Error: Please select one or more search criteria to continue.", search(adv, R.id.brandSearchButton));
        click(adv, R.id.itemSearch);
        select(adv, R.id.cooSpinner, "Italy");
        // A country alone is not enough for an item search; a rating must also be chosen.
        assertEquals("Error: Please select a rating to continue.", search(adv, R.id.itemSearchButton));
        select(adv, R.id.ratingSpinner, "95-100 Points");
        // Italy with 95-100 Points passes the checks but matches no item.
        assertEquals("No Items Found: No items found that match your search criteria.", search(adv, R.id.itemSearchButton));
        select(adv, R.id.cooBrandSpinner, "Mexico");
        select(adv, R.id.varietalsBrandSpinner, "Cabernet Sauvignon");
        assertEquals("No Brands Found: No brands found that match your search criteria.", search(adv, R.id.brandSearchButton));

        // Resetting the country to [Select] leaves only the rating, and 85-89 Points must then
        // yield the two items below.
        select(adv, R.id.cooSpinner, "[Select]");
        select(adv, R.id.ratingSpinner, "85-89 Points");
        click(adv, R.id.itemSearchButton);
        ListView items = (ListView) fragment(home, "itemSearchFragment").getView().findViewById(android.R.id.list);
        waitFor("items", () -> rows(items).size() == 2);
        assertEquals(asList("Fuego Andino 2011, Malbec, Mendoza, Wine Review Weekly, L. Ortiz 88",
                "Alder Creek Vineyards 2010, Cabernet Sauvignon, Central Valley, Wine Review Weekly 87"), rows(items));

        // Back returns to the advanced search; only the brand country is cleared here, while the
        // varietal picked earlier is left as it was.
        home.onBackPressed();
        select(adv, R.id.cooBrandSpinner, "[Select]");
        click(adv, R.id.brandSearchButton);
        ListView brands = (ListView) fragment(home, "brandSearchFragment").getView().findViewById(android.R.id.list);
        waitFor("brands", () -> rows(brands).size() == 3);
        assertEquals(asList("Alder Creek Vineyards", "Copper Ridge Estate", "Fuego Andino"), rows(brands));
    }

    @Test
    public void resourcesListInPriorityOrder() throws Exception {
        LoggedInActivity home = loginAndSync("salesrep", "rep123");
        menu(home, R.id.resources);
        ListView list = ((ResourcesFragment) fragment(home, "resourcesFragment")).getListView();
        waitFor("resources", () -> rows(list).size() == 3);
        // Priority order, not alphabetical: Sales Support Contacts comes before Selling Calendar,
        // which comes before Price Book.
        assertEquals(asList("Sales Support Contacts", "Selling Calendar", "Price Book"), rows(list));
    }

    /**
     * Shared flow for the search_list screens: wait for every row, compare them as a set so order
     * is not checked, type zzz and check the empty message, then type the filter and expect a
     * single row. That row must be the last name in all, so callers must list the filter's match
     * last.
     */
    private ListView quickSearch(LoggedInActivity home, int icon, String tag, String emptyText, String filter, String... all)
            throws Exception {
        View view = open(home, icon, tag);
        ListView list = (ListView) view.findViewById(R.id.search_list);
        waitFor(tag, () -> rows(list).size() == all.length);
        assertEquals(new HashSet<String>(asList(all)), new HashSet<String>(rows(list)));
        filter(view, "zzz");
        waitFor("empty " + tag, () -> shown(view, R.id.noRecordsFound));
        assertEquals(emptyText, text(view.findViewById(R.id.noRecordsFound)));
        filter(view, filter);
        waitFor("filtered " + tag, () -> rows(list).size() == 1);
        assertEquals(all[all.length - 1], rows(list).get(0));
        return list;
    }

    /**
     * Clicks the icon inside the fragment container (click also idles), then returns the view of
     * the fragment registered under the tag; if no fragment has that tag, getView throws a
     * NullPointerException.
     */
    private static View open(LoggedInActivity home, int icon, String tag) {
        click(home.findViewById(R.id.fragment_container), icon);
        return fragment(home, tag).getView();
    }

    private static Fragment fragment(LoggedInActivity home, String tag) {
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Lets the activity fill a fresh RoboMenu, then selects the item as the options panel would,
     * without any menu being shown; idle then runs the work this posts.
     */
    private static void menu(LoggedInActivity home, int id) {
        RoboMenu menu = new RoboMenu(home);
        home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        idle();
    }

    /**
     * Every filterable screen uses the id search_box. There is no idle here, so callers wait for
     * the filtered list with waitFor.
     */
    private static void filter(View view, String text) {
        ((EditText) view.findViewById(R.id.search_box)).setText(text);
    }

    private static boolean shown(View view, int id) {
        return view.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void tap(ListView list, int position) {
        // Builds a fresh row view from the adapter, so the click works whether or not the list has
        // laid out that row, and passes the adapter's id for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }

    private static void assertBrandOpened(LoggedInActivity home, String brandId, String name) {
        // The brand detail fragment must carry the brand id as an argument, be visible and have
        // set the action bar title to the brand's name.
        Fragment detail = fragment(home, "brandDetailFragment");
        assertEquals(brandId, detail.getArguments().getString("brandId"));
        assertTrue(detail.isVisible());
        assertEquals(name, home.getSupportActionBar().getTitle());
    }

    /** Each row's visible, non-empty texts, joined by spaces. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // A list whose adapter is not set yet yields no rows instead of failing, so waitFor can
        // poll before loading has finished.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(text(adapter.getView(i, null, list)).trim());
        }
        return rows;
    }

    private static String text(View v) {
        // A hidden view yields nothing, and neither do its children; this is how group headings
        // set to GONE drop out of a row's text.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        String s = v instanceof TextView ? ((TextView) v).getText() + " " : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += text(((ViewGroup) v).getChildAt(i)) + " ";
        }
        // Runs of whitespace collapse to one space, e.g. the heading Popular and the name Alder
        // Creek Vineyards in one row give Popular Alder Creek Vineyards.
        return s.replaceAll("\\s+", " ").trim();
    }

    private static List<String> items(View adv, int spinner) {
        List<String> items = new ArrayList<String>();
        Spinner s = (Spinner) adv.findViewById(spinner);
        // String.valueOf renders each adapter item through toString; a spinner without an adapter
        // gives an empty list.
        for (int i = 0; s.getAdapter() != null && i < s.getAdapter().getCount(); i++) {
            items.add(String.valueOf(s.getAdapter().getItem(i)));
        }
        return items;
    }

    private static void select(View adv, int spinner, String item) {
        ((Spinner) adv.findViewById(spinner)).setSelection(items(adv, spinner).indexOf(item), false);
    }

    private static void click(View view, int id) {
        view.findViewById(id).performClick();
        // idle runs the work the click posted, such as a fragment change or a dialog.
        idle();
    }

    /**
     * Returns the latest alert's title and message as title: message, e.g. No Items Found: No
     * items found that match your search criteria., then dismisses the alert so the next search
     * starts with none open.
     */
    private static String search(View adv, int button) {
        click(adv, button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String shown = shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
        dialog.dismiss();
        idle();
        return shown;
    }

    private List<String> column(String sql, String... name) {
        // Runs the SQL on the offline database under the GalloWebServices name and collects one
        // column as strings: the named column when a name is given, else column 0. The cursor is
        // closed once read.
        Cursor c = OfflineDatabase.getCursorFromQuery(new DatabaseQuery("GalloWebServices", sql), app);
        List<String> values = new ArrayList<String>();
        while (c.moveToNext()) {
            values.add(c.getString(name.length > 0 ? c.getColumnIndex(name[0]) : 0));
        }
        c.close();
        return values;
    }

    private long lastSync() {
        // 0 when no sync date was ever stored, so comparing an older and a newer value shows
        // whether the resync wrote a later date.
        return SharedPreferencesHelper.getInstance(app).getLong("LAST_SYNC_DATE", 0);
    }
}
