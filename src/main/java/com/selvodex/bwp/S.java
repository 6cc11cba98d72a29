/*
 * Static helpers shared across the app: typed SharedPreferences getters that replace a value of
 * the wrong type with the default, fixed-point formatting for temperatures and voltages, a
 * registration-code check, and storage of a color scheme. Color settings live as 8-digit hex
 * strings under keys built by GetPrefColorName from a category (0 to 5) and a slot (0 to 7).
 * PresetColorCode fills them from ctable, and PrepareColorCode fills in missing categories from
 * existing ones. Save, Load, Check and DeleteColorCode copy the same key set to and from
 * "USER<n>_" prefixed keys, and GetPrefColorCode reads one entry back as an int through HexToInt.
 * CheckGenuine sets the static LITE and gGenuineName, and the color and about-dialog code reads
 * them.
 */
package com.selvodex.bwp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;

import java.util.Locale;

public class S {
	static String gPackage = "com.selvodex.bwp";
	/**
	 * Holds the text after '+' of the last code accepted by CheckGenuine; it stays empty until
	 * then, and AboutMessage shows it only when it is non-empty.
	 */
	static String gGenuineName = "";
	/**
	 * When true, GetPrefColorCode serves categories 4 and 5 from 0 and 3 with halved alpha, and
	 * AboutMessage adds a purchase button; CheckGenuine clears it.
	 */
	static boolean LITE;
	static boolean CURRENT;
	static boolean gRestart;
	
	/**
	 * Indexed [preset t][category i][slot j]: two presets, six categories in GetPrefColorName
	 * order, and five ARGB entries for slots 0 to 4; PresetColorCode writes each one as an 8-digit
	 * hex string.
	 */
	final static int ctable[][][] = {
		{
			{ 0xFF008000, 0xFF00FF00, 0xFF404040, 0xFFFFFFFF, 0x80000000 },	 /* 녹색 */
			{ 0xFF808080, 0xFFFFFFFF, 0xFF404040, 0xFFFFFFFF, 0x80000000 },	 /* 회색 */
			{ 0xFF808000, 0xFFFFFF00, 0xFF404040, 0xFFFFFFFF, 0x80000000 },	 /* 노란색 */
			{ 0xFF800000, 0xFFFF0000, 0xFF404040, 0xFFFFFFFF, 0x80000000 },	 /* 적색 */
			{ 0xFF006980, 0xFF00D2FF, 0xFF404040, 0xFFFFFFFF, 0x80000000 },	 /* 청색 */
			{ 0xFF790080, 0xFFF100FF, 0xFF404040, 0xFFFFFFFF, 0x80000000 }	 /* 보라색 */
		},
		{
			{ 0xFF008000, 0xFF00FF00, 0x80404040, 0xFFFFFFFF, 0x00000000 },	 /* 녹색 */
			{ 0xFF808080, 0xFFFFFFFF, 0x80404040, 0xFFFFFFFF, 0x00000000 },	 /* 회색 */
			{ 0xFF808000, 0xFFFFFF00, 0x80404040, 0xFFFFFFFF, 0x00000000 },	 /* 노란색 */
			{ 0xFF800000, 0xFFFF0000, 0x80404040, 0xFFFFFFFF, 0x00000000 },	 /* 적색 */
			{ 0xFF006980, 0xFF00D2FF, 0x80404040, 0xFFFFFFFF, 0x00000000 },	 /* 청색 */
			{ 0xFF790080, 0xFFF100FF, 0x80404040, 0xFFFFFFFF, 0x00000000 }	 /* 보라색 */
		},
	};

	/**
	 * If the stored value is not numeric or is not a string, def is written back and parsed, so
	 * def must itself parse as an int or NumberFormatException escapes.
	 */
	public static int GetStringToIntPreference(SharedPreferences prefs, String key, String def) {
		int v;
		try {
			v = Integer.parseInt(prefs.getString(key, def));
		}
		catch (Exception e) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, def);
			editor.commit();
			v = Integer.parseInt(def);
		}
		return v;
	}

	/**
	 * Writes synchronously with commit and returns the value, so a caller can store and use it in
	 * one expression.
	 */
	public static String SetStringPreference(SharedPreferences prefs, String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
		return value;
	}
	/**
	 * getString throws ClassCastException when the key holds another type, and the key is then
	 * overwritten with def; the long, int and boolean getters below follow the same pattern.
	 */
	public static String GetStringPreference(SharedPreferences prefs, String key, String def) {
		try {
			return prefs.getString(key, def);
		}
		catch (Exception e) {
			return SetStringPreference(prefs, key, def);
		}
	}

	public static long SetLongPreference(SharedPreferences prefs, String key, long value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
		return value;
	}
	public static long GetLongPreference(SharedPreferences prefs, String key, long def) {
		try {
			return prefs.getLong(key, def);
		}
		catch (Exception e) {
			return SetLongPreference(prefs, key, def);
		}
	}

	public static int SetIntPreference(SharedPreferences prefs, String key, int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
		return value;
	}
	/**
	 * Only a stored value is clamped, and the clamped value is not written back; the default
	 * returned after a type mismatch is not clamped. For example, a stored 150 with min 0 and max
	 * 100 returns 100 while 150 stays stored.
	 */
	public static int GetIntPreference(SharedPreferences prefs, String key, int def, int min, int max) {
		int v;
		try {
			v = prefs.getInt(key, def);
		}
		catch (Exception e) {
			return SetIntPreference(prefs, key, def);
		}
		if (v < min) v = min;
		if (max < v) v = max;
		return v;
	}
	public static int GetIntPreference(SharedPreferences prefs, String key, int def) {
		try {
			return prefs.getInt(key, def);
		}
		catch (Exception e) {
			return SetIntPreference(prefs, key, def);
		}
	}

	public static boolean SetBooleanPreference(SharedPreferences prefs, String key, boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
		return value;
	}

	public static boolean GetBooleanPreference(SharedPreferences prefs, String key, boolean def) {
		try {
			return prefs.getBoolean(key, def);
		}
		catch (Exception e) {
			return SetBooleanPreference(prefs, key, def);
		}
	}

	public static void RemovePreference(SharedPreferences prefs, String key) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		editor.commit();
	}

	/**
	 * v is in tenths of a degree Celsius, and f == 1 converts it to tenths of Fahrenheit. For
	 * example, v = 250 gives 450 + 320 = 770, shown as "77" with the Fahrenheit sign, and v = 255
	 * gives 459 + 320 = 779, shown as "77.9".
	 */
	public static String GetDegreesUnits(int f, int v) {
		if (f == 1) {
			v = (int) (v * 1.8) + 320;
			return FixedString(v, 1) + "\u2109";
		}
		return FixedString(v, 1) + "\u2103";
	}

	/**
	 * When f == 1, v is printed as a whole number with the second unit label; otherwise v is read
	 * as thousandths, so 4123 becomes "4.123" with the first label.
	 */
	public static String GetVoltageUnits(Resources res, int f, int v) {
		String r[] = res.getStringArray(R.array.pref_unit_voltage_options);
		if (f == 1)
			return String.valueOf(v) + r[1];
		return FixedString(v, 3) + r[0];
	}
	
	public static int MinMax(int v, int min, int max) {
		if (v < min) v = min;
		if (max < v) v = max;
		return v;
	}
	public static float MinMaxF(float v, float min, float max) {
		if (v < min) v = min;
		if (max < v) v = max;
		return v;
	}
	
	/**
	 * Accepts a code made of 16 hex digits, a '+', then a name. The 64-bit value is XORed with a
	 * fixed key and must pass three checks: the top 16 bits match the sum of the three lower
	 * 16-bit groups, the middle 32 bits equal a hash of the characters after '+', and bit 0x40 of
	 * the low 16 bits divided by the tail length is set. Only success changes LITE and
	 * gGenuineName.
	 */
	public static boolean CheckGenuine(String code) {
		int i, len = code.length();
		if (len < 16 + 1) return false;		// hexString + '+' + nameString
		long v = 0x5498321564751956L;
		long s = 0;
		for (i = 0; i < 16; i++) {
			int c = code.charAt(i);
			s <<= 4;
			if ('0' <= c && c <= '9') c -= '0';
			else if ('A' <= c && c <= 'F') c -= 'A' - 10;
			else if ('a' <= c && c <= 'f') c -= 'a' - 10;
			else return false;
			s += c;
		}
		// i is 16 here, so this character must be the separator.
		int c = code.charAt(i);
		if (c != '+') return false;
		s ^= v;
		v = (int)( s        & 0xffff) +
			(int)((s >> 16) & 0xffff) +
			(int)((s >> 32) & 0xffff);
		if ((short) v != (short) (s >> 48)) return false;
		// Rotates the 32-bit hash left by 9 and XORs in each name character; the loop starts just
		// after the '+'.
		for (c = 0; ++i < len;)
			c = (((c << 9) & 0xffffffff) |
				  (c >> 23) & 0x1ff) ^ code.charAt(i);
		if ((int)(s >> 16) != c) return false;
		// len - 16 counts the '+' plus the name, so it is at least 1 and the division is never by
		// zero.
		if (((int)(s & 0xffff) / (len - 16) & 0x40) != 0x40) return false;
		LITE = false;
		gGenuineName = code.substring(17);
		return true;
	}

	/**
	 * A two-letter lang sets only the language. Longer values take the first two letters as the
	 * language and everything after index 2, skipping one separator, as the country, so "pt_BR"
	 * gives pt and BR. Shorter values fall back to the default locale.
	 */
	public static void SetLocale(Resources res, String lang) {
		if (res == null) return;
		Locale locale;
		if (2 == lang.length())
			locale = new Locale(lang);
		else if (2 < lang.length())
			locale = new Locale(lang.substring(0, 2), lang.substring(3));
		else
			locale = Locale.getDefault();
		Configuration config = res.getConfiguration();
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/**
	 * Formats a fixed-point integer: sub == 1 treats cur as tenths, and any other value treats it
	 * as thousandths. Trailing fractional zeros are dropped, and a zero fraction prints no point.
	 * For example, 3700 with sub 3 gives "3.7", 3000 gives "3", and -5 with sub 1 gives "-0.5".
	 */
	static String FixedString(int cur, int sub) {
		String s = "";
		int decimal;

		if (cur < 0) {
			cur = - cur;
			s = "-";
		}
		if (sub == 1) {
			// Tenths are scaled to thousandths so that both cases share the trimming below.
			decimal = (cur % 10) * 100;
			cur /= 10;
		}
		else {
			decimal = cur % 1000;
			cur /= 1000;
		}
		s += String.format("%d", cur);
		if (0 < decimal) {
			if ((decimal % 100) == 0)
				s += String.format(".%01d", decimal / 100);
			else if ((decimal % 10) == 0)
				s += String.format(".%02d", decimal / 10);
			else
				s += String.format(".%03d", decimal);
		}
		return s;
	}

	/**
	 * Parses hex digits up to the first other character and returns what was read before it, so
	 * "1Fz9" gives 0x1F. Eight digits fill the int, so "FFFFFFFF" yields -1, and longer strings
	 * lose their leading digits.
	 */
	static int HexToInt(String s) {
		int h = 0, i, len = s.length();
		for (i = 0; i < len; i++) {
			h <<= 4;
			int c = s.charAt(i);
			if ('0' <= c && c <= '9') h += c - '0';
			else if ('a' <= c && c <= 'f') h += c - 'a' + 10;
			else if ('A' <= c && c <= 'F') h += c - 'A' + 10;
			else return h >> 4;
		}
		return h;
	}

	/**
	 * c picks the category and p the slot, and any c above 4 maps to OVERHEAT. Slot 5 and any
	 * other unlisted p return the single WORKBOARD key, which is why the loops below skip index 5.
	 */
	public static String GetPrefColorName(int c, int p) {
		String s;
		switch (c) {
		case 0: s = "CHARGING"; break;
		case 1: s = "DISCHARGING"; break;
		case 2: s = "WARNING"; break;
		case 3: s = "DANGER"; break;
		case 4: s = "FULL"; break;
		default: s = "OVERHEAT"; break;
		}
		switch (p) {
		case 0: s = "PREF_COLOR_" + s + "_GAUGE_BEGIN"; break;
		case 1: s = "PREF_COLOR_" + s + "_GAUGE_END"; break;
		case 2: s = "PREF_COLOR_" + s + "_USED"; break;
		case 3: s = "PREF_COLOR_" + s + "_FONT"; break;
		case 4: s = "PREF_COLOR_" + s + "_BACKGROUND"; break;
		case 6: s = "PREF_COLOR_" + s + "_FONTSIZE"; break;
		case 7: s = "PREF_COLOR_" + s + "_GAUGESIZE"; break;
		default: s = "PREF_COLOR_WORKBOARD"; break;
		}
		return s;
	}

	/**
	 * In LITE mode, category 4 reads category 0 and category 5 reads category 3. For color slots 0
	 * to 4 the alpha byte is then halved, so 0xFF00FF00 becomes 0x7F00FF00; size slots 6 and 7
	 * come back unchanged.
	 */
	static int GetPrefColorCode(SharedPreferences prefs, int c, int p) {
		int h, a = 0;
		if (LITE) {
			if (c == 4) {
				c = 0; a = 1;
			}
			else if (c == 5) {
				c = 3; a = 1;
			}
		}
		h = HexToInt(GetStringPreference(prefs, GetPrefColorName(c, p), "FFFFFFFF"));
		if (a != 0 && p <= 4)
			return (h & 0xffffff) | (((h >> 25) & 0x7f) << 24);
		return h;
	}


	/**
	 * It first evaluates the stored registration code, so LITE reflects that code for later color
	 * reads. If the CHARGING begin entry is not 8 characters long, it writes the whole first
	 * preset and the workboard color. Otherwise it only fills categories whose slot-0 entry is not
	 * 8 characters long.
	 */
	static void PrepareColorCode(SharedPreferences prefs) {
		CheckGenuine(GetStringPreference(prefs, "PREF_GENUINE_CODE", ""));
		if (GetStringPreference(prefs, GetPrefColorName(0, 0), "").length() != 8) {
			PresetColorCode(prefs, 0);
			SetStringPreference(prefs, GetPrefColorName(0, 5), "FF808080");
			return;
		}
		SharedPreferences.Editor editor = null;
		if (GetStringPreference(prefs, GetPrefColorName(3, 0), "").length() != 8) {
			editor = prefs.edit();
			for (int i = 0; i < 8; i++) {
				if (i == 5) i++;
				// A missing DANGER category is copied slot by slot from WARNING.
				editor.putString(GetPrefColorName(3, i), GetStringPreference(prefs, GetPrefColorName(2, i), ""));
			}
			editor.commit();	// OVERHEAT below is made from this DANGER
		}
		if (GetStringPreference(prefs, GetPrefColorName(4, 0), "").length() != 8) {
			if (editor == null) editor = prefs.edit();
			for (int i = 0; i < 8; i++) {
				if (i == 5) i++;
				// FULL is seeded from CHARGING and OVERHEAT from DANGER; reads go through
				// GetStringPreference, which sees only committed values.
				editor.putString(GetPrefColorName(4, i), GetStringPreference(prefs, GetPrefColorName(0, i), ""));
				editor.putString(GetPrefColorName(5, i), GetStringPreference(prefs, GetPrefColorName(3, i), ""));
			}
		}
		if (editor != null)
			editor.commit();
	}

	static void PresetColorCode(SharedPreferences prefs, int t) {
		// Any t other than 0 or 1 falls back to preset 0.
		if (t < 0 || 2 <= t) t = 0;
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 5; j++)
				editor.putString(GetPrefColorName(i, j), String.format("%08X", ctable[t][i][j]));
			// Size slots 6 and 7 of every category get the same fixed string.
			for (int j = 6; j < 8; j++)
				editor.putString(GetPrefColorName(i, j), "00000064");
		}
		editor.commit();
	}

	/**
	 * Copies the 42 live entries (six categories, slots 0 to 4 and 6 to 7) under the "USER<n>_"
	 * prefix, and a missing color slot defaults to "FFFFFFFF". SaveColorName writes the name key
	 * separately.
	 */
	static void SaveColorCode(SharedPreferences prefs, int n) {
		String pref = "USER" + n + "_";
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 8; j++) {
				if (j == 5) j++;
				String key = GetPrefColorName(i, j);
				String val = GetStringPreference(prefs, key, j < 5 ? "FFFFFFFF" : "00000064");
				editor.putString(pref + key, val);
			}
		}
		editor.commit();
	}

	/**
	 * Removes every key that SaveColorCode writes, plus the name, in one commit.
	 */
	static void DeleteColorCode(SharedPreferences prefs, int n) {
		SharedPreferences.Editor editor = prefs.edit();
		String pref = "USER" + n + "_";
		editor.remove(pref + "NAME");
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 8; j++) {
				if (j == 5) j++;
				String key = GetPrefColorName(i, j);
				editor.remove(pref + key);
			}
		}
		editor.commit();
	}

	/**
	 * Returns false as soon as a WARNING-or-lower category lacks an entry in user slot n. Nothing
	 * has been written at that point, because categories are checked in order and only later ones
	 * write. Missing DANGER, FULL and OVERHEAT entries are rebuilt from WARNING, CHARGING and
	 * DANGER; if the source is also empty, an empty string is stored.
	 */
	static boolean CheckUserColorCode(SharedPreferences prefs, int n) {
		SharedPreferences.Editor editor = null;
		String pref = "USER" + n + "_";
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 8; j++) {
				if (j == 5) j++;
				String key = GetPrefColorName(i, j);
				String s = GetStringPreference(prefs, pref + key, "");
				if (s.length() <= 0) {
					if (i < 3) return false;
					if (i == 3) {
						if (editor == null) editor = prefs.edit();
						s = GetStringPreference(prefs, pref + GetPrefColorName(2, j), "");
						editor.putString(pref + key, s);
					}
					if (i == 4) {
						if (editor == null) editor = prefs.edit();
						s = GetStringPreference(prefs, pref + GetPrefColorName(0, j), "");
						editor.putString(pref + key, s);
					}
					if (i == 5) {
						if (editor == null) editor = prefs.edit();
						s = GetStringPreference(prefs, pref + GetPrefColorName(3, j), "");
						editor.putString(pref + key, s);
					}
				}
			}
			if (i == 3 && editor != null) editor.commit();	// i == 5 reads these DANGER entries
		}
		if (editor != null) editor.commit();
		return true;
	}

	static String LoadColorName(SharedPreferences prefs, int n) {
		return GetStringPreference(prefs, "USER" + n + "_NAME", "");
	}

	static String SaveColorName(SharedPreferences prefs, int n, String name) {
		return SetStringPreference(prefs, "USER" + n + "_NAME", name);
	}

	/**
	 * Copies user slot n over the live keys. A missing color entry is written as an empty string,
	 * while a missing size entry gets the fixed default; the WORKBOARD key is left as it is.
	 */
	static void LoadColorCode(SharedPreferences prefs, int n) {
		SharedPreferences.Editor editor = prefs.edit();
		String pref = "USER" + n + "_";
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 8; j++) {
				if (j == 5) j++;
				String key = GetPrefColorName(i, j);
				String s = GetStringPreference(prefs, pref + key, j < 5 ? "" : "00000064");
				editor.putString(key, s);
			}
		}
		editor.commit();
	}

	/**
	 * value is either a numeric code or a package name. Codes 0 to 6 map to fixed screens and 7
	 * returns null. Anything else, including numbers outside 0 to 7, is treated as a package to
	 * launch, and a failed lookup also yields null.
	 */
	public static Intent GetAction(Context context, String value) {
		int val = -1;
		try {
			val = Integer.parseInt(value);
		}
		catch (Exception e) {
			val = -1;
		}
		Intent intent = null;
		switch (val) {
		default:
			PackageManager pm = context.getPackageManager();
			try {
				intent = pm.getLaunchIntentForPackage(value);
			} catch (Exception e) {
				intent = null;
			}
			break;
		case 0:
			intent = new Intent(context, Preferences.class);
			break;
		case 1:
			intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
			break;
		case 2:
			intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			break;
		case 3:
			intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
			break;
		case 4:
			intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
			break;
		case 5:
			intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
			break;
		case 6:
			intent = new Intent(context, LogActivity.class);
			break;
		case 7:
			break;
		}
		return intent;
	}

	/**
	 * Shows a dialog with msg as the title and execute as the body; the overloads below resolve
	 * string resource ids and use the system alert icon.
	 */
	public static void AlearMessage(Context context, String msg, String execute, int icon) {
		new AlertDialog.Builder(context)
		.setIcon(icon)
		.setTitle(msg)
		.setMessage(execute)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}

	public static void AlearMessage(Context context, int msg, String execute) {
		AlearMessage(context, context.getResources().getString(msg), execute, android.R.drawable.ic_dialog_alert);
	}
	
	public static void AlearMessage(Context context, int msg, int execute) {
		AlearMessage(context, context.getResources().getString(msg), context.getResources().getString(execute), android.R.drawable.ic_dialog_alert);
	}

	/**
	 * Starts the view intent directly; if that throws, it retries through a chooser, and a second
	 * failure is ignored.
	 */
	public static void IntentActionView(Context context, String url) {
		Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			context.startActivity(goMarket);
		}
		catch (Exception e) {
			try {
				context.startActivity(Intent.createChooser(goMarket, context.getResources().getString(R.string.dialog_activity_chooser)));
			}
			catch (Exception e2) {
			}
		}
	}

	/**
	 * Builds an HTML message from an optional quoted block, the info strings, the installed
	 * versionName and the registered name when there is one. The quoted block is added only when
	 * BI.mTech is non-null and BI.mPercent is not negative. A failed package lookup leaves the
	 * version empty.
	 */
	public static void AboutMessage(Context context) {
		final Context aContext = context;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final Resources res = context.getResources();
		builder.setIcon(R.drawable.icon);
		builder.setTitle(R.string.app_name);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String msg;
		if (BI.mTech == null || BI.mPercent < 0)
			msg = "";
		else
			msg = "<p><BLOCKQUOTE><font color=#B0B0D0>" + BI.BatteryInfoString(res, prefs, false) + "</font></BLOCKQUOTE></p>";
		msg += res.getString(R.string.info_msg1);
		if (LITE) msg += res.getString(R.string.info_msg2);
		msg += res.getString(R.string.info_msg3);
		PackageInfo info = null;
		String ver = "";
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			ver = info.versionName;
		} catch (Exception e) {
		}
		if (gGenuineName.length() > 0) ver += "<br><font color=#E0E0A0>" + gGenuineName + "</font>";
		builder.setMessage(Html.fromHtml(msg + ver));
		builder.setPositiveButton(android.R.string.ok, null);
		// The market button is added only in LITE mode.
		if (LITE) {
			builder.setNegativeButton(LITE ? R.string.button_buy : R.string.button_market, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					S.IntentActionView(aContext, "market://details?id=com.selvodex.bwp");
				}
			});
		}
		builder.show();
	}

	/**
	 * Returns only the unit sign, using the same f == 1 rule as the formatting overload.
	 */
	public static String GetDegreesUnits(int f) {
		if (f == 1) {
			return "\u2109";
		}
		return "\u2103";
	}
}
