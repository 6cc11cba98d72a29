/*
 * A list preference whose dialog shows the fixed click-action options followed by the device's
 * launchable apps. LoadAppList fills a static, label-sorted app list on a low-priority background
 * thread, and gUpdateTime tracks that load. onPrepareDialogBuilder adds the apps only after a
 * finished load, builds the value array and finds the current choice. The inner adapter draws each
 * row and, on click, writes the chosen value and its label to shared preferences.
 */
package com.selvodex.bwp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Paint;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActionPreference extends ListPreference {
	static List<ResolveInfo> apps;
	static PackageManager pkgMgr;
	/**
	 * 0 while a load runs, -1 after a failed load, otherwise when the last load finished.
	 */
	static long gUpdateTime;
	private String[] entries;
	private String[] opt;

	public static void LoadAppList(Context c) {
		if (pkgMgr == null) pkgMgr = c.getPackageManager();
		// Only a successful load within the last 600000 ms (ten minutes) skips reloading; 0 or -1
		// always fall through and start a new thread.
		if (System.currentTimeMillis() < gUpdateTime + 600000L) return;
		try {
			Thread thread = new Thread(null, new Runnable() {
				final public void run() {
					gUpdateTime = 0L; // initialize-Started
					Intent intent = new Intent(Intent.ACTION_MAIN, null);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					try {
						apps = pkgMgr.queryIntentActivities(intent, 0);
					} catch (Exception e) {
						gUpdateTime = -1L; // failed
						return;
					}
					// Labels compare in plain String order, so the sort is case-sensitive.
					Collections.sort(apps, new Comparator<ResolveInfo>() { public final int compare(ResolveInfo a, ResolveInfo b) {
						return a.loadLabel(pkgMgr).toString().compareTo(b.loadLabel(pkgMgr).toString());
					} });
					gUpdateTime = System.currentTimeMillis(); // now
				}
			});
			thread.setPriority(Thread.MIN_PRIORITY); thread.start();
		} catch (Exception e) {
			if (gUpdateTime == 0L) gUpdateTime = -1L; // failed
		}
	}

	public ActionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		final Resources res = getContext().getResources();
		opt = res.getStringArray(R.array.pref_click_action_options);
		final String[] optv = res.getStringArray(R.array.pref_click_action_values);
		// apps is read only after a completed load; while loading or after a failure the dialog
		// lists just the fixed options.
		final int napps = 0L < gUpdateTime ? apps.size() : 0;
		final int nopt = opt.length + napps;
		entries = new String[nopt];
		for (int i = 0; i < optv.length; i++) entries[i] = optv[i];
		// entries holds values: option values first, then package names, so index i past the
		// options maps to apps[i - optv.length].
		for (int i = optv.length; i < nopt; i++) entries[i] = apps.get(i - optv.length).activityInfo.packageName;
		final String s = S.GetStringPreference(getSharedPreferences(), getKey(), "0");
		int cn = -1;
		for (int i = 0; i < optv.length; i++) if (s.equals(optv[i])) { cn = i; break; }
		// Package names are checked only if no fixed value matched; cn stays -1 when the stored
		// value is in neither list, and then no row is marked.
		if (cn == -1) for (int i = 0; i < napps; i++) if (s.equals(apps.get(i).activityInfo.packageName)) { cn = opt.length + i; break; }
		setEntries(entries); setEntryValues(entries); if (cn >= 0) setValueIndex(cn);
		builder.setAdapter(new ActionListArrayAdapter(getContext(), R.layout.dialog_colorlist, entries, cn), this);
		super.onPrepareDialogBuilder(builder);
	}
	public class ActionListArrayAdapter extends ArrayAdapter<String> implements View.OnClickListener {
		int index;
		public ActionListArrayAdapter(Context context, int layout, String[] list, int idx) {
			super(context, layout, list);
			index = idx;
		}
		public View getView(int pos, View v, ViewGroup parent) {
			if (v == null) {
				final LayoutInflater inflater = LayoutInflater.from(getContext());
				v = inflater.inflate(R.layout.dialog_colorlist, null);
				v.setOnClickListener(this);
			}
			// Rows are reused, so the id is reset to the current position each time; onClick reads
			// it back as the entry index.
			v.setId(pos);
			final ImageView ivw = (ImageView)v.findViewById(R.id.bk);
			final TextView tv1 = (TextView)v.findViewById(R.id.themename);
			final RadioButton rb = (RadioButton)v.findViewById(R.id.ckbox);
			if (pos < opt.length) {
				if (2 <= pos && pos <= 6) ivw.setImageResource(android.R.drawable.ic_menu_preferences);
				else if (pos == 7) ivw.setImageResource(-1);
				else ivw.setImageResource(R.drawable.icon);
				tv1.setText(opt[pos]);
			} else {
				final ResolveInfo info = apps.get(pos - opt.length);
				ivw.setImageDrawable(info.loadIcon(pkgMgr));
				tv1.setText(info.loadLabel(pkgMgr));
			}
			// The flag is cleared explicitly because a reused view may still carry bold from an
			// earlier position.
			if (pos == index) tv1.setPaintFlags(tv1.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			else tv1.setPaintFlags(tv1.getPaintFlags() & ~Paint.FAKE_BOLD_TEXT_FLAG);
			rb.setChecked(pos == index);
			return v;
		}
		public void onClick(View v) {
			final int id = v.getId();
			final SharedPreferences pref = getSharedPreferences();
			final String k = getKey();
			// A fixed option stores its value and display text, an app its package name and label,
			// under the key and key + "_NAME".
			if (id < opt.length) {
				S.SetStringPreference(pref, k, entries[id]);
				S.SetStringPreference(pref, k + "_NAME", opt[id]);
			} else {
				final ResolveInfo info = apps.get(id - opt.length);
				S.SetStringPreference(pref, k, info.activityInfo.packageName);
				S.SetStringPreference(pref, k + "_NAME", info.loadLabel(pkgMgr).toString());
			}
			// The value is already written above, so the change listener receives null instead of
			// the new value.
			callChangeListener(null);
			try { Dialog dialog = getDialog(); if (dialog != null) dialog.dismiss(); } catch (Exception e) {}
		}
	}
}
