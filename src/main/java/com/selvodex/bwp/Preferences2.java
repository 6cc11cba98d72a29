/*
 * Builds the battery alarm settings screen: six alarm preferences plus a silent-time preference
 * get this activity as change listener, and each summary shows the preference's own toString text.
 * A change to an alarm clears or resets the matching alarm state in BI and, after a short delay,
 * refreshes the notification and the app widget. The static gPA2 exposes the live instance, and
 * gOu receives the ringtone picker result through onActivityResult.
 */
package com.selvodex.bwp;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

public class Preferences2 extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
    /**
     * Points at the running instance from onCreate until onDestroy.
     */
    public static PreferenceActivity gPA2;
    /**
     * Not assigned here; it must hold a callback whenever a result with request code 1 arrives.
     */
    public static AlarmPreference.OnUpdate gOu;
    
	SharedPreferences mPrefs;
	String mCurrent;

	/**
	 * Keys of the alarm preferences; onCreate and onPreferenceChange both walk this list.
	 */
	final String[] mAlarmIds = { "PREF_CHARGE", "PREF_DISCHARGE", "PREF_FULL", "PREF_LOW", "PREF_DANGER", "PREF_HEAT"};

	private void SetAlarmPreference(String id)
	{
		AlarmPreference p = (AlarmPreference)findPreference(id);
    	p.setOnPreferenceChangeListener(this);
        // The summary text comes from AlarmPreference.toString, so it shows whatever that class
        // reports for its current state.
        p.setSummary(mCurrent + p.toString());
	}
	
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        gPA2 = this;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        Resources res = getResources();
        /* --------------------------------------------------------------------------------------------------
         * if you want to change app language, you have to use this logic.
         * --------------------------------------------------------------------------------------------------*/
        String language = S.GetStringPreference(mPrefs, "PREF_LANGUAGE", "");
        S.SetLocale(res, language);
	    mCurrent = res.getString(R.string.msg_current) + " : ";
        setContentView(R.layout.activity_main);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);
    	actionBar.setTitle(R.string.pref_batt_notify);
    	addPreferencesFromResource(R.xml.userpreferences2);
    	
    	for (int i = 0; i < mAlarmIds.length; i++)
    		SetAlarmPreference(mAlarmIds[i]);
    	
    	SilentTimePreference p = (SilentTimePreference)findPreference("PREF_SILENT_TIME");
    	p.setOnPreferenceChangeListener(this);
        p.setSummary(mCurrent + p.toString());
    	
    	// In the Lite build the heat alarm stays visible but disabled with an upgrade note,
    	// although the loop above already registered its listener.
    	if (S.LITE)
    	{
	        Preference heatPref = findPreference("PREF_HEAT");
	        heatPref.setEnabled(false);
	        heatPref.setSummary(R.string.msg_plus);
    	}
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
    protected void onDestroy() 
    {
        // The check stops a destroyed older instance from clearing a reference that a newer
        // instance has already taken.
        if (gPA2 == this) gPA2 = null;
        super.onDestroy();
    }
    
    private void LateCallNotification(final String key)
    {
    	// Runs 250 ms later so the changed value is stored before BI reads it; below API 26 the
    	// notification refresh is skipped when notifications are off, but the widget is refreshed
    	// either way.
    	new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
		        	if (Build.VERSION.SDK_INT >= 26 || S.GetBooleanPreference(mPrefs, "PREF_NOTI_USING", true))
		        		BI.updateNotification(getApplicationContext());
		        	BI.updateAppWidget(getApplicationContext());
				}
			}, 250L);
    }
		

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        String key = preference.getKey();
        for (int i = 0; i < mAlarmIds.length; i++)
        {
	        if (key.equals(mAlarmIds[i]) == false) continue;
	        // The summary is rebuilt from the preference itself rather than from newValue.
	        preference.setSummary(mCurrent + preference.toString());
			// Full and heat alarms are cleared through BI calls, while low and danger are reset by
			// writing -1 into BI's static fields.
			if (key.equals("PREF_FULL")) BI.ClearFullAlarm(getApplicationContext());
			if (key.equals("PREF_HEAT")) BI.ClearHeatAlarm(getApplicationContext());
			if (key.equals("PREF_LOW")) BI.gLowAlarm=-1;
			if (key.equals("PREF_DANGER")) BI.gDangerAlarm=-1;
			LateCallNotification(key);
			return true;
        }
        if (key.equals("PREF_SILENT_TIME")) 
		{
        	preference.setSummary(mCurrent + preference.toString());
        	return true;
		}
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		// Request code 1 with RESULT_OK carries the picked ringtone; a null URI, which the picker
		// returns for the silent choice, is forwarded as null.
		if (requestCode == 1 && resultCode == RESULT_OK)
		{
		    Uri uri = (Uri)data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		    if (uri != null) 
		    {
		        gOu.onUpdate(uri.toString());
		    } 
		    else 
		    {
		        gOu.onUpdate(null);
		    }
		}
	    super.onActivityResult(requestCode, resultCode, data);
    }
}
