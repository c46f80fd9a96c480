// Stand-in for the push service SDK: the base of the factory that turns a push into the
// notification PushManager posts. The app's subclass builds the notification itself.
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;

import com.urbanairship.push.PushMessage;

public abstract class NotificationFactory {

    private final Context context;
    /**
     * smallIconId starts at 0 in this stub, unlike the SDK's factory, which defaults it to the
     * app's own icon.
     */
    private int smallIconId;
    private int color;

    public NotificationFactory(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setSmallIconId(int smallIconId) {
        this.smallIconId = smallIconId;
    }

    public int getSmallIconId() {
        return smallIconId;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /**
     * The notification for one push; notificationId is the id it will be posted under.
     */
    public abstract Notification createNotification(PushMessage message, int notificationId);
}
