package com.evrovio.common.pushnotifications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.evrovio.common.R;

/**
 * IntentService responsible for handling GCM messages.
 */
public abstract class GCMIntentService extends
		GCMBaseIntentService
{

	private static final String TAG = "GCMIntentService";
	private String userName;
	private AsyncRegisterToken asyncRegister;
	private Context context;

	// abstract
	protected abstract String getGOOGLE_SENDER_ID();

	protected abstract String getREGISTRATION_URL();

	public abstract void handleNotification(Context context, String message);

	public GCMIntentService(
			String GOOGLE_SENDER_ID)
	{
		super(GOOGLE_SENDER_ID);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Every bind returns the same LocalBinder, so clients reach this service instance
		// directly.
		return mBinder;
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Class used for the client Binder. Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder
	{
		public GCMIntentService getService()
		{
			// Return this instance so clients can call public methods
			return GCMIntentService.this;
		}
	}

	/**
	 * Stores the user name and context that the later server registration reads. With no GCM id
	 * yet, it asks GCM to register, and the server call then happens in onRegistered. Otherwise it
	 * sends the existing token to the server in the background.
	 */
	public void registerUserToken(String userName, Context context)
	{
		this.userName = userName;
		this.context = context;

		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(this);

		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(this);
		// Both values must be non-null and non-empty. Otherwise nothing is registered and only an
		// error is logged.
		if (getREGISTRATION_URL() != null
				&& getGOOGLE_SENDER_ID() != null
				&& getREGISTRATION_URL().length() != 0
				&& getGOOGLE_SENDER_ID().length() != 0)
		{
			// registering with our server
			String pushToken = GCMRegistrar
					.getRegistrationId(this);
			// An empty registration id means this device is not yet registered with GCM.
			if (pushToken.equals(""))
			{
				GCMRegistrar.register(this,
						getGOOGLE_SENDER_ID());
			} else
			{
				Log.i(TAG, "Push Token: "
						+ pushToken);
				// Cancel any existing asynchronous server registration task.
				if (asyncRegister != null)
				{
					// At most one server registration task is tracked at a time. Any earlier one
					// is cancelled before the new one starts.
					asyncRegister.cancel(true);
				}
				asyncRegister = new AsyncRegisterToken();
				asyncRegister.execute(pushToken,
						getREGISTRATION_URL());
			}
		} else
		{
			Log.e("GCM",
					"Please set your Server URL and GCM Sender ID");
		}
	}

	/**
	 * params[0] is the push token and params[1] is the registration URL. It uses the userName and
	 * context last set by registerUserToken.
	 */
	public class AsyncRegisterToken extends
			AsyncTask<String, Void, Void>
	{

		@Override
		protected Void doInBackground(
				String... params)
		{
			// register on evrovio server too.
			ServerUtilities.register(context, userName,
					params[0], params[1]);
			return null;
		}
	}

	@Override
	protected void onRegistered(
			Context context, String registrationId)
	{
		Log.i(TAG, "Device registered: regId = "
				+ registrationId);
		CommonUtilities.displayMessage(context,
				"Your device registered with GCM");
		Log.d("NAME", "" + userName);
		// Here the server registration is called directly rather than through AsyncRegisterToken.
		// It uses the userName stored by the last registerUserToken call.
		ServerUtilities.register(context, userName,
				registrationId, getREGISTRATION_URL());
	}

	@Override
	protected void onUnregistered(
			Context context, String regId)
	{
		Log.i(TAG, "Device unregistered");
		CommonUtilities.displayMessage(context,
				getString(R.string.gcm_unregistered));
	}

	/**
	 * Method called on Receiving a new message from GCM server
	 * 
	 * @param context
	 *            to identify the activity or service that is using this
	 *            instance.
	 * @param intent
	 *            from where GCM messaged is received
	 */
	@Override
	protected void onMessage(Context context,
			Intent intent)
	{
		Log.i(TAG, "Received message: "
				+ intent.getStringExtra("message"));
		String message = intent.getExtras().getString(
				"message");
		// The message goes both to the UI broadcast and to the subclass's handleNotification.
		CommonUtilities.displayMessage(context, message);
		handleNotification(context, message);
	}

	/**
	 * Method called on receiving a deleted message
	 * 
	 * @param context
	 *            to identify the activity where this instance is being used.
	 * @param total
	 *            the total number of deleted messages.
	 * */
	@Override
	protected void onDeletedMessages(
			Context context, int total)
	{
		Log.i(TAG, "Received deleted messages notification");
		// The count of deleted messages is formatted into the gcm_deleted string.
		String message = getString(
				R.string.gcm_deleted, total);
		CommonUtilities.displayMessage(context, message);
		handleNotification(context, message);
	}

	/**
	 * Method called on Error
	 * 
	 * @param context
	 *            to identify the activity where this instance is being used.
	 **/
	@Override
	public void onError(Context context,
			String errorId)
	{
		Log.i(TAG, "Received error: " + errorId);
		CommonUtilities.displayMessage(context,
				getString(R.string.gcm_error, errorId));
	}

	/**
	 * Method called on ''recoverable error''
	 * 
	 * @param context
	 *            to identify the activity where this instance is being used.
	 **/
	@Override
	protected boolean onRecoverableError(
			Context context, String errorId)
	{
		// log message
		Log.i(TAG, "Received recoverable error: "
				+ errorId);
		CommonUtilities.displayMessage(
				context,
				getString(
						R.string.gcm_recoverable_error,
						errorId));
		// Returning the superclass result leaves the retry decision to GCMBaseIntentService.
		return super.onRecoverableError(context,
				errorId);
	}

	/**
	 * Holds a connection to a bound GCMIntentService subclass. getService returns null until
	 * onServiceConnected has run.
	 */
	public static class GCMIntentServiceBinder
	{
		// binds to the given concrete subclass of GCMIntentService

		GCMIntentService mService;
		ServiceConnection mConnection;
		boolean mBound = false;
		Context context;

		public GCMIntentServiceBinder(
				Context context)
		{
			this.context = context;
		}

		public GCMIntentService getService()
		{
			return mService;
		}

		/**
		 * Binding goes through the application context with BIND_AUTO_CREATE, so the service is
		 * created if needed. mService is set later, asynchronously.
		 */
		public void bind(Context context,
				Class<? extends GCMIntentService> target)
		{
			// setting service connections to bind service
			mConnection = new ServiceConnection() {

				@Override
				public void onServiceConnected(
						ComponentName className,
						IBinder service)
				{
					// Bound to the service, cast the IBinder and get
					// the service instance
					GCMIntentService.LocalBinder binder = (GCMIntentService.LocalBinder) service;
					// The cast holds only because the service returns a LocalBinder in this same
					// process.
					mService = binder
							.getService();
					mBound = true;
				}

				@Override
				public void onServiceDisconnected(
						ComponentName arg0)
				{
					// unbound because the service has
					// been killed.
					mBound = false;
				}
			};

			Intent GCMIntentServiceIntent = new Intent(
					context
							.getApplicationContext(),
							target);

			context.getApplicationContext()
					.bindService(
							GCMIntentServiceIntent,
							mConnection,
							Context.BIND_AUTO_CREATE);
		}

		/**
		 * Unbinds once bind has been called, also before onServiceConnected has run. Clearing the
		 * connection makes a second call do nothing.
		 */
		public void unbind()
		{
			// unbind service if it was bound.
			if (mConnection != null)
			{
				context.getApplicationContext()
						.unbindService(mConnection);
				mConnection = null;
				mBound = false;
			}
		}
	}
}
