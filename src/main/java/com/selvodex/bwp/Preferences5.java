/*
 * Settings screen for the battery log. It applies the stored language before any layout or
 * preference XML is inflated, then wires two rows to this class as click listener: one opens
 * LogActivity and one calls BI.EraseLog. Opening the log slides left, and every exit through
 * finish slides right.
 */
package com.selvodex.bwp;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

/**
 * Log settings: logging on or off, the log screen, and erasing the log.
 */
public class Preferences5 extends PreferenceActivity implements Preference.OnPreferenceClickListener
{
	SharedPreferences mPrefs;

    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs before setContentView and addPreferencesFromResource so the inflated strings come
        // out in the chosen language.
        S.SetLocale(getResources(), S.GetStringPreference(mPrefs, "PREF_LANGUAGE", ""));

        setContentView(R.layout.activity_main);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);
    	actionBar.setTitle(R.string.actv_log_title);
    	addPreferencesFromResource(R.xml.userpreferences5);

    	// Both rows share this activity as listener; onPreferenceClick tells them apart by key.
    	findPreference("PREF_LOG_VIEW").setOnPreferenceClickListener(this);
    	findPreference("PREF_LOG_ERASE").setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	if (item.getItemId() == android.R.id.home)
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
    	// Placed after super.finish so the right slide replaces the default exit animation for Up
    	// and for the back key alike.
    	overridePendingTransition(R.anim.rightin, R.anim.rightout);
    }

    @Override
	public boolean onPreferenceClick(Preference preference)
	{
		String key = preference.getKey();
		if (key.equals("PREF_LOG_VIEW"))
		{
			// FormWhere makes LogActivity return here instead of starting Preferences.
			Intent k = new Intent(this, LogActivity.class);
			k.putExtra("FormWhere", true);
			startActivity(k);
			overridePendingTransition(R.anim.leftin, R.anim.leftout);
			return true;
		}
		if (key.equals("PREF_LOG_ERASE"))
		{
			BI.EraseLog();
			return true;
		}
		// Any other key is left unhandled so the default preference handling still applies.
		return false;
	}
}
