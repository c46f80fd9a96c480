package com.evrovio.gallogateway.phone;

import android.app.Application;

import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushInbox;
import com.evrovio.gallogateway.phone.widget.RichPushWidgetProvider;

/**
 * Configures the push notification factory and the inbox listener that refreshes widgets once the
 * Airship instance is ready.
 */
public class RichPushApplication extends Application {

    @Override
    public void onCreate() {
        /**
         * We use an OnReadyCallback to get notified when takeOff is complete
         * and the Airship instance is created.
         */
    	RichPushNotificationFactory factory = new RichPushNotificationFactory(this);
    	// The colour and icon are set before takeOff, so the factory installed in the ready
    	// callback is already fully configured.
    	factory.setColor (getResources().getColor(R.color.color_primary));
    	factory.setSmallIconId (R.drawable.ua_notification_icon);
        UAirship.takeOff(this, new UAirship.OnReadyCallback() {

            @Override
            public void onAirshipReady(UAirship airship) {

                airship.getPushManager().setNotificationFactory(factory);
                
                /**
                 * Refresh the RichPush widgets whenever the inbox is updated.
                 */
                airship.getRichPushManager().getRichPushInbox().addListener(new RichPushInbox.Listener() {

                    @Override
                    public void onUpdateInbox() {
                        // Update the widget
                        RichPushWidgetProvider.refreshAppWidgets(RichPushApplication.this);
                    }

                });
            }
        });
    }
    
}
