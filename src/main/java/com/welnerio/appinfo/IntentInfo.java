/*
 * Reports the data URI of the intent that opened or last reached the current activity, through a
 * lazily created shared instance. initialize must store the Main host first; before that,
 * getOpenedByUrl hits a null host, catches the exception and returns "".
 */
package com.welnerio.appinfo;

import android.content.Intent;
import android.util.Log;

import com.welnerio.mobile.plugin.Main;
import com.welnerio.mobile.plugin.PluginWrapper;

public class IntentInfo extends PluginWrapper {
	private Main mainApp;
	private static IntentInfo instance = null;
	
	public static IntentInfo getInstance() {
		if (instance == null) {
			instance = new IntentInfo();
		}
		return instance;
	}

	public static String OpenedByUrl() {
		return getInstance().getOpenedByUrl();
	}

	public String getOpenedByUrl() {
		try {
			Intent intent = mainApp.getCurrentActivity().getIntent();
			Log.i("NEO", "Open by URL: " + intent.getDataString() + " with categories: " + intent.getCategories() );
			// Null data, as on a plain launcher start, becomes "" so callers never get null.
			String ret = intent.getDataString();
			if( ret == null )
				return "";
			
			return ret;
		} catch (Exception ex) {
			Log.e("NEO", "Exception in getOpenedByUrl() with message: " + ex.getMessage() );
			return "";
		}
	}

	@Override
	public void initialize(Main mainApp) {
		this.mainApp = mainApp;
	}
}
