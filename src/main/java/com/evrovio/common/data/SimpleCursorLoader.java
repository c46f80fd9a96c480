/*
 * Unlike SimpleCursorLoaderSupport, it keeps no cursor. Every start runs loadInBackground again,
 * and closing old cursors is left to the adapter's changeCursor.
 */
package com.evrovio.common.data;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

/**
 * A framework AsyncTaskLoader for a cursor that subclasses produce in loadInBackground; it loads
 * each time it is started.
 */
public abstract class SimpleCursorLoader extends AsyncTaskLoader<Cursor> {

	public SimpleCursorLoader(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}
}
