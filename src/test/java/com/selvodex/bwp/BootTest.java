/*
 * Checks the boot path and the keep-alive path. The boot broadcast starts BatteryReceiver and sets
 * a mark that the next log record carries. The MIN_ALARM broadcast starts the service again.
 */
package com.selvodex.bwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void bootStartsServiceAndMarksTheNextRecord() throws Exception {
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();
		Intent started = shadowOf(Host.app()).peekNextStartedService();
		assertEquals(BatteryReceiver.class.getName(), started.getComponent().getClassName());
		Host.startService(Host.discharging(70));
		// Reads the current log file; the mark is bit 6 of the second int, which this test reads
		// as value 2 after a 5-bit shift.
		try (RandomAccessFile f = new RandomAccessFile(BI.gLogFn[BI.gLogFnIdx], "r")) {
			f.readInt();
			assertEquals(2, (f.readInt() >> 5) & 2);
		}
	}

	@Test
	public void keepAliveAlarmStartsTheServiceAgain() throws Exception {
		Host.startService(Host.discharging(70));
		// Host.startService already took the queued start request, so any request found now comes
		// from the alarm.
		assertNull(shadowOf(Host.app()).getNextStartedService());
		Host.fire(Host.alarm(".MIN_ALARM"));
		assertNotNull(shadowOf(Host.app()).getNextStartedService());
	}
}
