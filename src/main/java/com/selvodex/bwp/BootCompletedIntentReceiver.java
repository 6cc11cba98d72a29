package com.selvodex.bwp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives boot and the app's own alarm and widget broadcasts, each named S.gPackage + a tag.
 */
public class BootCompletedIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) return;

		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Bit value 2 of isfirst is the reboot mark that LogView draws.
			BI.gIsFirst |= 2;
			context.startService(new Intent(context, BatteryReceiver.class));
		}
		else if (action.equals(S.gPackage + ".MIN_ALARM")) {
			context.startService(new Intent(context, BatteryReceiver.class));
		}
		else if (action.equals(S.gPackage + ".FULL_ALARM")) {
			BI.RunFullAlarm(context);
		}
		else if (action.equals(S.gPackage + ".HEAT_ALARM")) {
			BI.RunHeatAlarm(context);
		}
		else if (action.equals(S.gPackage + ".CLICK1") || action.equals(S.gPackage + ".CLICK2")) {
			BI.WidgetClick(context);
		}
	}
}
