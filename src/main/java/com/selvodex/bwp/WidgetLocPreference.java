/*
 * Shows a dialog with three seek bars that edit a size, horizontal and vertical percentage,
 * keeping the working values in mValue. The constructor loads each value from the default shared
 * preferences through S, passing its default and bounds. onCreateDialogView turns each value into
 * a seek bar position, and onProgressChanged turns positions back into values. A positive close
 * stores all three and notifies the change listener, any other close reloads them, and the neutral
 * button writes the defaults. toString renders the working values as the summary.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class WidgetLocPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private Context mContext;

    private SharedPreferences mPrefs;
    private int[] mValue;
    private String[] mMessage;

    private SeekBar[] mSeek;
    private TextView[] mText;
    /**
     * Count of the parallel tables below; every array indexed by t in 0..MAXNUM-1 must hold this
     * many entries.
     */
    private int MAXNUM = 3;
    
    private int[] mTextId = new int[]{R.id.wloc_text0, R.id.wloc_text1, R.id.wloc_text2};
    private int[] mSeekId = new int[]{R.id.wloc_seekbar0, R.id.wloc_seekbar1, R.id.wloc_seekbar2};
    /**
     * Per-entry lower bounds, so the size entry cannot drop below 30 while the two position
     * entries can reach 0.
     */
    private int[] mMin    = new int[]{ 30, 0, 0 };
    private int[] mMax    = new int[]{ 100, 100, 100 };
    private int[] mStep   = new int[]{ 1, 1, 1 };
    private int[] mDef    = new int[]{ 80, 50, 50 };
    
    private String[] mName = new String[]{"PREF_SHAPE_SIZE", "PREF_SHAPE_HORIZONTAL", "PREF_SHAPE_VERTICAL"};
    private int[] mMsgId   = new int[]{R.string.pref_shape_size_msg, R.string.pref_shape_horizontal_msg, R.string.pref_shape_vertical_msg};

    public WidgetLocPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mText  = new TextView[MAXNUM];
        mSeek  = new SeekBar[MAXNUM];
        mValue = new int[MAXNUM];
        mMessage = new String[MAXNUM];

        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        Resources r = context.getResources();
        for(int t=0;t<MAXNUM;t++) {
            mMessage[t] = r.getString(mMsgId[t]);
            // Passes each key with its default and min and max bounds, so mValue starts from the
            // stored state rather than the defaults.
            mValue[t] = S.GetIntPreference(mPrefs, mName[t], mDef[t], mMin[t], mMax[t]);
        }
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View layout = inflater.inflate(R.layout.dialog_loc, null);
        
        for(int t=0;t<MAXNUM;t++) {
            mText[t] = (TextView)layout.findViewById(mTextId[t]);
            mText[t].setText(mMessage[t]+mValue[t] + "%");
            mSeek[t] = (SeekBar)layout.findViewById(mSeekId[t]);
            // Seek bars start at zero, so the range is shifted by the minimum: for size, max is
            // (100-30)/1 = 70 and a stored 80 becomes progress 50. The listener is attached after
            // setProgress so this setup does not run through onProgressChanged.
            mSeek[t].setMax((mMax[t] - mMin[t])/mStep[t]);
            mSeek[t].setProgress((mValue[t]-mMin[t])/mStep[t]);
            mSeek[t].setOnSeekBarChangeListener(this);
        }

        return layout;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        for(int t=0;t<MAXNUM;t++) {
            // One listener serves all three bars, so the bar that moved is found by reference.
            if(seekBar == mSeek[t]) {
                // Inverse of the mapping in onCreateDialogView: progress 50 on the size bar gives
                // 50*1+30 = 80.
                mValue[t] = progress * mStep[t] + mMin[t];
                mText[t].setText(mMessage[t]+mValue[t] + "%");
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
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
                for(int t=0;t<MAXNUM;t++) {
                    // The defaults are stored at once; the dialog then closes as not positive, so
                    // onDialogClosed reloads these same values into mValue.
                    mValue[t] = mDef[t];
                    S.SetIntPreference(mPrefs, mName[t], mValue[t]);
                }
                // The Integer 0 carries no value from the dialog; listeners only learn that the
                // preferences changed.
                callChangeListener(new Integer(0));
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Edited values are written only when the positive button closes the dialog; otherwise
        // the stored ones are read back.
        if(positiveResult) {
            for(int t=0;t<MAXNUM;t++) {
                S.SetIntPreference(mPrefs, mName[t], mValue[t]);
            }
            callChangeListener(new Integer(0));
        } else {
            for(int t=0;t<MAXNUM;t++)
                mValue[t] = S.GetIntPreference(mPrefs, mName[t], mDef[t], mMin[t], mMax[t]);
        }
    }

    @Override
    public String toString() {
        // Uses the working values, giving "80%, 50% - 50%" for the defaults.
        return String.format("%d%%, %d%% - %d%%", mValue[0], mValue[1], mValue[2]);
    }
}
