/*
 * Builds the notification settings screen, where the color and click-action summaries cannot
 * always be filled in at once. onResume looks up icon packs, greys out the color entries and
 * starts gRunnable. Every 500 ms that runnable tries to turn each stored color id into a label and
 * to show the click-action name, marking finished entries as bits in mSisState, and it stops when
 * all are done or after ten runs. onPause dismisses open color dialogs and cancels the polling,
 * and onPreferenceChange updates summaries and schedules a delayed notification refresh or
 * removal.
 */
package com.selvodex.bwp;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

public class Preferences3 extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
	CheckBoxPreference gPreference;
	SharedPreferences mPrefs;
	String mCurrent, mDefault;
	Resources mRes;

	/**
	 * Order matters: index i maps to bit 1 << i in mSisState, and indexes 2 and 5 are the entries
	 * disabled in Lite.
	 */
	final String[] colorPrefName = { "PREF_NOTI_COLOR_CHARGING", "PREF_NOTI_COLOR_DISCHARGING", "PREF_NOTI_COLOR_FULL", "PREF_NOTI_COLOR_WARNING", "PREF_NOTI_COLOR_DANGER", "PREF_NOTI_COLOR_HEAT" };
	/**
	 * mSisCnt counts polling runs since onResume; mSisState holds one bit per resolved color entry
	 * plus 0x80 for the click action.
	 */
	int mSisCnt, mSisState;
	Handler gHandler = new Handler();
	
	/**
	 * Each run handles only entries whose bit is still clear. A missing stored id shows the
	 * default text. An id that cannot be matched stays disabled for a later run, except on the
	 * tenth run (mSisCnt 9), in Lite, or on API 26 and up, where the raw id is shown so the entry
	 * is unlocked.
	 */
	Runnable gRunnable = new Runnable()
	{
		@Override
		public void run()
		{
		    int allMask = 0;
			boolean check;
			for (int i = 0; i < colorPrefName.length; i++)
			{
			    int mask = 1 << i;
				if ((mSisState & mask) == 0)
				{
					Preference p = findPreference(colorPrefName[i]);
					String colorId = S.GetStringPreference(mPrefs, colorPrefName[i], null);
					if (colorId == null)
					{
						p.setSummary(mCurrent + mDefault);
						check = true;
					}
					else 
					{
						check = SetStatusIconSummary(p, colorId);
						if (check == false)
						{
							if (mSisCnt == 9 || S.LITE || Build.VERSION.SDK_INT >= 26)
							{
								p.setSummary(mCurrent + colorId);
								check = true;
							}
						}
					}
					if (check) 
					{
						p.setEnabled(true);
						mSisState |= mask;
					}
				}
				// allMask collects every color bit, 0x3F for six entries, whether resolved or not.
				allMask |= mask;
			}
			// 0x07 shifted by 6 tests bits 6 to 8, which include the 0x80 bit, so the click action
			// is filled in once and skipped after that.
			if ((mSisState & (0x07 << colorPrefName.length)) == 0)
			{
				// The action name is shown once ActionPreference.gUpdateTime is nonzero, or forced
				// on the last run.
				if (ActionPreference.gUpdateTime != 0 || mSisCnt == 9)
				{
					Preference p = findPreference("PREF_SCLICK_ACTION");
					String actionName = S.GetStringPreference(mPrefs, "PREF_SCLICK_ACTION_NAME", mDefault);
					p.setSummary(mCurrent + actionName);
					p.setEnabled(true);
					mSisState |= 0x80;
				}
			}
			allMask |= 0x80;
			// Example: when all six colors and the action resolve, mSisState becomes 0xBF, equal
			// to allMask, and polling ends; otherwise runs with mSisCnt 0 through 9 give at most
			// ten attempts.
			if (mSisState == allMask) return;
			++mSisCnt;
			if (mSisCnt < 10)
				gHandler.postDelayed(gRunnable, 500);
		}
	};

	/**
	 * Looks the id up in a pair of parallel resource arrays chosen by API level and build: the
	 * values array holds ids and the options array holds the label at the same index. Before API
	 * 26 in the full build it then searches IconPack.gIconPack by id. Returning false leaves the
	 * entry for the poller to retry.
	 */
	private boolean SetStatusIconSummary(Preference p, String colorId)
	{
		if (colorId == null) return false;
		
		String[] sampleStrings, noSampleStrings;
		if (Build.VERSION.SDK_INT >= 26)
		{
			if (S.LITE)
			{
				sampleStrings = mRes.getStringArray(R.array.pref_color_lite_options);
				noSampleStrings = mRes.getStringArray(R.array.pref_color_lite_values);
			}
			else
			{
				sampleStrings = mRes.getStringArray(R.array.pref_color_plus_options);
				noSampleStrings = mRes.getStringArray(R.array.pref_color_plus_values);
			}
		}
		else
		{
			sampleStrings = mRes.getStringArray(R.array.pref_color_noti_options);
			noSampleStrings = mRes.getStringArray(R.array.pref_color_noti_values);
		}

		for (int j = 0; j < sampleStrings.length; j++)
		{
			if (colorId.equals(noSampleStrings[j])) {
				p.setSummary(mCurrent + sampleStrings[j]);
				return true;
			}
		}

		if (S.LITE || Build.VERSION.SDK_INT >= 26) return false;

		int cnt = IconPack.gIconPack.size();
		for (int i = 0; i < cnt; i++)
		{
			IconPackStruct icon = IconPack.gIconPack.get(i);
			if (colorId.equals(icon.id))
			{
				p.setSummary(mCurrent + icon.name);
				return true;
			}
		}
		return false;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The app list is loaded first; the poller later waits on ActionPreference.gUpdateTime
        // before showing the action name.
        ActionPreference.LoadAppList(this);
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
    	actionBar.setTitle(R.string.pref_noti);
    	addPreferencesFromResource(R.xml.userpreferences3);
       	findPreference("PREF_NOTI_USING").setOnPreferenceChangeListener(this);
       	
        Preference p = findPreference("PREF_SCLICK_ACTION");
    	p.setOnPreferenceChangeListener(this);
        String actionName = S.GetStringPreference(mPrefs, "PREF_SCLICK_ACTION_NAME", "");
        if (actionName.length() == 0) actionName = mDefault;
        // Disabled with a placeholder until gRunnable fills in the action name.
        p.setSummary("wait...");
        p.setEnabled(false);
        
        for (int i = 0; i < colorPrefName.length; i++)
        {
        	p = findPreference(colorPrefName[i]);
        	p.setOnPreferenceChangeListener(this);
        }
        // In Lite the full and heat colors are disabled with an upgrade note; onResume skips them
        // and mSisState starts with their bits set.
        if (S.LITE)
        {
	        Preference plusPref = findPreference("PREF_NOTI_COLOR_FULL");
	        plusPref.setEnabled(false);
	        plusPref.setSummary(R.string.msg_plus);
	        
	        plusPref = findPreference("PREF_NOTI_COLOR_HEAT");
	        plusPref.setEnabled(false);
	        plusPref.setSummary(R.string.msg_plus);
        }
        
        // The icon pack store entry is wired only below Android O, and Lite shows it disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
	        p = findPreference("PREF_MARKET_ICONPACK");
	        if (S.LITE)
	        {
	        	p.setEnabled(false);
	        	p.setSummary(R.string.msg_plus);
	        }
	        else 
	        	p.setOnPreferenceClickListener(this);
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
    	// Called on each resume before polling starts; SetStatusIconSummary later reads
    	// IconPack.gIconPack.
    	IconPack.FindIconPack(this);
        for (int i = 0; i < colorPrefName.length; i++)
        {
        	if (S.LITE)
        	{
        		if (i==2 || i==5) continue;
        	}
	        Preference p = findPreference(colorPrefName[i]);
	        p.setSummary("wait...");
	        p.setEnabled(false);
        }
    	// 0x24 marks bits 2 and 5 as done, matching the full and heat entries that Lite disables.
    	mSisState = S.LITE ? 0x24 : 0x00;
		mSisCnt = 0;
		gHandler.postDelayed(gRunnable, 500);
        super.onResume();
    }
    
    @Override
    protected void onPause() 
    {
        for (int i = 0; i < colorPrefName.length; i++)
        {
        	// Any failure while dismissing a dialog is ignored, so the loop goes on to the
        	// remaining entries.
        	ColorListPreference p = (ColorListPreference)findPreference(colorPrefName[i]);
        	try
        	{
        		Dialog listPopUpDialog = p.getDialog();
        		if (listPopUpDialog != null) listPopUpDialog.dismiss();
        	}
        	catch (Exception e) {}
        }
        // Polling stops here and starts over in onResume.
        gHandler.removeCallbacks(gRunnable);
        super.onPause();
    }
    
    private void LateCallNotification(final boolean value)
    {
    	// Posted on the activity's handler 250 ms later, so the newly stored value is seen; true
    	// refreshes the notification and false removes it.
    	gHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (value) 
					{
					    BI.updateNotification(getApplicationContext());
					}
					else
					    BI.removeNotification(getApplicationContext());
				}
			}, 250L);
    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        String key = preference.getKey();
        if (key.equals("PREF_NOTI_USING") == true) 
        {
			// From API 26 the notification is refreshed instead of removed, whatever the new
			// value.
			if (Build.VERSION.SDK_INT >= 26)
				LateCallNotification(true);
			else
				LateCallNotification((Boolean)newValue);
        	return true;
        }
        for (int i = 0; i < colorPrefName.length; i++)
        {
	        if (key.equals(colorPrefName[i]) == false) continue;
        	// The summary uses newValue because the preference has not stored it yet; the boolean
        	// result is not used here.
        	SetStatusIconSummary(preference, (String)newValue);
        	if (Build.VERSION.SDK_INT < 26)
        	{
        		if (S.GetBooleanPreference(mPrefs, "PREF_NOTI_USING", true) == false) return true;
	        }
	        
	        LateCallNotification(true);
    		return true;
        }
        if (key.equals("PREF_SCLICK_ACTION") == true) 
        {
            // The summary is read from PREF_SCLICK_ACTION_NAME rather than newValue, with the
            // default text when that is empty.
            String actionName = S.GetStringPreference(mPrefs, "PREF_SCLICK_ACTION_NAME", "");
            if (actionName.length() == 0) actionName = mDefault;
	        preference.setSummary(mCurrent + actionName);
	    	return true;
        }
        return true;
    }
    
    @Override
	public boolean onPreferenceClick(Preference preference)
	{
		// Opens a store search for icon packs; other keys return false.
		if (preference.getKey().equals("PREF_MARKET_ICONPACK"))
		{
			S.IntentActionView(this, "market://search?q=com.selvodex.bwp.iconpack*");
			return true;
		}
		return false;
	}
}
