/*
 * Lets the user browse folders inside a list-preference dialog and pick a font file, then stores
 * that file's full path as this preference's value. onPrepareDialogBuilder sets mPath from the
 * saved value, SearchFiles fills mFiles for that folder, and FPListArrayAdapter draws mFiles and
 * handles taps. Tapping a folder changes mPath and reruns SearchFiles on the same list object, so
 * the adapter only needs notifyDataSetChanged. Tapping a file that loads as a Typeface saves its
 * path and closes the dialog.
 */
package com.selvodex.bwp;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePathPreference extends ListPreference {
	
	/**
	 * Display names for the current folder: folders carry a leading "/" and files do not. The
	 * adapter holds this same list instance, so it is cleared and refilled rather than replaced.
	 */
	private List<String> mFiles = new ArrayList<String>();
	/**
	 * Current folder with no trailing slash; the empty string stands for the root, which GetPath
	 * turns into "/".
	 */
	String mPath = "";
	private String entries[];
	
	public FilePathPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 현재 이동한 folder의 전체 경로명을 리턴한다.
	private String GetPath() {
		if (mPath.length() > 0) return mPath;
		return "/";
	}
	
	// 현재의 폴더의 파일을 찾는다.
	private void SearchFiles() {
		File sel = new File(GetPath());
		
		mFiles.clear();

		// listFiles returns null for a folder that can't be read; the exception that follows is
		// swallowed, leaving only the entries added below.
		try {
			for (File file : sel.listFiles()) {
				String fname = file.getName();
				if (file.isDirectory()) {
					if (fname.equals(".") || fname.equals("..")) continue;
					mFiles.add("/" + fname);
				}
				else {
					mFiles.add(fname);
				}
			}
		}
		catch (Exception e) {}
		
		// external mount 추가
		{
			// Adds the next segment of the external storage path so that directory can be reached
			// by tapping down from the root.
			int pl = mPath.length();			// path length
			String ext = "";					// external mount
			try { 
				ext = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			catch (Exception e) {}

			// 현재위치가 external 위치와 같거나 하위폴더인 경우 external file명을 list에 추가한다.
			if (pl == 0 || ext.startsWith(mPath)) {		
				// Example: with mPath "" and ext "/storage/emulated/0", indexOf('/', 1) is 8 and
				// fname is "/storage". With mPath "/storage" it is "/emulated". When mPath equals
				// ext the substring is empty and nothing is added.
				int idx = ext.indexOf('/', pl + 1);
				String fname;
				if (idx > 0)
					fname = ext.substring(pl, idx);
				else 
					fname = ext.substring(pl);
				// The contains check skips the segment when the listing already found that folder.
				if (fname != null && fname.length() > 0 && !mFiles.contains(fname)) {
					mFiles.add(fname);
				}
			}
		}

		// list sort
		Collections.sort(mFiles, new Comparator<String>() {
			@Override
			public int compare(String object1, String object2) {
				// A leading "/" puts folders before files; inside each group the order ignores
				// case.
				char fc1 = object1.charAt(0);
				char fc2 = object2.charAt(0);
				
				if (fc1 != fc2) {
					if (fc1 == '/') return -1;
					if (fc2 == '/') return 1;
				}
				return object1.compareToIgnoreCase(object2);
			}
		});
		
		// 상위 folder 추가
		if (mPath.length() > 0) {
			// Inserted after sorting so the parent entry stays at the top.
			mFiles.add(0, "/..");
		}
		
		// The entries and entry values are just the positions "0", "1", and so on; the adapter
		// draws the real names from mFiles.
		entries = new String[mFiles.size()];
		for (int i = 0; i < mFiles.size(); i++) {
			entries[i] = String.format("%d", i);
		}
		setEntries(entries);
		setEntryValues(entries);
	}
	
	// 파일 및 폴더 선택 list view class
	public class FPListArrayAdapter extends ArrayAdapter<String> implements View.OnClickListener {
		public FPListArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = LayoutInflater.from(getContext());
				view = vi.inflate(R.layout.dialog_filepath, null);
				view.setOnClickListener(this);
			}
			// The view id carries the row position for onClick. It is set on every bind because a
			// recycled view moves between rows.
			view.setId(position);
			TextView fileName = (TextView)view.findViewById(R.id.filepathname);
			String fname = mFiles.get(position);
			fileName.setText(fname);
			if (fname.charAt(0) == '/') {
				fileName.setPaintFlags(fileName.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			}
			else {
				// Clearing the flag matters because a recycled view may still be bold from a
				// folder row.
				fileName.setPaintFlags(fileName.getPaintFlags() & (~Paint.FAKE_BOLD_TEXT_FLAG));
			}
			return view;
		}

		// 검색된 파일 또는 폴더 선택
		@Override
		public void onClick(View v) {
			int position = v.getId();
			String fname = mFiles.get(position);

			// folder 명이 선택된 경우
			if (fname.charAt(0) == '/') {
				
				// 이전폴더명이 선택된 경우
				if (fname == "/..") {
					// folder 계층구분 위치에서 자르기
					int idx = mPath.lastIndexOf('/');
					// Going up trims the last segment: "/storage/emulated" becomes "/storage", and
					// "/storage" becomes "", which is the root.
					if (idx >= 0) {
						mPath = mPath.substring(0, idx);
					}
				}
				else {
					// fname already starts with "/", so "/storage" plus "/emulated" gives
					// "/storage/emulated".
					mPath += fname;
				}
				
				getDialog().setTitle(GetPath());
				SearchFiles();
				notifyDataSetChanged();
			}
			// font 파일명을 선택한 경우
			else {
				// Whether createFromFile throws or gives null, the error message is shown and the
				// dialog stays open.
				Typeface typeface = null;
				try {
					typeface = Typeface.createFromFile(mPath + "/" + fname);
				}
				catch (Exception e) {}
				
				if (typeface == null) {
					S.AlearMessage(getContext(), R.string.dialog_error, R.string.err_font);
				}
				else {
					// Stores the full file path under this preference's key before notifying the
					// change listener with null.
					S.SetStringPreference(getSharedPreferences(), getKey(), mPath + "/" + fname);
					callChangeListener(null);
					try { getDialog().dismiss(); } catch (Exception e) {}
				}
			}
		}
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		try {
			// The default start is the external storage directory with a trailing slash; a saved
			// path replaces it.
			mPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		}
		catch (Exception e) {}
		try {
			mPath = S.GetStringPreference(getSharedPreferences(), getKey(), mPath);
		}
		catch (Exception e) {}
		// Cutting at the last "/" turns a saved "/sdcard/fonts/a.ttf" into its folder
		// "/sdcard/fonts", and strips the trailing slash from the default.
		int idx = mPath.lastIndexOf('/');
		if (idx >= 0) {
			mPath = mPath.substring(0, idx);
		}
		// Runs before the adapter is built and before super, so mFiles and the entries are already
		// filled.
		SearchFiles();
		
		builder.setAdapter(new FPListArrayAdapter(getContext(), R.layout.dialog_filepath, mFiles), this);
		builder.setTitle(GetPath());
		super.onPrepareDialogBuilder(builder);
	}
}
