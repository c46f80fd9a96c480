/*
 * Pairs with SimpleCursorLoader, which reloads on every start and keeps no cursor; this class only
 * routes each result into the adapter.
 */
package com.evrovio.common.data;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

/**
 * Framework LoaderCallbacks that hand out one given loader and put each cursor it loads into the
 * adapter, which closes the one it replaces.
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
		// id and args are ignored and the same loader instance is always returned, so one
		// callbacks object serves one loader id.
		return mLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// changeCursor closes the cursor it replaces. Nothing else closes the cursors from the
		// framework loader.
		mAdapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Passing null closes the last cursor and empties the list.
		mAdapter.changeCursor(null);
	}
}
