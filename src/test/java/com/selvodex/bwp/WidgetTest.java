/*
 * Creates widgets of both providers through Robolectric's AppWidgetManager shadow and checks the
 * drawn gauge bitmap. It also checks the service request on update and what a tap does in
 * double-click and single-click mode. Native graphics mode makes getPixel return drawn values.
 */
package com.selvodex.bwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
	AppWidgetManager awm;

	@Before
	public void setUp() {
		Host.reset();
		awm = AppWidgetManager.getInstance(Host.app());
	}

	/**
	 * The view is read after Host.idle(), when the widget's gauge image is expected to be set.
	 */
	View widget(Class<? extends BatteryWidget> cls) {
		int id = shadowOf(awm).createWidget(cls, R.layout.widget_layout);
		Host.idle();
		return shadowOf(awm).getViewFor(id).findViewById(R.id.w_msg_auto);
	}

	@Test
	public void widgetsDrawTheGaugeAtBothSizes() throws Exception {
		Host.startService(Host.discharging(57));
		Bitmap b1 = ((BitmapDrawable) ((ImageView) widget(BatteryWidget.class)).getDrawable()).getBitmap();
		Bitmap b2 = ((BitmapDrawable) ((ImageView) widget(BatteryWidget2.class)).getDrawable()).getBitmap();
		assertEquals(80, b1.getWidth());
		assertEquals(200, b2.getHeight());
		// The gauge's disc covers the centre; the corner stays clear.
		assertNotEquals(0, b2.getPixel(80, 100) >>> 24);
		// >>> 24 keeps only the alpha byte. The centre at (80, 100) must be at least partly
		// opaque, and (1, 1) fully transparent.
		assertEquals(0, b2.getPixel(1, 1) >>> 24);
		// Adding a widget asks for the service, as the provider does on update.
		assertEquals(BatteryReceiver.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void doubleClickModeTapCyclesInfoAndShowsToast() throws Exception {
		Host.prefs().edit().putBoolean("PREF_ACTION_INFO", true).commit();
		Host.startService(Host.discharging(57));
		View v = widget(BatteryWidget.class);
		v.performClick();
		Host.idle();
		// With PREF_ACTION_INFO on, one tap sets timeTic to 3 and shows a toast naming the battery
		// technology.
		assertEquals(3, BI.timeTic);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Technology : Li-ion"));
		// The gauge steps back to the percent by itself.
		Host.idleFor(5000);
		// After 5000 ms of clock time the counter is back at 0.
		assertEquals(0, BI.timeTic);
	}

	@Test
	public void singleClickModeTapOpensTheClickAction() throws Exception {
		Host.prefs().edit().putBoolean("PREF_ACTION_DOUBLECLICK", false).putString("PREF_CLICK_ACTION", "6").commit();
		Host.startService(Host.discharging(57));
		widget(BatteryWidget2.class).performClick();
		Host.idle();
		assertEquals(LogActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		// Click action "6" opens LogActivity. With double click off, the tap leaves timeTic at 0.
		assertEquals(0, BI.timeTic);
	}
}
