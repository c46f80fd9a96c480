/*
 * The push library calls createNotification once for each incoming push, with its notification id.
 * The pending intent is keyed by that id, and the small icon and colour come from the settings the
 * factory holds.
 */
package com.evrovio.gallogateway.phone;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.NotificationFactory;

/**
 * Builds the notification for a push: the app name over the alert text, with the icon and colour
 * set on the factory. A tap opens LoggedInActivity with the rich message id as "msgId", so a
 * "resUrl" in that message is launched.
 */
public class RichPushNotificationFactory extends NotificationFactory {

    // PendingIntent.FLAG_IMMUTABLE (API 23), required from Android 12 on; the SDK compiled
    // against predates it.
    private static final int FLAG_IMMUTABLE = 0x04000000;

    public RichPushNotificationFactory(Context context) {
        super(context);
    }

    @Override
    public Notification createNotification(PushMessage message, int notificationId) {
        Context context = getContext();

        Intent intent = new Intent(context, LoggedInActivity.class);
        // The rich message id is the only link from the notification back to its message.
        intent.putExtra("msgId", message.getRichPushMessageId());
        // NEW_TASK is needed to start an activity from outside one. CLEAR_TOP reuses a
        // LoggedInActivity already in the stack and drops the activities above it. With
        // FLAG_UPDATE_CURRENT, a pending intent that already exists under the same request code
        // gets the newest extras, so a reused id carries the latest msgId.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id as request code keeps one pending intent, and its msgId, per
        // notification.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);

        // AutoCancel removes the notification once it is tapped. getNotification is this support
        // library's build call.
        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message.getAlert())
                .setSmallIcon(getSmallIconId())
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .getNotification();

        // Notification.color came with API 21, after the SDK compiled against.
        try {
            // On platforms without the field, getField throws NoSuchFieldException, which the
            // empty catch absorbs.
            Notification.class.getField("color").setInt(notification, getColor());
        } catch (Exception e) {
            // older platforms draw no accent colour
        }
        return notification;
    }
}
