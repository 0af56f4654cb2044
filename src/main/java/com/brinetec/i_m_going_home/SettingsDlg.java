package com.brinetec.i_m_going_home;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.brinetec.i_m_going_home.lite.R;

/**
 * Settings screen; its keys, such as "iHomePath", are read through the default shared preferences.
 */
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
