package com.selvodex.bwp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The host's part in tests: what Android itself does around the app. */
final class Host {
	private Host() {}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Clears the static state that one test's app leaves in BI for the next. */
	static void reset() {
		BI.InitVar();
		BI.gService = null;
		BI.gIsFirst = 0;
		BI.timeTic = 0;
		BI.mTech = null;
		S.gRestart = false;
	}

	static Intent battery(int level, int status, int plugged, int temperature, int voltage) {
		Intent i = new Intent(Intent.ACTION_BATTERY_CHANGED);
		i.putExtra("level", level);
		i.putExtra("scale", 100);
		i.putExtra("status", status);
		i.putExtra("plugged", plugged);
		i.putExtra("temperature", temperature);
		i.putExtra("voltage", voltage);
		i.putExtra("health", BatteryManager.BATTERY_HEALTH_GOOD);
		i.putExtra("technology", "Li-ion");
		return i;
	}

	static Intent discharging(int level) {
		return battery(level, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 250, 3900);
	}

	/**
	 * Starts the service as Android does after the app asked for it: the sticky battery broadcast
	 * is already there, and the log replay thread runs before the first command.
	 */
	static BatteryReceiver startService(Intent battery) throws InterruptedException {
		app().sendStickyBroadcast(battery);
		Intent asked = shadowOf(app()).getNextStartedService();
		ServiceController<BatteryReceiver> c = Robolectric.buildService(BatteryReceiver.class, asked).create();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("BI_PrepareLogging")) t.join();
		idle();
		c.startCommand(0, 1);
		return c.get();
	}

	/** A new battery state, delivered to the receivers that the app registered. */
	static void send(Intent battery) {
		app().sendStickyBroadcast(battery);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** The launcher screen on a later run (the About dialog was shown before). */
	static Preferences launchAgain() {
		prefs().edit().putString("PREF_SHOW_ADV", "1.0").commit();
		return Robolectric.buildActivity(Preferences.class).setup().get();
	}

	/** The activity that the given one started, brought up as Android would. */
	static Activity follow(Activity from) throws ClassNotFoundException {
		Intent i = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i)
				.setup().get();
	}

	/** A tap on the row of a preference in a settings screen. */
	@SuppressWarnings("deprecation")
	static void click(PreferenceActivity a, String key) {
		ListAdapter ad = a.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (ad.getItem(i) == a.findPreference(key)) {
				a.getListView().performItemClick(null, i, i);
				idle();
				return;
			}
		throw new AssertionError(key + " is not on the screen");
	}

	/** The pending alarm that carries the app's action S.gPackage + tag, or null. */
	static PendingIntent alarm(String tag) {
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			if ((S.gPackage + tag).equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a.operation;
		return null;
	}

	/** A press on one of a dialog's buttons, which closes it through the main looper. */
	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	static void fire(PendingIntent pi) throws PendingIntent.CanceledException {
		pi.send();
		idle();
	}
}
