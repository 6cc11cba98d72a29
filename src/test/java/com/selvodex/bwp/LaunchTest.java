/*
 * Launches the main Preferences screen and checks its entries, the service start request and the
 * About dialog. On a first launch the About dialog appears after a short delay and ends with the
 * version. A later launch shows no dialog by itself, and the PREF_ABOUT row opens one with the
 * battery details from the running service.
 */
package com.selvodex.bwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void launchShowsMainListStartsServiceAndAboutOnce() throws Exception {
		Preferences a = Robolectric.buildActivity(Preferences.class).setup().get();
		for (String k : new String[] { "PREF_1", "PREF_2", "PREF_3", "PREF_4", "PREF_5", "PREF_ABOUT" })
			assertNotNull(k, a.findPreference(k));
		// The full build drops the advert category.
		assertNull(a.findPreference("PREF_ADV"));
		// Opening the main screen queues a start request for BatteryReceiver.
		assertEquals(BatteryReceiver.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());

		// 300 ms of looper time lets the delayed About dialog appear.
		Host.idleFor(300);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertTrue(shadowOf(about).getMessage().toString().endsWith("Version 1.0"));

		// The next launch shows no About by itself; PREF_ABOUT shows it with the battery state.
		Host.startService(Host.discharging(57));
		Preferences b = Robolectric.buildActivity(Preferences.class).setup().get();
		Host.idleFor(300);
		// The latest dialog is still the first About, so the second launch opened none.
		assertSame(about, ShadowAlertDialog.getLatestAlertDialog());
		Host.click(b, "PREF_ABOUT");
		String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The message starts with the technology and includes the level and status from the
		// reading of 57%.
		assertTrue(msg, msg.startsWith("Technology : Li-ion"));
		assertTrue(msg, msg.contains("Status : 57% Discharging"));
	}
}
