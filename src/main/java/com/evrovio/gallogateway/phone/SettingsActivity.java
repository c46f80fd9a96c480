/*
 * Only inflates the preference XML; the preference framework reads and writes the values itself.
 */
package com.evrovio.gallogateway.phone;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Media cache settings from res/xml/preferences.xml: Wi-Fi-only caching (pref_wifi), minimum free
 * space in MB (pref_free_space) and the clear cache dialog. GalloGateway.readyToCache reads them.
 */
public class SettingsActivity extends PreferenceActivity {

	/**
	 * addPreferencesFromResource is deprecated in favour of preference fragments, hence the
	 * suppression.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
