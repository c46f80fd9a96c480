/*
 * Pairs with SimpleCursorLoaderSupport, which keeps and closes its own cursors. Routing them here
 * with swapCursor, which does not close anything, means no cursor is closed twice.
 */
package com.evrovio.common.data;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * Support-library LoaderCallbacks that hand out one given loader and swap each cursor it loads
 * into the adapter. The loader, not the adapter, closes the cursors.
 */
public class SimpleCursorAdapterLoaderSupport implements LoaderManager.LoaderCallbacks<Cursor> {

	SimpleCursorAdapter mAdapter;
	SimpleCursorLoaderSupport mLoader;

	public SimpleCursorAdapterLoaderSupport(SimpleCursorAdapter adapter, SimpleCursorLoaderSupport loader) {
		mAdapter = adapter;
		mLoader = loader;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The given loader is returned whatever id or args are passed, so register it under one id
		// only.
		return mLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor hands back the old cursor without closing it; the loader closes it right
		// after this callback returns.
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Leaves the adapter holding no cursor once the loader is reset.
		mAdapter.swapCursor(null);
	}
}
