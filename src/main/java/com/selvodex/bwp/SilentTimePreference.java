/*
 * Dialog preference that edits a time range stored as two ints, PREF_SILENT_TIME_A and
 * PREF_SILENT_TIME_B, each in minutes after midnight with defaults of 23:00 and 7:00.
 * onCreateDialogView loads both into 24-hour pickers, onDialogClosed saves them back only on a
 * positive result, and toString builds the summary from the saved values.
 */
package com.selvodex.bwp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

public class SilentTimePreference extends DialogPreference {
	private Context mContext;
	private Resources mRes;
	private SharedPreferences mPrefs;
	private TimePicker mTimeA;
	private TimePicker mTimeB;

	public SilentTimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mRes = mContext.getResources();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	@Override
	protected View onCreateDialogView() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_silenttime, null);
		int a = S.GetIntPreference(mPrefs, "PREF_SILENT_TIME_A", 23 * 60);
		int b = S.GetIntPreference(mPrefs, "PREF_SILENT_TIME_B", 7 * 60);
		mTimeA = (TimePicker) v.findViewById(R.id.time_a);
		mTimeA.setIs24HourView(true);
		mTimeA.setCurrentHour(a / 60);
		mTimeA.setCurrentMinute(a % 60);
		// Children of the picker cannot take focus.
		mTimeA.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		mTimeB = (TimePicker) v.findViewById(R.id.time_b);
		mTimeB.setIs24HourView(true);
		mTimeB.setCurrentHour(b / 60);
		mTimeB.setCurrentMinute(b % 60);
		mTimeB.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		return v;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Hours and minutes are folded back into minutes, so 7:05 becomes 425.
			S.SetIntPreference(mPrefs, "PREF_SILENT_TIME_A", mTimeA.getCurrentHour() * 60 + mTimeA.getCurrentMinute());
			S.SetIntPreference(mPrefs, "PREF_SILENT_TIME_B", mTimeB.getCurrentHour() * 60 + mTimeB.getCurrentMinute());
			// The listener receives 0 rather than the times, and both values are already committed
			// when it runs.
			callChangeListener(new Integer(0));
		}
	}

	@Override
	public String toString() {
		int a = S.GetIntPreference(mPrefs, "PREF_SILENT_TIME_A", 23 * 60);
		int b = S.GetIntPreference(mPrefs, "PREF_SILENT_TIME_B", 7 * 60);
		// Equal start and end times show the first entry of pref_alarm_options instead of a range.
		// Otherwise 1380 and 425 render as 23:00 ~ 7:05, each after its label.
		if (a != b) {
			String m1 = mRes.getString(R.string.pref_silent_time_a);
			String m2 = mRes.getString(R.string.pref_silent_time_b);
			return String.format("%s %d:%02d ~ %s %d:%02d", m1, a / 60, a % 60, m2, b / 60, b % 60);
		}
		String cover[] = mRes.getStringArray(R.array.pref_alarm_options);
		return cover[0];
	}
}
