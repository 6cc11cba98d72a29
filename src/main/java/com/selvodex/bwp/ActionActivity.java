/*
 * Runs BI.CloseToast and BI.ClearAlarm, then starts the Intent that S.GetAction returns for the
 * stored PREF_SCLICK_ACTION value (default "0"), ignoring launch failures, and finishes without
 * showing any screen.
 */
package com.selvodex.bwp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class ActionActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BI.CloseToast();
		BI.ClearAlarm();
		Intent i = S.GetAction(this, S.GetStringPreference(PreferenceManager.getDefaultSharedPreferences(this), "PREF_SCLICK_ACTION", "0"));
		if (i != null) try { startActivity(i); } catch (Exception e) {}
		finish();
	}
}
