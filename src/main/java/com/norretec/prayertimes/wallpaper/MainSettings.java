package com.norretec.prayertimes.wallpaper;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class MainSettings extends PreferenceActivity
{
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    // Set preferences name
	    getPreferenceManager().setSharedPreferencesName("Islamic_Wallpaper_Preferences");
	    
	    // Set default values to apply in case settings have never been called
    	PreferenceManager.setDefaultValues(this, "Islamic_Wallpaper_Preferences", Context.MODE_PRIVATE, R.xml.main_settings, false);
	    
	    // Runs after setSharedPreferencesName, so the screen's preferences are stored under that
	    // name.
	    addPreferencesFromResource(R.xml.main_settings);
	}
}
