/*
 * register loops around post, the one method that talks to the network. post reports every failure
 * as an IOException, and that exception is what drives each retry. Progress and the final outcome
 * are shown through string resources formatted with the attempt count.
 */
package com.evrovio.common.pushnotifications;

import android.content.Context;
import android.util.Log;

import com.evrovio.common.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends a device's push token for a user to the app's registration server, retrying a few times
 * with a doubling pause. Each step is reported through CommonUtilities.displayMessage. Call it
 * off the main thread.
 */
public final class ServerUtilities
{

	private static final String TAG = "ServerUtilities";

	/**
	 * With 3 attempts and a 1000 ms start, the pauses are 1000 ms and then 2000 ms; no pause
	 * follows the last attempt.
	 */
	private static final int MAX_ATTEMPTS = 3;

	private static final long BACKOFF_MILLI_SECONDS = 1000;

	/**
	 * POSTs user and token as a form to serverUrl. An interrupted pause between attempts stops
	 * the retries quietly.
	 */
	public static void register(Context context, String user,
			String regId, String serverUrl)
	{
		Log.i(TAG, "registering device (regId = " + regId + ")");
		long backoff = BACKOFF_MILLI_SECONDS;
		for (int i = 1; i <= MAX_ATTEMPTS; i++)
		{
			try
			{
				CommonUtilities.displayMessage(context, context.getString(
						R.string.server_registering, i, MAX_ATTEMPTS));
				// A null user is sent as an empty value. Both values are URL-encoded, so a token
				// containing + or / survives form decoding.
				post(serverUrl, "user=" + URLEncoder.encode(user == null ? "" : user, "UTF-8")
						+ "&token=" + URLEncoder.encode(regId, "UTF-8"));
				CommonUtilities.displayMessage(context,
						context.getString(R.string.server_registered));
				// Returning here on success skips the error message after the loop.
				return;
			} catch (IOException e)
			{
				Log.e(TAG, "Failed to register on attempt " + i, e);
				// No pause after the last failure; break goes straight to the error message.
				if (i == MAX_ATTEMPTS)
				{
					break;
				}
				try
				{
					Thread.sleep(backoff);
				} catch (InterruptedException e1)
				{
					// Restores the interrupt status that sleep cleared, so the caller can still
					// see it. No error message is shown on this path.
					Thread.currentThread().interrupt();
					return;
				}
				// After the first pause 1000 becomes 2000; the doubled value is never used after
				// the last attempt.
				backoff *= 2;
			}
		}
		CommonUtilities.displayMessage(context, context.getString(
				R.string.server_register_error, MAX_ATTEMPTS));
	}

	/**
	 * Any status outside 2xx counts as a failure.
	 */
	private static void post(String endpoint, String body) throws IOException
	{
		byte[] bytes = body.getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
		try
		{
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// A fixed length streams the body with a Content-Length header instead of buffering
			// it.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			// getResponseCode completes the request. A connection failure surfaces here or at
			// getOutputStream as an IOException, which register retries.
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300)
			{
				throw new IOException("Post failed with error code " + status);
			}
		} finally
		{
			// Runs on both success and failure, releasing the connection.
			conn.disconnect();
		}
	}
}
