package com.dalnonix.commentmoviecast;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that WebServerService reads: the movie folder and the HTTP and WebSocket ports.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
