/*
 * A small task runner. execute calls onPreExecute on the caller's thread, starts one new thread
 * for doInBackground, and posts the result back through a Handler on the main looper. The volatile
 * cancel flag is the only state the threads share. It is checked after onPreExecute, before each
 * progress post, and again on the main thread before onPostExecute.
 */
package com.evrovio.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Works like android.os.AsyncTask, but each task runs doInBackground on its own thread at the
 * android.os.Process thread priority given to the constructor. onPreExecute runs inside execute;
 * onProgressUpdate and onPostExecute run on the main thread. A task cancelled before its
 * background work starts never runs it, and a cancelled task never gets onPostExecute.
 */
public abstract class AsyncTask<Params, Progress, Result> {

	private final int mPriority;
	/**
	 * Bound to the main looper, so posts made from the worker thread run on the main thread
	 * whatever thread called execute.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * cancel writes this flag and the worker and main threads read it, so volatile makes each
	 * write visible to them.
	 */
	private volatile boolean mCancelled = false;
	private Thread mThread;

	/**
	 * Runs at android.os.Process.THREAD_PRIORITY_BACKGROUND, like android.os.AsyncTask.
	 */
	public AsyncTask() {
		this(android.os.Process.THREAD_PRIORITY_BACKGROUND);
	}

	public AsyncTask(int threadPriority) {
		mPriority = threadPriority;
	}

	/**
	 * Call on the main thread.
	 */
	public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
		onPreExecute();
		// onPreExecute may itself call cancel; the task then stops here, before any thread is
		// made.
		if (mCancelled) {
			return this;
		}
		mThread = new Thread(new Runnable() {
			public void run() {
				// setThreadPriority acts on the calling thread, so it must run inside the new
				// thread and not in execute.
				android.os.Process.setThreadPriority(mPriority);
				final Result result = doInBackground(params);
				mHandler.post(new Runnable() {
					public void run() {
						// Checked at delivery time on the main thread, so a cancel that comes
						// after doInBackground returned still drops the result.
						if (!mCancelled) {
							onPostExecute(result);
						}
					}
				});
			}
		});
		mThread.start();
		return this;
	}

	/**
	 * Interrupts the background thread when mayInterruptIfRunning is true.
	 */
	public final void cancel(boolean mayInterruptIfRunning) {
		mCancelled = true;
		if (mayInterruptIfRunning && mThread != null) {
			// interrupt only sets the thread's interrupt status; doInBackground stops early only
			// if it checks that status or blocks in an interruptible call.
			mThread.interrupt();
		}
	}

	protected final void publishProgress(final Progress... values) {
		// An update posted before a later cancel still reaches onProgressUpdate.
		if (!mCancelled) {
			mHandler.post(new Runnable() {
				public void run() {
					onProgressUpdate(values);
				}
			});
		}
	}

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}
}
