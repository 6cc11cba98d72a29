/*
 * Hosts the log graph view with a menu for graph settings and one for choosing which graphs to
 * show. A receiver redraws the view on the app's own battery-change broadcast; it is registered in
 * onCreate and unregistered in onDestroy. Each menu dialog builds a filtered row list and records
 * in listMap which array index each row stands for. Ticked boxes change the view's flags at once,
 * and SaveLogGraphInfoPref stores them on OK or cancel. The FormWhere extra sets the exit
 * animation and whether the home button reopens Preferences.
 */
package com.selvodex.bwp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

public class LogActivity extends Activity {

	/**
	 * Most recently created instance; the home case uses it as the Intent context.
	 */
	static LogActivity gActivity;

	private LogView gView;

	/**
	 * Read from the "FormWhere" launch extra; when true, finish plays the right-slide animation
	 * itself.
	 */
	boolean	mFormWhere = false;
	
	/**
	 * Maps a row of the open dialog to its index in the full string array. Both dialogs share it,
	 * and it is rebuilt each time one opens, because hidden rows shift the positions.
	 */
	int[]	listMap;
	
	// battery change receiver
	BroadcastReceiver mMediaChangeBR =  new BroadcastReceiver() {@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(S.gPackage + ".ACTION_BATTERY_CHANGED")) {
				// Redraws only while the view is on screen.
				if (gView.isShown()) {
					gView.invalidate();
				}
			}
	}};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFormWhere = getIntent().getBooleanExtra("FormWhere", false);
		gActivity = this;

		// set shared preferenced
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The locale is applied before setContentView so the inflated layout and title use the
		// chosen language.
		S.SetLocale(getResources(), S.GetStringPreference(prefs, "PREF_LANGUAGE", ""));

		setContentView(R.layout.activity_logview);

		ActionBar ab = getActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		ab.setTitle(R.string.actv_log_title);

		gView = (LogView) findViewById(R.id.logView);

		// receive battery change message
		IntentFilter filter = new IntentFilter();
		filter.addAction(S.gPackage + ".ACTION_BATTERY_CHANGED");
		registerReceiver(mMediaChangeBR, filter);
	}

	
	@Override
	public void finish() {
		super.finish();
		// The animation call comes after super.finish so it applies to this exit.
		if (mFormWhere) {
			overridePendingTransition(R.anim.rightin, R.anim.rightout);
		}
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver( mMediaChangeBR );
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// get preferenced
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The saved language is applied again before the base class handles the new configuration.
		S.SetLocale(getResources(), S.GetStringPreference(prefs, "PREF_LANGUAGE", ""));
		super.onConfigurationChanged(newConfig);
	}
	
	// option menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 1, 0, R.string.menu_option).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, 2, 0, R.string.menu_selectgraph_title).setIcon(android.R.drawable.ic_menu_agenda);
		return true;
	}

	// option menu click
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Resources res = getResources();
		switch (item.getItemId()) {
		case 1:		// Option
			final String[] setList = res.getStringArray(R.array.pref_log_set_list);
			int setListSize = setList.length;
			// Graph type 1 leaves out the first setting, so the arrays are one shorter. Example:
			// with four settings, listMap becomes {1, 2, 3}, and ticking row 0 changes
			// mSetting[1].
			if (gView.mGraphType == 1) setListSize--;
			listMap = new int[setListSize];
			String[] mDisplistItems = new String[setListSize];
			boolean[] mSetItems = new boolean[setListSize];
			int i = 0;
			for (int n = 0; n < setList.length; n++) {
				if (n == 0 && gView.mGraphType == 1) continue;
				listMap[i] = n;
				mDisplistItems[i] = setList[n];
				mSetItems[i] = gView.mSetting[n];
				i++;
			}
			new AlertDialog.Builder(this)
			.setTitle(R.string.menu_option)
			.setMultiChoiceItems(mDisplistItems, mSetItems, 
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean checked) {
						// Changes apply at once; OK and cancel both save them, so they can't be
						// discarded.
						gView.mSetting[listMap[which]] = checked;
						gView.invalidate();
					}
				}
			)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					gView.SaveLogGraphInfoPref();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					gView.SaveLogGraphInfoPref();					
				}
			})
			.show();
			return true;

		case 2:		// Show Graph
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			int voltageUnit = S.GetStringToIntPreference(prefs, "PREF_UNIT_VOLTAGE", "0");
			int tempUnit = S.GetStringToIntPreference(prefs, "PREF_UNIT_DEGREES", "0");
			final String[] mlist = res.getStringArray(R.array.pref_log_graph_list);
			int len = mlist.length;
			// len must drop by exactly as many rows as the loop below skips, or listMap and the
			// arrays fall out of step.
			if (voltageUnit == 2) len--;						// index 0 is voltage
			if (tempUnit == 2) len--;							// index 3 is temperature
			// In lite, index 2 is already among the three, so the API 26 decrement applies only
			// outside lite. Example: lite with voltage unit 2 gives len = length − 4 and listMap
			// starting {1, 3, 4, 5}.
			if (S.LITE) len -= 3;								// indexes 2, 6, 7 are hidden in lite version
			else if (Build.VERSION.SDK_INT >= 26) len--;			// index 2 is iconpack
			listMap = new int[len];
			String[] nDisplistItems = new String[len];
			boolean[] nSetItems = new boolean[len];
			int k = 0;
			for (int n = 0; n < mlist.length; n++) {
				if (n == 0 && voltageUnit == 2) continue;		// index 0 is voltage
				if (n == 2 && (S.LITE || Build.VERSION.SDK_INT >= 26)) continue;		// index 2 is iconpack
				if (n == 3 && tempUnit == 2) continue;			// index 3 is temperature
				if (n == 6 && S.LITE) continue;
				if (n == 7 && S.LITE) continue;
				listMap[k] = n;
				nDisplistItems[k] = mlist[n];
				// Graph type 0 reads and writes graphShowR; any other type uses graphShowC.
				nSetItems[k] = (gView.mGraphType == 0) ? gView.graphShowR[n] : gView.graphShowC[n];
				k++;
			}
			new AlertDialog.Builder(this)
			.setTitle(R.string.menu_selectgraph_title)
			.setMultiChoiceItems(nDisplistItems, nSetItems, 
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean checked) {
						if (gView.mGraphType == 0)
							gView.graphShowR[listMap[which]] = checked;
						else
							gView.graphShowC[listMap[which]] = checked;
						gView.invalidate();
					}
				}
			)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					gView.SaveLogGraphInfoPref();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					gView.SaveLogGraphInfoPref();					
				}
			})
			.show();
			return true;

		case android.R.id.home :		// Home button
			// Without FormWhere, home reopens Preferences and plays the slide here. With it,
			// finish plays the same slide, so the animation runs once either way.
			if (!mFormWhere)
				startActivity(new Intent(gActivity, Preferences.class));
			finish();
			if (!mFormWhere)
				overridePendingTransition(R.anim.rightin, R.anim.rightout);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
