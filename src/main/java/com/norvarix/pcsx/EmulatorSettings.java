/*
 * Shows the preferences defined in the settings XML resource. PreferenceActivity writes each
 * change into the app's default shared preferences.
 */
package com.norvarix.pcsx;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings on the default shared preferences.
 */
public class EmulatorSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
