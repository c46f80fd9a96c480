package com.evrovio.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one access point to the application's private preferences file. Every write is committed
 * before the setter returns.
 */
public class SharedPreferencesHelper {

	static final String PREFS_NAME = "EvrovioPreferences";

	private static SharedPreferencesHelper sInstance = null;

	private final SharedPreferences mPrefs;

	/**
	 * The first call fixes the instance on the application context of the context it is given.
	 */
	public static synchronized SharedPreferencesHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new SharedPreferencesHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	private SharedPreferencesHelper(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPrefs.getBoolean(key, defValue);
	}

	public void setBoolean(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).commit();
	}

	public String getString(String key, String defValue) {
		return mPrefs.getString(key, defValue);
	}

	public void setString(String key, String value) {
		mPrefs.edit().putString(key, value).commit();
	}

	public long getLong(String key, long defValue) {
		return mPrefs.getLong(key, defValue);
	}

	public void setLong(String key, long value) {
		mPrefs.edit().putLong(key, value).commit();
	}
}
