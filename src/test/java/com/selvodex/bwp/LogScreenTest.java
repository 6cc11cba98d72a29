/*
 * Tests LogActivity and its LogView. The tests cover what the graphs draw with and without log
 * data, the button that switches the graph type, the two settings menus, and where Up leads. Drawn
 * text is caught by a Canvas subclass that records each string passed to drawText, so the tests
 * check labels rather than pixels.
 */
package com.selvodex.bwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LogScreenTest {
	@Before
	public void setUp() {
		Host.reset();
	}

	/** Keeps the texts that a view draws. */
	static class TextCanvas extends Canvas {
		final List<String> texts = new ArrayList<>();

		TextCanvas(int w, int h) {
			super(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			// Records the string and still draws it, so the bitmap matches a normal draw.
			texts.add(text);
			super.drawText(text, x, y, paint);
		}
	}

	/**
	 * Takes the activity through resume with the given intent, so extras such as FormWhere reach
	 * it.
	 */
	static LogActivity open(Intent i) {
		return Robolectric.buildActivity(LogActivity.class, i).setup().get();
	}

	static List<String> draw(LogView v) {
		TextCanvas c = new TextCanvas(v.getWidth(), v.getHeight());
		v.draw(c);
		return c.texts;
	}

	/**
	 * Dispatches a down and an up 50 ms apart at the rectangle's centre straight to the view.
	 */
	static void tap(LogView v, Rect r) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
	}

	/** A tap on a row of a multiple-choice dialog, whose rows take their checks as they are shown. */
	static void tick(AlertDialog d, int row) {
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
			d.getListView().getAdapter().getView(i, null, d.getListView());
		d.getListView().performItemClick(null, row, row);
	}

	@Test
	public void clickActionSixOpensTheLogWithNoData() {
		// S.GetAction for code 6 gives the LogActivity intent.
		LogActivity a = open(S.GetAction(Host.app(), "6"));
		LogView v = a.findViewById(R.id.logView);
		assertEquals("Battery log", a.getActionBar().getTitle());
		assertTrue(draw(v).contains("No data"));
		// Type 1 is set directly and also shows No data while the log is empty.
		v.mGraphType = 1;
		assertTrue(draw(v).contains("No data"));
	}

	@Test
	public void graphsDrawTheLogAndTheButtonSwitchesType() throws Exception {
		Host.startService(Host.discharging(80));
		// Writes 41 one-minute records, the last one 60 minutes before now.
		LogTest.steadyDrop(LogTest.now() - 100);
		LogActivity a = open(new Intent(Host.app(), LogActivity.class));
		LogView v = a.findViewById(R.id.logView);
		List<String> t = draw(v);
		assertTrue(t.toString(), t.contains("Voltage") && t.contains("Battery level") && t.contains("Temperature"));
		assertFalse(t.contains("No data"));

		// gRCBmpRect is the private hit area of the type button, read by reflection.
		Field f = LogView.class.getDeclaredField("gRCBmpRect");
		f.setAccessible(true);
		tap(v, (Rect) f.get(v));
		assertEquals(1, v.mGraphType);
		// The type is saved as soon as the tap switches it.
		assertEquals(1, Host.prefs().getInt("PREF_LOG_GRAPH_TYPE", 0));
		t = draw(v);
		assertTrue(t.toString(), t.contains("Battery level") && !t.contains("No data"));
		tap(v, (Rect) f.get(v));
		// A second tap goes back to type 0.
		assertEquals(0, Host.prefs().getInt("PREF_LOG_GRAPH_TYPE", 1));
	}

	@Test
	public void menusChangeAndSaveGraphChoices() {
		LogActivity a = open(new Intent(Host.app(), LogActivity.class));
		LogView v = a.findViewById(R.id.logView);
		shadowOf(a).clickMenuItem(1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Ticking clears mSetting[1] at once; the preference is written when OK is pressed.
		tick(d, 1);
		assertFalse(v.mSetting[1]);
		Host.press(d, DialogInterface.BUTTON_POSITIVE);
		assertFalse(Host.prefs().getBoolean("PREF_LOG_SET1", true));

		// At SDK 26 and later the CPU row is left out, so row 2 is the temperature.
		shadowOf(a).clickMenuItem(2);
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(7, d.getListView().getAdapter().getCount());
		tick(d, 2);
		assertFalse(v.graphShowR[3]);
		// Back, not OK, closes this dialog, and the graph choices are still saved, along with
		// other keys such as PREF_LOG_CIRCLE1.
		d.onBackPressed();
		Host.idle();
		assertFalse(Host.prefs().getBoolean("PREF_LOG_GRAPH3", true));
		assertTrue(Host.prefs().getBoolean("PREF_LOG_CIRCLE1", false));
	}

	@Test
	public void upGoesBackToPreferencesUnlessOpenedFromThere() {
		// Without FormWhere, Up finishes and starts Preferences; with it, Up only finishes.
		LogActivity a = open(new Intent(Host.app(), LogActivity.class));
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
		assertEquals(Preferences.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		LogActivity b = open(new Intent(Host.app(), LogActivity.class).putExtra("FormWhere", true));
		shadowOf(b).clickMenuItem(android.R.id.home);
		assertTrue(b.isFinishing());
		assertNull(shadowOf(b).getNextStartedActivity());
	}
}
