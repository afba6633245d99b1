package com.evrabex.magneticforce;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen for the two preferences that MainActivity reads in onResume: pref_lock_screen
 * and pref_use_log_scale, kept in the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
