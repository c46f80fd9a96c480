/*
 * The phone application class. At startup it configures and starts push messaging, installs a
 * branded notification factory, and refreshes the home-screen widgets whenever the rich push inbox
 * updates. It then enables user notifications and registers the last logged-in username as the
 * push alias. Logout starts the login screen with a title and message. The media cache directory
 * is resolved to the app's external downloads folder.
 */
package com.evrovio.gallogateway.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushInbox;
import com.evrovio.common.SharedPreferencesHelper;
import com.evrovio.gallogateway.GalloGateway;
import com.evrovio.gallogateway.phone.widget.RichPushWidgetProvider;

public class GalloGatewayPhone extends GalloGateway {

    @Override
    public void onCreate() {
        super.onCreate();

        // Starts from the default options and overrides the credential fields; inProduction set to
        // true selects the production key pair.
        AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
        options.developmentAppKey = "YOUR_DEVELOPMENT_APP_KEY";
        options.developmentAppSecret = "YOUR_DEVELOPMENT_APP_SECRET";
        options.productionAppKey = "YOUR_PRODUCTION_APP_KEY";
        options.productionAppSecret = "YOUR_PRODUCTION_APP_SECRET";
        options.gcmSender = "YOUR_GCM_SENDER_ID";
        options.inProduction = true;

        // The factory gets its colour and icon before takeOff, so the ready callback installs a
        // fully configured factory.
        final RichPushNotificationFactory factory = new RichPushNotificationFactory(this);

        // Application instance handed to the widget when the Rich Push Inbox updates.
        final GalloGatewayPhone app4UA = (GalloGatewayPhone)getApplicationContext();
        factory.setColor(getResources().getColor(R.color.color_primary));
        factory.setSmallIconId(R.drawable.app_logo);
        // The ready callback installs the factory and adds the inbox listener, and the listener
        // passes the application instance to the widget refresh.
        UAirship.takeOff(this, options,
                new UAirship.OnReadyCallback() {
                    @Override
                    public void onAirshipReady(UAirship airship) {
                        // Set the factory
                        airship.getPushManager().setNotificationFactory(factory);

                        // Track when the inbox updates so we can update the widget
                        airship.getRichPushManager().getRichPushInbox().addListener(new RichPushInbox.Listener() {
                            @Override
                            public void onUpdateInbox() {
                                RichPushWidgetProvider.refreshAppWidgets(app4UA);
                            }
                        });

                    }
                }
        );

        // Now enable user notifications.
        UAirship.shared().getPushManager().setUserNotificationsEnabled(true);

        // Get the last successfully logged in user and register their alias with Urban Airship.
        GalloGateway app = (GalloGateway) getApplicationContext();
        // The alias is the last user who logged in successfully, or an empty string when no one
        // has.
        String cachedUsername = SharedPreferencesHelper.getInstance(app).getString("LAST_SUCCESSFUL_USERNAME", "");
        UAirship.shared().getPushManager().setAlias(cachedUsername);

        UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
        // The channel id is read after the alias is set and is printed to standard output.
        String myChannelID = UAirship.shared().getPushManager().getChannelId();
        System.out.println("My Phone Application Channel ID: ------------------------>>>>>"+myChannelID);

    }

    @Override
    public void Logout(Context context, String title, String message) {
        // The base logout runs first, then the login screen is opened with the given title and
        // message as extras.
        super.Logout(context, title, message);

        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an activity.
        Intent intent = new Intent(getBaseContext(), LoginActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public String getMediaCacheDirectory() {
        // The trailing slash lets callers append a file name directly to the returned path.
        return getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/";
    }

}
