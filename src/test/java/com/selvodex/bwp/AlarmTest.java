/*
 * Drives the service with sticky battery broadcasts and fired alarm intents to test the full,
 * heat, low and danger alarms. Each alarm is set to type 2, so the tests count toasts.
 * Host.startService delivers the first reading, Host.send the later ones, and Host.fire runs the
 * repeat alarm the service scheduled. A repeat alarm keeps sounding while its condition holds and
 * cancels itself once it ends.
 */
package com.selvodex.bwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.BatteryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	@Before
	public void setUp() {
		Host.reset();
	}

	/**
	 * Charging on plug type 1 at 30.0 degrees, since Android reports temperature in tenths of a
	 * degree; only the level varies.
	 */
	static android.content.Intent charging(int level) {
		return Host.battery(level, BatteryManager.BATTERY_STATUS_CHARGING, 1, 300, 4100);
	}

	/**
	 * Discharging at 50%; 400 means 40.0 degrees.
	 */
	static android.content.Intent warm(int temperature) {
		return Host.battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, temperature, 3900);
	}

	@Test
	public void fullAlarmSoundsOnceRepeatsAndCancelsItself() throws Exception {
		Host.prefs().edit().putString("PREF_FULL_ALARM", "2").putInt("PREF_FULL_LEVEL", 90).putInt("PREF_FULL_REPEAT", 1).commit();
		// 89% is below PREF_FULL_LEVEL of 90, so no toast yet.
		Host.startService(charging(89));
		assertEquals(0, ShadowToast.shownToastCount());
		Host.send(charging(90));
		assertEquals("Battery alarm: fully charged!", ShadowToast.getTextOfLatestToast());
		// Rising further after the alarm sounded gives no new toast; only the repeat alarm does.
		Host.send(charging(91));
		assertEquals(1, ShadowToast.shownToastCount());
		Host.fire(Host.alarm(".FULL_ALARM"));
		assertEquals(2, ShadowToast.shownToastCount());

		Host.send(charging(85).putExtra("plugged", 1).putExtra("level", 85));
		// Unplugging ends the full state, so firing the old pending intent shows nothing and no
		// FULL_ALARM stays scheduled.
		Host.send(Host.discharging(84));
		Host.fire(Host.alarm(".FULL_ALARM"));
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(Host.alarm(".FULL_ALARM"));
	}

	@Test
	public void heatAlarmRepeatsWhileHotAndCancelsWhenCool() throws Exception {
		Host.prefs().edit().putString("PREF_HEAT_ALARM", "2").putInt("PREF_HEAT_REPEAT", 2).commit();
		// 39.0 degrees starts quiet; 40.0 at the next send sounds the alarm.
		Host.startService(warm(390));
		Host.send(warm(400));
		assertEquals("Battery alarm: overheat!", ShadowToast.getTextOfLatestToast());
		Host.fire(Host.alarm(".HEAT_ALARM"));
		assertEquals(2, ShadowToast.shownToastCount());
		// In the 0.5-degree band below the limit the repeat stays but keeps quiet.
		Host.send(warm(397));
		Host.fire(Host.alarm(".HEAT_ALARM"));
		assertEquals(2, ShadowToast.shownToastCount());
		// Once it has cooled to 39.0, the next repeat cancels itself without a toast.
		Host.send(warm(390));
		Host.fire(Host.alarm(".HEAT_ALARM"));
		assertNull(Host.alarm(".HEAT_ALARM"));
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void lowAndDangerStepDownAndDangerWins() throws Exception {
		Host.prefs().edit().putString("PREF_LOW_ALARM", "2").putString("PREF_DANGER_ALARM", "2")
				.putInt("PREF_LOW_DELTA", 3).commit();
		Host.startService(Host.discharging(35));
		// The drop from 35% to 29% gives the first low toast, with PREF_LOW_DELTA set to 3.
		Host.send(Host.discharging(29));
		assertEquals("Battery alarm: low level!", ShadowToast.getTextOfLatestToast());
		// The next low alarm waits for 25%, one 5% step lower.
		Host.send(Host.discharging(27));
		assertEquals(1, ShadowToast.shownToastCount());
		Host.send(Host.discharging(25));
		assertEquals(2, ShadowToast.shownToastCount());
		// 14% falls in the danger range. The count rises by one, so only the danger toast is
		// shown, not a low one as well.
		Host.send(Host.discharging(14));
		assertEquals("Battery alarm: danger level!", ShadowToast.getTextOfLatestToast());
		assertEquals(3, ShadowToast.shownToastCount());
	}

	@Test
	public void silentWindowKeepsAlarmsQuiet() throws Exception {
		// Equal start and end times silence the whole day.
		Host.prefs().edit().putString("PREF_LOW_ALARM", "2").putBoolean("PREF_SILENT_USING", true)
				.putInt("PREF_SILENT_TIME_A", 600).putInt("PREF_SILENT_TIME_B", 600).commit();
		Host.startService(Host.discharging(35));
		Host.send(Host.discharging(29));
		assertEquals(0, ShadowToast.shownToastCount());
		// Silencing the toast does not stop the service.
		assertNotNull(BI.gService);
	}
}
