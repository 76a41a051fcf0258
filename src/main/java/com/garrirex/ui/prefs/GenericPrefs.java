/*
 * Base preference screen that subclasses customise through two hooks. onCreate sets the custom
 * layout, passes the nav title view to onNavTitleCreated, inflates settings_pref, calls
 * onPreferencesLoaded, and finally registers itself for preference changes. This order lets a
 * subclass prepare its own state in the title hook before any preference is looked up.
 */
package com.garrirex.ui.prefs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;

import com.hooge.learn.language.ecdict.R;

public abstract class GenericPrefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private String logTag = "PreferenceActivity";
	private View navTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set the custom layout
		setContentView(R.layout.preference_list_content_custom);

		// find nav title, and create
		navTitle = findViewById(R.id.nav_title);
		onNavTitleCreated(navTitle);
				
		// load the preferences from xml
		addPreferencesFromResource(R.xml.settings_pref);
		
		// preferences loaded in
		onPreferencesLoaded();
		
		// register for on preference change listener
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * This method is empty here, but the registration in onCreate routes every preference change
	 * to it, so a subclass can override it.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// not used
	}

	
	/**
	 * Called when we find the custom nav title. here
	 * we would just set a title, etc.
	 */
	protected void onNavTitleCreated(View title) {		
		// not used
	}
	
	/**
	 * Called when the preferences are loaded. Here we should
	 * just set our custom preference values 
	 */
	protected void onPreferencesLoaded() {		
		// not used
	}
	


}
