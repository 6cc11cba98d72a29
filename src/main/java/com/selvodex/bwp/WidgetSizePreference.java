/*
 * Edits the widget's vertical and horizontal sizes in pixels, plus two flags, through a dialog
 * that keeps no working copy of them. The fields are filled from the default shared preferences
 * each time the dialog is created and written back only on a positive close. Size defaults are
 * scaled by the display density captured in the constructor, and the same expressions recur in
 * onCreateDialogView, the neutral button and toString, so they must stay in step. The
 * auto-resolution checkbox enables or disables the four size fields through SetVisivility.
 * toString builds its summary from stored preferences, not from the fields.
 */
package com.selvodex.bwp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

public class WidgetSizePreference extends DialogPreference {
    private Context mContext;

    private SharedPreferences mPrefs;
    private EditText mEtVw;
    private EditText mEtVh;
    private EditText mEtHw;
    private EditText mEtHh;
    private CheckBox mShowGrid;
    private CheckBox mAutoRes;
    
    /**
     * Display density used to turn the default sizes into pixels.
     */
    private float mDensity;

    public WidgetSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        mDensity = dm.density;
        // A density below 0.1 is treated as 1.0, so the scaled defaults never collapse toward 0.
        if(mDensity < 0.1) mDensity = 1.0f;
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View layout = inflater.inflate(R.layout.dialog_res, null);
        
        mEtVw = (EditText)layout.findViewById(R.id.widget_vertical_width);
        // The default is 80 scaled by density and rounded by adding 0.5 before truncating: at
        // density 1.5 it is 120, at 2.0 it is 160. The values 20 and 1000 are passed as bounds.
        mEtVw.setText(String.valueOf(S.GetIntPreference(mPrefs, "WIDGET_VW", (int)(80 * mDensity + 0.5f), 20, 1000)));
        mEtVh = (EditText)layout.findViewById(R.id.widget_vertical_height);
        mEtVh.setText(String.valueOf(S.GetIntPreference(mPrefs, "WIDGET_VH", (int)(100 * mDensity + 0.5f), 20, 1000)));
        mEtHw = (EditText)layout.findViewById(R.id.widget_horizontal_width);
        // At density 1.5 the 106 default becomes 159.0 + 0.5, which truncates to 159.
        mEtHw.setText(String.valueOf(S.GetIntPreference(mPrefs, "WIDGET_HW", (int)(106 * mDensity + 0.5f), 20, 1000)));
        mEtHh = (EditText)layout.findViewById(R.id.widget_horizontal_height);
        mEtHh.setText(String.valueOf(S.GetIntPreference(mPrefs, "WIDGET_HH", (int)(74 * mDensity + 0.5f), 20, 1000)));
        
        mShowGrid = (CheckBox)layout.findViewById(R.id.widget_show_grid);
        mShowGrid.setChecked(S.GetBooleanPreference(mPrefs, "WIDGET_SHOW_GRID", false));

        mAutoRes = (CheckBox)layout.findViewById(R.id.widget_auto_res);
        // When S.LITE is set the checkbox is forced on and locked, and no listener is attached, so
        // the size fields stay disabled for the life of the dialog.
        if(S.LITE) {
            mAutoRes.setChecked(true);
            mAutoRes.setEnabled(false);
        } else {
            mAutoRes.setChecked(S.GetBooleanPreference(mPrefs, "WIDGET_AUTO_RES", true));
            mAutoRes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SetVisivility(!isChecked);
                }
            });
        }
        // The listener fires only on later changes, so the field state matching the initial
        // checkbox value is applied here.
        SetVisivility(!mAutoRes.isChecked());

        return layout;
    }
    
    /**
     * Focusability is toggled along with the enabled state so that disabled fields cannot take
     * focus or bring up input.
     */
    private void SetVisivility(boolean bVisible) {
        mEtVw.setEnabled(bVisible);
        mEtVw.setFocusable(bVisible);
        mEtVw.setFocusableInTouchMode(bVisible);
        mEtVh.setEnabled(bVisible);
        mEtVh.setFocusable(bVisible);
        mEtVh.setFocusableInTouchMode(bVisible);
        mEtHw.setEnabled(bVisible);
        mEtHw.setFocusable(bVisible);
        mEtHw.setFocusableInTouchMode(bVisible);
        mEtHh.setEnabled(bVisible);
        mEtHh.setFocusable(bVisible);
        mEtHh.setFocusableInTouchMode(bVisible);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        builder.setNeutralButton(R.string.msg_default, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the four sizes are reset, and the two checkboxes keep their stored values.
                // The dialog then closes as not positive, so onDialogClosed writes nothing over
                // these defaults.
                S.SetIntPreference(mPrefs, "WIDGET_VW", (int)(80 * mDensity + 0.5f));
                S.SetIntPreference(mPrefs, "WIDGET_VH", (int)(100 * mDensity + 0.5f));
                S.SetIntPreference(mPrefs, "WIDGET_HW", (int)(106 * mDensity + 0.5f));
                S.SetIntPreference(mPrefs, "WIDGET_HH", (int)(74 * mDensity + 0.5f));
                callChangeListener(new Integer(0));
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Each size is parsed on its own: an empty or non-numeric field throws, the exception
            // is ignored, and that key keeps its stored value while the remaining keys are still
            // saved.
            try { S.SetIntPreference(mPrefs, "WIDGET_VW", Integer.parseInt(mEtVw.getText().toString())); } catch (Exception e) {}
            try { S.SetIntPreference(mPrefs, "WIDGET_VH", Integer.parseInt(mEtVh.getText().toString())); } catch (Exception e) {}
            try { S.SetIntPreference(mPrefs, "WIDGET_HW", Integer.parseInt(mEtHw.getText().toString())); } catch (Exception e) {}
            try { S.SetIntPreference(mPrefs, "WIDGET_HH", Integer.parseInt(mEtHh.getText().toString())); } catch (Exception e) {}
            // The sizes and flags are all written even when auto resolution is on and the size
            // fields were disabled.
            S.SetBooleanPreference(mPrefs, "WIDGET_SHOW_GRID", mShowGrid.isChecked());
            S.SetBooleanPreference(mPrefs, "WIDGET_AUTO_RES", mAutoRes.isChecked());
            callChangeListener(new Integer(0));
        }
    }
    
    @Override
    public String toString() {
        String str = "";
        Resources r = mContext.getResources();
        if(S.LITE) {
            str += r.getString(R.string.msg_plus);
        } else {
            // Uses the same defaults as the dialog, so the summary shows what was last saved and
            // never unsaved edits.
            if(S.GetBooleanPreference(mPrefs, "WIDGET_AUTO_RES", true)) {
                str += r.getString(R.string.dialog_auto);
            } else {
                // With nothing stored at density 2.0, this appends the vertical label followed by
                // ":160x200, ".
                str += r.getString(R.string.dialog_vertical) + String.format(":%dx%d, ", 
                        S.GetIntPreference(mPrefs, "WIDGET_VW", (int)(80 * mDensity + 0.5f), 20, 1000),
                        S.GetIntPreference(mPrefs, "WIDGET_VH", (int)(100 * mDensity + 0.5f), 20, 1000));
                str += r.getString(R.string.dialog_horizontal) + String.format(":%dx%d", 
                        S.GetIntPreference(mPrefs, "WIDGET_HW", (int)(106 * mDensity + 0.5f), 20, 1000),
                        S.GetIntPreference(mPrefs, "WIDGET_HH", (int)(74 * mDensity + 0.5f), 20, 1000));
            }
        }
        // The grid suffix is appended in every mode, including when S.LITE is set.
        if(S.GetBooleanPreference(mPrefs, "WIDGET_SHOW_GRID", false)) {
            str += ", " + r.getString(R.string.dialog_showgrid);
        }
        return str;
    }
}
