/*
 * A dialog preference edits the settings of one battery alarm, chosen by its key: sound and
 * vibration flags, LED type and color, a threshold level, a delta and a repeat count. The
 * constructor works out the alarm kind and whether LED controls apply. onCreateDialogView loads
 * stored values into the widgets and keeps the fields updated as the user edits them.
 * onDialogClosed writes those fields back under preference names made from the key plus a suffix,
 * and toString builds a summary from the stored preferences. The ringtone picker is launched
 * through Preferences2.gPA2, and its result comes back through the Preferences2.gOu callback,
 * which is only installed once the dialog view has been created.
 */
package com.selvodex.bwp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class AlarmPreference extends DialogPreference {
	private static final String androidns = "http://schemas.android.com/apk/res/android";

	/**
	 * The order matters: the constructor looks up the matching key's position here, doubles it and
	 * uses it as the index into the BI arrays.
	 */
	private static final String gAlarmPrefsKey[] =
		{ "PREF_CHARGE", "PREF_DISCHARGE", "PREF_LOW", "PREF_DANGER", "PREF_FULL", "PREF_HEAT" };

	private CheckBox mVibration;
	private Button mRingtone;
	private Spinner mLedType, mLedColor;
	private TextView mAlarmText;
	private SeekBar mAlarmLevel;
	private Spinner mAlarmDelta;
	private Spinner mAlarmRepeat;

	private SharedPreferences mPrefs;
	private Context mContext;
	private Resources mRes;
	private String mKey;
	private String[] mAlarmOption;
	private Drawable mImgOn, mImgOff;
	private String mRingtonePath;
	private int mTypeValue;
	private int mLevelValue;
	private String mLevelText;
	private String mdialogMessage;
	private boolean mLedUsing = false;
	private boolean mIsFull = false;
	private boolean mIsTemp = false;
	private boolean mIsDelta = false;

	private boolean mIsRepeat = false;

	private int mDefault;

	/**
	 * A value of -1 means not yet read; IntToTemps loads it on first use and then keeps it for the
	 * life of this object.
	 */
	private int gDegreesUnit = -1;
	/**
	 * This is the offset for the full-alarm seek bar, so progress 0 means level 50 and the maximum
	 * progress 51 means level 101.
	 */
	private int mMinFullLevel = 50;

	public AlarmPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		mRes = mContext.getResources();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		mKey = getKey();
		// Each comparison is wrapped so that when getKey returns null the NullPointerException is
		// swallowed and the flag stays false.
		try { mIsFull = mKey.equals("PREF_FULL"); } catch (Exception e) {}
		try { mIsTemp = mKey.equals("PREF_HEAT"); } catch (Exception e) {}
		try { mIsDelta |= mKey.equals("PREF_LOW"); } catch (Exception e) {}
		try { mIsDelta |= mKey.equals("PREF_DANGER"); } catch (Exception e) {}

		// The repeat spinner is shown and saved only for the full and heat alarms.
		mIsRepeat = mIsFull | mIsTemp;

		// On API 26 and above the LED controls start enabled whatever PREF_NOTI_USING holds; below
		// that they follow that preference, which defaults to true.
		mLedUsing = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ||
				S.GetBooleanPreference(mPrefs, "PREF_NOTI_USING", true);
		if (mLedUsing) {
			if (S.LITE && mKey.equals("PREF_FULL")) mLedUsing = false;
			for (int i = 0; i < gAlarmPrefsKey.length; i++) {
				if (mKey.equals(gAlarmPrefsKey[i])) {
					String pKey = "";
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						pKey = S.LITE ? S.GetStringPreference(mPrefs, BI.gNotiLitePres[i * 2], "") :
							S.GetStringPreference(mPrefs, BI.gNotiPlusPres[i * 2], "");
					} else pKey = S.GetStringPreference(mPrefs, BI.gNotiColorPres[i * 2], "");
					// A stored string exactly one character long turns the LED controls off for
					// this alarm.
					if (pKey.length() == 1) mLedUsing = false;
					break;
				}
			}
		}

		// A defaultValue that is zero or absent means the alarm has no threshold level: the level
		// bar is hidden, and _LEVEL is neither saved nor shown in the summary.
		mDefault = attrs.getAttributeIntValue(androidns, "defaultValue", 0);

		int n = attrs.getAttributeResourceValue(androidns, "text", 0);
		mLevelText = n > 0 ? mRes.getString(n) : "";

		n = attrs.getAttributeResourceValue(androidns, "dialogMessage", 0);
		mdialogMessage = n > 0 ? mRes.getString(n) : null;

		mAlarmOption = mRes.getStringArray(R.array.pref_alarm_options);
		mImgOn = mRes.getDrawable(R.drawable.volume_on);
		mImgOff = mRes.getDrawable(R.drawable.volume_off);
	}

	/**
	 * Returns the ringtone's title, or falls back to mAlarmOption[0] when the path is null or
	 * empty, no ringtone resolves, or the lookup throws.
	 */
	private String GetRingtoneText(String ringtone) {
		String ret = null;
		if (ringtone != null && ringtone.length() > 0) {
			try {
				Ringtone snd = RingtoneManager.getRingtone(mContext, Uri.parse(ringtone));
				if (snd != null) ret = snd.getTitle(mContext);
			} catch (Exception e) {}
		}
		if (ret != null) return ret;
		else return mAlarmOption[0];
	}

	/**
	 * Levels up to 100 print as a percentage, so 80 gives "80%"; anything above, such as 101 at
	 * the top of the full bar, prints the msg_full string.
	 */
	private String IntToFull(int lvl) {
		if (lvl <= 100) return String.format("%d%%", lvl);
		else            return mRes.getString(R.string.msg_full);
	}

	private String IntToTemps(int lvl) {
		if (gDegreesUnit == -1)
			gDegreesUnit = S.GetStringToIntPreference(mPrefs, "PREF_UNIT_DEGREES", "0");
		// The level maps linearly onto temp: level 0 gives 200, and level 40 gives 200 + 40 * 5 =
		// 400, up to 700 at level 100.
		int temp = 200 + lvl * 5;
		return S.GetDegreesUnits(gDegreesUnit, temp);
	}

	@Override
	protected View onCreateDialogView() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View myDialog = inflater.inflate(R.layout.dialog_alarm, null);

		mVibration = (CheckBox)myDialog.findViewById(R.id.alarm_vibration);
		mRingtone = (Button)myDialog.findViewById(R.id.alarm_ringtone);
		mLedType = (Spinner)myDialog.findViewById(R.id.led_type);
		mLedColor = (Spinner)myDialog.findViewById(R.id.led_color);
		mAlarmText = (TextView)myDialog.findViewById(R.id.alarm_text);
		mAlarmLevel = (SeekBar)myDialog.findViewById(R.id.alarm_level);
		mAlarmDelta = (Spinner)myDialog.findViewById(R.id.alarm_delta);
		mAlarmRepeat = (Spinner)myDialog.findViewById(R.id.alarm_repeat);

		// mTypeValue is a bit set: 0x1 means play the ringtone and 0x2 means vibrate, so 3 means
		// both; it is stored as a string.
		mTypeValue = S.GetStringToIntPreference(mPrefs, mKey + "_ALARM", "0");

		mVibration.setText(mAlarmOption[2]);
		mVibration.setChecked((mTypeValue & 0x2) == 0x2);
		mVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) mTypeValue |= 0x2;
				else           mTypeValue &= ~0x2;
			}
		});

		// If the ringtone bit is set but no path is stored, the bit is cleared so that a sound
		// flag with no sound is not saved back.
		if ((mTypeValue & 0x1) == 0x1) {
			mRingtonePath = S.GetStringPreference(mPrefs, mKey + "_RINGTONE", null);
			if (mRingtonePath == null || mRingtonePath.length() == 0)
				mTypeValue &= ~0x1;
		} else {
			mRingtonePath = null;
		}

		if (mRingtonePath != null && mRingtonePath.length() > 0)
			mRingtone.setCompoundDrawablesWithIntrinsicBounds(mImgOn, null, null, null);
		else
			mRingtone.setCompoundDrawablesWithIntrinsicBounds(mImgOff, null, null, null);
		mRingtone.setText(GetRingtoneText(mRingtonePath));
		mRingtone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent ringtone = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				if (mdialogMessage != null)
					ringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, mdialogMessage);
				ringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
				ringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
				ringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				if (mRingtonePath != null && mRingtonePath.length() > 0)
					ringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(mRingtonePath));
				try {
					// Any exception from launching the picker is swallowed.
					Preferences2.gPA2.startActivityForResult(ringtone, 1);
				} catch (Exception e) {}
			}
		});
		// This static callback is replaced each time a dialog view is created, so a picker result
		// goes to the most recently created dialog; an empty or null uri clears bit 0x1 and shows
		// the off icon.
		Preferences2.gOu = new OnUpdate() {
			public void onUpdate(String uri) {
				mRingtonePath = uri;
				if (mRingtonePath != null && mRingtonePath.length() > 0) {
					mRingtone.setCompoundDrawablesWithIntrinsicBounds(mImgOn, null, null, null);
					mTypeValue |= 0x1;
				} else {
					mRingtone.setCompoundDrawablesWithIntrinsicBounds(mImgOff, null, null, null);
					mTypeValue &= ~0x1;
				}
				mRingtone.setText(GetRingtoneText(mRingtonePath));
			}
		};

		// The LED spinners are restored even when disabled, but their positions are saved only
		// when mLedUsing is true.
		mLedType.setSelection(S.GetIntPreference(mPrefs, mKey + "_LEDTYPE", 0, 0, 4));
		mLedColor.setSelection(S.GetIntPreference(mPrefs, mKey + "_LEDCOLOR", 0, 0, 6));
		mLedType.setEnabled(mLedUsing);
		mLedColor.setEnabled(mLedUsing);
		if (mLedUsing) {
			mLedType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> v, View vv, int arg2, long arg3) {
					// Position 0 of the LED type spinner disables color choice; toString likewise
					// shows LED text only for a type above 0.
					mLedColor.setEnabled(arg2 > 0 ? true : false);
				}
				public void onNothingSelected(AdapterView<?> v) {}
			});
		}

		if (mDefault > 0) {
			if (mIsFull) {
				// In the lite build the bar is disabled and the level is fixed at mDefault, but
				// onDialogClosed still saves that level.
				if (S.LITE) {
					mAlarmLevel.setEnabled(false);
					mLevelValue = mDefault;
				} else {
					mLevelValue = S.GetIntPreference(mPrefs, mKey + "_LEVEL",
							mDefault, mMinFullLevel, 101);
				}
				mAlarmText.setText(mLevelText + IntToFull(mLevelValue));
				// The bar runs from 0 to 51 and is offset by mMinFullLevel, so a stored level of
				// 90 shows as progress 40.
				mAlarmLevel.setMax(101 - mMinFullLevel);
				mAlarmLevel.setProgress(mLevelValue - mMinFullLevel);
			} else if (mIsTemp) {
				mLevelValue = S.GetIntPreference(mPrefs, mKey + "_LEVEL", mDefault, 0, 100);
				mAlarmText.setText(mLevelText + IntToTemps(mLevelValue));
				mAlarmLevel.setMax(100);
				mAlarmLevel.setProgress(mLevelValue);
			} else {
				mLevelValue = S.GetIntPreference(mPrefs, mKey + "_LEVEL", mDefault, 0, 100);
				mAlarmText.setText(mLevelText + String.format("%d%%", mLevelValue));
				mAlarmLevel.setMax(100);
				mAlarmLevel.setProgress(mLevelValue);
			}
			mAlarmLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (mIsFull) {
						// This reverses the offset: progress 40 becomes level 90, and the maximum
						// progress 51 becomes 101, shown as the full text.
						mLevelValue = progress + mMinFullLevel;
						mAlarmText.setText(mLevelText + IntToFull(mLevelValue));
					} else if (mIsTemp) {
						mLevelValue = progress;
						mAlarmText.setText(mLevelText + IntToTemps(mLevelValue));
					} else {
						mLevelValue = progress;
						mAlarmText.setText(mLevelText + String.format("%d%%", mLevelValue));
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
		} else {
			mAlarmText.setVisibility(View.GONE);
			mAlarmLevel.setVisibility(View.GONE);
		}

		if (mIsDelta) {
			mAlarmDelta.setSelection(S.GetIntPreference(mPrefs, mKey + "_DELTA", 0, 0, 4));
		} else {
			mAlarmDelta.setVisibility(View.GONE);
		}

		if (mIsRepeat) {
			mAlarmRepeat.setSelection(S.GetIntPreference(mPrefs, mKey + "_REPEAT", 0, 0, 4));
		} else {
			mAlarmRepeat.setVisibility(View.GONE);
		}

		return myDialog;
	}

	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// The flags and the ringtone path are written even if unchanged; the path may be null
			// when no sound is chosen.
			S.SetStringPreference(mPrefs, mKey + "_ALARM", String.valueOf(mTypeValue));
			S.SetStringPreference(mPrefs, mKey + "_RINGTONE", mRingtonePath);
			if (mLedUsing) {
				S.SetIntPreference(mPrefs, mKey + "_LEDTYPE", mLedType.getSelectedItemPosition());
				S.SetIntPreference(mPrefs, mKey + "_LEDCOLOR", mLedColor.getSelectedItemPosition());
			}
			if (mIsDelta) {
				S.SetIntPreference(mPrefs, mKey + "_DELTA", mAlarmDelta.getSelectedItemPosition());
			}
			if (mIsRepeat) {
				S.SetIntPreference(mPrefs, mKey + "_REPEAT", mAlarmRepeat.getSelectedItemPosition());
			}
			if (mDefault > 0) S.SetIntPreference(mPrefs, mKey + "_LEVEL", mLevelValue);
			// The listener receives 0 rather than the new settings, so it must read the
			// preferences itself.
			callChangeListener(new Integer(0));
		}
	}

	public String toString() {
		// The summary is built from saved preferences, not from the widget fields, so it shows
		// only committed values.
		int type = S.GetStringToIntPreference(mPrefs, mKey + "_ALARM", "0");
		int ledtype = S.GetIntPreference(mPrefs, mKey + "_LEDTYPE", 0, 0, 4);

		String desc = mAlarmOption[0];
		// Type 0, or any value outside 1 to 3, keeps the default mAlarmOption[0] text. For
		// example, type 3 gives the vibration text, a comma, then the ringtone title.
		switch (type) {
			case 1:
				desc = GetRingtoneText(S.GetStringPreference(mPrefs, mKey + "_RINGTONE", null));
				break;
			case 2:
				desc = mAlarmOption[2];
				break;
			case 3:
				desc = mAlarmOption[2] + ", " + GetRingtoneText(S.GetStringPreference(mPrefs, mKey + "_RINGTONE", null));
				break;
		}

		if (mLedUsing && ledtype > 0) {
			String[] ledOption = mRes.getStringArray(R.array.pref_ledtype_options);
			String[] ledcolor = mRes.getStringArray(R.array.pref_ledcolor_options);
			int ledcolorcode = S.GetIntPreference(mPrefs, mKey + "_LEDCOLOR", 0, 0, 6);
			// With type 0 the LED text replaces the default text instead of being appended, giving
			// for example "type(color)".
			desc = (type == 0 ? "" : desc + ", ") + ledOption[ledtype] + "(" + ledcolor[ledcolorcode] + ")";
		}

		// Level, delta and repeat are added only for alarms with a threshold. Delta follows a "-"
		// and repeat follows a "+", each only when its index is above 0.
		if (mDefault > 0) {
			if (mIsFull) {
				if (S.LITE) desc += ", " + mRes.getString(R.string.msg_plus);
				else desc += ", " + IntToFull(S.GetIntPreference(mPrefs,
						mKey + "_LEVEL", mDefault, mMinFullLevel, 101));
			} else if (mIsTemp) {
				desc += ", " + IntToTemps(S.GetIntPreference(mPrefs, mKey + "_LEVEL", mDefault, 0, 100));
			} else {
				desc += String.format(", %d%%", S.GetIntPreference(
						mPrefs, mKey + "_LEVEL", mDefault, 0, 100));
			}

			if (mIsDelta) {
				String[] deltaOption = mRes.getStringArray(R.array.pref_delta_options);
				int delta = S.GetIntPreference(mPrefs, mKey + "_DELTA", 0, 0, 4);
				if (delta > 0) desc += "-" + deltaOption[delta];
			}

			if (mIsRepeat) {
				String[] repOption = mRes.getStringArray(R.array.pref_repeat_options);
				int rep = S.GetIntPreference(mPrefs, mKey + "_REPEAT", 0, 0, 4);
				if (rep > 0) desc += "+" + repOption[rep];
			}
		}

		return desc;
	}

	/**
	 * This callback is implemented inside onCreateDialogView and stored in Preferences2.gOu to
	 * deliver the URI picked for the ringtone.
	 */
	interface OnUpdate {
		void onUpdate(String uri);
	}
}
