/*
 * Wraps one SharedPreferences file, named PREFS_NAME and opened in MODE_PRIVATE. getInstance
 * builds a new light wrapper on every call, and each setter opens its own editor and writes a
 * single key.
 */
package com.evrovio.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one access point to the application's private preferences file. Every write is committed
 * before the setter returns.
 */
public class SharedPreferencesHelper {

	static final String PREFS_NAME = "EvrovioPreferences";

	private final SharedPreferences mPrefs;

	/**
	 * A helper over the preferences of the application of the given context. Android keeps one
	 * SharedPreferences object per file, so every helper sees the same values.
	 */
	public static SharedPreferencesHelper getInstance(Context context) {
		// The application context keeps a helper from holding on to an activity.
		return new SharedPreferencesHelper(context.getApplicationContext());
	}

	private SharedPreferencesHelper(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPrefs.getBoolean(key, defValue);
	}

	public void setBoolean(String key, boolean value) {
		// commit blocks the calling thread until the value is written to the file.
		mPrefs.edit().putBoolean(key, value).commit();
	}

	public String getString(String key, String defValue) {
		return mPrefs.getString(key, defValue);
	}

	public void setString(String key, String value) {
		mPrefs.edit().putString(key, value).commit();
	}

	public long getLong(String key, long defValue) {
		// Reading a key that was stored under another type throws ClassCastException instead of
		// returning defValue.
		return mPrefs.getLong(key, defValue);
	}

	public void setLong(String key, long value) {
		mPrefs.edit().putLong(key, value).commit();
	}
}
