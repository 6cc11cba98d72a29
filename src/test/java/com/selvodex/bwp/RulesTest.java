/*
 * Pins the results of static helpers on BI and S under Robolectric, using preferences from
 * Host.prefs() after Host.reset(). Fields written on BI stay set for the rest of a test. Later
 * asserts in stateFollowsLevelsPlugFullAndHeat therefore build on earlier ones.
 */
package com.selvodex.bwp;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.os.BatteryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	SharedPreferences p;

	@Before
	public void setUp() {
		Host.reset();
		p = Host.prefs();
	}

	/**
	 * Writes percent and plug into BI's static fields and reads the state with the current
	 * preferences. Any earlier value of mBtstate or gHeatAlarm still applies.
	 */
	int ctype(int percent, int plugged) {
		BI.mPercent = percent;
		BI.mPlugged = plugged;
		return BI.GetCType(p);
	}

	@Test
	public void stateFollowsLevelsPlugFullAndHeat() {
		// Default bands as asserted: 31 gives 1, 30 down to 16 give 2, and 15 gives 3. A percent
		// of -1 counts as 1, and plug value 1 at 15 gives 0.
		assertEquals(1, ctype(-1, 0));
		assertEquals(1, ctype(31, 0));
		assertEquals(2, ctype(30, 0));
		assertEquals(2, ctype(16, 0));
		assertEquals(3, ctype(15, 0));
		assertEquals(0, ctype(15, 1));
		// Danger above low: the two bands swap.
		p.edit().putInt("PREF_DANGER_LEVEL", 30).putInt("PREF_LOW_LEVEL", 15).commit();
		// With danger 30 and low 15, the value 20 lies between them and gives 3, while 10 gives 2.
		// 31 is above both and still gives 1.
		assertEquals(3, ctype(20, 0));
		assertEquals(2, ctype(10, 0));
		assertEquals(1, ctype(31, 0));
		BI.mBtstate = BatteryManager.BATTERY_STATUS_FULL;
		assertEquals(4, ctype(100, 1));
		// The full reading with a plug gives 4 until gHeatAlarm is 2, which turns the same reading
		// into 5, so the order of these steps matters.
		BI.gHeatAlarm = 2;
		assertEquals(5, ctype(100, 1));
	}

	@Test
	public void numbersAndCodesParse() {
		// Places the point the given number of digits from the right and drops trailing zeros:
		// 4100 with 3 is 4.100, shown as 4.1.
		assertEquals("4.1", S.FixedString(4100, 3));
		assertEquals("4.12", S.FixedString(4120, 3));
		assertEquals("4.123", S.FixedString(4123, 3));
		assertEquals("25.5", S.FixedString(255, 1));
		assertEquals("-0.5", S.FixedString(-5, 1));
		assertEquals(0, S.HexToInt(""));
		// Parsing stops at the x and ignores case. Eight F digits wrap to -1, and a ninth digit
		// pushes the first one out of the 32 bits.
		assertEquals(0xAB, S.HexToInt("aBx9"));
		assertEquals(-1, S.HexToInt("FFFFFFFF"));
		assertEquals(0x23456789, S.HexToInt("123456789"));
		// A stored value that doesn't parse is replaced by the default.
		p.edit().putString("PREF_UNIT_DEGREES", "x").commit();
		assertEquals(0, S.GetStringToIntPreference(p, "PREF_UNIT_DEGREES", "0"));
		assertEquals("0", p.getString("PREF_UNIT_DEGREES", ""));
	}

	@Test
	public void colourCodesAreFilledOnFirstRunAndMigrated() {
		S.PrepareColorCode(p);
		assertEquals("FF008000", p.getString("PREF_COLOR_CHARGING_GAUGE_BEGIN", ""));
		assertEquals("FF808080", p.getString("PREF_COLOR_WORKBOARD", ""));
		assertEquals("00000064", p.getString("PREF_COLOR_OVERHEAT_GAUGESIZE", ""));

		// An older set without danger, full and overheat: they are made from warning, charging
		// and danger.
		SharedPreferences.Editor e = p.edit().putString("PREF_COLOR_WARNING_USED", "12345678")
				.putString("PREF_COLOR_CHARGING_FONT", "87654321");
		for (int c = 3; c < 6; c++)
			for (int k = 0; k < 8; k++)
				e.remove(S.GetPrefColorName(c, k));
		e.commit();
		S.PrepareColorCode(p);
		assertEquals("12345678", p.getString("PREF_COLOR_DANGER_USED", ""));
		assertEquals("87654321", p.getString("PREF_COLOR_FULL_FONT", ""));
		// Overheat copies danger, which was itself just copied from warning, so it also carries
		// 12345678.
		assertEquals("12345678", p.getString("PREF_COLOR_OVERHEAT_USED", ""));

		// A saved slot is completed the same way.
		S.SaveColorCode(p, 3);
		// A new editor is needed because the previous one was committed. The same 24 keys are
		// removed under slot 3's USER3_ prefix.
		e = p.edit();
		for (int c = 3; c < 6; c++)
			for (int k = 0; k < 8; k++)
				e.remove("USER3_" + S.GetPrefColorName(c, k));
		e.commit();
		assertEquals(true, S.CheckUserColorCode(p, 3));
		assertEquals("12345678", p.getString("USER3_PREF_COLOR_OVERHEAT_USED", ""));
	}
}
