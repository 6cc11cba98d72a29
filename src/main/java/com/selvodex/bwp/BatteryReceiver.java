/*
 * Runs as a long-lived service that registers one receiver for battery, screen, connectivity and
 * shutdown broadcasts. All of them are routed through IntentOnReceive, which updates shared state
 * on BI and decides whether to refresh the widget, the notification and the log, and whether to
 * send the package's own battery broadcast. A repeating elapsed-realtime alarm aimed at
 * BootCompletedIntentReceiver stays armed while PREF_STABLE allows. onDestroy either re-arms that
 * alarm quickly or cancels it, depending on mNeedRestart. In onCreate, receiver registration can
 * be delayed, and mIntentState makes SetBatteryIntent register at most once per instance.
 */
package com.selvodex.bwp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.File;
import java.util.GregorianCalendar;

public class BatteryReceiver extends Service
{
	/**
	 * Cleared only by the shutdown branch; onDestroy reads it to choose between re-arming the
	 * alarm and clearing every alarm.
	 */
	boolean mNeedRestart = true;
	private BroadcastReceiver myReceiver = new BroadcastReceiver()
	{
	    public void onReceive(Context context, Intent intent)
	    {
			IntentOnReceive(context, intent);
	    }
	};
	/**
	 * Becomes true once the receiver is registered, or once onDestroy has run, so SetBatteryIntent
	 * never registers twice.
	 */
	boolean mIntentState = false;

	/**
	 * Static, so every instance reuses one PendingIntent; a later SetAlarm(0) therefore cancels
	 * the alarm an earlier call armed.
	 */
	static PendingIntent pi = null;
	/**
	 * A zero delay cancels the alarm; any other value arms a wakeup alarm that first fires
	 * millidelay ms from now and then repeats at that interval, e.g. 720000 gives one every 12
	 * minutes. Arming again with the same PendingIntent replaces the earlier schedule, and alarm
	 * errors are swallowed.
	 */
	public void SetAlarm(int millidelay)
	{
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		if (pi == null) {
		    Intent i = new Intent(this, BootCompletedIntentReceiver.class);
		    i.setAction(S.gPackage + ".MIN_ALARM");
		    pi = PendingIntent.getBroadcast(this, 0, i, 0);
		}
		
		try {
			if (millidelay == 0)
				am.cancel(pi);
			else {
				long triggerAtTime = SystemClock.elapsedRealtime() + millidelay;
			    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, millidelay, pi);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Reads the integer from Settings.Secure, then Settings.System, and returns -1 when both fail,
	 * so callers testing for 0 or 1 treat a missing setting as neither.
	 */
	private int GetSystemVariable(String name)
	{
		// Settings.Secure
		try {
			return Settings.Secure.getInt(getContentResolver(), name);
		} catch (Exception e) {
			// Settings.System
			try {
				return Settings.System.getInt(getContentResolver(), name);
			} catch (Exception e1) {
				// Default
				return -1;
			}
		}
	}
	
	/**
	 * Rates each network 2 for connected, 1 for available but not connected and 0 otherwise,
	 * stores the ratings in BI.gWifiState and BI.gMobileState, and returns whether either stored
	 * rating changed.
	 */
	boolean CheckNetworkStatus()
	{
		int check_flag_wifi = 0;
		int check_flag_mobile = 0;
		boolean changed = false;
		
		try {
		    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		    if (cm != null) {
				try {
					NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (wifi != null) {
						if (wifi.isConnected())
							check_flag_wifi = 2;
						else
							if (wifi.isAvailable())
								check_flag_wifi = 1;
					}
				} catch (Exception e) {}
				
				try {
					NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					if (mobile != null) {
						if (mobile.isConnected())
							check_flag_mobile = 2;
						else
							if (mobile.isAvailable())
								check_flag_mobile = 1;
					}
				} catch (Exception e) {}
			}
		} catch (Exception e) {}

		int t;
		
		// Airplane mode zeroes the mobile rating even when connected, while the wifi_on and
		// mobile_data checks below only downgrade a rating of 1, so a connected network keeps 2.
		t = GetSystemVariable("airplane_mode_on");
		if (t == 1)
			check_flag_mobile = 0;
		
		t = GetSystemVariable("wifi_on");
		if ((check_flag_wifi == 1) && (t == 0))
			check_flag_wifi= 0;
		
		t = GetSystemVariable("mobile_data");
		if ((check_flag_mobile == 1) && (t == 0))
			check_flag_mobile= 0;
		
		if (BI.gWifiState != check_flag_wifi) {
			BI.gWifiState = check_flag_wifi;
			changed = true;
		}
		
		if (BI.gMobileState != check_flag_mobile) {
			BI.gMobileState = check_flag_mobile;
			changed = true;
		}
		
		return changed;
	}
	
	private void IntentOnReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Minutes since the epoch, shared by every log call in this one dispatch.
		int tic = GetTic();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
		{
			if (CheckNetworkStatus()) {
				if (S.GetBooleanPreference(sharedPref, "PREF_LOG_USING", true)) {
					BI.updateLog(sharedPref, tic);
					BI.SaveLog(tic);
				}
			}
			return;
		}
		
		// Screen off only logs and refreshes the notification; screen on fetches the sticky
		// battery status and falls through into the battery branch as if that broadcast had
		// arrived.
		if (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_SCREEN_OFF))
		{
			BI.gScreenState = action.equals(Intent.ACTION_SCREEN_ON);
			if (S.GetBooleanPreference(sharedPref, "PREF_LOG_USING", true)) {
				BI.updateLog(sharedPref, tic);
				BI.SaveLog(tic);
			}
			if (BI.gScreenState == false) {
				// On Android O and later the notification is refreshed whatever PREF_NOTI_USING
				// holds.
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ||
					S.GetBooleanPreference(sharedPref, "PREF_NOTI_USING", true)) {
					BI.updateNotification(context);
				}
				return;
			} else {
				intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				if (intent == null)
					return;
				action = Intent.ACTION_BATTERY_CHANGED;
			}
		}
		
		if (action.equals(Intent.ACTION_BATTERY_CHANGED))
		{
    		// Each battery broadcast restarts the 12-minute repeating alarm from now.
    		if (S.GetBooleanPreference(sharedPref, "PREF_STABLE", true))
   				SetAlarm(720000);
			
			PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
			if (pm != null) {
				try {
					BI.gScreenState = pm.isScreenOn();
				} catch (Exception e) {}
			}
			
			boolean connect_changed = CheckNetworkStatus();
			int is_changed = BI.updateBatteryInfo(context, intent, getResources(), tic);
			// is_changed is graded: above 1 also refreshes the widget, and above 0 refreshes the
			// notification and log and sends the package's ACTION_BATTERY_CHANGED. A connectivity
			// change forces 2, so both paths run.
			if (connect_changed) is_changed = 2;
			
			if (1 < is_changed)
				BI.updateAppWidget(context);
			
			if (0 < is_changed) {
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ||
					S.GetBooleanPreference(sharedPref, "PREF_NOTI_USING", true)) {
					BI.updateNotification(context);
				}
				
				if (S.GetBooleanPreference(sharedPref, "PREF_LOG_USING", true)) {
					BI.updateLog(sharedPref, tic);
					BI.SaveLog(tic);
				}
				sendBroadcast(new Intent(S.gPackage + ".ACTION_BATTERY_CHANGED"));
			}
			return;
		}
		
		if (action.equals(Intent.ACTION_SHUTDOWN))
		{
			// Cleared first so that onDestroy cancels the alarms instead of re-arming the 5-second
			// one.
			mNeedRestart = false;
			
			try {
				unregisterReceiver(myReceiver);
			} catch (Exception e) {}
			
			IconPack.RemoveIconpackIcon(getApplicationContext());
			stopForeground(true);
			stopSelf();
			return;
		}
		
		return;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
		mNeedRestart = true;
		
		// BI.gService is published before super.onCreate and before any receiver or alarm work that
		// may reach BI.
		BI.gService = this;
		// Sets the lowest bit of BI.gIsFirst and leaves its other bits unchanged.
		BI.gIsFirst |= 1;
		super.onCreate();
		
		IconPack.RemoveAllIconpackIcon(this);
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (S.GetBooleanPreference(sharedPref, "PREF_STABLE", true))
			SetAlarm(720000);
		
		S.PrepareColorCode(sharedPref);
		S.SetLocale(getResources(), S.GetStringPreference(sharedPref, "PREF_LANGUAGE", ""));
		
		// Falls back to the root directory when the files dir is unavailable; the two log files
		// are log0.log and log1.log inside it.
		File mDir = getFilesDir();
		if (mDir == null)
			mDir = new File("/");
		if (! mDir.isDirectory()) mDir.mkdirs();
		
		String fullPath = mDir.getAbsolutePath();
		for (int i = 0; i < 2; i++)
			BI.gLogFn[i] = new File(fullPath + "/log" + i + ".log");

		BI.LoadBattTime(sharedPref);
		
		// With logging on, receiver registration waits 30 seconds and BI.PrepareLogging runs on
		// its own thread. The early return skips the immediate registration, which therefore
		// happens only when logging is off or the thread fails to start.
		if (S.GetBooleanPreference(sharedPref, "PREF_LOG_USING", true)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					SetBatteryIntent();
				}
			}, 30000 /*30 sec*/);
			
			BI.mGtic = GetTic();
			try
			{
				Thread my_thread = new Thread(null, BI.PrepareLogging, "BI_PrepareLogging");
				my_thread.start();
				return;
			} catch (Exception e) {}
		}
		SetBatteryIntent();
	}
	
	public void SetBatteryIntent()
	{
		if (mIntentState == true)
			return;
		
		mIntentState = true;
		// 배터리 정보가 변경될 때 마다 알림을 받기 위한 intent
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(Intent.ACTION_SHUTDOWN);
		registerReceiver(myReceiver, filter);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		boolean no_boot_action;
		// When SaveIconInfo returns false, the sticky battery intent is read and handled at once,
		// so each such start command refreshes all state.
		no_boot_action = ! IconPack.SaveIconInfo(intent);
		
		if (no_boot_action) {
			// Read the sticky battery status and process it right away
			intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			intent.setAction(Intent.ACTION_BATTERY_CHANGED);
			IntentOnReceive(getApplicationContext(), intent);
		}
		
		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		Context current = getApplicationContext();
		
		// Marked registered, so the delayed SetBatteryIntent from onCreate registers nothing now.
		mIntentState = true;
		try {
			unregisterReceiver(myReceiver);
		} catch (Exception e) {}
		IconPack.RemoveIconpackIcon(current);
		
		// After a normal destroy with PREF_STABLE on, the alarm is re-armed for 5 seconds and
		// repeats at that interval. After a shutdown broadcast, the full and heat alarms are
		// cleared and the repeating alarm is cancelled.
		if (mNeedRestart) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(current);
			if (S.GetBooleanPreference(sharedPref, "PREF_STABLE", true))
				SetAlarm(5000);
		} else {
			BI.ClearFullAlarm(current);
			BI.ClearHeatAlarm(current);
			SetAlarm(0);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
    	// The widget is refreshed on every configuration change, such as rotation or a locale
    	// switch.
    	BI.updateAppWidget(getApplicationContext());
    	super.onConfigurationChanged(newConfig);
	}
	
	private int GetTic()
	{
		GregorianCalendar calendar = new GregorianCalendar();
		// Integer minutes since the epoch; for example, 90000 ms divided by 60000 gives 1.
		int pre_tic = (int)(calendar.getTime().getTime() / 60000L);
		return pre_tic;
	}
}
