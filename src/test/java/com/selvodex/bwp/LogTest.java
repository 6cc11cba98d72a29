/*
 * Tests the minute log kept in BI's static state. It checks the records made from battery
 * readings, the time-left text worked out from them, the replay from the files after a restart,
 * and the move to the other of the two log files. Tics are whole minutes since the epoch, as now()
 * computes.
 */
package com.selvodex.bwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
	@Before
	public void setUp() {
		Host.reset();
	}

	static int now() {
		return (int) (System.currentTimeMillis() / 60000L);
	}

	/**
	 * What the service's receiver does for each battery broadcast, one a minute from tic t0: the
	 * level falls 1% every 2 minutes from 80 to 60.
	 */
	static void steadyDrop(int t0) {
		SharedPreferences p = Host.prefs();
		Resources res = Host.app().getResources();
		for (int k = 0; k <= 40; k++) {
			// k / 2 lowers the level by 1 every two tics: 80 at k 0, 70 at k 20, 60 at k 40.
			BI.updateBatteryInfo(Host.app(), Host.discharging(80 - k / 2), res, t0 + k);
			BI.updateLog(p, t0 + k);
			BI.SaveLog(t0 + k);
		}
	}

	@Test
	public void recordsSurviveRestartAndGiveTimeLeft() throws Exception {
		Host.startService(Host.discharging(80));
		int t0 = now() - 100;
		steadyDrop(t0);
		SharedPreferences p = Host.prefs();
		// 1% per 2 minutes: 60% gives 120 minutes.
		assertEquals("2:00", BI.GetBattTime(null, p));
		assertEquals("2h 0m", BI.GetBattTime(Host.app().getResources(), p));
		p.edit().putString("PREF_BATT_TIME_TYPE", "2").commit();
		java.util.Calendar c = java.util.Calendar.getInstance();
		// With type 2 the result is the clock time of empty: the last tic, t0 + 40, plus 120
		// minutes.
		c.setTimeInMillis((t0 + 40 + 120) * 60000L);
		assertEquals(String.format("%d %d:%02d", c.get(c.DATE), c.get(c.HOUR_OF_DAY), c.get(c.MINUTE)), BI.GetBattTime(null, p));

		// Clearing the static state and starting again makes the service rebuild the log from its
		// files.
		Host.reset();
		Host.startService(Host.discharging(60));
		// The replay ends on the last record; the live reading follows it.
		assertTrue(BI.gLogNum > 40);
		assertEquals(60f, BI.gLogPercent[(BI.gLogIdx + BI.LOGSIZE) & BI.LOGSIZE], 0.01f);
		// Steps back over the minutes since tic t0 + 20, when the level was 70, and wraps the
		// index with & LOGSIZE as the log index does.
		int i = (BI.gLogIdx - (now() - (t0 + 20)) - 1 + BI.LOGSIZE + 1) & BI.LOGSIZE;
		assertEquals(70f, BI.gLogPercent[i], 0.01f);
	}

	@Test
	public void writingMovesToTheOtherFileAfterLogsizeMinutes() throws Exception {
		Host.startService(Host.discharging(80));
		int t = now();
		int idx = BI.gLogFnIdx;
		// A record LOGSIZE minutes later still goes to the same file.
		BI.SaveLog(t + BI.LOGSIZE);
		assertEquals(idx, BI.gLogFnIdx);
		File old = BI.gLogFn[1 - idx];
		BI.SaveLog(t + BI.LOGSIZE + 1);
		assertEquals(1 - idx, BI.gLogFnIdx);
		// The file left behind is 20 bytes long after the switch.
		assertEquals(20, old.length());
		assertEquals(t + BI.LOGSIZE + 1, BI.gLogTic);

		// EraseLog deletes both files.
		BI.EraseLog();
		assertFalse(BI.gLogFn[0].exists() || BI.gLogFn[1].exists());
	}
}
