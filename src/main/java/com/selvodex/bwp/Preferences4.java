/*
 * Settings screen for what the home-screen widget does when tapped. Each preference is wired to
 * this activity as change or click listener, and its summary shows a "current : value" line. The
 * click-action entry starts disabled with a placeholder. From onResume, gRunnable polls every 500
 * ms until ActionPreference.gUpdateTime is nonzero or its retry count runs out, then shows the
 * stored action name and enables the entry. onPause cancels polling and refreshes the app widget.
 */
package com.selvodex.bwp;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

public class Preferences4 extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
	SharedPreferences mPrefs;
	Resources mRes;
	String mCurrent, mDefault;
	int mSisCnt;
	Handler gHandler = new Handler();
	/**
	 * Each run reschedules itself on gHandler, so only one chain of polls is live between onResume
	 * and onPause.
	 */
	Runnable gRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Trace: mSisCnt starts at 0 and rises by one per miss; the miss that sets it to 9
			// still reposts, so the tenth run (about five seconds in) enables the entry even if
			// the list never reported ready.
			if (ActionPreference.gUpdateTime != 0 || mSisCnt == 9)
			{
				Preference pf = findPreference("PREF_CLICK_ACTION");
				String pName = S.GetStringPreference(mPrefs, "PREF_CLICK_ACTION_NAME", mDefault);
				pf.setSummary(mCurrent + pName);
				pf.setEnabled(true);
			}
			else
			{
				mSisCnt++;
				if (mSisCnt < 10)
					gHandler.postDelayed(gRunnable, 500);
			}
		}
	};
	
	/**
	 * Returns the matching index, or -1 when pValue is not among the entry values, in which case
	 * the summary shows the default label.
	 */
	private int SetListSummary(ListPreference lp, String pValue)
	{
		CharSequence[] entries = lp.getEntries();
		CharSequence[] values = lp.getEntryValues();
		
		int index = -1;
		
		for (int i = 0; i < values.length; i++)
		{
			// No break, so with duplicate values the last match is used.
			if (pValue.equals(values[i]))
			{
				index = i;
			}
		}
		if (index == -1)
		{
			lp.setSummary(mCurrent + mDefault);
		}
		else
		{
			lp.setSummary(mCurrent + entries[index]);
		}
		
		return index;
	}
	
	private void SetListPreference(String pKey)
	{
		ListPreference lp = (ListPreference) findPreference(pKey);
		lp.setOnPreferenceChangeListener(this);
		SetListSummary(lp, lp.getValue());
	}
	
	private void SetWidgetLocPreference(String pKey)
	{
		WidgetLocPreference lp = (WidgetLocPreference) findPreference(pKey);
		lp.setOnPreferenceChangeListener(this);
		lp.setSummary(lp.toString());
	}
	
	private void SetWidgetResPreference(String pKey)
	{
		WidgetSizePreference lp = (WidgetSizePreference) findPreference(pKey);
		lp.setOnPreferenceChangeListener(this);
		lp.setSummary(lp.toString());
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Starts loading the app list that gRunnable waits for via gUpdateTime.
		ActionPreference.LoadAppList(this);
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mRes = getResources();
		// The locale is applied before any strings are read so the summaries come out in the
		// chosen language.
		S.SetLocale(getResources(), S.GetStringPreference(mPrefs, "PREF_LANGUAGE", ""));
		mCurrent = mRes.getString(R.string.msg_current) + " : ";
		mDefault = mRes.getString(R.string.msg_default);
		
		setContentView(R.layout.activity_main);

		// Enable up in action bar
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(0x0C);
		actionBar.setTitle(R.string.pref_action);

		// Add preference file.
		addPreferencesFromResource(R.xml.userpreferences4);
		
		SetListPreference("PREF_ACTION_HOW");
		
		Preference pf = findPreference("PREF_COLOR_ACTIVITY");
		pf.setOnPreferenceClickListener(this);

		pf = findPreference("PREF_CLICK_ACTION");
		pf.setOnPreferenceChangeListener(this);
		String pName = S.GetStringPreference(mPrefs, "PREF_CLICK_ACTION_NAME", "");
		if (pName.length() == 0)
			pName = mDefault;
		// The real summary is filled in by gRunnable once the app list is loaded
		pf.setSummary("wait...");
		pf.setEnabled(false);
		
		pf = findPreference("PREF_FONT_PATH");
		// In the LITE build the font path cannot be edited and its summary points to the paid
		// version.
		if (S.LITE)
		{
			pf.setEnabled(false);
			pf.setSummary(R.string.msg_plus);
		}
		else
		{
			pf.setOnPreferenceChangeListener(this);
			pf.setSummary(S.GetStringPreference(mPrefs, "PREF_FONT_PATH", ""));
		}

		SetWidgetLocPreference("PREF_WIDGET_LOC");
		SetWidgetResPreference("PREF_WIDGET_RES");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void finish()
	{
		super.finish();

        // Runs after super.finish() so the slide animation applies to this activity closing,
        // including the Up button path.
        overridePendingTransition(R.anim.rightin, R.anim.rightout);
    }
	
	@Override
	protected void onResume()
	{
		// Resetting the count gives each resume a fresh set of ten polls.
		mSisCnt = 0;
		gHandler.postDelayed(gRunnable, 500);

		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		// Pushes any changed settings to the widget whenever the screen is left.
		BI.updateAppWidget(getApplicationContext());
		// Polling stops here and starts over in onResume.
		gHandler.removeCallbacks(gRunnable);

		super.onPause();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue)
	{
		String pKey = pref.getKey();
		
		if (pKey.equals("PREF_ACTION_HOW"))
		{
			SetListSummary((ListPreference) pref, (String) newValue);
			return true;
		}
		else if (pKey.equals("PREF_CLICK_ACTION"))
		{
			// The summary comes from the stored name, not newValue, and an empty name falls back
			// to the default label.
			String pName = S.GetStringPreference(mPrefs, "PREF_CLICK_ACTION_NAME", "");
			if (pName.length() == 0)
				pName = mDefault;
			pref.setSummary(mCurrent + pName);
			return true;
		}
		else if (pKey.equals("PREF_FONT_PATH"))
		{
			pref.setSummary(S.GetStringPreference(mPrefs, "PREF_FONT_PATH", ""));
			return true;
		}
		else if (pKey.equals("PREF_WIDGET_LOC"))
		{
			pref.setSummary(pref.toString());
			return true;
		}
		else if (pKey.equals("PREF_WIDGET_RES"))
		{
			// Falls through to the final return true, so the change is still saved.
			pref.setSummary(pref.toString());
		}

		return true;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		String pKey = preference.getKey();
		
		if (pKey.equals("PREF_COLOR_ACTIVITY"))
		{
			Intent intent = new Intent(this, WidgetColorActivity.class);
			startActivity(intent);

	        overridePendingTransition(R.anim.leftin, R.anim.leftout);
	        return true;
		}

		// Returning false tells the framework this click was not handled here.
		return false;
	}
}
