/*
 * Runs the app once and reports what a user would see. It prints the launcher screen's title and
 * its preference titles, plus the notification's texts and icon resource name. It then writes PNGs
 * of the screen and both widgets to the -Dout folder, by default target/start. Native graphics
 * mode is needed so that Canvas drawing yields real pixels.
 */
package com.selvodex.bwp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric as a phone would: the launcher activity, the service it starts
 * with a battery state from -Dlevel, -Dstatus, -Dplugged, -Dtemperature, -Dvoltage, and one widget
 * of each provider. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * Reads an integer system property or falls back to the default. A value that isn't an integer
	 * throws NumberFormatException.
	 */
	static int prop(String name, int def) {
		return Integer.parseInt(System.getProperty(name, String.valueOf(def)));
	}

	@Test
	public void run() throws Exception {
		Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
		// The launcher activity class is found from the launch intent at run time. The later cast
		// assumes it is a PreferenceActivity.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(cls, launch).setup().get();

		// Defaults: 57%, discharging, unplugged, temperature 312, voltage 3870.
		BatteryReceiver service = Host.startService(Host.battery(prop("level", 57),
				prop("status", BatteryManager.BATTERY_STATUS_DISCHARGING), prop("plugged", 0),
				prop("temperature", 312), prop("voltage", 3870)));

		AppWidgetManager awm = AppWidgetManager.getInstance(Host.app());
		int w1 = shadowOf(awm).createWidget(BatteryWidget.class, R.layout.widget_layout);
		int w2 = shadowOf(awm).createWidget(BatteryWidget2.class, R.layout.widget_layout);
		// The widget images read below are expected to be set after this idle.
		Host.idle();

		System.out.println("Screen: " + screen.getActionBar().getTitle());
		PreferenceActivity pa = (PreferenceActivity) screen;
		for (int i = 0; i < pa.getPreferenceScreen().getPreferenceCount(); i++)
			System.out.println("  - " + pa.getPreferenceScreen().getPreference(i).getTitle());
		Notification n = shadowOf(service).getLastForegroundNotification();
		Bundle x = n.extras;
		System.out.println("Notification: " + x.getCharSequence(Notification.EXTRA_TITLE_BIG)
				+ " | " + x.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)
				+ " (icon " + Host.app().getResources().getResourceEntryName(n.getSmallIcon().getResId()) + ")");

		File dir = new File(System.getProperty("out", "target/start"));
		dir.mkdirs();
		View root = screen.getWindow().getDecorView();
		// The decor view's laid-out size sets the bitmap size, and drawing into it renders the
		// whole window.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		System.out.println("Screen PNG: " + save(shot, new File(dir, "screen.png")));
		int k = 1;
		// k numbers the files widget1 and widget2 in the order the two ids were created.
		for (int id : new int[] { w1, w2 }) {
			ImageView iv = shadowOf(awm).getViewFor(id).findViewById(R.id.w_msg_auto);
			Bitmap bm = ((BitmapDrawable) iv.getDrawable()).getBitmap();
			System.out.println("Widget " + k + " PNG (" + bm.getWidth() + "x" + bm.getHeight() + "): "
					+ save(bm, new File(dir, "widget" + k++ + ".png")));
		}
	}

	static String save(Bitmap bm, File f) throws Exception {
		try (FileOutputStream o = new FileOutputStream(f)) {
			// PNG is lossless, so the quality of 100 is ignored. try-with-resources closes the
			// stream even if compress throws.
			bm.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return f.getAbsolutePath();
	}
}
