/*
 * Keeps the phone's battery state in static fields and turns it into a per-minute history, alarms,
 * a notification and home-screen widget images. updateBatteryInfo parses each battery broadcast
 * into the m* fields and raises sound, vibration and toast alarms. updateLog then writes those
 * values into 8192-slot circular arrays, interpolating across skipped minutes. SaveLog appends one
 * 20-byte record per call to one of two alternating files, and PrepareLogging replays both files
 * through updateLog after InitVar. CalcBattTime feeds GetBattTime's time-left estimate, and
 * updateNotification and updateAppWidgetCore read the same shared fields to draw their output,
 * with RunTimer stepping the widget through its click animation.
 */
package com.selvodex.bwp;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Calendar;

/**
 * Holds only static state and static methods, so every caller in the process shares one battery
 * snapshot and one history.
 */
public class BI
{
    static final int MINSIZE = 30;
    /**
     * 8191 is 2^13 - 1, so it works both as the mask that wraps indexes into the LOGSIZE + 1 =
     * 8192 array slots and as the longest span, in tics, that the log keeps.
     */
    static final int LOGSIZE = 8191;
    static final int VIEWSIZE = LOGSIZE - 991;

    /**
     * Tic passed to ReadLog by PrepareLogging; replayed records outside mGtic - LOGSIZE .. mGtic
     * are skipped.
     */
    static int mGtic;
    /**
     * Two log files used in turn; gLogFnIdx selects the one SaveLog appends to.
     */
    static File[] gLogFn = new File[2];
    static int gLogFnIdx = 0;
    /**
     * Tic at which the active file was started; SaveLog switches files once more than LOGSIZE tics
     * have passed since then.
     */
    static int gLogTic = 0;
    /**
     * Last tic given to SaveLog; GetBattTime adds the remaining minutes to it to get a clock time.
     */
    static int gNowTic = 0;
    /**
     * Number of slots written since the history was last reset; CalcBattTime needs at least 11.
     */
    static int gLogNum = 0;
    /**
     * Next slot to write in the circular arrays; the newest written slot is (gLogIdx + LOGSIZE) &
     * LOGSIZE.
     */
    static int gLogIdx = 0;
    /**
     * Set when the plug type changes so that the next updateLog moves the percent anchor even if
     * the percent did not change.
     */
    static boolean gSaveNow = false;

    /**
     * Tic of the last updateLog step; 0 means no history, and updateLog then starts a new one.
     */
    static int gPrevTic = 0;
    /**
     * Flags of the current period packed as bits 0-1 plug type, bit 2 screen on, bits 3-4 wifi,
     * bits 5-6 isfirst and bits 7-8 mobile; SaveLog and ReadLog use the same layout.
     */
    static int gEtc = 0;
    static int[] gLogEtc = new int[LOGSIZE + 1];

    /**
     * Anchor tics: the tic at which each series last changed. updateLog interpolates or fills
     * every slot from the anchor up to now.
     */
    static int gPrevPercentTic;
    static int gPrevCpuTic;
    static int gPrevTemperatureTic;
    static int gPrevCurrentTic;
    static int gPrevVoltageTic;

    static int gPrevPercent = 0;
    static float[] gLogPercent = new float[LOGSIZE + 1];
    static int gPrevCpu = 0;
    static float[] gLogCpu = new float[LOGSIZE + 1];

    static int gPrevTemperature = 0;
    static float[] gLogTemperature = new float[LOGSIZE + 1];
    static int gPrevCurrent = 0;
    static float[] gLogCurrent = new float[LOGSIZE + 1];
    static int gPrevVoltage = 0;
    static float[] gLogVoltage = new float[LOGSIZE + 1];

    /**
     * Minimum and maximum seen since the log was last emptied; the current pair is tracked only
     * from positive readings.
     */
    static int gTemperatureMax;
    static int gTemperatureMin;
    static int gVoltageMax;
    static int gVoltageMin;
    static int gCurrentMax;
    static int gCurrentMin;

    static boolean gScreenState = true;
    static int gWifiState = 0;
    static int gMobileState = 0;
    static int gUpdateTic = 0;
    static int gIsFirst = 0;

    static int isfirst = 0;
    static int mVoltage = 0;
    /**
     * -1 until the first battery reading; SaveLog, updateLog and CalcBattTime return early while
     * it is -1, and the widget shows "wait...".
     */
    static int mPercent = -1;
    static int mCpu = 0;        // 0 - 100 min-max
    static int mCpuRaw = -1;    // real value
    static int mTemper = 0;
    static int mCurrent = 0;

    /**
     * -1 means not yet known, so the first reading always counts as a change.
     */
    static int mBtstate = -1;
    static int mPlugged = -1;
    static int mHealth = 0;

    /**
     * Available memory in MiB (bytes shifted right by 20); -1 hides the line in BatteryInfoString.
     */
    static int mAvailMem = -1;
    static String mTech;

    /**
     * 0 below the heat threshold, 2 at or above it, and 1 after falling just below it (within 5
     * units), which keeps the repeating reminder alive without sounding.
     */
    static int gHeatAlarm = 0;
    /**
     * -1 means the threshold is reloaded from preferences on the next percent change; a plug
     * change resets both thresholds to -1.
     */
    static int gDangerAlarm = -1;
    static int gLowAlarm = -1;

    /**
     * Step counter for the widget's click animation: 0 idle, 1-3 gauge readouts, 5-8 text panel,
     * -1 a single "click" frame; RunTimer counts it down.
     */
    static int timeTic = 0;

    private static Context mContext;
    private static NotificationManager mNotificationManager;
    private static NotificationChannel mNotificationChannel;
    public static BatteryReceiver gService = null;


    /**
     * Rebuilds the in-memory history from the two log files and only then hands control to the
     * running service, if there is one.
     */
    static Runnable PrepareLogging = new Runnable() {
        @Override
        public void run()
        {
            int i;
            int[] tic = new int[2];
            RandomAccessFile raf;

            // Clears the live values and cursors first, so that replayed records start an empty
            // history instead of being added to stale values.
            BI.InitVar();

            // The first int of each file is the tic of its first record; a missing or unreadable
            // file counts as 0, which makes it the older one.
            for(i = 0; i < 2; i++) {
                try {
                    raf = new RandomAccessFile(BI.gLogFn[i], "r");
                    tic[i] = raf.readInt();
                    raf.close();
                }
                catch (Exception e) { tic[i] = 0; }
            }

            BI.gLogFnIdx = 0;
            // The file whose first record is newer is the active one; on a tie file 0 is used.
            if(tic[0] < tic[1]) BI.gLogFnIdx = 1;

            // The older file is replayed first so updateLog sees tics in rising order; a tic lower
            // than gPrevTic would make it restart its anchors at that point.
            BI.ReadLog(1 - BI.gLogFnIdx, BI.mGtic);
            BI.ReadLog(BI.gLogFnIdx, BI.mGtic);
            // Restoring the active file's start tic lets SaveLog keep appending to it until
            // LOGSIZE tics have passed.
            BI.gLogTic = tic[BI.gLogFnIdx];

            if(BI.gService != null) BI.gService.SetBatteryIntent();
        }
    };

    /**
     * Resets live readings, alarm thresholds, log cursors and the in-memory time-left averages.
     * Array contents, voltage, temperature, current and the anchor tics are left as they are; old
     * slots are overwritten as gLogIdx advances, and updateLog resets the anchors because gPrevTic
     * is 0.
     */
    static void InitVar()
    {
        BI.gLogTic = 0;
        BI.gNowTic = 0;
        BI.gLogNum = 0;
        BI.gLogIdx = 0;
        BI.gSaveNow = false;

        BI.gPrevTic = 0;
        BI.gEtc = 0;

        BI.gPrevPercent = 0;
        BI.gPrevCpu = 0;

        BI.gPrevTemperature = 0;
        BI.gPrevCurrent = 0;
        BI.gPrevVoltage = 0;

        BI.gScreenState = true;
        BI.gWifiState = 0;
        BI.gMobileState = 0;
        BI.gUpdateTic = 0;

        BI.isfirst = 0;
        BI.mPercent = -1;
        BI.mCpu = 0;
        BI.mCpuRaw = -1;

        BI.mBtstate = -1;
        BI.mPlugged = -1;
        BI.mHealth = 0;

        BI.gHeatAlarm = 0;
        BI.gDangerAlarm = -1;
        BI.gLowAlarm = -1;

        // Both the long-term and the short-term averages are emptied here; LoadBattTime refills
        // only the long-term ones from preferences.
        mIsBattTimeData = false;
        for(int i = 0; i < 4; i++) {
            mChargingNum[i] = 0;
            mCharging[i] = 0;
            mDynamicNum[i] = 0;
            mDynamic[i] = 0;
        }
    }

    /**
     * Deletes both files and rewinds the write cursors; setting gPrevTic to 0 makes the next
     * updateLog start a fresh history, while the values already in the arrays stay until they are
     * overwritten.
     */
    static void EraseLog()
    {
        try { gLogFn[0].delete(); } catch (Exception e) {}
        try { gLogFn[1].delete(); } catch (Exception e) {}
        gLogFnIdx = 0;
        gLogTic = 0;
        gLogNum = 0;
        gLogIdx = 0;
        gPrevTic = 0;
    }


    /**
     * Reads four bytes as a big-endian int, the same order RandomAccessFile.readInt uses for the
     * first tic in PrepareLogging. Masking each byte with 0xff stops sign extension; bytes 00 00
     * 01 02 give 258.
     */
    static int GetInt(byte[] data, int pos)
    {
        return
          ( ((int)data[pos]   & 0xff) << 24 ) |
          ( ((int)data[pos+1] & 0xff) << 16 ) |
          ( ((int)data[pos+2] & 0xff) <<  8 ) |
          (  (int)data[pos+3] & 0xff        );
    }

    /**
     * Inverse of GetInt: writes the int most significant byte first, so SetInt followed by GetInt
     * returns the same value.
     */
    static void SetInt(byte[] data, int pos, int val)
    {
        data[pos  ] = (byte)((val >> 24) & 0xff);
        data[pos+1] = (byte)((val >> 16) & 0xff);
        data[pos+2] = (byte)((val >>  8) & 0xff);
        data[pos+3] = (byte)( val        & 0xff);
    }


    /**
     * Replays one log file through updateLog, record by record, as if each reading had just
     * arrived at its stored tic.
     */
    static void ReadLog(int fnidx, int now_tic)
    {
        RandomAccessFile raf;
        // 10000 bytes hold exactly 500 records, so a full buffer ends on a record boundary.
        byte[] data = new byte[10000];
        int i, j, len, tic, etc, val;

        try { raf = new RandomAccessFile(gLogFn[fnidx], "r"); }
        catch (Exception e) { return; }

        while(true)
        {
            try { len = raf.read(data); }
            catch (Exception e) { len = -1; }
            // A short read (fewer than 20 bytes, or -1 from end of file or an error) ends the
            // replay, and any trailing partial record is ignored.
            if(len < 20) {
                try { raf.close(); }
                catch (Exception e) {}
                return;
            }

            // 20-byte records: tic, state flags, percent/cpu, temperature, voltage
            for(i = 0; i + 20 <= len; i += 20) {
                j = i;
                tic = GetInt(data, j); j+=4;
                etc = GetInt(data, j); j+=4;

                // Unpacks the same bit layout SaveLog writes; the current stored in bits 16 and up
                // of the third word is not read back, so mCurrent keeps its live value during
                // replay.
                mPlugged = etc & 3;
                gScreenState = (etc & 4) != 0;
                gWifiState = (etc >> 3) & 3;
                isfirst = (etc >> 5) & 3;
                gMobileState = (etc >> 7) & 3;
                val = GetInt(data, j); j+=4;
                mPercent = S.MinMax((val & 255), 0, 100);
                mCpu = S.MinMax((val >> 8) & 255, 0, 100);
                val = GetInt(data, j); j+=4;
                mTemper = S.MinMax(val, -300, 1000);
                val = GetInt(data, j);
                mVoltage = S.MinMax(val, 0, 10000);

                // Only records from the last LOGSIZE tics up to now_tic are replayed. A null
                // preferences object means CalcBattTime does not write its results back to
                // preferences.
                if(now_tic-LOGSIZE <= tic && tic <= now_tic) updateLog(null, tic);
            }
        }
    }

    /**
     * Appends one 20-byte record of the current readings, stamped with now_tic, to the active log
     * file.
     */
    static void SaveLog(int now_tic)
    {
        RandomAccessFile raf = null;
        byte[] data = new byte[20];
        int etc;

        // Nothing is saved before the first battery reading.
        if(mPercent == -1) return;

        gNowTic = now_tic;
        // Once the active file is more than LOGSIZE tics old, SaveLog switches to the other file
        // and deletes it. The kept file still covers the previous span, so the pair always spans
        // at least the last LOGSIZE tics. Example: gLogTic 1000 and now_tic 9192 gives 1000 + 8191
        // < 9192, so the files switch.
        if(gLogTic + LOGSIZE < now_tic) {
            gLogTic = now_tic;
            gLogFnIdx = 1 - gLogFnIdx;
            try { gLogFn[gLogFnIdx].delete(); }
            catch (Exception e) {}
        }

        try {
            raf = new RandomAccessFile(gLogFn[gLogFnIdx], "rw");
            // Positions the write at the last whole-record boundary so records stay aligned to 20
            // bytes; a 47-byte file is written from offset 40, overwriting the partial tail.
            raf.seek((raf.length() / 20) * 20);
        } catch (Exception e) {
            if(raf != null) try { raf.close(); } catch (Exception ie) {}
            try { gLogFn[gLogFnIdx].delete(); }
            catch (Exception ie) {}
            return;
        }

        try {
            int j = 0;
            SetInt(data,j, now_tic); j+=4;
            etc = mPlugged & 3;
            if(gScreenState) etc |= 4;
            etc |= (gWifiState & 3) << 3;
            etc |= (isfirst & 3) << 5;
            etc |= (gMobileState & 3) << 7;
            SetInt(data,j, etc); j+=4;
            // The third word packs percent in bits 0-7, CPU in bits 8-15 and current from bit 16
            // up.
            etc = (mPercent & 255) | ((mCpu & 255) << 8) | (Math.round(mCurrent) << 16);
            SetInt(data,j, etc); j+=4;
            SetInt(data,j, mTemper); j+=4;
            SetInt(data,j, mVoltage); j+=4;
            raf.write(data);
        } catch (Exception e) {}
        try { raf.close(); } catch (Exception ie) {}
    }


    /**
     * Long-term time-left averages indexed by plug type 0-3. mCharging[p] is a sum of samples,
     * each the percent moved in 10 tics times 1,000,000, and mChargingNum[p] is the number of
     * samples; both are also stored in preferences.
     */
    static int[] mChargingNum = { 0, 0, 0, 0 };
    static long[] mCharging = { 0, 0, 0, 0 };
    static boolean mIsBattTimeData = false;
    /**
     * Short-term version of the same averages, kept over about 20 samples and held only in memory.
     */
    static int[] mDynamicNum = { 0, 0, 0, 0 };
    static long[] mDynamic = { 0, 0, 0, 0 };

    /**
     * Estimates the remaining time to empty (unplugged) or to full (plugged) in minutes, treating
     * one tic as one minute, and formats it as a duration or a clock time. A null res gives
     * compact widget text; a non-null res gives labelled text.
     */
    public static String GetBattTime(Resources res, SharedPreferences sPref)
    {
        double dLeftTime;
        // Minutes per percent used when no average exists for the plug type: 7.21 on battery and
        // 2.41 while plugged.
        if(mPlugged == 0) dLeftTime = 7.21; else dLeftTime = 2.41;

        if(S.LITE) return "";

        if(mBtstate == BatteryManager.BATTERY_STATUS_FULL) {
            if(res == null) return "Full";
            else return "";
        }

        int dTemp = 0;
        int iPlugged = mPlugged & 3;
        // Types 0 and 2 use the long-term average and others the short-term one; types 2 and up
        // show the finishing clock time instead of a duration.
        int stype = S.GetStringToIntPreference(sPref, "PREF_BATT_TIME_TYPE","1");

        if(stype == 0 || stype == 2) {
            // When plugged with no data for this plug type, tries the other plug types 1-3 in
            // turn, at most three steps, so with no data anywhere it ends on the starting type.
            // dTemp is used as the step counter here and later reused for minutes.
            if(iPlugged > 0)
                while(dTemp < 3 && mCharging[iPlugged] <= 0)
                { iPlugged++; if(iPlugged > 3) iPlugged = 1; ++dTemp; }
            // count / (sum * 1e-7) equals 10 / mean percent moved in 10 tics, i.e. minutes per
            // percent. Example: one sample of 1,000,000 (one percent in 10 tics) gives 10 minutes
            // per percent.
            if(mCharging[iPlugged] > 0) dLeftTime = mChargingNum[iPlugged] / (mCharging[iPlugged] * 1e-7);
        } else {
            if(iPlugged > 0)
                while(dTemp < 3 && mDynamic[iPlugged] <= 0)
                { iPlugged++; if(iPlugged > 3) iPlugged = 1; ++dTemp; }
            if(mDynamic[iPlugged] > 0) dLeftTime = mDynamicNum[iPlugged] / (mDynamic[iPlugged] * 1e-7);
        }

        // Caps the rate at 1440 minutes per percent.
        if(dLeftTime > 24 * 60) dLeftTime = 24 * 60;
        // Unplugged uses the percent left and plugged the percent still to gain; example 50%
        // unplugged at 10 minutes per percent gives 500 minutes.
        if(iPlugged == 0) dTemp = (int)(mPercent * dLeftTime);
        else dTemp = (int)((100 - mPercent) * dLeftTime);
        // Zero minutes, for instance while plugged at 100%, is shown as full.
        if(dTemp == 0) {
            if(res == null) return "Full";
            else return "";
        }

        String sTime = "";
        int m;

        if(stype < 2) {
            if(res != null)
            {
                // A days part is added only from 1440 minutes up; 1500 minutes becomes 1 day, 1
                // hour and 0 minutes with the resource unit labels.
                if(24*60 <= dTemp)
                    { m = dTemp / (24*60); sTime += String.format("%d%s ", m, res.getString(R.string.log_day)); }
                m = (dTemp/60) % 24;
                sTime += String.format("%d%s ", m, res.getString(R.string.log_hou));
                m = dTemp % 60;
                sTime += String.format("%d%s", m, res.getString(R.string.log_min));
            } else {
                // Compact form hours:minutes; 500 minutes becomes "8:20".
                sTime = String.format("%d:%02d", dTemp / 60, dTemp % 60);
            }
        } else {
            // Finishing time is gNowTic plus the remaining minutes, converted to milliseconds, so
            // it is correct only after SaveLog has set gNowTic.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis((gNowTic + dTemp) * 60000l);
            m = cal.get(Calendar.DATE);
            if(res != null) sTime += String.format("%d%s ", m, res.getString(R.string.log_day));
            else sTime += String.format("%d ", m);
            m = cal.get(Calendar.HOUR_OF_DAY);
            if(res != null) sTime += String.format("%d%s ", m, res.getString(R.string.log_hour));
            else sTime += String.format("%d:", m);
            m = cal.get(Calendar.MINUTE);
            if(res != null) sTime += String.format("%d%s", m, res.getString(R.string.log_min));
            else sTime += String.format("%02d", m);
        }
        return sTime;
    }

    /**
     * Loads the long-term sums and counts for all four plug types; any positive count marks data
     * as available, which stops replayed samples from being added to the long-term average.
     */
    public static void LoadBattTime(SharedPreferences sPref)
    {
        for(int i = 0; i < 4; i++) {
            mChargingNum[i] = S.GetIntPreference(sPref, "PREF_CALC_BATT_I" + i,0);
            mCharging[i] = S.GetLongPreference(sPref, "PREF_CALC_BATT_L" + i,0L);
            if(mChargingNum[i] > 0) mIsBattTimeData = true;
        }
    }
    /**
     * Takes one time-left sample from the last 11 log slots whenever the percent changes and adds
     * it to the long-term and short-term averages for the current plug type.
     */
    private static void CalcBattTime(SharedPreferences sPref)
    {
        int i, t;
        float a;

        // Needs 11 written slots, and skips the ends of the range (below 5% or above 95%) and
        // unknown plug types.
        if(gLogNum < 11) return;
        if(mPercent < 5 || 95 < mPercent) return;
        if(mPlugged < 0 || 3 < mPlugged) return;

        // Goes back 11 slots with wrap-around; gLogIdx 3 gives 3 - 11 + 8192 = 8184.
        i = gLogIdx - 11;
        if(i < 0) i += LOGSIZE + 1;

        a = gLogPercent[i];
        if(a < 0 || 100 < a) return;

        // Every slot in the window must have the current plug type and zero isfirst bits; a plug
        // change or a marked first reading inside the window discards the sample.
        for(t = 0; t < 11; t++) {
            if((gLogEtc[i] & 3) != mPlugged) return;
            if(((gLogEtc[i] >> 5) & 3) != 0) return;
            i++; i &= LOGSIZE;
        }

        // Sign is chosen so that progress in the expected direction is positive: a drop while
        // unplugged and a rise while plugged.
        if(mPlugged == 0) a -= mPercent;
        else a = mPercent - a;
        // Scaled to millionths of a percent; no movement, or movement the wrong way, gives less
        // than 1 and is dropped.
        t = (int)(a * 1000000f + 0.5f);
        if(t < 1) return;

        // The long-term average is updated for live calls, and for replayed ones only when nothing
        // was loaded from preferences; only live calls persist it.
        if(sPref != null || !mIsBattTimeData) {
            mCharging[mPlugged] += t;
            mChargingNum[mPlugged]++;
            // At 10000 samples the sum and the count are both cut to nine tenths, which keeps the
            // mean and lets older samples fade. Example: sum 5e10 over 10000 becomes 4.5e10 over
            // 9000, still 5e6.
            if(10000 == mChargingNum[mPlugged]) {
                mCharging[mPlugged] = mCharging[mPlugged] * 9 / 10;
                mChargingNum[mPlugged] = 9000;
            }
            if(sPref != null) {
                S.SetIntPreference(sPref,"PREF_CALC_BATT_I"+mPlugged, mChargingNum[mPlugged]);
                S.SetLongPreference(sPref,"PREF_CALC_BATT_L"+mPlugged, mCharging[mPlugged]);
            }
        }

        mDynamic[mPlugged] += t;
        mDynamicNum[mPlugged]++;
        // Same decay at 20 samples, cut to 16, so this average follows recent behaviour more
        // closely.
        if(20 == mDynamicNum[mPlugged]) {
            mDynamic[mPlugged] = mDynamic[mPlugged] * 4 / 5;
            mDynamicNum[mPlugged] = 16;
        }
    }


    /**
     * Advances the circular log to now_tic. Each tic since the last call gets a slot, and each
     * series is filled across the gap so one slot always stands for one tic.
     */
    static void updateLog(SharedPreferences sPref, int now_tic)
    {
        int i, j, tic;
        float a;

        if(mPercent == -1) return;
        // A gap longer than LOGSIZE tics drops the whole history.
        if(gPrevTic > 0 && gPrevTic + LOGSIZE < now_tic)
        { gPrevTic = 0; gLogIdx = 0; gLogNum = 0; }

        // At the start, or when time goes backwards, every anchor is set one tic before now, so
        // exactly one slot is written and it holds the current value.
        if(gPrevTic == 0 || gPrevTic > now_tic) {
            tic = now_tic - 1;
            gPrevVoltageTic = tic;
            gPrevCurrentTic = tic;
            gPrevTemperatureTic = tic;
            gPrevCpuTic = tic;
            gPrevPercentTic = tic;
            gPrevTic = tic;
        }

        if(gLogNum == 0) {
            gTemperatureMin = gTemperatureMax = mTemper;
            gVoltageMin = gVoltageMax = mVoltage;
            gCurrentMin = gCurrentMax = mCurrent;
        }
        else {
            if(mTemper < gTemperatureMin) gTemperatureMin = mTemper;
            if(gTemperatureMax < mTemper) gTemperatureMax = mTemper;
            if(mVoltage < gVoltageMin) gVoltageMin = mVoltage;
            if(gVoltageMax < mVoltage) gVoltageMax = mVoltage;

            // Current is tracked only when positive; the first positive value also sets S.CURRENT,
            // which makes BatteryInfoString show it.
            if(mCurrent > 0) {
                S.CURRENT = true;
                if(gCurrentMax == 0) gCurrentMin = gCurrentMax = mCurrent;
                else {
                    if(mCurrent < gCurrentMin) gCurrentMin = mCurrent;
                    if(gCurrentMax < mCurrent) gCurrentMax = mCurrent;
                }
            }
        }

        // Each skipped tic gets a slot holding the flags of the period that just ended. Example:
        // gPrevTic 100 and now_tic 103 writes three slots and adds 3 to gLogNum. The slot after
        // them is cleared of flags left from the previous lap.
        if(gPrevTic < now_tic) {
            gEtc |= (isfirst & 3) << 5;
            tic = now_tic - gPrevTic;
            for(i = 1; i <= tic; i++) {
                gLogEtc[gLogIdx] = gEtc;
                gLogIdx++; gLogIdx &= LOGSIZE;
                gLogNum++;
            }
            gLogEtc[gLogIdx] = 0;
            gPrevTic = now_tic;
        }

        gEtc = mPlugged & 3;
        if(gScreenState) gEtc |= 4;
        gEtc |= (gWifiState & 3) << 3;
        gEtc |= (isfirst & 3) << 5;
        gEtc |= (gMobileState & 3) << 7;
        // The current flags are ORed into the newest slot, so several updates within one tic add
        // their bits together in that slot.
        gLogEtc[(gLogIdx+LOGSIZE)&LOGSIZE] |= gEtc;

        // Rewrites every slot from the anchor to now as a straight line from the anchored value to
        // the new one. Example: 50 at tic 100 and 48 at tic 104 writes 49.5, 49, 48.5 and 48.
        if(gPrevPercentTic < now_tic) {
            tic = now_tic - gPrevPercentTic;
            a = 1.0f / tic;
            i = gLogIdx - tic;
            while(i < 0) i += LOGSIZE + 1;
            for(j = 1; j <= tic; j++) {
                gLogPercent[i] = (gPrevPercent * (tic - j) + mPercent * j) * a;
                i = (i + 1) & LOGSIZE;
            }

            // The anchor moves only when the percent changes, when gSaveNow is set, or when
            // plugged at 100%; otherwise it stays so the next change ramps from the last change
            // point. Only a real change triggers CalcBattTime.
            if(gPrevPercent != mPercent || gSaveNow || (mPlugged != 0 && mPercent == 100)) {
                gSaveNow = false;
                gPrevPercentTic = now_tic;
                if(gPrevPercent != mPercent) {
                    gPrevPercent = mPercent;
                    CalcBattTime(sPref);
                }
            } else {
                // Keeps the anchor at most 4095 tics back, which limits how many slots one call
                // rewrites; a gap of 5000 moves it to now - 4095.
                if(4095 < tic) gPrevPercentTic = now_tic - 4095;
            }
        }

        // CPU is not interpolated: slots between the anchor and now are set to 0 and only the
        // newest slot gets the reading.
        if(gPrevCpuTic < now_tic) {
            tic = now_tic - gPrevCpuTic;
            i = gLogIdx - tic;
            while(i < 0) i += LOGSIZE + 1;
            for(j = 1; j < tic; j++) { gLogCpu[i] = 0; i = (i + 1) & LOGSIZE; }
            gLogCpu[i] = mCpu;
            if(gPrevCpu != mCpu) {
                gPrevCpu = mCpu;
                gPrevCpuTic = now_tic;
            } else {
                if(4095 < tic) gPrevCpuTic = now_tic - 4095;
            }
        }

        if(gPrevTemperatureTic < now_tic) {
            tic = now_tic - gPrevTemperatureTic;
            a = 1.0f / tic;
            i = gLogIdx - tic;
            while(i < 0) i += LOGSIZE + 1;
            for(j = 1; j <= tic; j++) {
                gLogTemperature[i] = (gPrevTemperature * (tic - j) + mTemper * j) * a;
                i = (i + 1) & LOGSIZE;
            }
            if(gPrevTemperature != mTemper) {
                gPrevTemperature = mTemper;
                gPrevTemperatureTic = now_tic;
            } else {
                if(4095 < tic) gPrevTemperatureTic = now_tic - 4095;
            }
        }

        // Current is only logged when positive; with no earlier positive value the gap is filled
        // with the current reading instead of a ramp from 0.
        if(gPrevCurrentTic < now_tic && mCurrent > 0) {
            tic = now_tic - gPrevCurrentTic;
            a = 1.0f / tic;
            i = gLogIdx - tic;
            while(i < 0) i += LOGSIZE + 1;
            if(gPrevCurrent > 0) {
                for(j = 1; j <= tic; j++) {
                    gLogCurrent[i] = (gPrevCurrent * (tic - j) + mCurrent * j) * a;
                    i = (i + 1) & LOGSIZE;
                }
            } else {
                for(j = 1; j <= tic; j++) {
                    gLogCurrent[i] = mCurrent;
                    i = (i + 1) & LOGSIZE;
                }
            }
            if(gPrevCurrent != mCurrent) {
                gPrevCurrent = mCurrent;
                gPrevCurrentTic = now_tic;
            } else {
                if(4095 < tic) gPrevCurrentTic = now_tic - 4095;
            }
        }

        if(gPrevVoltageTic < now_tic) {
            tic = now_tic - gPrevVoltageTic;
            a = 1.0f / tic;
            i = gLogIdx - tic;
            while(i < 0) i += LOGSIZE + 1;
            for(j = 1; j <= tic; j++) {
                gLogVoltage[i] = (gPrevVoltage * (tic - j) + mVoltage * j) * a;
                i = (i + 1) & LOGSIZE;
            }
            if(gPrevVoltage != mVoltage) {
                gPrevVoltage = mVoltage;
                gPrevVoltageTic = now_tic;
            } else {
                if(4095 < tic) gPrevVoltageTic = now_tic - 4095;
            }
        }
    }

    /**
     * Plays the alarm type t: 1 sound, 2 vibration, 3 both, 0 nothing. Any nonzero type also shows
     * msg as a toast when msg is given.
     */
    private static void StartAlarm(Context ctx, SharedPreferences sPref, int t, String ringtone, String msg)
    {
        Calendar cal;
        int now, bh, eh;

        // Stops any ringtone still playing from an earlier alarm before deciding whether to play
        // another.
        ClearAlarm();

        // Quiet hours are minutes after midnight. With the defaults 23:00 and 7:00, bh 1380 is
        // above eh 420, so the range wraps midnight and alarms are skipped when now < 420 or now
        // >= 1380. Equal start and end skip alarms all day.
        if(S.GetBooleanPreference(sPref, "PREF_SILENT_USING", false)) {
            cal = Calendar.getInstance();
            now = cal.get(Calendar.HOUR_OF_DAY) * 60  + cal.get(Calendar.MINUTE);
            bh = S.GetIntPreference(sPref, "PREF_SILENT_TIME_A", 23*60);
            eh = S.GetIntPreference(sPref, "PREF_SILENT_TIME_B", 7*60);

            if(bh < eh) {
                if(bh <= now && now < eh) return;
            } else {
                if(now < eh || bh <= now) return;
            }
        }

        if(t == 1 || t == 3) {
			try {
				// The ringtone argument is a preference key whose value is a URI string; a missing
				// or empty value plays no sound.
				String tone = S.GetStringPreference(sPref, ringtone, null);
				if(tone != null && 0 < tone.length()) {
					mRt = RingtoneManager.getRingtone(ctx, Uri.parse(tone));
					if(mRt != null) {
                        mRt.setStreamType(AudioManager.STREAM_NOTIFICATION);
						mRt.play();
					}
				}
			} catch(Exception e) {}        
        }

		if(t == 2 || t == 3) {
            Vibrator vibrator = (Vibrator)ctx.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(150);      // on-time.  150 ms
        }

        // Plug and unplug alarms pass a null message, so they never show a toast.
        if(t != 0 && msg != null) ShowToast(ctx, msg, Toast.LENGTH_LONG);
    }

    /**
     * Only one ringtone is tracked, so a new alarm always stops the previous sound.
     */
    static Ringtone mRt = null;
    static void ClearAlarm()
    {
        if(mRt != null)
        {
            try { mRt.stop(); }
            catch (Exception ie) {}
            mRt = null;
        }
    }

    static String GetAlarmString(Resources res, int id)
    { return res.getString(R.string.toast_alarm_head) + res.getString(id) + res.getString(R.string.toast_alarm_tail); }

    /**
     * Maps the setting index 0-4 to a percent step of 100, 1, 2, 5 or 10. A step of 100 skips the
     * pre-lowering loop in updateBatteryInfo and drops the threshold to 0 after it fires, so that
     * alarm sounds only once until the thresholds are reset.
     */
    static int GetAlarmDeltaLevel(SharedPreferences sPref, String key)
    {
        int v = S.GetIntPreference(sPref, key, 0, 0, 4);
        if(v == 1) return 1;
        if(v == 2) return 2;
        if(v == 3) return 5;
        if(v == 4) return 10;
        return 100;
    }

    /**
     * Maps the setting index 1-4 to 1, 2, 5 or 10 minutes; 0 and anything else turns repeating
     * off.
     */
    static long GetAlarmRepeatMs(SharedPreferences sPref, String key)
    {
        int v = S.GetIntPreference(sPref, key, 0, 0, 4);

        if(v == 1) return 1 * 60 * 1000;
        if(v == 2) return 2 * 60 * 1000;
        if(v == 3) return 5 * 60 * 1000;
        if(v == 4) return 10 * 60 * 1000;
        return 0;   // Off
    }

    /**
     * Schedules a repeating wake-up broadcast to BootCompletedIntentReceiver with the action
     * package name + tag. The intent and request code are the same for the same tag, so a later
     * call with timeout 0 cancels exactly that schedule.
     */
    static void SetAlarm(Context ctx, long timeout, String tag)
    {
        AlarmManager alarmMgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        Intent refresh = new Intent(ctx, BootCompletedIntentReceiver.class);
        refresh.setAction(S.gPackage + tag);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, refresh, 0);
        try {
            if(timeout == 0) { // off
                alarmMgr.cancel(pendingIntent);
            } else {
                alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + timeout, timeout, pendingIntent);
            }
        } catch(Exception e) {}
    }

    public static void ClearFullAlarm(Context ctx)
    {
        SetAlarm(ctx, 0, ".FULL_ALARM"); // off
    }

    public static void ClearHeatAlarm(Context ctx)
    {
        gHeatAlarm = 0;
        SetAlarm(ctx, 0, ".HEAT_ALARM"); // off
    }

    /**
     * Called for each repeat of the full-charge reminder; it cancels the repeats once the state is
     * no longer full.
     */
    public static void RunFullAlarm(Context ctx)
    {
        if(mBtstate != BatteryManager.BATTERY_STATUS_FULL) {
            ClearFullAlarm(ctx);
            return;
        }

        Resources res = ctx.getResources();
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);

        StartAlarm(ctx, sPref, S.GetStringToIntPreference(sPref, "PREF_FULL_ALARM", "0"),
            "PREF_FULL_RINGTONE", GetAlarmString(res, R.string.toast_full));
    }

    /**
     * In state 0 the repeats are cancelled; in state 1, inside the 5-unit band below the
     * threshold, they are kept but stay silent; only state 2 sounds.
     */
    public static void RunHeatAlarm(Context ctx)
    {
        if(gHeatAlarm == 0) {
            ClearHeatAlarm(ctx);
            return;
        }
        if(gHeatAlarm != 2) return;

        Resources res = ctx.getResources();
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);

        StartAlarm(ctx, sPref, S.GetStringToIntPreference(sPref, "PREF_HEAT_ALARM", "0"),
            "PREF_HEAT_RINGTONE", GetAlarmString(res, R.string.toast_heat));
    }

    /**
     * Parses a battery broadcast into the shared fields and sounds any alarms due. Returns 2 when
     * a watched value changed or gIsFirst was set, 1 when only a new tic began, and 0 otherwise.
     */
    static int updateBatteryInfo(Context ctx, Intent intent, Resources res, int now_tic)
    {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        int val, flag = 0;

		// gIsFirst is used once: it is copied into isfirst for the log flags, where a nonzero
		// value excludes the surrounding window from CalcBattTime.
		isfirst = gIsFirst;
        if(isfirst > 0) { gIsFirst = 0; flag = 2; } // Intent

        mVoltage = intent.getIntExtra("voltage", 0);
        // Values from 1 to 9 are multiplied by 1000 (4 becomes 4000) so every voltage is on the
        // same 0-10000 scale.
        if(1 <= mVoltage && mVoltage <= 9) mVoltage *= 1000;
        mVoltage = S.MinMax(mVoltage, 0, 10000);    // ( 0 - 10000 )
        val = intent.getIntExtra("level", 0);
        int scale = intent.getIntExtra("scale", 100);
        // Converts level into percent of scale; level 150 of scale 200 gives 75. A scale of 0 or 1
        // leaves the level unchanged.
        if(1 < scale) val = (val * 100) / scale;    // 0 - 100
		if(val < 0) val = 0;
		if(val > 100) val = 100;

        // With the Motorola option on, the percent is read from the sysfs charge_counter file;
        // values outside 0-100 and any read error keep the broadcast value.
        if(Build.MANUFACTURER.toLowerCase().equals("motorola"))
        if(S.GetBooleanPreference(sPref, "PREF_MOTO_BL", false))
        {
        // Motorola: read the battery level from the charge counter
            try {
                RandomAccessFile raf = new RandomAccessFile("/sys/class/power_supply/battery/charge_counter", "r");
                int iBatteryLevel = Integer.parseInt(raf.readLine());
                raf.close();
                if(iBatteryLevel >= 0 && iBatteryLevel <= 100) val = iBatteryLevel;
            } catch(Exception e) {}
        }

        int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
        // A custom full level of at most 100 turns charging at or above it into full; 101, the
        // default, disables this. Example: level 80 and 82% charging is shown as full.
        if(!S.LITE && status == BatteryManager.BATTERY_STATUS_CHARGING) {
            int fullLevel = S.GetIntPreference(sPref, "PREF_FULL_LEVEL", 101, 0, 101);
            if(fullLevel < 101 && fullLevel <= val)
                status = BatteryManager.BATTERY_STATUS_FULL;
        }
        if(mBtstate != status)
        {
            // The full alarm and its repeat start only on the change into full, not on every
            // broadcast while full.
            if(status == BatteryManager.BATTERY_STATUS_FULL) {
				StartAlarm(ctx, sPref, S.GetStringToIntPreference(sPref, "PREF_FULL_ALARM", "0"),
                            "PREF_FULL_RINGTONE", GetAlarmString(res, R.string.toast_full));
                long repeat = GetAlarmRepeatMs(sPref, "PREF_FULL_REPEAT");
                if(repeat != 0) SetAlarm(ctx, repeat, ".FULL_ALARM");
            }
            mBtstate = status;
            flag = 2; // Intent
        }

        if(mPercent != val)
        {
            // Thresholds reset to -1 are reloaded here on the first percent change afterwards.
            if(gDangerAlarm < 0) gDangerAlarm = S.GetIntPreference(sPref, "PREF_DANGER_LEVEL", 15,0,100);
            if(gLowAlarm < 0) gLowAlarm = S.GetIntPreference(sPref, "PREF_LOW_LEVEL", 30,0,100);
            
			int dangerDelta = GetAlarmDeltaLevel(sPref, "PREF_DANGER_DELTA");
			// Before checking, each threshold is lowered in steps until it is below the last
			// percent, so a level already passed does not fire. Example: danger 15, step 5 and
			// last percent 12 moves it to 10.
			if(0 < dangerDelta && dangerDelta < 100) { while(mPercent <= gDangerAlarm) gDangerAlarm -= dangerDelta; if(gDangerAlarm < 0) gDangerAlarm = 0; }

			int lowDelta = GetAlarmDeltaLevel(sPref, "PREF_LOW_DELTA");
			if(0 < lowDelta && lowDelta < 100) { while(mPercent <= gLowAlarm) gLowAlarm -= lowDelta; if(gLowAlarm < 0) gLowAlarm = 0; }

            // An alarm fires when the percent crosses a threshold going down (new at or below it,
            // old above it), with danger checked before low. The threshold then moves one step
            // lower, so danger 15 with step 5 fires at 15 and then at 10.
            if(val <= gDangerAlarm && gDangerAlarm < mPercent) {
                StartAlarm(ctx, sPref, S.GetStringToIntPreference(sPref, "PREF_DANGER_ALARM", "0"),
                            "PREF_DANGER_RINGTONE", GetAlarmString(res, R.string.toast_danger));
				gDangerAlarm -= dangerDelta;
				if(gDangerAlarm < 0) gDangerAlarm = 0; 
            } else if(val <= gLowAlarm && gLowAlarm < mPercent) {
                StartAlarm(ctx, sPref, S.GetStringToIntPreference(sPref, "PREF_LOW_ALARM", "0"),
                            "PREF_LOW_RINGTONE", GetAlarmString(res, R.string.toast_warning));
				gLowAlarm -= lowDelta;
				if(gLowAlarm < 0) gLowAlarm = 0; 
			}

            mPercent = val;
            flag = 2; // Intent
        }

        val = intent.getIntExtra("temperature", 0);
        if(mTemper != val) mTemper = S.MinMax(val, -300, 1000); // (-300 - 1000)

        if(!S.LITE) {
            // Threshold is level * 5 + 200, so the default 40 gives 400. Example with 400: 400 and
            // up sets state 2, below 395 sets 0, and 395-399 turns 2 into 1.
            val = (S.GetIntPreference(sPref, "PREF_HEAT_LEVEL", 40,0,100)) * 5 + 200;
            if(val <= mTemper)
            {
                // Sounds only when coming from state 0; a rise back from state 1 goes to 2 without
                // a new alarm.
                if(gHeatAlarm == 0) {
					StartAlarm(ctx, sPref, S.GetStringToIntPreference(sPref, "PREF_HEAT_ALARM", "0"),
                            "PREF_HEAT_RINGTONE", GetAlarmString(res, R.string.toast_heat));
                    long repeat = GetAlarmRepeatMs(sPref, "PREF_HEAT_REPEAT");
                    if(repeat != 0) SetAlarm(ctx, repeat, ".HEAT_ALARM");
                    flag = 2; // Intent
                }
                gHeatAlarm = 2;
            }
            else if(mTemper < val - 5)
            {
                gHeatAlarm = 0;
                flag = 2; // Intent
            }
            else if(gHeatAlarm == 2)
            {
                gHeatAlarm = 1;
            }
        }

        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            mAvailMem = (int)(mi.availMem >> 20);
        } catch(Exception e) {}

        mTech = intent.getStringExtra("technology");
        // Only the low two bits of the plug type are kept, so 1 and 2 pass through and a plug
        // value of 4 becomes 0.
        val = intent.getIntExtra("plugged", 0) & 3;

        if(S.GetBooleanPreference(sPref, "PREF_WIRELESS_CHARGING", true)) {  // Wireless
            // With the wireless option, reported unplugged but charging or full becomes type 3,
            // and reported plugged but discharging becomes 0. The status used here was already
            // updated above.
            if(val == 0 && (mBtstate == BatteryManager.BATTERY_STATUS_CHARGING || mBtstate == BatteryManager.BATTERY_STATUS_FULL)) val = 3;
            if(val != 0 && mBtstate == BatteryManager.BATTERY_STATUS_DISCHARGING) val = 0;
        }

        // A plug change resets both low-level thresholds and sounds the discharge alarm (to
        // unplugged) or the charge alarm (from unplugged). Changing between plug types, or the
        // first reading while mPlugged is -1, sounds nothing.
        if(mPlugged != val) {
            gDangerAlarm = -1; gLowAlarm = -1; // delay
            if(mPlugged != -1) {
                if(val == 0) {
                    StartAlarm(ctx, sPref, S.GetStringToIntPreference(sPref, "PREF_DISCHARGE_ALARM", "0"),
                            "PREF_DISCHARGE_RINGTONE", null);
                } else if(mPlugged == 0)
                    StartAlarm(ctx, sPref, S.GetStringToIntPreference(sPref, "PREF_CHARGE_ALARM", "0"),
                            "PREF_CHARGE_RINGTONE", null);
            }
            gSaveNow = true;
            mPlugged = val;
            flag = 2; // Intent
        }
        mHealth = intent.getIntExtra("health", BatteryManager.BATTERY_HEALTH_UNKNOWN);

        // The CPU is sampled at most once per tic and only below Android 8.0; from 8.0 on, mCpuRaw
        // stays -1 and CPU lines are hidden.
        if(gUpdateTic != now_tic)
        {
            gUpdateTic = now_tic;
            if(0 == flag) flag = 1; // SystemClock

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mCpuRaw = SystemUtil.GetCpu();
                mCpu = S.MinMax(mCpuRaw, 0, 100);
            }
        }
        return flag;
    }

    static String GetStateString(Resources res)
    {
        switch(mBtstate)
        {
            case BatteryManager.BATTERY_STATUS_CHARGING: return res.getString(R.string.msg_charging);
            case BatteryManager.BATTERY_STATUS_DISCHARGING: return res.getString(R.string.msg_discharging);
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING: return res.getString(R.string.msg_notcharging);
            case BatteryManager.BATTERY_STATUS_FULL: return res.getString(R.string.msg_full);
            default: return res.getString(R.string.msg_unknown);
        }
    }

    static String GetPlugString(Resources res)
    {
        switch(mPlugged)
        {
            // AC and USB are the platform plug constants 1 and 2; 3 is the value set for wireless
            // charging in updateBatteryInfo.
            case BatteryManager.BATTERY_PLUGGED_AC: return res.getString(R.string.msg_ac);
            case BatteryManager.BATTERY_PLUGGED_USB: return res.getString(R.string.msg_usb);
            case 0: return res.getString(R.string.msg_unplugged);
            case 3: return res.getString(R.string.msg_etc);
            default: return res.getString(R.string.msg_unknown);
        }
    }

    static String GetHealthString(Resources res)
    {
        switch(mHealth)
        {
            case BatteryManager.BATTERY_HEALTH_GOOD: return res.getString(R.string.msg_Good);
            case BatteryManager.BATTERY_HEALTH_OVERHEAT: return res.getString(R.string.msg_overheat);
            case BatteryManager.BATTERY_HEALTH_DEAD: return res.getString(R.string.msg_dead);
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: return res.getString(R.string.msg_overvoltage);
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE: return res.getString(R.string.msg_unknownerror);
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
            default: return res.getString(R.string.msg_unknown);
        }
    }

    /**
     * Pairs of preference key and default value, indexed by GetCType * 2. A default is a six-digit
     * hex colour, a dash and an icon-set number, which updateNotification reads from character 7
     * on.
     */
    public static final String[] gNotiColorPres = new String[] {
		"PREF_NOTI_COLOR_CHARGING",     "40C040-3",
		"PREF_NOTI_COLOR_DISCHARGING",  "202020-1",
		"PREF_NOTI_COLOR_WARNING",      "A0A030-5",
		"PREF_NOTI_COLOR_DANGER",       "C04040-2",
		"PREF_NOTI_COLOR_FULL",         "E0E0E0-0",
		"PREF_NOTI_COLOR_HEAT",         "C04040-2"
    };

    /**
     * Defaults used from Android 8.0 on in the LITE build.
     */
    public static final String[] gNotiLitePres = new String[] {
        "PREF_NOTI_COLOR_CHARGING",     "40C040-3",
        "PREF_NOTI_COLOR_DISCHARGING",  "202020-1",
        "PREF_NOTI_COLOR_WARNING",      "C04040-2",
        "PREF_NOTI_COLOR_DANGER",       "C04040-2",
        "PREF_NOTI_COLOR_FULL",         "40C040-3",
        "PREF_NOTI_COLOR_HEAT",         "C04040-2"
    };

    /**
     * Defaults used from Android 8.0 on in the full build.
     */
    public static final String[] gNotiPlusPres = new String[] {
        "PREF_NOTI_COLOR_CHARGING",     "40C040-3",
        "PREF_NOTI_COLOR_DISCHARGING",  "4040C0-4",
        "PREF_NOTI_COLOR_WARNING",      "C04040-2",
        "PREF_NOTI_COLOR_DANGER",       "C04040-2",
        "PREF_NOTI_COLOR_FULL",         "40C040-3",
        "PREF_NOTI_COLOR_HEAT",         "C04040-2"
    };

    /**
     * Picks the display category 0 charging, 1 discharging (or no reading yet), 2 warning, 3
     * danger, 4 full or 5 heat, which indexes the notification presets and the widget colours.
     * With low 30 and danger 15, 20% gives 2, 10% gives 3 and 40% gives 1.
     */
    public static int GetCType(SharedPreferences sPref)
    {
        int warnlimit, dangerlimit, ctype, val;

        if(mPercent == -1) val = 1; // Wait..
        else if(mPlugged != 0) val = 0;  // Charging (Exception)
        else {
            warnlimit = S.GetIntPreference(sPref, "PREF_LOW_LEVEL", 30, 0, 100);
            dangerlimit = S.GetIntPreference(sPref, "PREF_DANGER_LEVEL", 15, 0, 100);
            if(dangerlimit <= warnlimit) {
                if(dangerlimit < mPercent && mPercent <= warnlimit) val = 2;   // Warning
                else if(dangerlimit >= mPercent && warnlimit >= mPercent) val = 3;   // Danger
                else val = 1;   // Discharging
            } else {    // reverse the order
                // When danger is set above low, the two bands swap: with danger 30 and low 15, 20%
                // gives 3 and 10% gives 2.
                if(dangerlimit >= mPercent && mPercent > warnlimit) val = 3;   // Danger
                else if(dangerlimit >= mPercent && warnlimit >= mPercent) val = 2;   // Warning
                else val = 1;   // Discharging
            }
        }

        ctype = val;

        // Full and heat override the level category outside the LITE build; heat is applied last,
        // so it wins when both hold.
        if(!S.LITE && mBtstate == BatteryManager.BATTERY_STATUS_FULL) ctype = 4;   // Full (Exception)
        if(!S.LITE && gHeatAlarm == 2) ctype = 5;       // Heat  (Exception)
        return ctype;
    }

    /**
     * Setting values 0-4 pick a built-in face; DrawWidgetCore loads a font file for 5-7 instead of
     * calling this.
     */
    static Typeface GetTypeFace(int num)
    {
        switch(num) {
            case 1: return Typeface.DEFAULT_BOLD;
            case 2: return Typeface.SERIF;
            case 3: return Typeface.SANS_SERIF;
            case 4: return Typeface.MONOSPACE;
            default: return Typeface.DEFAULT;   // 0 or else
        }
    }

    static int GetStyle(int num)
    {
        switch(num) {
            case 1: return Typeface.BOLD;
            case 2: return Typeface.ITALIC;
            case 3: return Typeface.BOLD_ITALIC;
            default: return Typeface.NORMAL;   // 0 or else
        }
    }

    /**
     * Shows an error toast for the widget size setting; used when the widget bitmap cannot be
     * created or sent.
     */
    private static void ResErrMsg(Context ctx)
    {
        Resources res = ctx.getResources();
        ShowToast(ctx, res.getString(R.string.dialog_error) + " : " + res.getString(R.string.pref_shape_resolution), Toast.LENGTH_LONG);
    }

    /**
     * Builds the ongoing notification from the current state. It uses built-in percent icons when
     * a preset is longer than 7 characters or on Android 8.0 and later, and the icon-pack path
     * otherwise.
     */
    static void updateNotification(Context ctx)
    {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        Resources res = ctx.getResources();

        int itype, inum, n;

        int iPercent = mPercent;
        // The -1 shown before the first reading is displayed as 0%.
        if(iPercent <= 0) iPercent = 0;
        String title = String.format("%d%%", iPercent);
        String sTime = GetBattTime(res, sPref);
        // The time left is shown when available; otherwise the plug type is shown while plugged.
        if(0 < sTime.length()) title += " (" + sTime + ")"; else if(mPlugged != 0) title += " " + GetPlugString(res);
        title += " " + GetStateString(res);
        String body;
        int tUnits = S.GetStringToIntPreference(sPref,"PREF_UNIT_DEGREES","0");
        int vUnits = S.GetStringToIntPreference(sPref,"PREF_UNIT_VOLTAGE","0");
        body = GetHealthString(res);
        // Unit setting 2 hides that value here, in the widget and in the info text.
        if(tUnits != 2) body += " / " + S.GetDegreesUnits(tUnits, mTemper);
        if(vUnits != 2) body += " / " + S.GetVoltageUnits(res, vUnits, mVoltage);
        if(mCpuRaw >= 0) body += " / " + res.getString(R.string.msg_cpu) + String.format(":%d%%", mCpu);

        itype = GetCType(sPref);
        String notiPres = "";

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(S.LITE) notiPres = S.GetStringPreference(sPref, gNotiLitePres[itype*2], gNotiLitePres[itype*2+1]);
            else notiPres = S.GetStringPreference(sPref, gNotiPlusPres[itype*2], gNotiPlusPres[itype*2+1]);
        } else {
            notiPres = S.GetStringPreference(sPref, gNotiColorPres[itype*2], gNotiColorPres[itype*2+1]);
        }

        String[] pres = {"PREF_CHARGE","PREF_DISCHARGE","PREF_LOW","PREF_DANGER","PREF_FULL","PREF_HEAT"};
        // On and off times in milliseconds, in pairs picked by LED type * 2: type 0 gives 0/1 (no
        // light, since lMs is 0), 1 is nearly steady, and 2, 3 and 4 blink for 500 ms every 1, 2
        // or 4 seconds.
        int[] led = {0,1, 3600*1000,100, 500,500,500,1500,500,3500};
        int lMs, lMsOff, lColor, lType, lColorType;
        lType = S.GetIntPreference(sPref,pres[itype]+"_LEDTYPE",0,0,4) * 2;
        lMs = led[lType++]; lMsOff = led[lType];
        lColorType = S.GetIntPreference(sPref,pres[itype]+"_LEDCOLOR",0,0,6);
        lColor = new int[] {Color.WHITE,Color.RED,Color.GREEN,Color.BLUE,Color.YELLOW,Color.MAGENTA,Color.CYAN}[lColorType];

        if(7 < notiPres.length() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            n = 0;
            // The icon-set number follows the colour and dash; text that does not parse gives set
            // 0.
            try { n = Integer.parseInt(notiPres.substring(7)); } catch (Exception e) {}
            if(n < 0) n = 0;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(S.LITE) {
                    // Each icon set is 101 drawables for 0-100%, so the id is the set base + n *
                    // 101 + percent; set 2 at 45% is i5000 + 202 + 45. This relies on the
                    // generated ids being consecutive.
                    if(n < 4) inum = R.drawable.i5000 + n * 101 + iPercent;
                    else if(n < 10) inum = R.drawable.d0000 + (n - 4) * 101 + iPercent;
                    else inum = R.drawable.d0000 + iPercent;    // error result
                } else {
                    if(n < 9) inum = R.drawable.i0000 + n * 101 + iPercent;
                    else if(n < 15) inum = R.drawable.d0000 + (n - 9) * 101 + iPercent;
                    else if(n < 23) inum = R.drawable.e0000 + (n - 15) * 101 + iPercent;
                    else inum = R.drawable.d0000 + iPercent;    // error result
                }
            } else {
                // Below Android 8.0 only sets 0-5 are used; any other number falls back to set 0.
                if(n < 0 || 5 < n) n = 0;
                inum = R.drawable.d0000 + n * 101 + iPercent;
            }

            IconPack.RemoveIconpackIcon(ctx);

            PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, ActionActivity.class), 0);

            boolean heads_up = S.GetBooleanPreference(sPref,"PREF_NOTI_USING", true);
            NotificationCompat.Builder notificationBuilder;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created once and cached in mNotificationChannel.
                if(mNotificationChannel == null){
                    // The channel uses low importance and no badge, and is created only once per
                    // process.
                    mNotificationChannel = new NotificationChannel("cid", "Notification", NotificationManager.IMPORTANCE_LOW);
                    mNotificationChannel.setShowBadge(false);
                    mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.createNotificationChannel(mNotificationChannel);
                }
                notificationBuilder = new NotificationCompat.Builder(ctx, mNotificationChannel.getId());
            } else {
                notificationBuilder = new NotificationCompat.Builder(ctx);
            }
            notificationBuilder.setSmallIcon(inum)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentIntent(contentIntent);
            if(lMs > 0) notificationBuilder.setLights(lColor, lMs, lMsOff);
            // When enabled, title and body go into an expanded big-text style; otherwise they are
            // set as plain title and text.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && heads_up) {
                NotificationCompat.BigTextStyle bigtextstyle = new NotificationCompat.BigTextStyle();
                bigtextstyle.setBigContentTitle(title);
                bigtextstyle.setSummaryText(body);
                notificationBuilder.setStyle(bigtextstyle);
            } else {
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentText(body);
            }
            // The notification is shown through startForeground of the battery service with id 1,
            // so nothing is posted while no service is set.
            if(gService != null) gService.startForeground(1, notificationBuilder.build());
        } else {    // icon pack
            // A one-character preset turns the notification off entirely.
            if(notiPres.length() == 1) {
                IconPack.RemoveIconpackIcon(ctx);
                if(gService != null) gService.stopForeground(true);
            } else {
                if(gService != null) gService.stopForeground(true);
                // An icon-pack preset is "name:set", split at the last colon; the set number picks
                // 101 icons the same way as the built-in ones.
                int end = notiPres.lastIndexOf(':');
                if(end > 0)
                {
                    String sIconPack = notiPres.substring(0, end);
                    n = 0;
                    try { n = Integer.parseInt(notiPres.substring(end+1)); } catch (Exception e) {}
                    IconPack.UpdateIconpackIcon(ctx, sIconPack, n * 101 + iPercent, title, body,
                        S.GetBooleanPreference(sPref,"PREF_STABLE", true), lMs, lMsOff, lColor);
                }
            }
        }
    }

    public static void removeNotification(Context ctx)
    {
        if(gService != null) gService.stopForeground(true);
        IconPack.RemoveIconpackIcon(ctx);
    }

    /**
     * Draws one widget face centred at xx, yy. While timeTic is 5 or more it draws a square text
     * panel; otherwise it draws a ring gauge with the percent or one alternate readout in the
     * middle.
     */
    static void DrawWidgetCore(Context ctx, SharedPreferences sPref, Canvas canvas, float xx, float yy, float radius, int type, int percent)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);

        float rF = 0;
        float strokeWidth = 0;
        int i, j, k, stroke;
        int tUnits = S.GetStringToIntPreference(sPref,"PREF_UNIT_DEGREES","0");
        int vUnits = S.GetStringToIntPreference(sPref,"PREF_UNIT_VOLTAGE","0");
        int ctype = S.GetStringToIntPreference(sPref,"PREF_SHAPE_TYPE","4");
        int pc = S.GetPrefColorCode(sPref, type, 0);
        int pc1 = S.GetPrefColorCode(sPref, type, 1);
        int pc2 = S.GetPrefColorCode(sPref, type, 2);
        int pc3 = S.GetPrefColorCode(sPref, type, 3);
        int pc4 = S.GetPrefColorCode(sPref, type, 4);
        int pc6 = S.GetPrefColorCode(sPref, type, 6);
        // pc6 packs font settings: the low byte is size in percent (50-150, else 100), bits 8-10
        // face, 11-13 style, 14 bold option and 15-17 outline width. ptr is the ring thickness
        // setting (5-400, else 100).
        int pFont = (pc6 & 255);
        if(pFont < 50 || 150 < pFont) pFont = 100;
        int ptr = S.GetPrefColorCode(sPref, type, 7);
        if(ptr < 5 || 400 < ptr) ptr = 100;

        if(timeTic >= 5) {
            float ww = radius, hh = ww;
            float left = xx - ww;
            float top = yy - hh;
            ww *= 2; hh *= 2;
            paint.setColor(pc4);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(left, top, left + ww, top + hh, paint);

            float tsize = ww * 0.166667f;
            // One line for the percent plus one each for time left (full build only), temperature
            // and voltage when shown; only one line while waiting.
            j = 1;
            if(percent >= 0) {
                j = 1;
                if(!S.LITE) j++;
                if(tUnits != 2) j++;
                if(vUnits != 2) j++;
            }
            // line pitch: free space split evenly between the lines
            float iv = (hh - j * tsize) / (j + 1) + tsize;
            paint.setTextSize(tsize);
            paint.setColor(pc3);
            // Example of the pitch: side 200, text 33.3 and 4 lines give (200 - 133.3) / 5 + 33.3
            // = 46.7 per line.
            float ny = top + (iv - tsize * 0.13f);

            if(percent < 0)
                canvas.drawText("wait...", xx, ny, paint);
            else {
                String msg = String.format("%d%%", percent);
                // The line in bold follows the animation step: 8 percent, 7 time left, 6
                // temperature, 5 voltage.
                if(timeTic == 8)
                    paint.setFakeBoldText(true);
                else
                    paint.setFakeBoldText(false);
                canvas.drawText(msg, xx, ny, paint);
                if(!S.LITE) {
                    ny += iv;
                    msg = "( " + GetBattTime(null, sPref) + " )";
                    if(timeTic == 7)
                        paint.setFakeBoldText(true);
                    else
                        paint.setFakeBoldText(false);
                    canvas.drawText(msg, xx, ny, paint);
                }
                if(tUnits != 2) {
                    ny += iv;
                    msg = S.GetDegreesUnits(tUnits, mTemper);
                    if(timeTic == 6)
                        paint.setFakeBoldText(true);
                    else
                        paint.setFakeBoldText(false);
                    canvas.drawText(msg, xx, ny, paint);
                }
                if(vUnits != 2) {
                    ny += iv;
                    msg = S.GetVoltageUnits(ctx.getResources(), vUnits, mVoltage);
                    if(timeTic == 5)
                        paint.setFakeBoldText(true);
                    else
                        paint.setFakeBoldText(false);
                    canvas.drawText(msg, xx, ny, paint);
                }
            }
            return;
        }


        paint.setColor(Color.WHITE);
        // Background disc in pc4 that fades to transparent over the outer tenth of the radius.
        Shader shader = new RadialGradient(xx, yy, radius, new int[] {pc4, pc4, pc4 & 0x00ffffff},
            new float[] { 0, 0.9f, 1.0f}, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        canvas.drawCircle(xx, yy, radius, paint);

        float surf = 0.90f;

        rF = radius * surf;
        stroke = ptr;
        // Stroke width is rF * ptr * 0.0025, so the default 100 gives a quarter of rF; rF is then
        // reduced by half a stroke so the ring stays inside the disc.
        strokeWidth = rF * stroke * 25 * 0.0001f;
        rF -= strokeWidth * 0.5f;
        RectF arcRect = new RectF(xx - rF, yy - rF, xx + rF, yy + rF);

        canvas.save();
        // Rotating by -90 degrees puts angle 0 at twelve o'clock for both arcs.
        canvas.rotate(-90, xx, yy);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        if(percent >= 0 && percent < 100) {
            paint.setShader(null);
            paint.setColor(pc2);
            // Shape type 0 draws one continuous arc; any other type draws segments of that many
            // percent with a one-percent gap. The start is rounded up to a multiple of the segment
            // size: type 4 at 45% draws empty segments from 48 to 96.
            if(ctype == 0) canvas.drawArc(arcRect, 0.0f, (100-percent) * 3.60000f, false, paint);
            else {
                i = percent;
                j = ctype;
                i = ((i + j - 1) / j) * j;
                while(i < 100) {
                    canvas.drawArc(arcRect, -i * 3.60000f, -(j-1) * 3.60000f, false, paint);
                    i += j;
                }
            }
        }

        // The filled part runs from 0 to the percent with a pc, pc1, pc sweep; while waiting (-1)
        // the whole ring is filled, and at 0% nothing is.
        if(percent == -1 || percent > 0) {
            k = percent;
            if(percent <= 0) k = 100;
            paint.setColor(Color.WHITE);
            shader = new SweepGradient(xx, yy, new int[] { pc, pc1, pc }, new float[] { 0, (100-percent)*0.01f, 1.0f});
            paint.setShader(shader);
            if(ctype == 0) canvas.drawArc(arcRect, 0.0f, -k * 3.60000f, false, paint);
            else {
                i = 0;
                j = ctype;
                while(i < k) {
                    canvas.drawArc(arcRect, -i * 3.60000f, -(j-1) * 3.60000f, false, paint);
                    i += j;
                }
            }
        }
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);

        canvas.restore();

        // Base text size is 0.675 of the radius, scaled by the font size percent from pc6.
        float tsize = radius * 0.75f * surf;
        tsize *= pFont * 0.01f;
        paint.setColor(pc3);

        if(percent < 0) {
            paint.setTextSize(tsize * 0.6f);
            canvas.drawText("wait...", xx, yy + tsize * 0.6f * 0.35f, paint);
            return;
        }

        // Step -1 shows only "click".
        if(timeTic == -1) {
            paint.setTextSize(tsize * 0.47f);
            canvas.drawText("click", xx, yy + tsize * 0.47f * 0.4f, paint);
            return;
        }

        // Steps 1-3 show one alternate readout: 3 time left, 2 temperature, 1 voltage. The time
        // text shrinks with its length, so "12:34" (5 characters) is drawn at 0.6 of the base
        // size.
        if(timeTic > 0) {
            paint.setTextSize(tsize * 0.47f);
            canvas.drawText("click", xx, yy + tsize * 0.65f, paint);
            float nFontSize;
            String msg;
            if(timeTic == 3) { // Batt RemainingTime
                msg = GetBattTime(null, sPref);
                i = msg.length();
                if(i < 5) i = 5; // minimum length
                nFontSize = tsize * (3.0f / i);
            } else if(timeTic == 2) {
                msg = S.GetDegreesUnits(tUnits, mTemper);
                nFontSize = tsize * 0.55f;
            } else {
                msg = S.GetVoltageUnits(ctx.getResources(), vUnits, mVoltage);
                nFontSize = tsize * 0.5f;
            }
            paint.setTextSize(nFontSize);
            canvas.drawText(msg, xx, yy + nFontSize * 0.2f, paint);
            return;
        }

        float fontSize = tsize;
        // Numbers below 100 have at most two digits and are drawn 1.282 times larger.
        if(percent < 100) fontSize *= 1.282f;
        paint.setTextSize(fontSize);

        i = pc6;
        int pFontFace = (i >> 8) & 7;
        int pFontStyle = (i >> 11) & 7;
        int pFontOption = (i >> 14) & 1;
        int pFontStroke = (i >> 15) & 7;

        if(pFontFace < 5) paint.setTypeface(Typeface.create(GetTypeFace(pFontFace),GetStyle(pFontStyle)));
        else {
            // Face numbers 5-7 load the font file named in preferences; a failure keeps the
            // previous typeface.
            try { paint.setTypeface(Typeface.createFromFile(S.GetStringPreference(sPref,"PREF_FONT_PATH",""))); } 
            catch (Exception e) {}
		}
        if(pFontOption == 0) paint.setFakeBoldText(true); else paint.setFakeBoldText(false);
        // Outline widths 1-3 draw the digits as strokes of 1.2% of the font size per step.
        if(1 <= pFontStroke && pFontStroke <= 3)
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(fontSize*0.012f*pFontStroke);
        }
        canvas.drawText(String.valueOf(percent), xx, yy + fontSize * 0.4f, paint);
    }

    /**
     * Up to four widget bitmaps are cached; one of the right size is reused, otherwise gBmI picks
     * the slot to replace in turn.
     */
    private static Bitmap[] gBm = new Bitmap[4];
    private static int gBmI = 0;

    /**
     * Draws both widget classes, passing 1 or 2 as the size factor for their bitmaps.
     */
    public static void updateAppWidget(Context ctx)
    {
        updateAppWidgetCore(ctx, BatteryWidget.class, 1);
        updateAppWidgetCore(ctx, BatteryWidget2.class, 2);
    }

    public static void updateAppWidgetCore(Context ctx, Class<?> cls, int v)
    {
        AppWidgetManager manager;
        int[] ids;
        try {
            manager = AppWidgetManager.getInstance(ctx);
            ids = manager.getAppWidgetIds(new ComponentName(ctx, cls));
        } catch (Exception e) { return; }
        // Nothing is drawn when no widget of this class is placed.
        if(ids.length < 1) return;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager winMgr = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
        winMgr.getDefaultDisplay().getMetrics(metrics);

        float fDens = metrics.density;
        if(fDens < 0.1f) fDens = 1.0f;

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);

        boolean autoSize;
        if(S.LITE) autoSize = true;
        else autoSize = S.GetBooleanPreference(sPref,"WIDGET_AUTO_RES",true);

        int n, m, i, vw, vh;

        if(autoSize)
        {
            // Base sizes are 80x100 dp in portrait and 106x74 dp in landscape, times density and
            // v; density 2 in portrait with v 1 gives 160x200 pixels.
            if(metrics.widthPixels <= metrics.heightPixels) {
                vw = (int)(80 * fDens + 0.5f) * v;
                vh = (int)(100 * fDens + 0.5f) * v;
            } else {
                vw = (int)(106 * fDens + 0.5f) * v;
                vh = (int)(74 * fDens + 0.5f) * v;
            }
        } else {
            if(metrics.widthPixels <= metrics.heightPixels) {
                vw = S.GetIntPreference(sPref,"WIDGET_VW",(int)(80 * fDens + 0.5f), 20, 1000) * v;
                vh = S.GetIntPreference(sPref,"WIDGET_VH",(int)(100 * fDens + 0.5f), 20, 1000) * v;
            } else {
                vw = S.GetIntPreference(sPref,"WIDGET_HW",(int)(106 * fDens + 0.5f), 20, 1000) * v;
                vh = S.GetIntPreference(sPref,"WIDGET_HH",(int)(74 * fDens + 0.5f), 20, 1000) * v;
            }
        }
        // The gauge radius is half of the shorter side.
        int awh =  (vw < vh)?vw:vh;
        float rad = awh * 0.5f;

        // reuse a cached bitmap of the same size, otherwise replace the next slot
        for(i = 0; i < gBm.length; i++)
            if(gBm[i] == null) continue;
            else if(gBm[i].getWidth() != vw || gBm[i].getHeight() != vh) continue;
            else break;

        m = i;
        // When no cached bitmap matches, the slot at gBmI is recycled and replaced, and gBmI only
        // advances if the new bitmap was created.
        if(i == gBm.length) {
            m = gBmI;
            if(gBm[m] != null) gBm[m].recycle();
            try {
                gBm[m] = Bitmap.createBitmap(vw, vh, Bitmap.Config.ARGB_8888);
                gBmI = (m + 1) % gBm.length;
            } catch(Exception e) {
                ResErrMsg(ctx); return;
            }
        }

        Bitmap bm = gBm[m];
        boolean isDouble = S.GetBooleanPreference(sPref,"PREF_ACTION_DOUBLECLICK",true);
        int res = S.GetIntPreference(sPref,"PREF_SHAPE_SIZE",80,30,100);
        // The gauge radius is scaled by the size setting, and the position settings 0-100 move the
        // centre from one edge to the other. Example: width 160, radius 64 and 50 give centre 64 +
        // 32 * 0.5 = 80.
        float sRad = rad * (res * 0.01f);
        int xDev = S.GetIntPreference(sPref,"PREF_SHAPE_HORIZONTAL",50,0,100);
        float cx = sRad + (vw - (sRad * 2)) * xDev * 0.01f;
        int yDev = S.GetIntPreference(sPref,"PREF_SHAPE_VERTICAL",50,0,100);
        float cy = sRad + (vh - (sRad * 2)) * yDev * 0.01f;

        RemoteViews updateViews = new RemoteViews(ctx.getPackageName(), R.layout.widget_layout);

        boolean guide = S.GetBooleanPreference(sPref,"WIDGET_SHOW_GRID",false);
        if(guide) {
            // The grid option tints the background so the bitmap edges can be seen.
            bm.eraseColor(0x33000000);
            updateViews.setViewVisibility(R.id.w_guide, View.VISIBLE);
        } else {
            bm.eraseColor(0x00000000);
            updateViews.setViewVisibility(R.id.w_guide, View.INVISIBLE);
        }

        if(autoSize) {
            updateViews.setViewVisibility(R.id.w_msg_auto, View.VISIBLE);
            updateViews.setViewVisibility(R.id.w_msg_manual, View.INVISIBLE);
        } else {
            updateViews.setViewVisibility(R.id.w_msg_auto, View.INVISIBLE);
            updateViews.setViewVisibility(R.id.w_msg_manual, View.VISIBLE);
        }

        int itype = GetCType(sPref);
        Canvas canvas = new Canvas(bm);
        DrawWidgetCore(ctx, sPref, canvas, cx, cy, sRad, itype, mPercent);

        // Draws 8-pixel opaque black ticks (-0x1000000 is 0xFF000000) at the corners and the edge
        // midpoints.
        if(guide) {   // draw cross-lines
            int ww = vw - 1;
            int hh = vh - 1;
            int wmid = vw / 2;
            int hmid = vh / 2;
            int cgh = 8;
            for(i = 0; i < cgh; i++) {
                bm.setPixel(i, 0, -0x1000000);
                bm.setPixel(0, i, -0x1000000);
                bm.setPixel(ww - i, 0, -0x1000000);
                bm.setPixel(ww, i, -0x1000000);
                bm.setPixel(i, hh, -0x1000000);
                bm.setPixel(0, hh - i, -0x1000000);
                bm.setPixel(ww - i, hh, -0x1000000);
                bm.setPixel(ww, hh - i, -0x1000000);

                bm.setPixel(0, (hmid - i), -0x1000000);
                bm.setPixel(0, (hmid + i), -0x1000000);
                bm.setPixel(i, hmid, -0x1000000);
                bm.setPixel(ww, (hmid - i), -0x1000000);
                bm.setPixel(ww, (hmid + i), -0x1000000);
                bm.setPixel(ww - i, hmid, -0x1000000);

                bm.setPixel((wmid - i), 0, -0x1000000);
                bm.setPixel((wmid + i), 0, -0x1000000);
                bm.setPixel(wmid, i, -0x1000000);
                bm.setPixel((wmid - i), hh, -0x1000000);
                bm.setPixel((wmid + i), hh, -0x1000000);
                bm.setPixel(wmid, (hh - i), -0x1000000);

            }
        }

        n = (autoSize)?R.id.w_msg_auto:R.id.w_msg_manual;

        try {
            updateViews.setImageViewBitmap(n, bm);
        } catch(Exception e) {
            ResErrMsg(ctx); return;
        }
        PendingIntent pendingIntent = null;
        // With double-click on, a tap while idle broadcasts the CLICK action for this widget
        // class; during the animation, or with the option off, a tap opens the configured click
        // action instead.
        if(mPercent >= 0 && timeTic == 0 && isDouble) {
            Intent refresh = new Intent(ctx, BootCompletedIntentReceiver.class);
            refresh.setAction(S.gPackage + ".CLICK" + v);
            pendingIntent = PendingIntent.getBroadcast(ctx, 0, refresh, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent pref;
            pref = S.GetAction(ctx, S.GetStringPreference(sPref,"PREF_CLICK_ACTION", "0"));
            if(pref != null) pendingIntent = PendingIntent.getActivity(ctx, 0, pref, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if(pendingIntent != null) updateViews.setOnClickPendingIntent(
            (autoSize)?R.id.w_msg_auto:R.id.w_msg_manual, pendingIntent);

        try {
            // The same RemoteViews, and so the same bitmap, is sent to every instance of the
            // widget class.
            for(i = 0; i < ids.length; i++) manager.updateAppWidget(ids[i], updateViews);
        } catch(Exception e) {
            ResErrMsg(ctx); return;
        }
    }

    /**
     * Created when the class is loaded and bound to that thread's looper; RunTimer's delayed steps
     * run there.
     */
    private static Handler mHandler = new Handler();

    private static Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            RunTimer();
        }
    };

    /**
     * Moves the animation one step down, skipping readouts that are hidden, redraws the widgets
     * and schedules the next step until timeTic reaches 0. The checks run in this order so a skip
     * can land on the next hidden step and be skipped too: in the LITE build with temperature
     * hidden, 3 becomes 2 and then 1.
     */
    private static void RunTimer()
    {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        int tUnits = S.GetStringToIntPreference(sPref,"PREF_UNIT_DEGREES","0");
        int vUnits = S.GetStringToIntPreference(sPref,"PREF_UNIT_VOLTAGE","0");

        if(timeTic > 0) timeTic--;
        else if(timeTic == -1) timeTic = 0;
        // In the LITE build with temperature and voltage both hidden there is no readout left, so
        // one "click" frame (-1) is shown and the next step returns to 0.
        if(timeTic == 3 && S.LITE && tUnits == 2 && vUnits == 2) timeTic = -1;
        if((timeTic == 3 || timeTic == 7) && S.LITE) timeTic--;
        if((timeTic == 2 || timeTic == 6) && tUnits == 2) timeTic--;
        if((timeTic == 1 || timeTic == 5) && vUnits == 2) timeTic--;
        // Step 4 ends the text-panel sequence without going on to the gauge readouts.
        if(timeTic == 4) timeTic = 0;

        updateAppWidget(mContext);

        // Text-panel steps last 1 s and gauge readouts 1.2 s; at 0 nothing more is scheduled.
        if(5 <= timeTic) mHandler.postDelayed(mRunnable, 1000);
        else if(timeTic != 0) mHandler.postDelayed(mRunnable, (1000 * 12) / 10);
    }

    /**
     * Builds the info text as label : value lines. Line breaks are always "<br/>", so the result
     * is HTML either way; html only adds bold labels.
     */
    public static String BatteryInfoString(Resources res, SharedPreferences sPref, boolean html)
    {
        String tempS, sep, newl;

        if(html) { tempS = "<b>"; sep = "</b> : "; newl = "<br/><b>"; }
        else { tempS = ""; sep = " : "; newl = "<br/>"; }

        int tUnits = S.GetStringToIntPreference(sPref,"PREF_UNIT_DEGREES", "0");
        int vUnits = S.GetStringToIntPreference(sPref,"PREF_UNIT_VOLTAGE", "0");

        tempS += res.getString(R.string.msg_technology) + sep + mTech;

        tempS += newl + res.getString(R.string.msg_health) + sep + GetHealthString(res);

        tempS += newl + res.getString(R.string.msg_plugtype) + sep + GetPlugString(res);

        tempS += newl + res.getString(R.string.msg_status) + sep + String.format("%d%% ", mPercent) + GetStateString(res);

        String sTime = GetBattTime(res, sPref);
        if(0 < sTime.length()) tempS += newl + res.getString(R.string.msg_lefttime) + sep + sTime;

        String[] logItem;
        // Entries of the log graph list array are reused as labels for temperature, voltage, CPU,
        // wifi, mobile and current.
        logItem = res.getStringArray(R.array.pref_log_graph_list);
        if(tUnits != 2) tempS += newl + logItem[3] + sep + S.GetDegreesUnits(tUnits, mTemper);
        if(vUnits != 2) tempS += newl + logItem[0] + sep + S.GetVoltageUnits(res, vUnits, mVoltage);
        if(mCpuRaw >= 0) tempS += newl + logItem[2] + sep + String.format("%d%%", mCpu);

        if(mAvailMem >= 0) {
            tempS += newl + res.getString(R.string.msg_freemem) + sep;
            // Below 1000 MiB memory is shown in MB; otherwise in GB with one decimal, so 2048
            // shows as "2.0".
            if(mAvailMem < 1000) tempS += mAvailMem + res.getString(R.string.msg_mb);
            else tempS += String.format("%.1f", mAvailMem / 1024.0) + res.getString(R.string.msg_gb);
        }

        String[] res_str = res.getStringArray(R.array.wifi_state_list);
        // Wifi and mobile states are bounded to 0-2 by S.MinMax before they index the three-entry
        // state list.
        tempS += newl + logItem[6] + sep + res_str[S.MinMax(gWifiState, 0, 2)];
        tempS += newl + logItem[7] + sep + res_str[S.MinMax(gMobileState, 0, 2)];

        if(S.CURRENT) tempS += newl + logItem[8] + sep + String.valueOf(mCurrent) + "mA";
        return tempS;
    }

    /**
     * Starts the widget animation: mode 0 starts at 4 (gauge readouts 3, 2, 1) and other modes
     * start at 9 (text panel 8 to 5). RunTimer runs the first step at once, and an info toast
     * follows if enabled.
     */
    public static void WidgetClick(Context ctx)
    {
        mContext = ctx;

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);

        boolean fullmode = S.GetStringToIntPreference(sPref,"PREF_ACTION_HOW","0") == 0;
        if(fullmode) timeTic = 4;
        else timeTic = 9;
        RunTimer();

        if(!S.GetBooleanPreference(sPref,"PREF_ACTION_INFO", false)) return;

        String msg;
        if(mPercent < 0) msg = "wait...";
        else msg = BI.BatteryInfoString(ctx.getResources(), sPref, true);

        ShowToast(ctx, msg, Toast.LENGTH_LONG);
    }

    private static Toast mToast = null;
    /**
     * Keeps a single toast: any toast still showing is cancelled first. The text is parsed as
     * HTML, and sec is a Toast duration constant rather than a number of seconds.
     */
    private static void ShowToast(Context ctx, String msg, int sec)
    {
        CloseToast();
        mToast = Toast.makeText(ctx, Html.fromHtml(msg), sec);
        mToast.show();
    }

    public static void CloseToast()
    {
        if( mToast != null )
        {
            mToast.cancel();
            mToast = null;
        }
    }
}
