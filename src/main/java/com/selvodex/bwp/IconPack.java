/*
 * Sends status-bar icon requests to separately installed icon-pack apps and keeps the icons they
 * send back. FindIconPack clears the cache and asks each matching pack to report; each reply
 * Intent goes through SaveIconInfo, which adds that pack's icons to gIconPack once per pack name.
 * UpdateIconpackIcon sends the notification text and LED values to one pack and remembers it in
 * oldPackageName, so a switch to another pack first clears the old one. Every method returns at
 * once in the lite build, and the three that aren't removals also do nothing on API 26 and up.
 */
package com.selvodex.bwp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to installed packages whose name starts with "com.selvodex.bwp.iconpack", each through its
 * ".StatusBarIcon" service.
 */
public class IconPack {
	/**
	 * Icons collected from every pack's reply; FindIconPack recycles their bitmaps before clearing
	 * the list.
	 */
	public static List<IconPackStruct> gIconPack = new ArrayList<IconPackStruct>();
	/**
	 * Names of packs already merged into gIconPack, so a repeated reply adds nothing.
	 */
	private static List<String> gIconPackName = new ArrayList<String>();
	/**
	 * Pack that got the last update, or null once its icon was cleared.
	 */
	private static String oldPackageName = null;
	
	public static void RemoveIconpackIcon(Context context) {
		if (S.LITE) return;
		if (oldPackageName == null) return;

		try {
			Intent i = new Intent();
			// The pack's service is started with an intent that has no extras. The name is dropped
			// even if the start throws.
			i.setClassName(oldPackageName, oldPackageName + ".StatusBarIcon");
			context.startService(i);
		} 
		catch (Exception e) {}
		oldPackageName = null;
	}
	
	public static void UpdateIconpackIcon(Context context, String packageName, int id, String title, String text, boolean stable, int ledOn, int ledOf, int ledCo) {
		if (S.LITE) return;
		if (Build.VERSION.SDK_INT >= 26) return;
		
		// Clears the icon on the previous pack before sending to a different one.
		if (oldPackageName != null && !oldPackageName.equals(packageName))
			RemoveIconpackIcon(context);
		
		try {
			Intent i = new Intent();
			i.putExtra("id", id);
			i.putExtra("packageName", context.getPackageName());
			i.putExtra("className", ActionActivity.class.getName());
			i.putExtra("contentTitle", title);
			i.putExtra("contentText", text);
			i.putExtra("stableType", stable);
			i.putExtra("ledOn", ledOn);
			i.putExtra("ledOf", ledOf);
			i.putExtra("ledCo", ledCo);
			i.setClassName(packageName, packageName + ".StatusBarIcon");
			context.startService(i);
		} 
		catch (Exception e) {}
		// Recorded even if startService threw, so a later switch still tries to clear this pack.
		oldPackageName = packageName;
	}
	
	public static void FindIconPack(Context context) {
		if (S.LITE) return;
		if (Build.VERSION.SDK_INT >= 26) return;

		for (int i = 0; i < gIconPack.size(); i++) {
			// Bitmaps are recycled before clearing, and gIconPackName is cleared too, so the
			// coming replies are accepted again.
			gIconPack.get(i).bitmap.recycle();
		}
		gIconPack.clear();
		gIconPackName.clear();
		
		List <PackageInfo> packs = context.getPackageManager().getInstalledPackages( 0 );
		
		int size = packs.size();
		for ( int i = 0; i < size; i++ ) {
			try {
				final String packageName = packs.get( i ).packageName;
				// Length must exceed 25 so substring can't throw and the bare prefix alone doesn't
				// match.
				if (25 < packageName.length() && packageName.substring(0, 25).equals("com.selvodex.bwp.iconpack")) {
					Intent i2 = new Intent();
					// The request uses id -1 and BatteryReceiver as the class name, while an
					// update uses a real id and ActionActivity.
					i2.putExtra("id", -1);
					i2.putExtra("packageName", context.getPackageName());
					i2.putExtra("className", BatteryReceiver.class.getName());
					i2.setClassName(packageName, packageName + ".StatusBarIcon");
					context.startService(i2);
				}
			} 
			catch (Exception e) {}
		}
	}
	
	public static void RemoveAllIconpackIcon(Context context) {
		if (S.LITE) return;

		List <PackageInfo> packs = context.getPackageManager().getInstalledPackages( 0 );
		
		int size = packs.size();
		for ( int i = 0; i < size; i++ ) {
			try {
				final String packageName = packs.get( i ).packageName;
				// Same prefix test as FindIconPack. Each match gets a bare intent, and
				// oldPackageName is left unchanged.
				if (25 < packageName.length() && packageName.substring(0, 25).equals("com.selvodex.bwp.iconpack")) {
					Intent i2 = new Intent();
					i2.setClassName(packageName, packageName + ".StatusBarIcon");
					context.startService(i2);
				}
			} 
			catch (Exception e) {}
		}
	}

	
	public static boolean SaveIconInfo(Intent data) {
		if (S.LITE) return false;
		if (Build.VERSION.SDK_INT >= 26) return false;
		if (data == null) return false;

		String iconPackName = data.getStringExtra("IconPackName");
		if (iconPackName == null || iconPackName.length() < 1) return false;
		
		try {
			// A known name still returns true, so callers can't tell a repeat from a new pack.
			if (gIconPackName.contains(iconPackName)) return true;
			gIconPackName.add(iconPackName);
		}
		catch (Exception e) {
			return false;
		}
			
		// Reads icon0, icon1, and so on up to icon99, stopping at the first missing key. Example:
		// pack "P" sending icon0, icon1 and only name0 gives ids "P:0" and "P:1", with names from
		// name0 and "1".
		for (int i = 0; i < 100; i++) {
			byte[] b = data.getByteArrayExtra("icon" + i);
			if (b == null) break;
			IconPackStruct ip = new IconPackStruct();
			ip.id = iconPackName + ":" + i;
			ip.name = data.getStringExtra("name" + i);
			if (ip.name == null)
				ip.name = "" + i;
			ip.bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
			
			try {
				gIconPack.add(ip);
			} 
			catch (Exception e) {}
		}
		// Returns true even when no icons were read, as long as the name was new.
		return true;
	}
}
