/*
 * Tests the widget colour editor, WidgetColorActivity, which is reached from the main screen
 * through PREF_4 and then PREF_COLOR_ACTIVITY. The tests tap the preview view at the points stored
 * in its static gSpot array, type codes into the dialogs that open, and read the saved strings
 * back from the default preferences under S.GetPrefColorName(state, spot). The static gType field
 * gives the state being edited. Menu items edit the whole code at once, load presets or user
 * slots, save or delete slots, and set options.
 */
package com.selvodex.bwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorEditorTest {
	WidgetColorActivity a;
	WidgetColorView v;
	SharedPreferences p;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		p = Host.prefs();
		Preferences main = Host.launchAgain();
		Host.startService(Host.discharging(57));
		Host.click(main, "PREF_4");
		PreferenceActivity p4 = (PreferenceActivity) Host.follow(main);
		Host.click(p4, "PREF_COLOR_ACTIVITY");
		a = (WidgetColorActivity) Host.follow(p4);
		v = a.findViewById(R.id.widgetColor_view);
	}

	/**
	 * Draws the view into a bitmap of its laid-out size; tap calls this first so the gSpot points
	 * match the view as drawn.
	 */
	Bitmap draw() {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/**
	 * f.get(null) works only because the fields read here are static.
	 */
	static Object field(String name) throws Exception {
		Field f = WidgetColorView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	int type() throws Exception {
		return (Integer) field("gType");
	}

	/**
	 * Sends a down and an up 50 ms apart at the spot's point, runs the main looper so the dialog
	 * can show, then returns the latest dialog.
	 */
	AlertDialog tap(int spot) throws Exception {
		draw();
		Point pt = ((Point[]) field("gSpot"))[spot];
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pt.x, pt.y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pt.x, pt.y, 0));
		Host.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types a colour code and presses the keyboard's done key. */
	static void type(AlertDialog d, String code) {
		EditText e = d.findViewById(R.id.color_text);
		e.setText(code);
		e.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	/**
	 * Returns an empty string when the key was never saved.
	 */
	String color(int type, int spot) {
		return p.getString(S.GetPrefColorName(type, spot), "");
	}

	@Test
	public void previewDrawsAndColourDialogSavesOneOrAll() throws Exception {
		Bitmap b = draw();
		// A non-zero alpha byte at the centre pixel shows the preview painted something there.
		assertNotEquals(0, b.getPixel(b.getWidth() / 2, b.getHeight() / 2) >>> 24);
		int t = type();
		AlertDialog d = tap(0);
		type(d, "FF00FF00");
		// OK saves the code for the current state only.
		Host.press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("FF00FF00", color(t, 0));

		d = tap(2);
		type(d, "FF0000FF");
		// The neutral button writes the code to spot 2 of all six states.
		Host.press(d, DialogInterface.BUTTON_NEUTRAL);
		for (int k = 0; k < 6; k++)
			assertEquals("FF0000FF", color(k, 2));
	}

	@Test
	public void pastedCodeIsSavedByOk() throws Exception {
		int t = type();
		AlertDialog d = tap(1);
		((EditText) d.findViewById(R.id.color_text)).setText("FFFFD000");
		Host.press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("FFFFD000", color(t, 1));

		// Digits stop at the first other character: seven give a low alpha.
		d = tap(1);
		type(d, "8ABCDEFx");
		Host.press(d, DialogInterface.BUTTON_POSITIVE);
		// The seven digits 8ABCDEF parse to 0x08ABCDEF, so the saved code starts with 08.
		assertEquals("08", color(t, 1).substring(0, 2));
	}

	@Test
	public void stateButtonsSwitchTheEditedState() throws Exception {
		// Spots from 8 upward are state buttons; 8 + 4 selects state 4, whose title is Full.
		tap(8 + 4);
		for (int i = 0; i < 10; i++)
			draw();
		assertEquals(4, type());
		assertEquals("Full", a.getActionBar().getTitle());
	}

	@Test
	public void fontAndGaugeDialogsSave() throws Exception {
		int t = type();
		AlertDialog d = tap(WidgetColorView.FONT_MENU_ID);
		((SeekBar) d.findViewById(R.id.seekbar_size)).setProgress(4);
		((Spinner) d.findViewById(R.id.font_typeface)).setSelection(2);
		Host.press(d, DialogInterface.BUTTON_POSITIVE);
		// 70% size, serif face, normal style, bold, no outline.
		assertEquals(String.format("%08X", 70 | 2 << 8), color(t, 6));

		d = tap(WidgetColorView.GAUGE_MENU_ID);
		((SeekBar) d.findViewById(R.id.seekbar_size)).setProgress(29);
		((Spinner) d.findViewById(R.id.shape_type)).setSelection(1);
		Host.press(d, DialogInterface.BUTTON_NEUTRAL);
		for (int k = 0; k < 6; k++)
			assertEquals(String.format("%08X", 150), color(k, 7));
		assertEquals("10", p.getString("PREF_SHAPE_TYPE", ""));
	}

	@Test
	public void menuEditsCodesLoadsPresetsAndKeepsSlots() throws Exception {
		// Menu item 2 opens the whole code. Its 336 digits are 42 codes of 8 digits, which fits
		// seven codes per state for six states, as the 28-code paste below shows.
		shadowOf(a).clickMenuItem(2);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText code = (EditText) ((LinearLayout) shadowOf(d).getView()).getChildAt(0);
		assertEquals(336, code.getText().length());
		// 224 digits: four states; the last two take the first and the fourth.
		StringBuilder s = new StringBuilder();
		// Code i is 0x11000000 + i; index 7 starts state 1 and index 21 (0x15) starts state 3.
		for (int i = 0; i < 28; i++)
			s.append(String.format("%08X", 0x11000000 + i));
		code.setText(s);
		Host.press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("11000000", color(0, 0));
		assertEquals("11000007", color(1, 0));
		assertEquals("11000000", color(4, 0));
		assertEquals("11000015", color(5, 0));

		shadowOf(a).clickMenuItem(2);
		d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((LinearLayout) shadowOf(d).getView()).getChildAt(0)).setText("12345");
		Host.press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("11000000", color(0, 0));

		// Menu item 3 lists presets; row 1 sets spot 2 of state 0 to 80404040.
		shadowOf(a).clickMenuItem(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.idle();
		assertEquals("80404040", color(0, 2));

		// Save into a new slot, load it back, then delete it. Backing out of naming resumes redraw.
		shadowOf(a).clickMenuItem(4);
		Host.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		Host.idle();
		assertTrue(WidgetColorView.gAutoDraw);
		shadowOf(a).clickMenuItem(4);
		Host.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Host.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// The first save goes to slot 0 under the default name and copies each code under a USER0_
		// prefix.
		assertEquals("User #1", p.getString("USER0_NAME", ""));
		assertEquals("80404040", p.getString("USER0_" + S.GetPrefColorName(0, 2), ""));
		// Applies preset 0 straight to the preferences before the slot is loaded back.
		S.PresetColorCode(p, 0);
		shadowOf(a).clickMenuItem(3);
		// The list now has three rows; the last one is the saved slot.
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Host.idle();
		assertEquals("80404040", color(0, 2));
		shadowOf(a).clickMenuItem(4);
		// In the save menu, row 0 picks the existing slot and the neutral button deletes it, so
		// CheckUserColorCode reports no slot 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.idle();
		Host.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertFalse(S.CheckUserColorCode(p, 0));

		// Options: the animation switch is saved.
		shadowOf(a).clickMenuItem(1);
		// Row 0 of the options list is the animation switch.
		LogScreenTest.tick(ShadowAlertDialog.getLatestAlertDialog(), 0);
		assertFalse(p.getBoolean("UsingAni", true));
	}
}
