/*
 * A preference screen built from the settings XML resource, with a reference kept to the resulting
 * screen. View creation is left entirely to the base fragment.
 */
package com.pelrivo.mobile.android.uil.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrivo.mobile.android.R;

public class SettingsFragment extends PreferenceFragment {

	public final static String TAG = "SettingsFragment";
	
	private PreferenceScreen	mPreferenceScreen;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		addPreferencesFromResource(R.xml.fragment_settings);
		// This is read after addPreferencesFromResource, so it holds the screen inflated from the
		// XML.
		mPreferenceScreen = getPreferenceScreen();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
}
