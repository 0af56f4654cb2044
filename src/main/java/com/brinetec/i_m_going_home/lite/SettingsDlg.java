/*
 * Settings screen whose items all come from the dlg_settings resource; the framework stores their
 * values in the app's default shared preferences.
 */
package com.brinetec.i_m_going_home.lite;

import android.os.Bundle;
import android.preference.PreferenceActivity;


public class SettingsDlg extends PreferenceActivity {
	
	

	/**
	 * Called when the activity is first created.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.dlg_settings);
	}

}
