/*
 * Main settings screen. On creation it asks once for storage read permission, applies the saved
 * language, starts the BatteryReceiver service and loads the preference tree, wiring the about,
 * sub-screen and lite-only entries to onPreferenceClick. onResume either restarts the activity
 * when S.gRestart is set or shows the about message the first time PREF_SHOW_ADV is found empty.
 * onPreferenceClick opens the matching sub-screen with a left slide.
 */
package com.selvodex.bwp;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;

public class Preferences extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	SharedPreferences mPrefs;
	/**
	 * 0 means not checked yet; 1 or more means granted or a request already answered, and
	 * GetPermission acts only at 0. Example: after a denial, the result raises it to 1, so this
	 * instance does not ask again.
	 */
	int					mPermission = 0;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// check permission
		if (!S.LITE) GetPermission();

		// get and set preference
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		S.SetLocale(getResources(), S.GetStringPreference(mPrefs, "PREF_LANGUAGE", ""));

		// start battery service
		Context context = getApplicationContext();
		// The service is started every time this screen is created, and
		// ActionPreference.gUpdateTime is then set to 0.
		context.startService(new Intent(context, BatteryReceiver.class));
		ActionPreference.gUpdateTime = 0;

		setContentView(R.layout.activity_main);

		ActionBar ab = getActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
		ab.setTitle(R.string.app_name);

		addPreferencesFromResource(R.xml.userpreferences);
		findPreference("PREF_ABOUT").setOnPreferenceClickListener(this);
		findPreference("PREF_1").setOnPreferenceClickListener(this);
		findPreference("PREF_2").setOnPreferenceClickListener(this);
		findPreference("PREF_3").setOnPreferenceClickListener(this);
		findPreference("PREF_4").setOnPreferenceClickListener(this);
		findPreference("PREF_5").setOnPreferenceClickListener(this);
		// Lite builds wire PREF_AD; full builds remove the PREF_ADV category from the root screen.
		if (S.LITE)
			findPreference("PREF_AD").setOnPreferenceClickListener(this);
		else {
			PreferenceScreen ps = (PreferenceScreen)findPreference("PREF_ROOT");
			PreferenceCategory pc = (PreferenceCategory)findPreference("PREF_ADV");
			ps.removePreference(pc);
		}
	}

	private void GetPermission() {
		if (mPermission == 0) {
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
			}
			else {
				mPermission = 1;
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		mPermission++;
		GetPermission();
	}

	@Override
	protected void onResume() {
		BI.ClearAlarm();
		if (S.gRestart) {
			// The flag is cleared before the restart, so the new instance takes the normal branch.
			S.gRestart = false;
			finish();
			startActivity(new Intent(this, Preferences.class));
		}
		else {
			BI.CloseToast();
			BI.ClearAlarm();
	
			// version update advertise
			try {
				// If getPackageInfo throws, the exception is swallowed and the message is skipped.
				String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				
				// The version is stored before the message is posted, so the message shows only
				// while the preference is still empty; it appears 250 ms later through a Handler.
				if (S.GetStringPreference(mPrefs, "PREF_SHOW_ADV", "").length() == 0) {
					S.SetStringPreference(mPrefs, "PREF_SHOW_ADV", version);
					// delay 250ms
					final Context ct = this;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							S.AboutMessage(ct);
						}
					}, 250);
				}
			}
			catch (Exception e) {}
		}
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		String key = preference.getKey();
		
		if (key.equals("PREF_ABOUT")) {
			S.AboutMessage(this);
		}
		else if (key.equals("PREF_1")) {
			Intent k = new Intent(this, Preferences1.class);
			startActivity(k);
			overridePendingTransition(R.anim.leftin, R.anim.leftout);
		}
		else if (key.equals("PREF_2")) {
			Intent k = new Intent(this, Preferences2.class);
			startActivity(k);
			overridePendingTransition(R.anim.leftin, R.anim.leftout);
		}
		else if (key.equals("PREF_3")) {
			Intent k = new Intent(this, Preferences3.class);
			startActivity(k);
			overridePendingTransition(R.anim.leftin, R.anim.leftout);
		}
		else if (key.equals("PREF_4")) {
			Intent k = new Intent(this, Preferences4.class);
			startActivity(k);
			overridePendingTransition(R.anim.leftin, R.anim.leftout);
		}
		else if (key.equals("PREF_5")) {
			Intent k = new Intent(this, Preferences5.class);
			startActivity(k);
			overridePendingTransition(R.anim.leftin, R.anim.leftout);
		}
		else if (key.equals("PREF_AD")) {
			// Passes a fixed store-search URI to S.IntentActionView.
			S.IntentActionView(this, "market://search?q=pub:JINASYS");
		}
		else {
			// Keys not handled here return false.
			return false;
		}
		
		return true;
	}
}
