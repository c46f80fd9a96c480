/*
 * Supplies the sender id and registration URL that the GCMIntentService base class uses. It turns
 * each incoming push message into a system notification that opens LoggedInActivity when tapped.
 */
package com.evrovio.gallogateway.phone.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.evrovio.common.pushnotifications.GCMIntentService;
import com.evrovio.gallogateway.phone.LoggedInActivity;
import com.evrovio.gallogateway.phone.R;

public class GCMIntentServiceImpl extends GCMIntentService {

	public final static String REGISTRATION_URL = "https://mobileaccess.example/app/gateway/services/pushtoken.aspx";
	public final static String GOOGLE_SENDER_ID = "YOUR_GCM_SENDER_ID";

	@Override
	protected String getGOOGLE_SENDER_ID() {
		return GOOGLE_SENDER_ID;
	};

	@Override
	protected String getREGISTRATION_URL() {
		return REGISTRATION_URL;
	};

	/**
	 * The base constructor gets the same sender id that getGOOGLE_SENDER_ID returns.
	 */
	public GCMIntentServiceImpl() {
		super(GOOGLE_SENDER_ID);
	}

    @Override
    public void handleNotification(Context context, String message) {
    	int icon = R.drawable.app_logo;
        long when = System.currentTimeMillis();

		Intent notificationIntent = new Intent(context,
				LoggedInActivity.class);
		// CLEAR_TOP together with SINGLE_TOP brings back an existing LoggedInActivity and drops
		// any activities above it, instead of stacking a new copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		// Auto-cancel removes the notification once it is tapped, and the defaults add the system
		// sound and vibration.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context).setWhen(when)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message).setSmallIcon(icon)
				.setContentIntent(contentIntent).setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);
		Notification mNotification = builder.getNotification();

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id of 0 means each new message replaces the previous notification rather than
		// adding another.
		notificationManager.notify(0, mNotification);

    }

}
