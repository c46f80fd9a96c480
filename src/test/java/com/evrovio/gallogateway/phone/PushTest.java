/*
 * Checks push messaging in the test environment. UAirship pushes feed the inbox, a status-bar
 * notification, a home-screen widget and the push settings screen, and GCM intents travel through
 * the app's receiver into GCMIntentServiceImpl. The push helper builds rich messages from JSON.
 * gcmIntent and handle send C2DM-action broadcasts and run the named service on a LocalGcm
 * instance, and shown collects the display-message broadcasts the service sends. Checks on those
 * broadcasts and on the server's stored tokens poll with waitFor, because the service works on its
 * own thread.
 */
package com.evrovio.gallogateway.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovio.common.SharedPreferencesHelper;
import com.evrovio.common.pushnotifications.CommonUtilities;
import com.evrovio.gallogateway.LaunchURLFragment;
import com.evrovio.gallogateway.phone.inbox.InboxFragment;
import com.evrovio.gallogateway.phone.inbox.MessageActivity;
import com.evrovio.gallogateway.phone.preference.PushPreferencesActivity;
import com.evrovio.gallogateway.phone.push.GCMIntentServiceImpl;
import com.evrovio.gallogateway.phone.widget.RichPushWidgetProvider;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushMessage;
import com.urbanairship.richpush.RichPushMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

public class PushTest extends AppTestBase {

    /**
     * Base address of the local gateway that the test server answers on; the media and token URLs
     * are built from it.
     */
    private static final String GATEWAY = "http://localhost:18089/gateway/";

    /** GCMIntentServiceImpl with its registration server on the stand-in. */
    public static class LocalGcm extends GCMIntentServiceImpl {
        /**
         * Sends token registrations to the local gateway's pushtoken.aspx, so that
         * server.pushTokens records them.
         */
        @Override
        protected String getREGISTRATION_URL() {
            return GATEWAY + "pushtoken.aspx";
        }
    }

    @Test
    public void pushReachesInboxNotificationWidgetAndSettings() throws Exception {
        // The alias is taken from the last user name when the app starts, so the name is stored
        // before onCreate runs again.
        SharedPreferencesHelper.getInstance(app).setString("LAST_SUCCESSFUL_USERNAME", "salesrep");
        app.onCreate();
        PushManager pm = UAirship.shared().getPushManager();
        assertEquals("salesrep", pm.getAlias());
        LoggedInActivity home = loginAndSync("salesrep", "rep123");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A widget instance lets the provider's updates be read back after each push.
        int widget = widgets.createWidget(RichPushWidgetProvider.class, R.layout.widget_layout);

        // m1 carries a resource URL in its extra and m2 carries none; each push adds one inbox
        // message, so the widget shows a count of 2.
        pm.deliverPush(push("m1", GATEWAY + "media/contact-list.txt"));
        pm.deliverPush(push("m2", null));
        assertEquals("2 messages", text(widgets.getViewFor(widget), R.id.widget_message_count));

        // Notification id 1 holds m1's alert text.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("alert m1", shadowOf(n).getContentText());
        // Opening the notification's saved intent shows a LaunchURLFragment, which then starts an
        // activity that views m1's resource URL.
        final LoggedInActivity opened = Robolectric.buildActivity(LoggedInActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        assertTrue(opened.getSupportFragmentManager().findFragmentByTag("launchFragment") instanceof LaunchURLFragment);
        waitFor("the media view", () -> shadowOf(opened).peekNextStartedActivity() != null);
        assertEquals(GATEWAY + "media/contact-list.txt", shadowOf(opened).getNextStartedActivity().getDataString());

        // The menu is kept so that the settings item can be selected later from the same inflated
        // menu.
        RoboMenu menu = menu(home, R.id.notifications);
        ListView list = ((InboxFragment) home.getSupportFragmentManager().findFragmentByTag("inboxFragment")).getListView();
        // The inbox lists newest first, so m2's title "T m2" is row 0 and m1 sits at position 1.
        assertEquals("T m2", list.getAdapter().getItem(0));
        list.performItemClick(null, 1, 1);
        MessageActivity message = Robolectric.buildActivity(MessageActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ViewPager pager = (ViewPager) message.findViewById(R.id.message_pager);
        // instantiateItem returns the fragment for the current page, whose view shows the message
        // body.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        assertEquals("body m1", text(page.getView(), R.id.message_body));

        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.uasettings));
        PreferenceActivity settings = Robolectric.buildActivity(PushPreferencesActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView prefs = settings.getListView();
        // The first preference toggles user notifications: two clicks turn them off and then back
        // on.
        prefs.performItemClick(null, 0, 0);
        assertFalse(pm.getUserNotificationsEnabled());
        prefs.performItemClick(null, 0, 0);
        assertTrue(pm.getUserNotificationsEnabled());
    }

    @Test
    public void gcmMessageAndRegistrationThroughReceiver() throws Exception {
        LocalGcm gcm = Robolectric.buildService(LocalGcm.class).create().get();
        // Remembers salesrep as the user for the next registration id that arrives.
        gcm.registerUserToken("salesrep", app);
        handle(gcm, gcmIntent("RECEIVE").putExtra("message", "Tasting at 5"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getNotification(0);
        // A plain GCM message becomes a notification titled with the app name that opens
        // LoggedInActivity.
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle());
        assertEquals("Tasting at 5", shadowOf(n).getContentText());
        assertEquals(LoggedInActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // The registration id is sent to the server together with the remembered user, and a
        // confirmation broadcast follows.
        handle(gcm, gcmIntent("REGISTRATION").putExtra("registration_id", "reg-1"));
        waitFor("the registration", () -> shown().contains("Registered with the server."));
        // Registering a second user reuses the stored id reg-1, so the server ends up with two
        // entries, in that order.
        gcm.registerUserToken("distuser", app);
        waitFor("the stored token", () -> server.pushTokens().size() == 2);
        assertEquals("[{user=salesrep, token=reg-1}, {user=distuser, token=reg-1}]", server.pushTokens().toString());
    }

    @Test
    public void gcmIntentBranches() throws Exception {
        LocalGcm gcm = Robolectric.buildService(LocalGcm.class).create().get();
        // A deleted_messages intent reports the count taken from total_deleted in its display
        // text.
        handle(gcm, gcmIntent("RECEIVE").putExtra("message_type", "deleted_messages").putExtra("total_deleted", "7"));
        waitFor("deleted", () -> shown().contains("The server deleted 7 pending messages."));
        // SERVICE_NOT_AVAILABLE is handled as recoverable, while other errors such as
        // ACCOUNT_MISSING get the general error text.
        handle(gcm, gcmIntent("REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        waitFor("recoverable", () -> shown().contains("Recoverable push error: SERVICE_NOT_AVAILABLE"));
        handle(gcm, gcmIntent("REGISTRATION").putExtra("error", "ACCOUNT_MISSING"));
        waitFor("error", () -> shown().contains("Push registration error: ACCOUNT_MISSING"));
        handle(gcm, gcmIntent("REGISTRATION").putExtra("unregistered", "x"));
        waitFor("unregistered", () -> shown().contains(app.getString(R.string.gcm_unregistered)));
        // a service instance that never had registerUserToken still registers the token
        handle(gcm, gcmIntent("REGISTRATION").putExtra("registration_id", "reg-2"));
        waitFor("the stored token", () -> server.pushTokens().size() == 1);
        // No user was set on this instance, so the token is stored with an empty user name.
        assertEquals("[{user=, token=reg-2}]", server.pushTokens().toString());
    }

    /**
     * Builds a rich message with message_id, title "T id" and body "body id", and an alert text of
     * "alert id". resUrl is put under extra only when it is given, so push("m2", null) produces
     * JSON with no extra key.
     */
    private static PushMessage push(String id, String resUrl) throws Exception {
        JSONObject raw = new JSONObject().put("message_id", id).put("title", "T " + id).put("body", "body " + id);
        if (resUrl != null) {
            raw.put("extra", new JSONObject().put("resUrl", resUrl));
        }
        return new PushMessage("alert " + id, new RichPushMessage(raw));
    }

    private static Intent gcmIntent(String action) {
        // The category must match the receiver's intent filter, or the broadcast will not reach
        // it.
        return new Intent("com.google.android.c2dm.intent." + action).addCategory("com.evrovio.gallogateway.phone");
    }

    /** Broadcasts to the app's GCM receiver and starts the service it names, as Android would. */
    private void handle(LocalGcm gcm, Intent intent) {
        // Cleared first so that getNextStartedService returns the service started by this
        // broadcast, not an earlier one.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(intent);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        // The receiver starts GCMIntentServiceImpl; the intent is then run on the LocalGcm
        // instance so that the overridden registration URL is used.
        assertEquals(GCMIntentServiceImpl.class.getName(), started.getComponent().getClassName());
        gcm.onStartCommand(started, 0, 1);
    }

    /**
     * Broadcasts accumulate over the whole test, so callers check the result with contains.
     */
    private List<String> shown() {
        List<String> texts = new ArrayList<String>();
        // the service thread broadcasts while the test reads: read a copy
        for (Intent i : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
            if (CommonUtilities.DISPLAY_MESSAGE_ACTION.equals(i.getAction())) {
                texts.add(i.getStringExtra(CommonUtilities.EXTRA_MESSAGE));
            }
        }
        return texts;
    }

    /**
     * Returns the inflated menu so that other items can be selected later without inflating it
     * again.
     */
    private static RoboMenu menu(Activity activity, int itemId) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
        idle();
        return menu;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
