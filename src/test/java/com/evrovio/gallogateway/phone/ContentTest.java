package com.evrovio.gallogateway.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovio.common.data.DatabaseQuery;
import com.evrovio.common.data.OfflineDatabase;
import com.evrovio.common.data.sync.MediaCacheService;
import com.evrovio.common.data.sync.UploadQueueService;
import com.evrovio.common.ui.EvrovioViewSelectorButton;
import com.evrovio.gallogateway.LaunchURLFragment;
import com.evrovio.gallogateway.data.GalloWebServices;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentTest extends AppTestBase {
    private static final String MEDIA = "http://localhost:18089/gateway/media/";

    private LoggedInActivity login() throws Exception {
        return loginAndSync("salesrep", "rep123");
    }

    private View openBrand(LoggedInActivity a, String name) throws Exception {
        // Shows the brand list; pos then waits until the wanted brand has loaded into it.
        a.findViewById(R.id.wineicon).performClick();
        idle();
        ListView brands = (ListView) a.findViewById(R.id.brandAlphaList);
        int p = pos(brands, "brandName", name);
        brands.performItemClick(row(brands, p), p, 0);
        idle();
        // The brand detail is found by its fragment tag after the main looper has run the
        // transaction.
        return a.getSupportFragmentManager().findFragmentByTag("brandDetailFragment").getView();
    }

    /**
     * Scans every row on each poll and keeps the last match. If no row ever matches, waitFor
     * throws, so -1 is never returned.
     */
    private int pos(ListView list, String column, String value) throws Exception {
        int[] at = { -1 };
        waitFor(value, () -> {
            for (int i = 0; i < list.getCount(); i++) {
                at[0] = value.equals(cell(list, i, column)) ? i : at[0];
            }
            return at[0] >= 0;
        });
        return at[0];
    }

    private String cell(ListView list, int p, String column) {
        // getItemAtPosition moves the adapter's cursor to row p, so the list must be backed by a
        // cursor adapter.
        Cursor c = (Cursor) list.getItemAtPosition(p);
        return c.getString(c.getColumnIndex(column));
    }

    private String cells(View screen, int list, String column) throws Exception {
        ListView l = (ListView) screen.findViewById(list);
        // Waits for at least one row, then joins the column values with spaces; trim drops the
        // leading one, giving e.g. "C101 C102".
        waitFor("list " + column, () -> l.getCount() > 0);
        String s = "";
        for (int i = 0; i < l.getCount(); i++) {
            s += " " + cell(l, i, column);
        }
        return s.trim();
    }

    private View row(ListView list, int p) {
        // Uses the on-screen child when row p is visible; its index is relative to the first
        // visible position.
        View v = list.getChildAt(p - list.getFirstVisiblePosition());
        // Otherwise builds a detached view from the adapter, whose click listeners still run the
        // row's actions.
        return v != null ? v : list.getAdapter().getView(p, null, list);
    }

    private View row(View screen, int list, String column, String value) throws Exception {
        ListView l = (ListView) screen.findViewById(list);
        return row(l, pos(l, column, value));
    }

    private View row(View screen, String contentId) throws Exception {
        return row(screen, R.id.allContentList, "contentId", contentId);
    }

    private String sql(String query) {
        Cursor c = OfflineDatabase.getCursorFromQuery(new DatabaseQuery("GalloWebServices", query), app);
        // Returns the first column of the first row, or null when the query returns no rows.
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return s;
    }

    private Intent started() throws Exception {
        Intent[] next = new Intent[1];
        // Each call consumes one intent from the application's started-activity queue.
        waitFor("an activity", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private String web(Intent open) {
        WebView wv = (WebView) Robolectric.buildActivity(GenericWebView.class, open).setup().get().findViewById(R.id.webView);
        // Checks that the web view has the app's chrome client installed before reading the last
        // URL it loaded.
        assertTrue(shadowOf(wv).getWebChromeClient() instanceof AWebChromeClient);
        return shadowOf(wv).getLastLoadedUrl();
    }

    @Test
    public void brandDetailListsTabsAndSpecialRows() throws Exception {
        LoggedInActivity a = login();
        View v = openBrand(a, "Bella Fiore");
        // Bella Fiore has no content, so every empty-list placeholder must show.
        for (int id : new int[] { R.id.noContentFound, R.id.noRetailContentFound, R.id.noOnPremiseContentFound, R.id.noAwardsFound, R.id.noAccoladesFound }) {
            assertEquals(View.VISIBLE, v.findViewById(id).getVisibility());
        }
        a.onBackPressed();
        View b = openBrand(a, "Alder Creek Vineyards");
        assertEquals("C101 C102 C103 C104 C106 C107", cells(b, R.id.allContentList, "contentId"));
        assertEquals("C101 C103 C104 C106 C107", cells(b, R.id.retailContentList, "contentId"));
        // Three lists are joined into one string so a single assertion covers on-premise content,
        // awards and accolade ids.
        assertEquals("C102 C103 C106 Gold Medal Silver Medal A1 A2", cells(b, R.id.onPremiseContentList, "contentId")
                + " " + cells(b, R.id.awards, "award") + " " + cells(b, R.id.accolades, "accoladeId"));
        assertEquals(View.GONE, b.findViewById(R.id.noContentFound).getVisibility());
        // The tab buttons switch which list is shown; the hidden list's isShown turns false.
        b.findViewById(R.id.onPremiseContentButton).performClick();
        assertTrue(b.findViewById(R.id.onPremiseContentList).isShown() && !b.findViewById(R.id.allContentList).isShown());
        b.findViewById(R.id.awardsButton).performClick();
        assertTrue(b.findViewById(R.id.awards).isShown() && !b.findViewById(R.id.onPremiseContentList).isShown());

        row(b, "C106").performClick();
        // C106 opens its HTML page from the media path in the web view.
        assertEquals(MEDIA + "ProductData/alder-creek.html", web(started()));
        row(b, "C107").performClick();
        // The sell sheet URL gets the current session id appended before loading.
        assertEquals("http://localhost:18089/gateway/gallosellsheets/alder-creek.pdf?sessionid=" + app.getSessionId(), web(started()));
        row(b, "C104").performClick();
        idle();
        ListView program = (ListView) a.getSupportFragmentManager().findFragmentByTag("programContentFragment").getView().findViewById(android.R.id.list);
        // C104 opens a program fragment whose list holds exactly one row, C105.
        assertTrue(program.isShown() && pos(program, "contentId", "C105") == 0 && program.getCount() == 1);

        // Deletes the brand row before building an accolade view, to check that the rating still
        // renders without it.
        OfflineDatabase.executeSQLNoResult(new DatabaseQuery("GalloWebServices", "DELETE FROM Brand WHERE brandId='B01'"), app);
        ListView accolades = (ListView) b.findViewById(R.id.accolades);
        View accolade = accolades.getAdapter().getView(0, null, accolades);
        assertEquals("91", ((TextView) accolade.findViewById(R.id.rating)).getText().toString());
    }

    private void viewer(String type, String scheme) throws Exception {
        ComponentName c = new ComponentName("viewer", scheme);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW, type);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    @Test
    public void contentRowOpensThroughProxyOrDownloadsWhenNoViewerTakesIt() throws Exception {
        String proxied = "http://media.ejgallo.com/gateway/media/alder-creek-brochure.pdf";
        // Points the first content row at an outside URL so the app has to open it through the
        // content proxy.
        server.table("brandcontent").getJSONObject(0).put("internalURL", proxied);
        LoggedInActivity a = login();
        viewer("application/pdf", "http");
        viewer("text/plain", "content");
        // From here on, starting an activity that nothing resolves throws instead of being
        // recorded.
        shadowOf(app).checkActivities(true);
        View b = openBrand(a, "Alder Creek Vineyards");
        row(b, "C101").performClick();
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW + " application/pdf", view.getAction() + " " + view.getType());
        assertTrue(view.getDataString().startsWith(app.getString(R.string.content_proxy) + "?payload="));
        assertTrue(server.requests().contains("contentproxy.aspx {url=" + proxied + ", sessionid=" + app.getSessionId() + "}"));

        row(b, "C103").performClick();
        view = started();
        File file = new File(app.getFilesDir(), view.getData().getLastPathSegment());
        // C103 is handed over as a content URI with read permission granted, not as a file path.
        assertEquals("content text/plain " + Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getScheme() + " " + view.getType() + " " + view.getFlags());
        // The bytes readable through the content resolver must match the file saved in the files
        // directory.
        assertEquals(file.length(), app.getContentResolver().openInputStream(view.getData()).available());
        assertTrue(file.length() > 0);
    }

    private void launch(LoggedInActivity a, String url) {
        LaunchURLFragment f = new LaunchURLFragment();
        f.setArguments(new Bundle());
        f.getArguments().putString("URL", url);
        a.getSupportFragmentManager().beginTransaction().add(f, "launchFragment").commit();
        idle();
    }

    private void dialog(String message) throws Exception {
        waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void launchUrlShowsErrorsAndLogsOutOnExpiredSession() throws Exception {
        LoggedInActivity a = login();
        launch(a, MEDIA + "missing.pdf");
        dialog("The content you've requested is not available at this time.  Please try again later.");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Removing the active network makes the next launch fail before any request is made.
        shadowOf(cm).setActiveNetworkInfo(null);
        int requests = server.requests().size();
        launch(a, MEDIA + "price-book.pdf");
        dialog("No internet connection detected.  Please check settings and try again.");
        shadowOf(cm).setActiveNetworkInfo(online);
        server.expireSessions();
        launch(a, app.calculateMediaURL("http://localhost:18089/gateway/gallosellsheets/alder-creek.pdf"));
        assertEquals("Session Expired", started().getStringExtra("title"));
        // An expired session finishes LoggedInActivity, logs the user out and opens the Session
        // Expired screen.
        assertTrue(a.isFinishing() && !app.isLoggedIn() && server.requests().size() == requests + 1);
    }

    private Map<String, String> mail(String subject, String text, int actions) throws Exception {
        // The chooser wraps the real SEND intent in EXTRA_INTENT.
        Intent chooser = started(), send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND + " " + subject, chooser.getAction() + " " + send.getAction()
                + " " + send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Every mail body ends with a blank line and the confidentiality text.
        assertEquals(text + "\n\n" + app.getString(R.string.email_confidentiality), send.getStringExtra(Intent.EXTRA_TEXT));
        // actions is the running total of item actions across the test (1, 2, 3), and the newest
        // one is returned.
        waitFor("item action " + actions, () -> server.itemActions().size() == actions);
        Map<String, String> action = server.itemActions().get(actions - 1);
        assertEquals("salesrep EML", action.get("userId") + " " + action.get("actionCode"));
        return action;
    }

    @Test
    public void mailIconsSendPublicUrlOrTextsAndReportTheAction() throws Exception {
        View b = openBrand(login(), "Alder Creek Vineyards");
        row(b, "C101").findViewById(R.id.mailIcon).performClick();
        assertEquals("C101", mail("Alder Creek Retail Brochure", "http://localhost:18089/gateway/public/alder-creek-brochure.pdf", 1).get("contentId"));
        row(b, R.id.awards, "award", "Gold Medal").findViewById(R.id.awardsEmailButton).performClick();
        String award = "Alder Creek Vineyards\n\nGold Medal\n\nValley Wine Competition";
        assertEquals(award, mail("Award For Alder Creek Vineyards Gold Medal Valley Wine Competition",
                award + "\n\n2011, Chardonnay, Central Valley, Estate Vineyard", 2).get("title"));
        row(b, R.id.accolades, "accoladeId", "A1").findViewById(R.id.accoladeEmailButton).performClick();
        // Formats the fixed instant in the local time zone, so the expected text matches wherever
        // the test runs.
        String date = new SimpleDateFormat("MM/dd/yyyy").format(new Date(1349049600000L));
        assertEquals("B01", mail("Accolade For Alder Creek Vineyards 2011, Chardonnay, Central Valley, ",
                "Alder Creek Vineyards\n\n91-Cellar Notes, J. Marsh, " + date + "\n\nCrisp apple and a touch of oak.", 3).get("brandId"));
    }

    private String fav(String id) {
        // Two characters, isFavorite then isModified; for example "11" means favorite and still
        // marked modified.
        return sql("SELECT isFavorite || isModified FROM BrandContent WHERE contentId='" + id + "'");
    }

    private View star(View brand, String id) throws Exception {
        View s = row(brand, id).findViewById(R.id.staricon);
        s.performClick();
        return s;
    }

    private void menu(LoggedInActivity a, int id) {
        RoboMenu menu = new RoboMenu(a);
        // Builds the options menu into a RoboMenu and then selects an item, as a user menu tap
        // would.
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        idle();
    }

    @Test
    public void starUploadsFavoriteAndFavoritesListsAllTables() throws Exception {
        server.table("users").getJSONObject(0).getJSONArray("favorites").put("ThematicContent:TC1");
        LoggedInActivity a = login();
        List<String> told = new CopyOnWriteArrayList<>();
        app.getDataSyncService().addListener(told::add);
        View b = openBrand(a, "Alder Creek Vineyards");
        assertTrue(((EvrovioViewSelectorButton) star(b, "C102")).isOn());
        // "10" means the favorite is set and the modified flag was cleared once the upload
        // succeeded.
        waitFor("the upload", () -> "10".equals(fav("C102")));
        // The toggle must send exactly one FAVORITETOGGLED event to sync listeners.
        assertEquals("[FAVORITETOGGLED]", told.toString());
        assertTrue(server.requests().contains("togglefavorite.aspx {sessionid=" + app.getSessionId()
                + ", resourceId=C102, isFavorite=true, contentType=Sales, brandId=B01}"));

        menu(a, R.id.favorites);
        View favorites = a.getSupportFragmentManager().findFragmentByTag("favoriteFragment").getView();
        assertEquals("C101 R1 TC1 C102", cells(favorites, android.R.id.list, "contentId"));
        ListView list = (ListView) favorites.findViewById(android.R.id.list);
        // Row 1 has no brand, so its brand name view is hidden.
        View noBrand = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, noBrand.findViewById(R.id.brandName).getVisibility());
        // Reusing that view for row 0 must show the brand name again, so recycled views reset
        // their visibility.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, noBrand, list).findViewById(R.id.brandName).getVisibility());
        menu(a, R.id.resync);
        waitFor("the resync", () -> told.contains("DATASYNCCOMPLETE"));
        // The favorite must survive a full resync.
        assertEquals("10", fav("C102"));
    }

    @Test
    public void eachStarTapReportsTheNewFavoriteState() throws Exception {
        View s = star(openBrand(login(), "Alder Creek Vineyards"), "C102");
        waitFor("the first report", () -> server.itemActions().size() == 1);
        s.performClick();
        waitFor("the second report", () -> server.itemActions().size() == 2);
        // Each tap reports an item action whose isFavorite matches the new state: first 1, then 0.
        assertEquals("FAV1 FAV0", server.itemActions().get(0).get("actionCode") + server.itemActions().get(0).get("isFavorite")
                + " " + server.itemActions().get(1).get("actionCode") + server.itemActions().get(1).get("isFavorite"));
    }

    @Test
    public void failedUploadStaysQueuedAndFourthFailureFallsBackToSync() throws Exception {
        View b = openBrand(login(), "Alder Creek Vineyards");
        server.table("brandcontent").remove(1);
        star(b, "C102");
        waitFor("a failed upload", app::isAwaitingUploads);
        // After the failed upload the favorite is kept locally with its modified flag still set.
        assertEquals("11", fav("C102"));
        int requests = server.requests().size();
        app.onUploadAttemptComplete(false);
        app.onUploadAttemptComplete(false);
        // With the real failure and two simulated ones the upload is still queued.
        assertTrue(app.isAwaitingUploads());
        app.onUploadAttemptComplete(false);
        // The fourth failure stops waiting for uploads.
        assertFalse(app.isAwaitingUploads());
        // Only requests made after the recorded count are checked; one of them must be the sync
        // timer's brandcontent request.
        waitFor("the sync timer", () -> server.requests().stream().skip(requests).anyMatch(r -> r.startsWith("brandcontent.aspx")));
    }

    @Test
    public void cachedFileWithoutExtensionOpensInAViewer() throws Exception {
        LoggedInActivity a = login();
        waitFor("the brochure queued", () -> sql("SELECT internalId FROM MEDIACACHE WHERE internalId LIKE '%brochure.pdf'") != null);
        OfflineDatabase.executeSQLNoResult(new DatabaseQuery("GalloWebServices",
                "UPDATE MEDIACACHE SET filename='brochure' WHERE internalId LIKE '%brochure.pdf'"), app);
        row(openBrand(a, "Alder Creek Vineyards"), "C101").performClick();
        // Expects a file URI inside the media cache directory.
        assertEquals(Uri.fromFile(new File(app.getMediaCacheDirectory() + "brochure")), started().getData());
    }

    @Test
    public void restartedUploadTimerLeavesNoOldTimerRunning() throws Exception {
        View b = openBrand(login(), "Alder Creek Vineyards");
        server.table("brandcontent").remove(1);
        star(b, "C102");
        waitFor("a failed upload", app::isAwaitingUploads);
        UploadQueueService uploads = Robolectric.buildService(UploadQueueService.class).create().get();
        // Starts the timer twice before stopping it; waitForQuiet passes only if no timer keeps
        // sending requests afterwards.
        uploads.startTimer(200L, new GalloWebServices());
        uploads.startTimer(200L, new GalloWebServices());
        uploads.stopTimer();
        waitForQuiet();
    }

    private static final NetworkInfo WIFI = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

    private void wifi() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, WIFI);
    }

    private void space(int megabytes) {
        // Registers 256 free blocks per megabyte argument, so space(50) reports 12800 free and
        // available blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, megabytes * 256, megabytes * 256);
    }

    private String cache(String what) {
        // The subquery orders rows by internalId so the space-joined values line up with fixed
        // expected strings.
        return sql("SELECT group_concat(" + what + ", ' ') FROM (SELECT * FROM MEDIACACHE ORDER BY internalId)");
    }

    private int failedPasses() throws Exception {
        // Reads the media cache service's private failure counter, which the tests use to count
        // passes that did not finish.
        Field f = MediaCacheService.class.getDeclaredField("failureCount");
        f.setAccessible(true);
        return f.getInt(app.getMediaCacheService());
    }

    @Test
    public void mediaOfFavoritesLogosAndImagesIsCachedOnWiFi() throws Exception {
        space(200);
        LoggedInActivity a = login();
        // Without Wi-Fi the first caching pass fails, but the media rows are already queued.
        waitFor("a pass without Wi-Fi", () -> failedPasses() == 1);
        assertEquals("alder-creek-brochure.pdf images/holiday-program.svg images/home-harvest.svg images/home-welcome.svg images/patio-program.svg"
                + " logos/alder-creek.svg logos/copper-ridge.svg logos/glacier-peak.svg price-book.pdf", cache("substr(internalId, 38)"));
        File dir = new File(app.getMediaCacheDirectory());
        // The file count is appended after the statuses, so the trailing 0 means the cache
        // directory is still empty.
        assertEquals("1 1 1 1 1 1 1 1 1" + 0, cache("cacheStatus") + dir.list().length);
        wifi();
        // The Wi-Fi state broadcast starts a new pass; the assertions then expect status 4 and
        // nine files.
        app.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE").putExtra(WifiManager.EXTRA_NETWORK_INFO, WIFI));
        waitFor("the cache", () -> cache("cacheStatus").equals("4 4 4 4 4 4 4 4 4"));
        assertEquals(9, dir.list().length);

        View b = openBrand(a, "Alder Creek Vineyards");
        String brochure = "SELECT filename FROM MEDIACACHE WHERE internalId LIKE '%brochure.pdf'";
        File old = new File(dir, sql(brochure));
        // C101 is already a favorite, so this tap unstars it, and its cached file and row must
        // disappear.
        star(b, "C101");
        waitFor("the removal", () -> !old.exists());
        assertNull(sql(brochure));
        // Starring it again must queue and download the brochure under a new file name.
        star(b, "C101");
        ListView all = (ListView) b.findViewById(R.id.allContentList);
        waitFor("the redraw", () -> cell(all, pos(all, "contentId", "C101"), "filename") != null);
        row(b, "C101").performClick();
        Intent view = started();
        assertEquals(Uri.fromFile(new File(dir, sql(brochure))), view.getData());
        assertEquals("application/pdf", view.getType());

        app.clearMediaCache();
        // Clearing the cache returns every row to status 1 and empties the directory.
        assertEquals("1 1 1 1 1 1 1 1 1" + 0, cache("cacheStatus || filename") + dir.list().length);
    }

    @Test
    public void cachingWaitsForFreeSpaceAndMarksFailedDownloads() throws Exception {
        server.table("homepageitem").getJSONObject(0).put("imageURLInternal", MEDIA + "images/missing.svg");
        // The test expects 50 to stall caching for lack of space and 101 to let it proceed.
        space(50);
        wifi();
        login();
        waitFor("a pass short of space", () -> failedPasses() == 1);
        assertEquals("1 1 1 1 1 1 1 1 1", cache("cacheStatus"));
        space(101);
        // Advances the main looper's clock twenty minutes so the retry scheduled after the failed
        // pass runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        waitFor("the retry", () -> failedPasses() == 2);
        // The entry whose URL points at the missing image ends with status 3, while the others
        // reach 4.
        assertEquals("4 4 4 3 4 4 4 4 4", cache("cacheStatus"));

        space(50);
        server.table("homepageitem").getJSONObject(1).put("imageURLInternal", "http://localhost:18089/gateway/gallosellsheets/alder-creek.pdf");
        app.startDataSync();
        // The failure count is expected to read 1 again once a pass short of space follows the new
        // sync.
        waitFor("the sell sheet queued", () -> failedPasses() == 1
                && sql("SELECT cacheStatus FROM MEDIACACHE WHERE internalId LIKE '%sheets/alder-creek.pdf'") != null);
        server.expireSessions();
        space(101);
        // With space restored and the session expired, downloading the sell sheet must log the
        // user out.
        app.startMediaCaching();
        waitFor("the logout", () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && "Session Expired".equals(next.getStringExtra("title"));
        });
        assertFalse(app.isLoggedIn());
    }
}
