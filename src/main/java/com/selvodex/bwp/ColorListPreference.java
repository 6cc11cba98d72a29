/*
 * Shows a list preference whose choices are the built-in color themes followed by every icon pack.
 * Each row has a radio button, a name that is bold for the current choice, and a preview image.
 * onPrepareDialogBuilder rebuilds the entries and values each time the dialog opens and hands them
 * to ColorListArrayAdapter. A row click reports its position through the row's view id to
 * SetResult, which stores the matching value and closes the dialog.
 */
package com.selvodex.bwp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

public class ColorListPreference extends ListPreference
{
	/**
	 * Values of the most recently built list, built-in themes first and then icon pack ids;
	 * SetResult indexes it by row position.
	 */
	private String[] values;
	/**
	 * Number of built-in entries, which is also the index of the first icon pack row.
	 */
	private int defaultNum;
	
	public ColorListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		Resources res = getContext().getResources();

		String[] defaultEntries;
		String[] defaultValues;
		
		// On Android O and later the lite or plus arrays are chosen by S.LITE; older versions use
		// the noti arrays.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (S.LITE) {
				defaultEntries = res.getStringArray(R.array.pref_color_lite_options);
				defaultValues = res.getStringArray(R.array.pref_color_lite_values);
			} else {
				defaultEntries = res.getStringArray(R.array.pref_color_plus_options);
				defaultValues = res.getStringArray(R.array.pref_color_plus_values);
			}
		} else {
			defaultEntries = res.getStringArray(R.array.pref_color_noti_options);
			defaultValues = res.getStringArray(R.array.pref_color_noti_values);
		}
		
		defaultNum = defaultEntries.length;
		int iconpacksize = IconPack.gIconPack.size();
		String[] entries = new String[defaultNum + iconpacksize];
		values = new String[defaultNum + iconpacksize];
		
		int i = 0;
		for (i = 0; i < defaultNum; i++) {
			entries[i] = defaultEntries[i];
			values[i] = defaultValues[i];
		}
		
		for (i = 0; i < iconpacksize; i++) {
			IconPackStruct item = IconPack.gIconPack.get(i);
			entries[defaultNum + i] = item.name;
			values[defaultNum + i] = item.id;
		}
		
		// Stays -1 when the stored value (default "-1") matches nothing, which leaves the
		// preference value untouched and no row highlighted.
		int selpos = -1;
		String current = S.GetStringPreference(getSharedPreferences(), getKey(), "-1");
		for	(i = 0; i < values.length; i++) {
			if (current.equals(values[i])) {
				selpos = i;
				break;
			}
		}
		
		setEntries(entries);
		setEntryValues(values);
		
		if (0 <= selpos)
			setValueIndex(selpos);
		
		builder.setAdapter(new ColorListArrayAdapter(getContext(), R.layout.dialog_colorlist, entries, selpos), this);
		
		super.onPrepareDialogBuilder(builder);
	}
	
	/**
	 * Stores values[_position] under this preference's key, notifies the change listener, and then
	 * dismisses the dialog if one is showing.
	 */
	public void SetResult(int _position)
	{
		String value = String.valueOf(values[_position]);
		S.SetStringPreference(getSharedPreferences(), getKey(), value);
		callChangeListener( value );
		
		try {
			Dialog dialog = getDialog();
			if (dialog != null)
				dialog.dismiss();
		} catch (Exception e) {}
	}
	
	public class ColorListArrayAdapter extends ArrayAdapter<CharSequence> implements View.OnClickListener
	{
		int index;
		public ColorListArrayAdapter(Context _context, int _textViewResourceId, CharSequence[] _objects, int _index)
		{
			super(_context, _textViewResourceId, _objects);
			this.index = _index;
		}
	
		@Override
		public View getView (int _position, View _view, ViewGroup _parent) {
			// The click listener is attached only when a row is inflated. Recycled rows keep that
			// listener, and their id is reset on every bind, so a click always reports the row's
			// current position.
			if (_view == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				_view = inflater.inflate(R.layout.dialog_colorlist, null);
				_view.setOnClickListener(this);
			}
			
			_view.setId(_position);
			
			TextView name = (TextView) _view.findViewById(R.id.themename);
			if (name != null) {
				name.setText(getItem(_position));
				// Both branches set the bold flag because a recycled view keeps the flags from its
				// previous position.
				if (_position == index)
					name.setPaintFlags(name.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
				else
					name.setPaintFlags(name.getPaintFlags() & ~Paint.FAKE_BOLD_TEXT_FLAG);
			}
			
			RadioButton rb = (RadioButton) _view.findViewById(R.id.ckbox);
			if (rb != null)
				rb.setChecked(_position == index);
			
			ImageView colordata = (ImageView) _view.findViewById(R.id.bk);
			if (colordata != null) {
				try {
					int resid = R.drawable.menu_null;
					// Preview ids are offsets from a base resource, so the resources after s5, s0,
					// sd0 and se0 must have consecutive ids. In the plus set, position 3 gives s0
					// + 3, position 10 gives sd0 + 1 and position 16 gives se0 + 1. Icon pack rows
					// keep menu_null here.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						if (0 <= _position && defaultNum > _position) {
							if (S.LITE) {
								if (_position >= 4)
									resid = _position + R.mipmap.sd0 - 4;
								else
									resid = _position + R.drawable.s5;
							} else {
								if (_position >= 9)
									if (_position < 15)
										resid = _position + R.mipmap.sd0 - 9;
									else
										resid = _position + R.mipmap.se0 - 15;
								else
									resid = _position + R.drawable.s0;
							}
						}
						colordata.setImageResource(resid);
					} else if (_position < defaultNum - 1) {
						colordata.setImageResource(_position + R.mipmap.sd0);
					} else if (_position == defaultNum - 1) {
						colordata.setImageResource(R.drawable.menu_null);
					} else if (_position - defaultNum < IconPack.gIconPack.size()) {
						colordata.setImageBitmap(IconPack.gIconPack.get(_position - defaultNum).bitmap);
					} else
						colordata.setImageResource(R.drawable.menu_null);
				} catch (Exception e) {}
			}
			return _view;
		}
		
		@Override
		public void onClick(View _v) {
			SetResult(_v.getId());
		}
	}
}
