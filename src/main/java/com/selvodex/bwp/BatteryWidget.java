/*
 * On each widget update request, starts the BatteryReceiver service and then has
 * BI.updateAppWidget redraw the widget.
 */
package com.selvodex.bwp;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Home-screen widget at size factor 1; BI.updateAppWidget draws it.
 */
public class BatteryWidget extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, BatteryReceiver.class));
		BI.updateAppWidget(context);
	}
}
