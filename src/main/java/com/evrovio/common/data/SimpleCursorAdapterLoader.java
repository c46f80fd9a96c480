package com.evrovio.common.data;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

/**
 * Framework LoaderCallbacks that hand out one given loader and swap each cursor it loads into
 * the adapter. The loader, not the adapter, closes the cursors.
 */
public class SimpleCursorAdapterLoader implements LoaderManager.LoaderCallbacks<Cursor> {

	SimpleCursorAdapter mAdapter;
	SimpleCursorLoader mLoader;

	public SimpleCursorAdapterLoader(SimpleCursorAdapter adapter, SimpleCursorLoader loader) {
		mAdapter = adapter;
		mLoader = loader;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return mLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}
}
