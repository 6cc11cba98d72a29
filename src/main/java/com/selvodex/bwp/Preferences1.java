/*
 * Builds the basic settings screen. It applies the saved language to the resources, loads the
 * preference XML, registers this activity as change listener on the list preferences and the
 * stability switch, and shows each list's chosen entry as a "current" summary. Changes come back
 * through onPreferenceChange, which rebuilds the summary from the incoming value and schedules a
 * notification refresh; a language change also sets S.gRestart and closes the screen. mCurrent and
 * mDefault are the summary prefix and fallback text, so onCreate must set them before any summary
 * is written.
 */
package com.selvodex.bwp;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

public class Preferences1 extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
	SharedPreferences mPrefs;
	String mCurrent, mDefault;
	Resources mRes;

	/**
	 * Maps a stored list value to its display label by scanning the entry values; entries and
	 * entryValues are parallel arrays, so the matching index picks the label. With values
	 * {"c","f"} and v "f", index 1 labels the summary, while a value not in the list falls back to
	 * the default text and returns -1.
	 */
	private int SetListSummary(ListPreference p, String v) 
	{
		CharSequence[] entries = p.getEntries();
		CharSequence[] values = p.getEntryValues();

		int valueIndex = -1;
		for (int i = 0; i < values.length; i++)
		{
			if (v.equals(values[i])) valueIndex = i;
		}
		if (valueIndex == -1)
			p.setSummary(mCurrent + mDefault);
		else 
			p.setSummary(mCurrent + entries[valueIndex]);
		return valueIndex;
	}
	
	/**
	 * Works only after addPreferencesFromResource, because findPreference needs the loaded
	 * hierarchy; the first summary comes from the value already stored.
	 */
	private void SetListPreference(String id)
	{
        ListPreference p = (ListPreference)findPreference(id);
    	p.setOnPreferenceChangeListener(this);
        String v = p.getValue();
        SetListSummary(p, v);
	}
	
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mRes = getResources();
        /* --------------------------------------------------------------------------------------------------
         * if you want to change app language, you have to use this logic.
         * --------------------------------------------------------------------------------------------------*/
        String language = S.GetStringPreference(mPrefs, "PREF_LANGUAGE", "");
        S.SetLocale(getResources(), language);
	    mCurrent = mRes.getString(R.string.msg_current) + " : ";
	    mDefault = mRes.getString(R.string.msg_default);
	    
        setContentView(R.layout.activity_main);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);
    	actionBar.setTitle(R.string.pref_basic);
    	addPreferencesFromResource(R.xml.userpreferences1);
        
        SetListPreference("PREF_UNIT_DEGREES");
        SetListPreference("PREF_UNIT_VOLTAGE");
        // In the Lite build the battery time setting is shown greyed out with an upgrade note
        // instead of getting a listener.
        if (S.LITE)
        {
	        Preference bPref = findPreference("PREF_BATT_TIME_TYPE");
	        bPref.setEnabled(false);
	        bPref.setSummary(R.string.msg_plus);
        }
        else
	        SetListPreference("PREF_BATT_TIME_TYPE");
        // The Motorola-specific option is removed from the screen on every other manufacturer.
        if (Build.MANUFACTURER.toLowerCase().equals("motorola") == false)
        {
        	PreferenceScreen screen = getPreferenceScreen();
   	 		screen.removePreference(findPreference("PREF_MOTO_BL"));
        }
       	findPreference("PREF_STABLE").setOnPreferenceChangeListener(this);
        
        SetListPreference("PREF_LANGUAGE");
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
    
    /**
     * Every exit, including the home button, goes through here so the slide-out animation is
     * applied.
     */
    @Override
    public void finish()
    {
    	super.finish();
    	overridePendingTransition(R.anim.rightin, R.anim.rightout);
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
    }
    
    @Override
    protected void onPause() 
    {
        super.onPause();
    }
	
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        String key = preference.getKey();
        // The summary is built from newValue because the listener runs before the preference
        // stores it.
        if (key.equals("PREF_UNIT_DEGREES") || key.equals("PREF_UNIT_VOLTAGE") || key.equals("PREF_BATT_TIME_TYPE")) 
        {
            ListPreference p = (ListPreference)preference;
        	SetListSummary(p, (String)newValue);
        	// Below API 26 a disabled notification is left alone; from 26 on it is refreshed
        	// regardless.
        	if (Build.VERSION.SDK_INT < 26)
        	{
        		if (S.GetBooleanPreference(mPrefs, "PREF_NOTI_USING", true) == false) return true;
	        }
        	// The 250 ms delay lets this method return true first, so the refresh reads the newly
        	// stored value.
        	new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						BI.updateNotification(getApplicationContext());
					}
				}, 250L);
    		return true;
        }
        if (key.equals("PREF_STABLE")) 
        {
        	new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
			        	if (Build.VERSION.SDK_INT >= 26 || S.GetBooleanPreference(mPrefs, "PREF_NOTI_USING", true))
			        		BI.updateNotification(getApplicationContext());
                        // After the stability setting changes, BatteryReceiver is also started as
                        // a service.
                        startService(new Intent(getApplicationContext(), BatteryReceiver.class));
					}
				}, 250L);
        	return true;
        }
        if (key.equals("PREF_LANGUAGE")) 
        {
        	// Here the locale is applied at once from newValue and the notification refreshed
        	// synchronously, before the screen closes.
        	S.gRestart = true;
        	if (Build.VERSION.SDK_INT < 26)
        	{
        		if (S.GetBooleanPreference(mPrefs, "PREF_NOTI_USING", true) == false) 
        		{
        			finish();
        			return true;
        		}
	        }
            S.SetLocale(mRes, (String)newValue);
            BI.updateNotification(getApplicationContext());
        	finish();
        	return true;
        }
        return true;
    }
}
