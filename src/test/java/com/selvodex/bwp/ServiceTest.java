/*
 * Drives the BatteryReceiver service through Robolectric: a battery intent starts it, and further
 * broadcasts follow. The tests check the foreground notification, a broadcast under S.gPackage,
 * the screen and Wi-Fi fields on BI, and the log file. They also check a start request sent to an
 * installed icon pack. Host.reset() runs before each test.
 */
package com.selvodex.bwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	@Before
	public void setUp() {
		Host.reset();
	}

	/**
	 * Reads the extras of the service's latest foreground notification, so each call sees the
	 * newest text.
	 */
	static Bundle notice(BatteryReceiver s) {
		return shadowOf(s).getLastForegroundNotification().extras;
	}

	@Test
	public void batteryBroadcastGivesNotificationAndAppBroadcast() throws Exception {
		BatteryReceiver s = Host.startService(Host.discharging(57));
		assertTrue(notice(s).getCharSequence(Notification.EXTRA_TITLE_BIG).toString().matches("57% \\(\\d+h \\d+m\\) Discharging"));
		// The 57% discharging reading shows Celsius and volts by default. The title's time left is
		// matched only by its shape.
		assertEquals("Good / 25\u2103 / 3.9V", notice(s).getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
		boolean sent = false;
		for (Intent i : shadowOf(Host.app()).getBroadcastIntents())
			sent |= (S.gPackage + ".ACTION_BATTERY_CHANGED").equals(i.getAction());
		assertTrue(sent);

		// A new reading reaches the receiver the service registered; units follow the settings.
		Host.prefs().edit().putString("PREF_UNIT_DEGREES", "1").putString("PREF_UNIT_VOLTAGE", "1").commit();
		// The units are changed before the reading is sent, so the text uses them. A temperature
		// of 300 becomes 86, that is 30 × 9/5 + 32, and 4012 is shown as millivolts.
		Host.send(Host.battery(58, android.os.BatteryManager.BATTERY_STATUS_CHARGING, 1, 300, 4012));
		assertTrue(notice(s).getCharSequence(Notification.EXTRA_TITLE_BIG).toString().endsWith(" Charging"));
		assertEquals("Good / 86\u2109 / 4012mV", notice(s).getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
	}

	@Test
	public void screenAndConnectivityUpdateFlagsAndLog() throws Exception {
		Host.startService(Host.discharging(57));
		// This is the current log file's length before the screen event. Turning the screen off
		// must add exactly 20 bytes to it.
		long len = BI.gLogFn[BI.gLogFnIdx].length();
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idle();
		assertFalse(BI.gScreenState);
		assertEquals(len + 20, BI.gLogFn[BI.gLogFnIdx].length());
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.idle();
		assertTrue(BI.gScreenState);

		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
		// A connected Wi-Fi network info is expected to set gWifiState to 2.
		assertEquals(2, BI.gWifiState);
	}

	@Test
	public void startAsksInstalledIconPackToRemoveItsIcon() throws Exception {
		PackageInfo pack = new PackageInfo();
		pack.packageName = "com.selvodex.bwp.iconpack.green";
		shadowOf(Host.app().getPackageManager()).installPackage(pack);
		Host.startService(Host.discharging(57));
		boolean asked = false;
		// Only explicit intents carry a component. The null check skips other started services
		// while looking for the pack's StatusBarIcon class.
		for (Intent i : shadowOf(Host.app()).getAllStartedServices())
			asked |= i.getComponent() != null && "com.selvodex.bwp.iconpack.green.StatusBarIcon".equals(i.getComponent().getClassName());
		assertTrue(asked);
	}
}
