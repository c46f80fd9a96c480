// Stand-in for the push service SDK: the push side of the shared instance. A test plays the push
// service through deliverPush, the one way messages arrive here.
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.urbanairship.push.notifications.NotificationFactory;
import com.urbanairship.richpush.RichPushInbox;

import java.util.UUID;

public class PushManager {

    private final Context context;
    private final RichPushInbox inbox;
    // Made here, as the service would hand one out when the device first registers.
    private final String channelId = UUID.randomUUID().toString();

    private NotificationFactory notificationFactory;
    private boolean userNotificationsEnabled;
    private String alias;
    private int lastNotificationId;

    public PushManager(Context context, RichPushInbox inbox) {
        this.context = context;
        this.inbox = inbox;
    }

    public void setNotificationFactory(NotificationFactory factory) {
        this.notificationFactory = factory;
    }

    /**
     * Only a flag here; the SDK also updates the channel registration.
     */
    public void setUserNotificationsEnabled(boolean enabled) {
        this.userNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }

    public void setAlias(String alias) {
        // The alias is only held here; the SDK also sends it with the channel registration.
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public String getChannelId() {
        return channelId;
    }

    /**
     * Delivers one push: its inbox message (if any) goes to the inbox, which tells its listeners;
     * then, with user notifications on and a factory set, the factory's notification is posted
     * under a new id.
     */
    public void deliverPush(PushMessage message) {
        if (message.getRichPushMessage() != null) {
            inbox.addMessage(message.getRichPushMessage());
        }

        if (userNotificationsEnabled && notificationFactory != null) {
            int notificationId = ++lastNotificationId;
            Notification notification = notificationFactory.createNotification(message, notificationId);
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notification);
        }
    }
}
