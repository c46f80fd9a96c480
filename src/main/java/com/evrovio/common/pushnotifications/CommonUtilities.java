package com.evrovio.common.pushnotifications;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class used to broadcast Google Cloud Messaging status messages
 * within the app.
 * 
 */
public final class CommonUtilities
{

	/**
	 * Intent used to display a message.
	 */
	public static final String DISPLAY_MESSAGE_ACTION = 
		               "com.evrovio.common.pushnotifications.DISPLAY_MESSAGE";

	/**
	 * Intent's extra that contains the message to be displayed.
	 */
	public static final String EXTRA_MESSAGE = "message";

	static final String TAG = "Android GCM";

	/**
	 * Notifies UI to be updated in the appropriate Activity 
	 */
	public static void displayMessage(Context context, 
			                                   String message)
	{
		Intent intent = 
				     new Intent(DISPLAY_MESSAGE_ACTION);
		// Limiting the broadcast to this app's package means only receivers inside this app get
		// the status message. Other installed apps do not.
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
}
