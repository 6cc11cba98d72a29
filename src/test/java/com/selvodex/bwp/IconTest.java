/*
 * Tests the notification icon and the style pickers. A style value is a colour and a set number
 * joined by a dash. The icon's drawable name is the set's prefix and a base number plus the
 * percent. Each of the six picker lists shows 23 rows, each with a label and an image, and a pick
 * saves the style and updates the summary.
 */
package com.selvodex.bwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class IconTest {
	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void notificationIconIsTheStyleAndPercentOfEachSet() throws Exception {
		Resources res = Host.app().getResources();
		BatteryReceiver s = Host.startService(Host.discharging(50));
		// style -> expected drawable name at a percent: i-set (0..8), d-set (9..14), e-set (15..22)
		String[][] cases = { { "40C040-3", "i%04d", "303" }, { "C04040-11", "d%04d", "202" }, { "A0A030-20", "e%04d", "505" } };
		for (String[] c : cases) {
			for (int level : new int[] { 0, 57, 100 }) {
				// Every state uses the style, so the danger state at 0% shows it too.
				for (int k = 0; k < 12; k += 2)
					Host.prefs().edit().putString(BI.gNotiPlusPres[k], c[0]).commit();
				Host.send(Host.discharging(level));
				int icon = shadowOf(s).getLastForegroundNotification().getSmallIcon().getResId();
				// For 40C040-3 at 57% the expected name is i%04d of 303 + 57, giving i0360.
				assertEquals(String.format(c[1], Integer.parseInt(c[2]) + level), res.getResourceEntryName(icon));
			}
		}
	}

	@Test
	public void everyStyleListShowsEachRowWithItsImage() throws Exception {
		Preferences main = Host.launchAgain();
		Host.click(main, "PREF_3");
		PreferenceActivity a = (PreferenceActivity) Host.follow(main);
		// Runs the looper for a second of simulated time before the rows are clicked.
		Host.idleFor(1000);
		String[] labels = Host.app().getResources().getStringArray(R.array.pref_color_plus_options);
		for (String key : new String[] { "PREF_NOTI_COLOR_CHARGING", "PREF_NOTI_COLOR_DISCHARGING", "PREF_NOTI_COLOR_FULL",
				"PREF_NOTI_COLOR_WARNING", "PREF_NOTI_COLOR_DANGER", "PREF_NOTI_COLOR_HEAT" }) {
			Host.click(a, key);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			ListAdapter ad = d.getListView().getAdapter();
			// 23 rows, matching set numbers 0 to 22 in the test above.
			assertEquals(23, ad.getCount());
			for (int i = 0; i < ad.getCount(); i++) {
				View row = ad.getView(i, null, d.getListView());
				assertEquals(labels[i], ((TextView) row.findViewById(R.id.themename)).getText().toString());
				assertNotNull(key + " row " + i, ((ImageView) row.findViewById(R.id.bk)).getDrawable());
			}
			// Row 12 stores 40C040-12, and the summary shows that row's label.
			ad.getView(12, null, d.getListView()).performClick();
			Host.idle();
			assertEquals("40C040-12", Host.prefs().getString(key, ""));
			assertEquals("Current : Digits green", a.findPreference(key).getSummary().toString());
		}
	}
}
