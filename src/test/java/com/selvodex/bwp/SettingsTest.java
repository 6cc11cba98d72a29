/*
 * Walks the settings screens as a user would. setUp launches the main Preferences activity and
 * starts the service with a 57% discharging reading. open() clicks a key on the main screen and
 * follows the activity it starts, while dialog() and ok() drive DialogPreference dialogs. Each
 * test then checks summaries, and which keys are or aren't written to SharedPreferences. It also
 * checks the effects on the service's notification, the log files and launched activities.
 */
package com.selvodex.bwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.preference.DialogPreference;
import android.preference.PreferenceActivity;
import android.widget.CheckBox;
import android.os.Environment;
import android.text.SpannedString;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	BatteryReceiver service;
	Preferences main;
	SharedPreferences p;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		p = Host.prefs();
		main = Host.launchAgain();
		// The service runs before any screen is opened, so changes made in the screens can be
		// checked against its notification.
		service = Host.startService(Host.discharging(57));
	}

	/**
	 * Clicks a preference on the main screen and returns the activity that click started, so the
	 * key must lead to a PreferenceActivity.
	 */
	PreferenceActivity open(String key) throws Exception {
		Host.click(main, key);
		return (PreferenceActivity) Host.follow(main);
	}

	static String summary(PreferenceActivity a, String key) {
		return String.valueOf(a.findPreference(key).getSummary());
	}

	/**
	 * The dialog exists only after the click, so it is read from the DialogPreference afterwards.
	 */
	AlertDialog dialog(PreferenceActivity a, String key) {
		Host.click(a, key);
		return (AlertDialog) ((DialogPreference) a.findPreference(key)).getDialog();
	}

	static void ok(AlertDialog d) {
		Host.press(d, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void basicSettingsChangeTheNotification() throws Exception {
		PreferenceActivity a = open("PREF_1");
		assertEquals("Current : Celsius", summary(a, "PREF_UNIT_DEGREES"));
		assertEquals("Current : V", summary(a, "PREF_UNIT_VOLTAGE"));
		assertEquals("Current : Time left, recent", summary(a, "PREF_BATT_TIME_TYPE"));
		assertEquals("Current : System", summary(a, "PREF_LANGUAGE"));
		assertTrue(a.findPreference("PREF_STABLE") != null && a.findPreference("PREF_WIRELESS_CHARGING") != null);
		assertNull(a.findPreference("PREF_MOTO_BL"));

		Host.click(a, "PREF_UNIT_DEGREES");
		// Item 1 is stored as "1" and shown as Fahrenheit. The checks that follow rely on the 300
		// ms clock advance.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.idleFor(300);
		assertEquals("1", p.getString("PREF_UNIT_DEGREES", ""));
		assertEquals("Current : Fahrenheit", summary(a, "PREF_UNIT_DEGREES"));
		// The 25 degrees Celsius from setUp's reading becomes 25 × 9/5 + 32 = 77 Fahrenheit.
		assertTrue(shadowOf(service).getLastForegroundNotification().extras
				.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString().contains("77\u2109"));
	}

	@Test
	public void alarmDialogsSaveOnlyTheirActiveControls() throws Exception {
		PreferenceActivity a = open("PREF_2");
		assertEquals("Current : Off, 30%", summary(a, "PREF_LOW"));
		assertEquals("Current : Off, Full", summary(a, "PREF_FULL"));
		assertEquals("Current : Off, 40\u2103", summary(a, "PREF_HEAT"));
		assertEquals("Current : Off", summary(a, "PREF_CHARGE"));
		assertEquals("Current : From 23:00 ~ to 7:00", summary(a, "PREF_SILENT_TIME"));

		AlertDialog d = dialog(a, "PREF_LOW");
		((CheckBox) d.findViewById(R.id.alarm_vibration)).setChecked(true);
		((SeekBar) d.findViewById(R.id.alarm_level)).setProgress(25);
		((Spinner) d.findViewById(R.id.alarm_delta)).setSelection(2);
		ok(d);
		// Checking vibration stores alarm type "2". The low alarm saves level and delta but writes
		// no repeat key.
		assertEquals("2", p.getString("PREF_LOW_ALARM", ""));
		assertEquals(25, p.getInt("PREF_LOW_LEVEL", 0));
		assertEquals(2, p.getInt("PREF_LOW_DELTA", 0));
		assertFalse(p.contains("PREF_LOW_REPEAT"));
		assertEquals("Current : Vibration, 25%-Every 2%", summary(a, "PREF_LOW"));

		d = dialog(a, "PREF_FULL");
		((SeekBar) d.findViewById(R.id.alarm_level)).setProgress(40);
		((Spinner) d.findViewById(R.id.alarm_repeat)).setSelection(3);
		ok(d);
		// The full dialog's bar at 40 is stored as level 90. This dialog saves repeat rather than
		// delta.
		assertEquals(90, p.getInt("PREF_FULL_LEVEL", 0));
		assertEquals(3, p.getInt("PREF_FULL_REPEAT", 0));
		assertFalse(p.contains("PREF_FULL_DELTA"));

		// Confirming the charge dialog untouched stores type "0" and none of the level, delta or
		// repeat keys.
		ok(dialog(a, "PREF_CHARGE"));
		assertEquals("0", p.getString("PREF_CHARGE_ALARM", ""));
		assertFalse(p.contains("PREF_CHARGE_LEVEL") || p.contains("PREF_CHARGE_DELTA") || p.contains("PREF_CHARGE_REPEAT"));

		// Equal silent times read as no window at all.
		ok(dialog(a, "PREF_SILENT_TIME"));
		// 23 * 60 is 1380 minutes, which is 23:00, the same as the default start shown above. Both
		// ends now match, so the preference's own text reads Off.
		p.edit().putInt("PREF_SILENT_TIME_B", 23 * 60).commit();
		assertEquals("Off", a.findPreference("PREF_SILENT_TIME").toString());
	}

	@Test
	public void notificationScreenShowsChoicesAndSavesTheTapAction() throws Exception {
		// The code is stored before the screen opens, so its summary is built from the saved
		// value.
		p.edit().putString("PREF_NOTI_COLOR_FULL", "40C040-3").commit();
		PreferenceActivity a = open("PREF_3");
		Host.idleFor(5500);
		assertEquals("Current : Gauge green", summary(a, "PREF_NOTI_COLOR_FULL"));
		assertEquals("Current : Default", summary(a, "PREF_NOTI_COLOR_CHARGING"));
		assertEquals("Current : Default", summary(a, "PREF_SCLICK_ACTION"));
		assertTrue(a.findPreference("PREF_SCLICK_ACTION").isEnabled());

		Host.click(a, "PREF_SCLICK_ACTION");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getListView().getAdapter().getView(6, null, d.getListView()).performClick();
		Host.idle();
		assertEquals("6", p.getString("PREF_SCLICK_ACTION", ""));
		assertEquals("Current : Battery log", summary(a, "PREF_SCLICK_ACTION"));

		// A colour picked with the keys reaches the notification too.
		Host.click(a, "PREF_NOTI_COLOR_DISCHARGING");
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 5, 5);
		Host.idleFor(300);
		assertEquals("A0A030-5", p.getString("PREF_NOTI_COLOR_DISCHARGING", ""));
		// The expected icon is 5 × 101 + 57 = 562 resources past i0000, from colour position 5 and
		// the 57% level set in setUp.
		assertEquals(R.drawable.i0000 + 5 * 101 + 57, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
	}

	@Test
	public void appWithStyledLabelIsListedAndPicked() throws Exception {
		ResolveInfo r = new ResolveInfo();
		r.activityInfo = new ActivityInfo();
		r.activityInfo.packageName = r.activityInfo.name = "com.example.styled";
		r.activityInfo.applicationInfo = new ApplicationInfo();
		r.activityInfo.applicationInfo.packageName = "com.example.styled";
		// A styled label checks that the saved name comes out as the plain string "Styled".
		r.nonLocalizedLabel = new SpannedString("Styled");
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), r);
		PreferenceActivity a = open("PREF_3");
		// Polls in real time for at most 5 s until ActionPreference.gUpdateTime is non-zero. It
		// then advances the clock before opening the list.
		for (long end = System.currentTimeMillis() + 5000; ActionPreference.gUpdateTime == 0 && System.currentTimeMillis() < end;)
			Thread.sleep(10);
		Host.idleFor(5500);
		Host.click(a, "PREF_SCLICK_ACTION");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter rows = d.getListView().getAdapter();
		// Searches the rows from the end for the item equal to the package name. The loop below
		// has an empty body.
		int i = rows.getCount();
		while (--i >= 0 && !"com.example.styled".equals(rows.getItem(i)));
		rows.getView(i, null, d.getListView()).performClick();
		Host.idle();
		assertEquals("Styled", p.getString("PREF_SCLICK_ACTION_NAME", ""));
	}

	@Test
	public void widgetScreenDialogsSave() throws Exception {
		PreferenceActivity a = open("PREF_4");
		assertEquals("Current : Gauge", summary(a, "PREF_ACTION_HOW"));
		assertEquals("80%, 50% - 50%", summary(a, "PREF_WIDGET_LOC"));
		assertEquals("Automatic size", summary(a, "PREF_WIDGET_RES"));

		AlertDialog d = dialog(a, "PREF_WIDGET_LOC");
		((SeekBar) d.findViewById(R.id.wloc_seekbar1)).setProgress(20);
		ok(d);
		assertEquals(20, p.getInt("PREF_SHAPE_HORIZONTAL", 0));
		// The first seek bar sets the middle value of the summary, so the second 50% becomes 20%.
		assertEquals("80%, 20% - 50%", summary(a, "PREF_WIDGET_LOC"));
		// A cancelled edit is forgotten.
		d = dialog(a, "PREF_WIDGET_LOC");
		((SeekBar) d.findViewById(R.id.wloc_seekbar1)).setProgress(70);
		// Cancel discards the unsaved 70, so the reopened dialog shows the stored 20.
		Host.press(d, DialogInterface.BUTTON_NEGATIVE);
		d = dialog(a, "PREF_WIDGET_LOC");
		assertEquals(20, ((SeekBar) d.findViewById(R.id.wloc_seekbar1)).getProgress());
		ok(d);

		// A size that doesn't parse keeps its stored value; the others save.
		d = dialog(a, "PREF_WIDGET_RES");
		((CheckBox) d.findViewById(R.id.widget_auto_res)).setChecked(false);
		((EditText) d.findViewById(R.id.widget_vertical_width)).setText("abc");
		((EditText) d.findViewById(R.id.widget_vertical_height)).setText("150");
		ok(d);
		// "abc" does not parse, so no WIDGET_VW key is written, while WIDGET_VH gets 150. The
		// portrait width in the summary is still shown as 80.
		assertFalse(p.contains("WIDGET_VW"));
		assertEquals(150, p.getInt("WIDGET_VH", 0));
		assertEquals("Portrait:80x150, Landscape:106x74", summary(a, "PREF_WIDGET_RES"));

		// The font browser starts in external storage, folders first, and saves a picked font.
		File dir = Environment.getExternalStorageDirectory();
		// Puts a folder and a font file at the storage root. The list starts with /.., then
		// /fonts, and the file is row 2.
		new File(dir, "fonts").mkdirs();
		new FileOutputStream(new File(dir, "a.ttf")).close();
		Host.click(a, "PREF_FONT_PATH");
		d = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter rows = d.getListView().getAdapter();
		assertEquals("/..", rows.getItem(0));
		assertEquals("/fonts", rows.getItem(1));
		rows.getView(2, null, d.getListView()).performClick();
		Host.idle();
		// The absolute path of the picked file becomes both the stored value and the summary.
		assertEquals(dir.getAbsolutePath() + "/a.ttf", p.getString("PREF_FONT_PATH", ""));
		assertEquals(dir.getAbsolutePath() + "/a.ttf", summary(a, "PREF_FONT_PATH"));
	}

	@Test
	public void logScreenOpensTheLogAndErasesIt() throws Exception {
		PreferenceActivity a = open("PREF_5");
		Host.click(a, "PREF_LOG_VIEW");
		LogActivity log = (LogActivity) Host.follow(a);
		// mFormWhere is expected to be true when LogActivity is opened from this screen.
		assertTrue(log.mFormWhere);

		assertTrue(BI.gLogFn[BI.gLogFnIdx].length() > 0);
		// Erasing removes both files in gLogFn, not just the current one.
		Host.click(a, "PREF_LOG_ERASE");
		assertFalse(BI.gLogFn[0].exists() || BI.gLogFn[1].exists());

		// Logging off: battery changes write nothing.
		Host.click(a, "PREF_LOG_USING");
		// The single click above leaves PREF_LOG_USING stored as false. The 55% reading sent next
		// must recreate neither file.
		assertFalse(p.getBoolean("PREF_LOG_USING", true));
		Host.send(Host.discharging(55));
		assertFalse(BI.gLogFn[0].exists() || BI.gLogFn[1].exists());
	}
}
