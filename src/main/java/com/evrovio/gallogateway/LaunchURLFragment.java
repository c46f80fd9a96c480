/*
 * A retained fragment takes a URL from its arguments and sends a GET request to learn the status
 * code and content type. It then asks another app to view the URL with ACTION_VIEW. If no app
 * accepts it, the fragment downloads the content to private storage and opens it through
 * DownloadProvider. Each background task stores its result in a field (headResponse or
 * completeFileName). That result is handled at once if the fragment is resumed, or else at the
 * next onResume, and each process method clears its field so the result is handled once. Both
 * tasks share the progress field, which each onPreExecute sets and each process method dismisses.
 */
package com.evrovio.gallogateway;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.evrovio.common.AsyncTask;
import com.evrovio.common.UsefulAndroidMethods;
import com.evrovio.common.ui.EvrovioOKDialogSupport;
import com.evrovio.common.ui.EvrovioProgressDialogSupport;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

public class LaunchURLFragment extends Fragment {
	/**
	 * The one progress dialog for whichever task is running; it is replaced by each task's
	 * onPreExecute and dismissed by processResponse or processDownloadResponse.
	 */
	private DialogFragment progress = null;
	AsyncOpenURL mTask;
	AsyncDownloadURL downloadTask;
	/**
	 * Stays null until the first onResume; onPostExecute treats null like false, so a result that
	 * arrives before then waits for onResume.
	 */
	private Boolean isInFront;
	String mUrl;
	/**
	 * The pending result of AsyncOpenURL; it is non-null only between onPostExecute and the
	 * processResponse call that consumes it.
	 */
	URLHeadResponse headResponse;
	/**
	 * The pending download result: null means nothing is pending, and an empty string means the
	 * download failed.
	 */
	String completeFileName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// do not destroy fragment on configuration change
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The fragment is retained, so onActivityCreated runs again after each rotation with mTask
		// already set; this check starts the lookup only once. The arguments must hold the "URL"
		// key.
		if (mTask == null) {
			mUrl = getArguments().getString("URL");
			mTask = new AsyncOpenURL();
			mTask.execute(mUrl);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		isInFront = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		isInFront = true;

		// Handles results that arrived while the fragment was paused.
		if (headResponse != null) {
			processResponse();
		}

		if (completeFileName != null) {
			processDownloadResponse();
		}
	}

	protected void processDownloadResponse() {
		// Dismisses the dialog shown by AsyncDownloadURL.onPreExecute before looking at the
		// result.
		progress.dismiss();
		if (completeFileName != null) {
			if (!completeFileName.equals("")) {
				// Now that the file is downloaded, show it!
				File webpage = new File(getActivity().getFilesDir(), completeFileName);

				String strFileName = webpage.getName();
				// Splits only at the last dot, so "report.v2.pdf" gives ["report.v2", "pdf"] and
				// ext is "pdf"; a name with no dot gives the whole name.
				String[] splits = strFileName.split("\\.(?=[^\\.]+$)");
				String ext = splits[splits.length - 1];

				MimeTypeMap myMime = MimeTypeMap.getSingleton();
				// Get the file's content type from android
				String mimeType = myMime.getMimeTypeFromExtension(ext);

				// Use video/x-m4v in place of video/m4v
				if ("video/m4v".equals(mimeType)) {
					mimeType = "video/x-m4v";
				}

				try {
					Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);
					// Passes the file as a DownloadProvider URI; the read-grant flag lets the
					// outside viewer open a file that is private to this app.
					newIntent.setDataAndType(DownloadProvider.getUri(getActivity(), completeFileName), mimeType);
					newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					getActivity().startActivity(newIntent);
				} catch (Exception e) {
					String message = "There is no app on your device capable of displaying the requested content.  Please install an appropriate viewer and try again.";
					int duration = Toast.LENGTH_LONG;

					Toast toast = Toast.makeText(getActivity(), message, duration);
					toast.show();
				}
			} else {
				DialogFragment newFragment = new EvrovioOKDialogSupport("Error",
						"We were unable to download the requested content.  Please try again later.");
				newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
			}

			// Cleared so a later onResume does not open the file again.
			completeFileName = null;
		}
	}

	protected void processResponse() {
		progress.dismiss();
		if (headResponse != null) {
			// Check response code
			if (headResponse.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				// Session has expired
				GalloGateway app = (GalloGateway) getActivity().getApplicationContext();
				// The response code is 401 either from the server or from the session-expiry
				// mapping in AsyncOpenURL; the app handles it and this activity closes.
				app.handle401(getActivity());
				getActivity().finish();
			} else if (headResponse.responseCode != HttpURLConnection.HTTP_OK && headResponse.responseCode != HttpURLConnection.HTTP_MOVED_TEMP
					&& headResponse.responseCode != HttpURLConnection.HTTP_MOVED_PERM) {
				// The URL we were given is invalid or expired
				DialogFragment newFragment = new EvrovioOKDialogSupport("Error",
						"The content you've requested is not available at this time.  Please try again later.");
				newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
			} else {
				// We have URL linking to content.  Find out what it can handle
				try {
					Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);
					// Uses the original URL, not a redirect target, together with the content type
					// that has its parameters removed.
					newIntent.setDataAndType(Uri.parse(mUrl), headResponse.contentType);
					getActivity().startActivity(newIntent);
				} catch (Exception e) {
					// Handler couldn't load page; try to download
					downloadTask = new AsyncDownloadURL();
					downloadTask.execute(mUrl);
				}
			}
			// Cleared so that onResume does not handle the same response twice.
			headResponse = null;
		}
	}

	/**
	 * AsyncTask that requests the URL to get its response code and content type
	 * 
	 */
	public class AsyncOpenURL extends AsyncTask<String, Void, URLHeadResponse> {

		@Override
		protected URLHeadResponse doInBackground(String... params) {
			// Check for the URL
			URLHeadResponse headResponse;
			try {
				URL url = new URL(params[0]);

				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// Only the status code and Content-Type header are read; the body is never
				// consumed before disconnect.
				connection.setRequestMethod("GET");
				connection.connect();

				headResponse = new URLHeadResponse();
				headResponse.responseCode = connection.getResponseCode();
				headResponse.contentType = connection.getContentType();
				if (headResponse.contentType != null) {
					// Keeps only the media type, so "application/pdf; charset=binary" becomes
					// "application/pdf".
					headResponse.contentType = headResponse.contentType.split(";")[0];
				}

				connection.disconnect();

			} catch (Exception e) {
				// We have no internet connection, or our session has expired
				headResponse = new URLHeadResponse();
				// Only an exception whose class is exactly IOException with this message counts as
				// an expired session (401); every other failure becomes 500.
				if (e.getClass().equals(IOException.class) && e.getMessage().equals("No authentication challenges found")) {
					headResponse.responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
				} else {
					headResponse.responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
				}
			}
			return headResponse;
		}

		@Override
		protected void onPostExecute(URLHeadResponse headResponse) {
			LaunchURLFragment.this.headResponse = headResponse;

			// Handle the response now only if the fragment is in front; otherwise onResume() does it
			if (isInFront != null && isInFront) {
				processResponse();
			}
		}

		@Override
		protected void onPreExecute() {
			if (!UsefulAndroidMethods.isOnline(getActivity())) {
				DialogFragment newFragment = new EvrovioOKDialogSupport("Error",
						"No internet connection detected.  Please check settings and try again.");
				newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
				cancel(true);
			} else {
				progress = new EvrovioProgressDialogSupport("Locating Content...",
						"Please wait while we locate your document.");
				progress.setCancelable(false);
				progress.show(getActivity().getSupportFragmentManager(), "locating");
			}
		}
	}

	public class AsyncDownloadURL extends AsyncTask<String, Integer, String> {
		// The application, since the activity may be recreated while the download runs
		private Context context;

		public AsyncDownloadURL() {
			// Passes THREAD_PRIORITY_FOREGROUND to the base task's constructor.
			super(android.os.Process.THREAD_PRIORITY_FOREGROUND);
		}

		@Override
		protected void onPreExecute() {
			if (!UsefulAndroidMethods.isOnline(getActivity())) {
				DialogFragment newFragment = new EvrovioOKDialogSupport("Error",
						"No internet connection detected.  Please check settings and try again.");
				newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
				cancel(true);
			} else {
				context = getActivity().getApplicationContext();
				// Uses the custom dialog because onProgressUpdate needs a horizontal bar from 0 to
				// 100.
				progress = new CustomEvrovioProgressDialog("Downloading Item...",
						"Please wait while your requested content is downloaded.");
				progress.setCancelable(false);
				progress.show(getActivity().getSupportFragmentManager(), "downloading");
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// An empty string is the failure value that processDownloadResponse reports with an
			// error dialog.
			String completeFileName = "";
			InputStream urlStream = null;
			FileOutputStream fos = null;
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(params[0]).openConnection();
				con.setRequestMethod("GET");
				con.connect();
				String contentType = con.getContentType();
				int fileLength = con.getContentLength();

				// Drops parameters, e.g. "text/plain; charset=utf-8" gives "text/plain"
				String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(
						contentType == null ? null : contentType.split(";")[0].trim());
				// A null content type, or one MimeTypeMap does not know, falls back to the URL's
				// extension.
				if (extension == null) {
					// No known content type: the URL's own extension, if any
					extension = MimeTypeMap.getFileExtensionFromUrl(params[0]);
				}

				File myDir = context.getFilesDir();

				String fileName = "";
				// Builds uuid + "." + extension and retries until no file with that name exists in
				// the app's files directory.
				do {
					String uuid = UUID.randomUUID().toString();
					fileName = uuid + "." + extension;
				} while ((new File(myDir, fileName)).exists());

				completeFileName = fileName;

				urlStream = con.getInputStream();
				// Private; the viewer reads it through DownloadProvider
				fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				BufferedInputStream bis = new BufferedInputStream(urlStream);

				int APPROX_MAX_PAGE_SIZE = 4096;

				byte[] buf = new byte[APPROX_MAX_PAGE_SIZE];
				ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(APPROX_MAX_PAGE_SIZE);
				int current;
				long total = 0l;
				do {
					// Reads up to 4096 bytes at a time and writes each chunk to the file; read
					// returns -1 at end of stream, which ends the loop.
					current = bis.read(buf, 0, buf.length);
					total += current;
					if (current > 0) {
						byteArrayBuffer.append(buf, 0, current);
						fos.write(byteArrayBuffer.toByteArray());
						byteArrayBuffer.clear();
						// Percent of the Content-Length read so far: 8192 of 16384 bytes gives
						// (8192*100)/16384 = 50.
						publishProgress((int) ((total * 100) / fileLength));
					}
				} while (current >= 0);

				fos.close();

				bis.close();

				urlStream.close();

			} catch (Exception e) {
				Log.e("VIEWFILE", "Error while downloading a file for online viewing: " + e);
				// Any failure, whether connecting, naming, reading or writing, returns the empty
				// failure value.
				completeFileName = "";
			} finally {
				// Also closes the streams when an exception skipped the closes in the try block;
				// an IOException while closing is ignored.
				try {
					if (fos != null) fos.close();
					if (urlStream != null) urlStream.close();
				} catch (IOException e) {
				}
			}
			return completeFileName;
		}

		@Override
		protected void onPostExecute(String result) {
			// This assigns the fragment's field, not the local variable of the same name in
			// doInBackground.
			completeFileName = result;

			// Handle the download now only if the fragment is in front; otherwise onResume() does it
			if (isInFront != null && isInFront) {
				processDownloadResponse();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progressInt) {
			super.onProgressUpdate(progressInt);

			// The cast relies on progress being the CustomEvrovioProgressDialog set in
			// onPreExecute, whose onCreateDialog returns a ProgressDialog.
			ProgressDialog tempProgress = (ProgressDialog) progress.getDialog();
			tempProgress.setProgress(progressInt[0]);
		}
	}

	/**
	 * Carries the status code and stripped content type from AsyncOpenURL to processResponse.
	 */
	private class URLHeadResponse {
		public int responseCode;
		public String contentType;
	}

	public class CustomEvrovioProgressDialog extends EvrovioProgressDialogSupport {

		/**
		 * Lets the nested dialog reach the fragment's downloadTask when back is pressed.
		 */
		protected LaunchURLFragment getLaunchURLFragment() {
			return LaunchURLFragment.this;
		}

		public CustomEvrovioProgressDialog(String title, String message) {
			super(title, message);
		}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			// Expects "title" and "message" in the dialog's arguments bundle.
			String title = getArguments().getString("title");
			String message = getArguments().getString("message");

			// Since we want a progress bar for this dialog, we use a custom progress dialog
			CustomProgressDialog dialog = new CustomProgressDialog(getActivity());
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setIndeterminate(false);
			// The maximum of 100 matches the percentages sent by onProgressUpdate.
			dialog.setMax(100);
			dialog.setCancelable(true);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			return dialog;
		}

		private class CustomProgressDialog extends ProgressDialog {
			public CustomProgressDialog(Context context) {
				super(context);
			}

			@Override
			public void onBackPressed() {
				super.onBackPressed();

				try {
					// Any exception from the cancel call, such as a null downloadTask, is
					// swallowed so the dialog still closes.
					getLaunchURLFragment().downloadTask.cancel(true);
				} catch (Exception e) {
					// We don't care if this fails
				}
				dismiss();
			}
		}
	}
}
