/*
 * Builds a preference screen in code with one check box. The box mirrors the push manager's
 * user-notification switch and sets it when tapped.
 */
package com.evrovio.gallogateway.phone.preference;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.urbanairship.UAirship;

/**
 * Push settings: one check box that turns user notifications on or off in the push manager.
 */
public class PushPreferencesActivity extends PreferenceActivity {

	/**
	 * createPreferenceScreen and setPreferenceScreen are deprecated on PreferenceActivity, hence
	 * the suppression.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);

		// The push manager keeps the state, so the box is not persisted in the preferences.
		CheckBoxPreference notifications = new CheckBoxPreference(this);
		notifications.setKey("push_notifications");
		notifications.setTitle("Push notifications");
		notifications.setSummary("Show a notification when a message arrives");
		notifications.setPersistent(false);
		// The initial state is read from the push manager every time the screen is created,
		// because nothing is stored locally.
		notifications.setChecked(UAirship.shared().getPushManager().getUserNotificationsEnabled());
		notifications.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is the box's new checked state as a Boolean, and it goes straight to
				// the push manager.
				UAirship.shared().getPushManager().setUserNotificationsEnabled((Boolean) newValue);
				// Returning true lets the check box take the new state; false would leave it
				// unchanged on screen.
				return true;
			}
		});
		screen.addPreference(notifications);

		setPreferenceScreen(screen);
	}
}
