/*
 * Checks that ActionActivity, the screen behind a notification tap, reads PREF_SCLICK_ACTION,
 * starts the matching target and finishes at once. Codes 0 and 6 open this app's own screens, 1 to
 * 5 open system settings pages, and a package name launches that app; this app's own package leads
 * to Preferences.
 */
package com.selvodex.bwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionTest {
	@Before
	public void setUp() {
		Host.reset();
	}

	/**
	 * Saves the code, takes the activity through its whole start-up, and returns the intent it
	 * started, or null when it started none.
	 */
	static Intent tap(String value) {
		Host.prefs().edit().putString("PREF_SCLICK_ACTION", value).commit();
		ActionActivity a = Robolectric.buildActivity(ActionActivity.class).setup().get();
		assertTrue(a.isFinishing());
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void notificationTapOpensTheChosenTargetAndFinishes() {
		assertEquals(Preferences.class.getName(), tap("0").getComponent().getClassName());
		assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, tap("1").getAction());
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, tap("2").getAction());
		assertEquals(Settings.ACTION_SOUND_SETTINGS, tap("3").getAction());
		assertEquals(Settings.ACTION_DISPLAY_SETTINGS, tap("4").getAction());
		assertEquals(Settings.ACTION_APPLICATION_SETTINGS, tap("5").getAction());
		assertEquals(LogActivity.class.getName(), tap("6").getComponent().getClassName());
		// A package name opens that app; 7 and an unknown package open nothing.
		assertEquals(Preferences.class.getName(), tap(S.gPackage).getComponent().getClassName());
		// Each call to tap builds a fresh activity, so a null here can only come from this code.
		assertNull(tap("7"));
		assertNull(tap("no.such.app"));
	}
}
