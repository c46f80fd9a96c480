/*
 * getUri turns a file name into a content URI, and openFile turns such a URI back into a file
 * under getFilesDir. The file is always opened read-only, whatever mode is asked for. The other
 * provider methods do nothing and return null or 0.
 */
package com.evrovio.gallogateway;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets a viewer read a file that LaunchURLFragment downloaded into the app's private files
 * directory, only through an intent that grants it read access.
 */
public class DownloadProvider extends ContentProvider {

	public static Uri getUri(Context context, String fileName) {
		// Uri.encode also escapes slashes and spaces, so a name like report q1.pdf becomes the
		// single segment report%20q1.pdf.
		return Uri.parse("content://" + context.getPackageName() + ".downloads/" + Uri.encode(fileName));
	}

	@Override
	public boolean onCreate() {
		// Nothing to set up, since each file is opened per request.
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The last path segment alone, so that the file stays inside the files directory
		File file = new File(getContext().getFilesDir(), new File(uri.getPath()).getName());
		// When no such file exists, open throws FileNotFoundException and the caller receives it.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
